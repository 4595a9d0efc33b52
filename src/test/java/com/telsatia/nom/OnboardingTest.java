/*
 * Tests the onboarding slides shown before the session screen and the hint tour shown while a
 * person uses the onboarding story. setUp turns on the backend's "Onboarding" feature for every
 * test. The slide tests clear SkipOnboarding in the app preferences first, and the tour tests sign
 * up a user and open MasterActivity. Helpers find the feed tab, open its first story, page the
 * story and send double taps. Assertions look for hints by their shown text and read the
 * onboarding state the app saves.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telsatia.nom.session.SessionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import backend.AppHost;

/**
 * The onboarding slides before the session screen, and the hints tour through the mock
 * onboarding story, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The flag goes into the backend's features map before any activity starts.
        run.server.backend.features.put("Onboarding", true);
    }

    private static boolean shows(View root, int text) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches descendants whose text contains the
        // string, ignoring case, so a hint counts as shown whenever its text appears anywhere
        // under root.
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private static View feed(MasterActivity master) {
        // The feed is pager position 0, found by FragmentPagerAdapter's tag.
        return master.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
    }

    /**
     * The person taps the first trending row, the onboarding story's, and sees its story.
     */
    private static StoryFragment openFirstStory(MasterActivity master) {
        RecyclerView list = feed(master).findViewById(R.id.list);
        // findViewByPosition returns null until row 0 is laid out, so the click waits for it.
        AppHost.await(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.getLayoutManager().findViewByPosition(0).performClick();
        AppHost.await(() -> top(master) instanceof StoryFragment);
        return (StoryFragment) top(master);
    }

    /**
     * The person pages the story to this position; its page's view.
     */
    private static View page(StoryFragment story, int position) {
        ViewPager pager = story.getView().findViewById(R.id.pagerStory);
        // Moves to the page without smooth scrolling.
        pager.setCurrentItem(position, false);
        // instantiateItem gives the page fragment for this position, and finishUpdate commits any
        // pending transaction. Its view may still be null, which is why callers await a non-null
        // page.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        pager.getAdapter().finishUpdate(pager);
        return page.getView();
    }

    /**
     * Two taps 100 ms apart, as GestureDetector counts a double tap.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at t, up at t+50, down again at t+150, up at t+200. The second down comes 100 ms
        // after the first up, and all events share the point (10, 10), so they fall inside the
        // double-tap window and slop.
        long[][] events = {{t, MotionEvent.ACTION_DOWN}, {t + 50, MotionEvent.ACTION_UP},
                {t + 150, MotionEvent.ACTION_DOWN}, {t + 200, MotionEvent.ACTION_UP}};
        for (long[] event : events) {
            // Each event uses its own time as both down time and event time, with no meta state.
            view.dispatchTouchEvent(MotionEvent.obtain(event[0], event[0], (int) event[1], 10, 10, 0));
        }
    }

    @Test
    public void theSlidesMoveWithTheRadioButtonsAndDoneOpensTheSessionScreen() throws Exception {
        // commit writes the preference synchronously, so MainActivity reads false when it starts.
        run.app.getAppConfigSharedPreferences().edit().putBoolean("SkipOnboarding", false).commit();
        MainActivity main = run.start();
        // The slides fragment is added to rootContainer asynchronously.
        AppHost.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.rootContainer) != null);
        View slides = main.getSupportFragmentManager().findFragmentById(R.id.rootContainer).getView();
        ViewPager pager = slides.findViewById(R.id.viewSlideContainer);
        TextView done = slides.findViewById(R.id.buttonDone);
        AppHost.await(() -> shows(slides, R.string.onboarding_slide1));

        // Radio buttons count from 1 and pages from 0, so radioButton4 selects item 3. The last
        // page labels the button with the finish text, and the others with the skip text.
        slides.findViewById(R.id.radioButton4).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(main.getString(R.string.onboarding_finish), done.getText().toString());
        slides.findViewById(R.id.radioButton2).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.onboarding_skip), done.getText().toString());
        AppHost.await(() -> shows(slides, R.string.onboarding_slide2));

        // Done opens SessionActivity and records that onboarding was seen.
        done.performClick();
        assertEquals(SessionActivity.class, run.next(main).getClass());
        assertTrue(main.getOnboardingSetting());
    }

    @Test
    public void theSlidesComeBackInOneOnboardingWhenTheDeviceTurns() throws Exception {
        run.app.getAppConfigSharedPreferences().edit().putBoolean("SkipOnboarding", false).commit();
        MainActivity main = run.start();
        AppHost.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.rootContainer) != null);
        // After the rotation and a second of idling, exactly one fragment must exist, so the
        // slides are not added a second time on recreation.
        MainActivity turned = run.rotate(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        View slides = turned.getSupportFragmentManager().findFragmentById(R.id.rootContainer).getView();
        AppHost.await(() -> shows(slides, R.string.onboarding_slide1));
        slides.findViewById(R.id.radioButton4).performClick();
        assertEquals(3, ((ViewPager) slides.findViewById(R.id.viewSlideContainer)).getCurrentItem());
    }

    @Test
    public void eachHintOfTheTourFollowsWhatThePersonDoesAndDoneIsSaved() throws Exception {
        // With a user signed up, the start leads to MasterActivity, and the tour opens with the
        // select-story hint on the feed.
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        MasterActivity master = (MasterActivity) run.next(run.start());
        AppHost.await(() -> shows(feed(master), R.string.onboarding_hint_select_story));

        StoryFragment story = openFirstStory(master);
        AppHost.await(() -> page(story, 0) != null && shows(page(story, 0), R.string.onboarding_hint_zoom_in));
        View photo = page(story, 0);
        // The first double tap replaces the zoom-in hint with zoom-out, and the second brings the
        // previous-posts hint.
        doubleTap(photo.findViewById(R.id.imageMedia));
        assertTrue(shows(photo, R.string.onboarding_hint_zoom_out));
        assertFalse(shows(photo, R.string.onboarding_hint_zoom_in));
        doubleTap(photo.findViewById(R.id.imageMedia));
        assertTrue(shows(photo, R.string.onboarding_hint_previous_posts));

        // Paging to the video shows its hint and clears the photo page's previous-posts hint.
        AppHost.await(() -> page(story, 1) != null && shows(page(story, 1), R.string.onboarding_hint_video_controls));
        View video = page(story, 1);
        assertFalse(shows(photo, R.string.onboarding_hint_previous_posts));
        // Pause, then play.
        video.findViewById(R.id.buttonVideoPlay).performClick();
        video.findViewById(R.id.buttonVideoPlay).performClick();
        // A pause and then a play bring the older-posts hint.
        assertTrue(shows(video, R.string.onboarding_hint_older_posts));

        AppHost.await(() -> page(story, 2) != null && shows(page(story, 2), R.string.onboarding_hint_actions));
        // Leaving the story after the actions hint saves the final state, and after that the app
        // no longer shows onboarding.
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DoneDisplayingActions", run.app.getOnboardingState());
        assertFalse(run.app.shouldShowOnboarding());
    }

    @Test
    public void theResetInFeatureOverridesStartsTheTourAgain() throws Exception {
        // The FeatureOverride flag makes the overrides view reachable in settings. With the state
        // saved as done, no hint appears even after the two-second delay.
        run.server.backend.features.put("FeatureOverride", true);
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.app.saveOnboardingState("DoneDisplayingActions");
        MasterActivity master = (MasterActivity) run.next(run.start());
        // The feed's first hint comes a second after the screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shows(feed(master), R.string.onboarding_hint_select_story));
        // Settings opens on top; its overrides view adds a child fragment in viewSettingOverlay,
        // whose reset view clears the saved tour state.
        shadowOf(master).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        top(master).getView().findViewById(R.id.viewFeatureOverrides).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        top(master).getChildFragmentManager().findFragmentById(R.id.viewSettingOverlay).getView()
                .findViewById(R.id.viewResetOnboarding).performClick();

        // A new start gives a fresh MasterActivity that reads the reset state, so the feed hint
        // returns.
        MasterActivity again = (MasterActivity) run.next(run.start());
        AppHost.await(() -> shows(feed(again), R.string.onboarding_hint_select_story));
    }

    /**
     * Leaving the onboarding story midway keeps the step reached, and the next visit goes on from
     * it.
     */
    @Test
    public void leavingTheStoryMidwaySavesTheStepAndTheNextVisitResumesThere() throws Exception {
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        MasterActivity master = (MasterActivity) run.next(run.start());
        StoryFragment story = openFirstStory(master);
        AppHost.await(() -> page(story, 0) != null && shows(page(story, 0), R.string.onboarding_hint_zoom_in));
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out at the zoom-in hint saves that step, and the feed does not ask again to
        // select a story.
        assertEquals("DisplayingZoomIn", run.app.getOnboardingState());
        assertFalse(shows(feed(master), R.string.onboarding_hint_select_story));

        StoryFragment again = openFirstStory(master);
        // The next visit opens at the saved zoom-in step rather than restarting.
        AppHost.await(() -> page(again, 0) != null && shows(page(again, 0), R.string.onboarding_hint_zoom_in));
    }
}
