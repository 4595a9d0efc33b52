/*
 * Drives a one-time onboarding tour of hints by reacting to presenter events: appear and
 * disappear, page changes, feed scrolling, zoom, video play and seek. A single State field moves
 * through a fixed chain. The inner HintStateMachine maps the current state to a lazily built,
 * cached HintItem and gives the successor of a state. Each listener method checks the state, the
 * presenter type, the pager position counted from the end of the onboarding story and whether that
 * story is open, then shows or hides hints through presentHint and hideHint. Show states mean a
 * hint is pending and Displaying states mean a presenter accepted it. Progress is saved by enum
 * name when the onboarding story is left; the constructor and showOnboarding read it back.
 */
package com.telsatia.nom.hinting;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.StringRes;

import com.telsatia.nom.NomApplication;
import com.telsatia.nom.R;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.mock.MockOnboardingData;

import java.lang.ref.WeakReference;

public class OnboardingHintCoordinator implements HintEventListener {

    // -----------------------------------------------------------------------------------------------------------------
    public static boolean showOnboarding(String onboardingState) {
        // Returns false only when the saved name parses to DoneDisplayingActions. Any other name,
        // including a mid-tour one such as "DisplayingZoomIn", returns true.
        boolean rv = true;
        State state = null;
        try {
            // Enum.valueOf is case-sensitive and throws on null or unknown names. Both cases land
            // in the catch below with rv still true, so a first launch with nothing saved shows
            // onboarding.
            state = State.valueOf(onboardingState);
            if (state == State.DoneDisplayingActions) {
                rv = false;
            }
        } catch (Exception e) {
            // Missing or unknown saved state: onboarding is still shown
        }
        return rv;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Constants
    private static final int DisplayDurationMillis = 5000;


    // -----------------------------------------------------------------------------------------------------------------
    enum State {
        /**
         * Declaration order does not drive the tour; next() alone defines it, and the zoom steps
         * run before the previous-posts step even though they are declared after it. Names are
         * persisted with name() and parsed with valueOf, so renaming a constant makes a saved
         * value unreadable and restarts the tour.
         */
        HintSelectStory,
        DisplayingSelectStory,

        /**
         * Has no Show/Displaying pair and no hint item. getHintItem returns null for it, and
         * onAppear only passes through it on the way to ShowZoomIn.
         */
        HintStoryPosts,

        ShowPreviousPosts,
        DisplayingPreviousPosts,

        ShowZoomIn,
        DisplayingZoomIn,

        ShowZoomOut,
        DisplayingZoomOut,

        ShowVideoControls,
        DisplayingVideoControls,

        ShowOlderPosts,
        DisplayingOlderPosts,

        ShowActions,
        DisplayingActions,

        ShowMorePosts,
        DisplayingMorePosts,


        /**
         * Terminal state: next() maps it to itself and onAppear ignores every presenter once it is
         * reached.
         */
        DoneDisplayingActions,
    }


    // -----------------------------------------------------------------------------------------------------------------
    private WeakReference<Activity> refActivity;
    /**
     * Built on the activity's main looper. It runs the auto-hide runnables, which are tagged with
     * their HintItem so they can be cancelled per hint.
     */
    private Handler handler;

    /**
     * Cached hint items, null until first requested. Each stays null while the activity is gone,
     * so the next request tries to build it again.
     */
    private HintItem hintSelectStory;
    private HintItem hintPreviousPosts;
    private HintItem hintZoomIn;
    private HintItem hintZoomOut;
    private HintItem hintOlderPosts;
    private HintItem hintVideoControls;
    private HintItem hintActionBar;

    /**
     * Shared with the inner HintStateMachine, whose getHintItem reads this field directly. A step
     * must therefore hide the current hint before changing state, or it would look up the next
     * step's item instead.
     */
    private State state;
    private HintStateMachine stateMachine;
    /**
     * True from the onAppear of the onboarding story, when it has more than two postcards, until
     * that story's onDisappear. Every postcard-level hint, zoom, play and seek handler requires
     * it.
     */
    private boolean inOnboardingStory;
    /**
     * Captured when the onboarding story appears and used to count positions from the end. With 5
     * postcards the last is 4, the second to last is 3 and the third to last is 2.
     */
    private int storyPostcardsCount;


    // -----------------------------------------------------------------------------------------------------------------


    public OnboardingHintCoordinator(Activity activity, String onboardingState) {
        // Held weakly so the coordinator does not keep the activity alive. getHintMessage and
        // saveOnboardingState do nothing once it is cleared.
        refActivity = new WeakReference<>(activity);
        // Dereferences activity, so the constructor requires a non-null activity even though it is
        // later held weakly.
        handler = new Handler(activity.getMainLooper());

        // A null saved name keeps this default and an unreadable one falls back to it. A saved
        // DoneDisplayingActions is restored as is, so a finished tour stays finished.
        state = State.HintSelectStory;
        if (onboardingState != null) {
            try {
                state = State.valueOf(onboardingState);
            } catch (Exception e) {
                state = State.HintSelectStory;
            }
        }

        // Created after state is set because its methods read the outer state field.
        stateMachine = new HintStateMachine();
        hintSelectStory = null;
        inOnboardingStory = false;
        storyPostcardsCount = 0;
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onAppear(HintPresenter presenter) {
        // Only story presenters matter here, and nothing happens once the tour is done.
        if (state == State.DoneDisplayingActions || presenter.getType() != HintPresenter.PresenterType.story) {
            return;
        }
        StoryViewModel story = presenter.getMainStory();
        // The onboarding story is recognised by its id, and it also needs more than two postcards.
        // With exactly 2 postcards nothing changes, inOnboardingStory stays false and no postcard
        // hints appear.
        if (story != null && story.getId() == MockOnboardingData.onboardingStoryId && presenter.getPostcardCount() > 2) {
            // Opening the story from any select-story stage jumps to next(HintStoryPosts), which
            // is ShowZoomIn, whether or not the select hint was ever displayed. A state resumed
            // from later in the tour is kept.
            if (state == State.DisplayingSelectStory || state == State.HintSelectStory || state == State.HintStoryPosts) {
                state = stateMachine.next(State.HintStoryPosts);
            }
            inOnboardingStory = true;
            // Read once here; later page events compare positions against this value.
            storyPostcardsCount = presenter.getPostcardCount();
        }
    }

    @Override
    public void onDisappear(HintPresenter presenter) {
        HintPresenter.PresenterType presenterType = presenter.getType();

        // Hides the hint without changing state, so the feed can show it again when it reappears.
        if (state == State.DisplayingSelectStory && presenterType == HintPresenter.PresenterType.feed) {
            // Feed is going away, remove "select story" hint
            HintItem hint = stateMachine.getHintItem();
            if (hint != null) {
                hideHint(hint);
            }
        }

        // Leaving the onboarding story ends postcard-level hints until it appears again.
        if (presenterType == HintPresenter.PresenterType.story && inOnboardingStory) {
            StoryViewModel story = presenter.getMainStory();
            if (story != null && story.getId() == MockOnboardingData.onboardingStoryId) {
                inOnboardingStory = false;

                // Leaving while the actions hint is displayed completes the tour; leaving earlier
                // keeps the current step.
                if (state == State.DisplayingActions) {
                    state = State.DoneDisplayingActions;
                }
                // Saves on every exit from the onboarding story. A tour left at DisplayingZoomOut,
                // for example, resumes there after restart through the constructor.
                saveOnboardingState();
            }
        }
    }

    @Override
    public void onPageAppear(HintPresenter presenter, int pagerPosition) {
        HintPresenter.PresenterType presenterType = presenter.getType();
        HintItem hint;
        // A feed page in either select-story state shows the select hint.
        if ((state == State.HintSelectStory || state == State.DisplayingSelectStory) && presenterType == HintPresenter.PresenterType.feed) {
            hint = stateMachine.getHintItem();
            if (hint != null) {
                boolean isDisplayed = presentHint(presenter, hint);
                // Only the first accepted display moves HintSelectStory to DisplayingSelectStory.
                // Later feed pages re-show the hint without advancing.
                if (isDisplayed && state == State.HintSelectStory) {
                    state = stateMachine.next(state);
                }
            }
        } else if ((state == State.ShowPreviousPosts || state == State.DisplayingPreviousPosts || state == State.ShowZoomIn || state == State.DisplayingZoomIn) &&
                presenterType == HintPresenter.PresenterType.postcard_image && pagerPosition == (storyPostcardsCount - 1) && inOnboardingStory && (storyPostcardsCount > 1)) {
            // Last postcard
            hint = stateMachine.getHintItem();
            // On the last image postcard, shows the previous-posts or zoom-in hint, whichever the
            // state maps to. A Show state that the presenter accepts becomes its Displaying state,
            // and returning to the page in a Displaying state re-shows the hint. With 5 postcards
            // this is position 4.
            if (hint != null) {
                boolean isDisplayed = presentHint(presenter, hint);
                if (isDisplayed && (state == State.ShowPreviousPosts || state == State.ShowZoomIn)) {
                    state = stateMachine.next(state);
                }
            }
        } else if (state == State.DisplayingPreviousPosts && (presenterType == HintPresenter.PresenterType.postcard_image || presenterType == HintPresenter.PresenterType.postcard_video) &&
                pagerPosition == (storyPostcardsCount - 2) && inOnboardingStory && (storyPostcardsCount > 1)) {
            // Second to last postcard
            state = stateMachine.next(state);
            // The state was advanced from DisplayingPreviousPosts to ShowVideoControls first, so
            // this looks up the video-controls item. If the presenter accepts it the state becomes
            // DisplayingVideoControls; if not, it remains ShowVideoControls.
            hint = stateMachine.getHintItem();
            if (hint != null) {
                boolean isDisplayed = presentHint(presenter, hint);
                if (isDisplayed) {
                    state = stateMachine.next(state);
                }
            }
        } else if (state == State.DisplayingVideoControls && presenterType == HintPresenter.PresenterType.postcard_video &&
                pagerPosition == (storyPostcardsCount - 2) && inOnboardingStory && (storyPostcardsCount > 1)) {
            // Second to last postcard, which is a video
            hint = stateMachine.getHintItem();
            // Re-shows the video-controls hint when returning to the second-to-last video. The
            // display result is not used because the state is already Displaying.
            if (hint != null) {
                presentHint(presenter, hint);
            }
        } else if (state == State.DisplayingOlderPosts && (presenterType == HintPresenter.PresenterType.postcard_image || presenterType == HintPresenter.PresenterType.postcard_video) &&
                pagerPosition == (storyPostcardsCount - 3) && inOnboardingStory && (storyPostcardsCount > 2)) {
            // Third to last postcard
            state = stateMachine.next(state);
            // The state was advanced from DisplayingOlderPosts to ShowActions first, so this
            // fetches the actions hint, and acceptance moves to DisplayingActions. Requires more
            // than two postcards; with 5 postcards this is position 2.
            hint = stateMachine.getHintItem();
            if (hint != null) {
                boolean isDisplayed = presentHint(presenter, hint);
                if (isDisplayed) {
                    state = stateMachine.next(state);
                }
            }
        } else if (state == State.DisplayingActions && (presenterType == HintPresenter.PresenterType.postcard_image || presenterType == HintPresenter.PresenterType.postcard_video) &&
                pagerPosition == (storyPostcardsCount - 3) && inOnboardingStory && (storyPostcardsCount > 2)) {
            // Third to last postcard
            hint = stateMachine.getHintItem();
            // Re-shows the actions hint on returning to the third-to-last postcard, without
            // changing state.
            if (hint != null) {
                presentHint(presenter, hint);
            }
        }
    }

    @Override
    public void onPageDisappear(HintPresenter presenter, int pagerPosition) {
        HintPresenter.PresenterType presenterType = presenter.getType();
        HintItem hint;
        // Each branch only hides the current hint and keeps the state, so coming back to the same
        // page lets onPageAppear show it again.
        if (state == State.DisplayingSelectStory && presenterType == HintPresenter.PresenterType.feed) {
            // Feed page is going away, remove "select story" hint
            hint = stateMachine.getHintItem();
            if (hint != null) {
                hideHint(hint);
            }
        } else if ((state == State.DisplayingPreviousPosts || state == State.DisplayingZoomIn || state == State.DisplayingZoomOut) &&
                presenterType == HintPresenter.PresenterType.postcard_image && pagerPosition == (storyPostcardsCount - 1) && inOnboardingStory && (storyPostcardsCount > 1)) {
            // Leaving the last postcard
            hint = stateMachine.getHintItem();
            // Leaving the last image postcard hides the hint of whichever of the three listed
            // Displaying states is current.
            if (hint != null) {
                hideHint(hint);
            }
        } else if ((state == State.DisplayingZoomIn || state == State.DisplayingZoomOut || state == State.DisplayingVideoControls || state == State.DisplayingOlderPosts) &&
                (presenterType == HintPresenter.PresenterType.postcard_image || presenterType == HintPresenter.PresenterType.postcard_video) &&
                pagerPosition == (storyPostcardsCount - 2) && inOnboardingStory && (storyPostcardsCount > 1)) {
            // Leaving the second to last postcard
            hint = stateMachine.getHintItem();
            // Leaving the second-to-last postcard, image or video, hides the current hint for the
            // listed states.
            if (hint != null) {
                hideHint(hint);
            }
        } else if (state == State.DisplayingActions && (presenterType == HintPresenter.PresenterType.postcard_image || presenterType == HintPresenter.PresenterType.postcard_video) &&
                pagerPosition == (storyPostcardsCount - 3) && inOnboardingStory && (storyPostcardsCount > 2)) {
            // Leaving the third to last postcard
            hint = stateMachine.getHintItem();
            // Leaving the third-to-last postcard hides the actions hint. The tour only completes
            // when the story itself disappears.
            if (hint != null) {
                hideHint(hint);
            }
        }
    }

    /**
     * The page-scroll phase callbacks have no effect on the tour; hints follow only onPageAppear
     * and onPageDisappear.
     */
    @Override
    public void onPageScrollEnterBegin(HintPresenter presenter, int pagerPosition) {

    }

    @Override
    public void onPageScrollEnterCompleted(HintPresenter presenter, int pagerPosition) {

    }

    @Override
    public void onPageScrollEnterCancel(HintPresenter presenter, int pagerPosition) {

    }

    @Override
    public void onPageScrollLeaveBegin(HintPresenter presenter, int pagerPosition) {

    }

    @Override
    public void onPageScrollLeaveCompleted(HintPresenter presenter, int pagerPosition) {

    }

    @Override
    public void onPageScrollLeaveCancel(HintPresenter presenter, int pagerPosition) {

    }

    /**
     * Continuous scroll offsets are ignored.
     */
    @Override
    public void onPageScroll(HintPresenter presenter, int pagerPosition, float offset, float positionOffsetSpeed) {

    }

    @Override
    public void onScrollBegin(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition) {
        // Hiding without advancing lets onScrollEnd bring the same hint back.
        if (state == State.DisplayingSelectStory && presenter.getType() == HintPresenter.PresenterType.feed) {
            // User is scrolling the feed, remove "select story" hint
            HintItem hintItem = stateMachine.getHintItem();
            if (hintItem != null) {
                hideHint(hintItem);
            }
        }
    }

    @Override
    public void onScrollEnd(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition) {
        // The select-story hint is shown again only when the scroll ends with the first item as
        // the primary one.
        if (state == State.DisplayingSelectStory && presenter.getType() == HintPresenter.PresenterType.feed && primaryPosition == 0) {
            // User is in feed, add "select story" hint
            HintItem hintItem = stateMachine.getHintItem();
            if (hintItem != null) {
                presentHint(presenter, hintItem);
            }
        }
    }

    /**
     * Per-frame feed scrolling is ignored; only its begin and end matter.
     */
    @Override
    public void onScroll(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition, int dx, int dy) {
        
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onTap(HintPresenter presenter) {

    }

    /**
     * Taps do not move the tour.
     */
    @Override
    public void onDoubleTap(HintPresenter presenter) {

    }

    @Override
    public void onZoomIn(HintPresenter presenter, float factor, boolean clamped) {
        // Only counts while the zoom-in hint is displayed, on a postcard of the open onboarding
        // story. factor and clamped are ignored, so any zoom-in gesture completes the step.
        if (state != State.DisplayingZoomIn ||
                (presenter.getType() != HintPresenter.PresenterType.postcard_image && presenter.getType() != HintPresenter.PresenterType.postcard_video) ||
                !inOnboardingStory || (storyPostcardsCount <= 1)) {
            return;
        }
        HintItem hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            hideHint(hintItem);
        }
        // Hides the zoom-in hint before advancing to ShowZoomOut. If the zoom-out hint is accepted
        // the state becomes DisplayingZoomOut; if not, it remains ShowZoomOut.
        state = stateMachine.next(state);
        hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            boolean isDisplayed = presentHint(presenter, hintItem);
            if (isDisplayed && state == State.ShowZoomOut) {
                state = stateMachine.next(state);
            }
        }
    }

    @Override
    public void onZoomOut(HintPresenter presenter, float factor, boolean clamped) {
        // Same guard as onZoomIn, but for the displayed zoom-out step.
        if (state != State.DisplayingZoomOut ||
                (presenter.getType() != HintPresenter.PresenterType.postcard_image && presenter.getType() != HintPresenter.PresenterType.postcard_video) ||
                !inOnboardingStory || (storyPostcardsCount <= 1)) {
            return;
        }
        HintItem hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            hideHint(hintItem);
        }
        // From DisplayingZoomOut the successor is ShowPreviousPosts, so that is the case the check
        // below meets, and acceptance moves to DisplayingPreviousPosts.
        state = stateMachine.next(state);
        hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            boolean isDisplayed = presentHint(presenter, hintItem);
            if (isDisplayed && (state == State.ShowPreviousPosts || state == State.ShowOlderPosts || state == State.ShowVideoControls)) {
                state = stateMachine.next(state);
            }
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause(HintPresenter presenter, int videoPosition) {

    }

    /**
     * Pausing is ignored. Starting playback completes the video-controls step.
     */
    @Override
    public void onPlay(HintPresenter presenter) {
        // No pager position is checked here, so playing any video postcard of the onboarding story
        // counts.
        if (state != State.DisplayingVideoControls || presenter.getType() != HintPresenter.PresenterType.postcard_video || !inOnboardingStory) {
            return;
        }
        HintItem hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            hideHint(hintItem);
        }
        // DisplayingVideoControls advances to ShowOlderPosts, and an accepted older-posts hint
        // becomes DisplayingOlderPosts.
        state = stateMachine.next(state);
        hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            boolean isDisplayed = presentHint(presenter, hintItem);
            if (isDisplayed && state == State.ShowOlderPosts) {
                state = stateMachine.next(state);
            }
        }
    }

    @Override
    public void onSeekTo(HintPresenter presenter, int videoPosition, int seekPosition) {
        // Seeking completes the video-controls step exactly as playing does, with the same guard
        // and transitions.
        if (state != State.DisplayingVideoControls || presenter.getType() != HintPresenter.PresenterType.postcard_video || !inOnboardingStory) {
            return;
        }
        HintItem hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            hideHint(hintItem);
        }
        // Same transition as onPlay: ShowOlderPosts, then DisplayingOlderPosts if the presenter
        // accepts the hint.
        state = stateMachine.next(state);
        hintItem = stateMachine.getHintItem();
        if (hintItem != null) {
            boolean isDisplayed = presentHint(presenter, hintItem);
            if (isDisplayed && state == State.ShowOlderPosts) {
                state = stateMachine.next(state);
            }
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Internal implementation
    private String getHintMessage(@StringRes int resourceId) {
        // Returns null when the activity has been collected. The getters then leave their cache
        // empty and try again on the next request.
        String message = null;
        Activity activity = refActivity.get();
        if (activity != null) {
            message = activity.getResources().getString(resourceId);
        }
        return message;
    }


    // HintItem construction when needed
    HintItem getSelectStoryHintItem() {
        // Built once and reused. presentHint depends on this identity, both for its timer check
        // and as the Handler token.
        if (hintSelectStory == null) {
            String message = getHintMessage(R.string.onboarding_hint_select_story);
            if (message != null) {
                hintSelectStory = new HintItem(message, HintLocation.main_content);
            }
        }
        return hintSelectStory;
    }

    /**
     * The previous-posts and older-posts hints share the exit_edge location but are distinct
     * items, so their timers and identity checks stay separate.
     */
    HintItem getPreviousPostsHintItem() {
        if (hintPreviousPosts == null) {
            String message = getHintMessage(R.string.onboarding_hint_previous_posts);
            if (message != null) {
                hintPreviousPosts = new HintItem(message, HintLocation.exit_edge);
            }
        }
        return hintPreviousPosts;
    }

    HintItem getVideoControlsHintItem() {
        if (hintVideoControls == null) {
            String message = getHintMessage(R.string.onboarding_hint_video_controls);
            if (message != null) {
                hintVideoControls = new HintItem(message, HintLocation.video_controls);
            }
        }
        return hintVideoControls;
    }

    /**
     * The zoom-in and zoom-out hints share the center location and differ only in their message.
     */
    HintItem getZoomInHintItem() {
        if (hintZoomIn == null) {
            String message = getHintMessage(R.string.onboarding_hint_zoom_in);
            if (message != null) {
                hintZoomIn = new HintItem(message, HintLocation.center);
            }
        }
        return hintZoomIn;
    }

    HintItem getZoomOutHintItem() {
        if (hintZoomOut == null) {
            String message = getHintMessage(R.string.onboarding_hint_zoom_out);
            if (message != null) {
                hintZoomOut = new HintItem(message, HintLocation.center);
            }
        }
        return hintZoomOut;
    }

    HintItem getOlderPostsHintItem() {
        if (hintOlderPosts == null) {
            String message = getHintMessage(R.string.onboarding_hint_older_posts);
            if (message != null) {
                hintOlderPosts = new HintItem(message, HintLocation.exit_edge);
            }
        }
        return hintOlderPosts;
    }

    /**
     * The last hint of the tour. Completion happens in onDisappear when the onboarding story
     * closes while this hint is displayed.
     */
    HintItem getActionsHintItem() {
        if (hintActionBar == null) {
            String message = getHintMessage(R.string.onboarding_hint_actions);
            if (message != null) {
                hintActionBar = new HintItem(message, HintLocation.action_bar);
            }
        }
        return hintActionBar;
    }


    // State machine returning the HintItem for the current state and the state that follows a given one
    class HintStateMachine {
        /**
         * Each Show/Displaying pair shares one item. HintStoryPosts and DoneDisplayingActions fall
         * to the default and yield null, and every caller checks for null before use.
         */
        HintItem getHintItem() {
            HintItem rv = null;
            switch (state) {
                case HintSelectStory:
                case DisplayingSelectStory:
                    rv = getSelectStoryHintItem();
                    break;
                case ShowPreviousPosts:
                case DisplayingPreviousPosts:
                    rv = getPreviousPostsHintItem();
                    break;
                case ShowZoomIn:
                case DisplayingZoomIn:
                    rv = getZoomInHintItem();
                    break;
                case ShowZoomOut:
                case DisplayingZoomOut:
                    rv = getZoomOutHintItem();
                    break;
                case ShowVideoControls:
                case DisplayingVideoControls:
                    rv = getVideoControlsHintItem();
                    break;
                case ShowOlderPosts:
                case DisplayingOlderPosts:
                    rv = getOlderPostsHintItem();
                    break;
                case ShowActions:
                case DisplayingActions:
                    rv = getActionsHintItem();
                    break;
                default:
                    break;
            }
            return rv;
        }

        /**
         * A linear chain: select story, zoom in, zoom out, previous posts, video controls, older
         * posts, actions, done, with Show then Displaying at each step. For example,
         * DisplayingZoomIn returns ShowZoomOut, and DoneDisplayingActions returns itself.
         */
        State next(State from) {
            State rv;
            switch (from) {
                case HintSelectStory:
                    rv = State.DisplayingSelectStory;
                    break;
                case DisplayingSelectStory:
                    rv = State.HintStoryPosts;
                    break;
                case HintStoryPosts:
                    rv = State.ShowZoomIn;
                    break;
                case ShowZoomIn:
                    rv = State.DisplayingZoomIn;
                    break;
                case DisplayingZoomIn:
                    rv = State.ShowZoomOut;
                    break;
                case ShowZoomOut:
                    rv = State.DisplayingZoomOut;
                    break;
                case DisplayingZoomOut:
                    rv = State.ShowPreviousPosts;
                    break;
                case ShowPreviousPosts:
                    rv = State.DisplayingPreviousPosts;
                    break;
                case DisplayingPreviousPosts:
                    rv = State.ShowVideoControls;
                    break;
                case ShowVideoControls:
                    rv = State.DisplayingVideoControls;
                    break;
                case DisplayingVideoControls:
                    rv = State.ShowOlderPosts;
                    break;
                case ShowOlderPosts:
                    rv = State.DisplayingOlderPosts;
                    break;
                case DisplayingOlderPosts:
                    rv = State.ShowActions;
                    break;
                case ShowActions:
                    rv = State.DisplayingActions;
                    break;
                case DisplayingActions:
                    rv = State.DoneDisplayingActions;
                    break;
                case DoneDisplayingActions:
                    rv = State.DoneDisplayingActions;
                    break;
                default:
                    rv = state;
                    break;
            }
            return rv;
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    boolean presentHint(HintPresenter presenter, final HintItem hint) {
        // Schedules the auto-hide before asking the presenter to show the hint, so a timer is
        // queued even when display fails. When it fires it hides only if the current state still
        // maps to this same cached HintItem. Identity comparison works because each getter caches
        // its item, so a hint already replaced by a later step is left alone.
        // Hide hint after 5 seconds; a timer queued when it was shown before gives way to this one.
        handler.removeCallbacksAndMessages(hint);
        // postAtTime with the hint as token lets removeCallbacksAndMessages find this runnable
        // later. The time uses the uptime clock, so a hint shown at uptime 10000 is checked at
        // 15000.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                HintItem currentHintItem = stateMachine.getHintItem();
                if (currentHintItem == hint) {
                    hideHint(hint);
                }
            }
        }, hint, SystemClock.uptimeMillis() + DisplayDurationMillis);

        // The presenter's answer is what lets callers move a Show state to its Displaying state. A
        // false result leaves the step pending.
        return presenter.presentHint(hint);
    }

    void hideHint(HintItem hint) {
        // Only the view is hidden; any state change is up to the caller.
        hint.hideHintView();
    }

    void saveOnboardingState() {
        // If the activity is gone, nothing is saved and in-memory progress is lost when the
        // coordinator is dropped.
        Activity activity = refActivity.get();
        if (activity != null) {
            // The cast requires the activity's Application to be a NomApplication; any other
            // application class throws ClassCastException here.
            NomApplication app = (NomApplication)activity.getApplication();
            // Persists the enum name, which the constructor and showOnboarding parse back with
            // valueOf.
            app.saveOnboardingState(state.name());
        }
    }
}
