/*
 * Displays a pull-to-refresh list of postcards supplied by a subclass, collapsing each story to
 * its first postcard, auto-playing video only in the row that computeAutoPlay ranks as primary,
 * and handing all navigation to a host activity through OnInteractionListener. Model changes
 * arrive in onChange, are posted to the UI thread and flow through updatePostcardList, which
 * refilters into mDisplayPostcards (the very list the adapter shows), then reselects any pending
 * postcard and recomputes playback. Opening a user, comments, channel or details screen records
 * the postcard, a display state and the back stack depth; onBackStackChanged uses them to resume
 * playback on return, and onSaveInstanceState keeps them across recreation. A subclass must call
 * initPostcards before onCreateView runs.
 */
package com.telsatia.nom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomReferenceType;
import com.telsatia.util.DateDisplay;
import com.telsatia.util.NomLog;
import com.telsatia.util.PostcardDisplay;
import com.telsatia.view.LoopVideoView;
import com.telsatia.view.UserNetworkImageView;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.Location;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserPropsViewModel;
import com.telsatia.viewmodel.UserViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * AutoPlayable lets the owner start and stop the primary row's playback from outside. Subclasses
 * provide the data source, the server refresh and the channel navigation rule through the three
 * abstract methods.
 */
public abstract class PostcardListFragment extends Fragment
    implements NomViewModel.OnChangeListener, SwipeRefreshLayout.OnRefreshListener,
  FragmentManager.OnBackStackChangedListener, AutoPlayable {

  /**
   * Bundle keys are written by onSaveInstanceState and read back in onCreate; a missing key falls
   * back to 0 or DISPLAY_LIST.
   */
  private static final String ARG_DISPLAY_STATE = "display_state";
  protected static final String ARG_POSTCARD_ID = "postcard_id";
  protected static final String ARG_COMMENT_ID = "comment_id";

  /**
   * Records which screen was last opened from the list. After a restore, selectPostcard reopens
   * comments, details or the user screen from this value; it has no branch for DISPLAY_CHANNEL.
   * onBackStackChanged returns the state to DISPLAY_LIST.
   */
  protected static final int DISPLAY_LIST = 0;
  protected static final int DISPLAY_DETAILS = 1;
  protected static final int DISPLAY_COMMENTS = 2;
  protected static final int DISPLAY_USER = 3;
  protected static final int DISPLAY_CHANNEL = 4;

  /**
   * A non-forced refresh within 30,000 ms of uptime since the last accepted one is skipped. A card
   * must still be primary 4,000 ms after playback starts before markViewed reports it.
   */
  private static final long minMillisRefreshInterval = 30000;
  private static final long numMillisAsViewed = 4000;

  /**
   * configurePostcard compares every bound postcard's id with this value and shows the add-post
   * control on the card that matches.
   */
  protected int mCreatedPostcardId = 0;

  /**
   * A nonzero id means a selection is still pending; selectPostcard consumes it once the postcard
   * shows up in the model, so it survives several onChange calls until then.
   */
  protected int mSelectPostcardId;
  protected int mSelectCommentId;
  private int mDisplayState = DISPLAY_LIST;

  protected long mShortAnimationDuration;
  protected long mMediumAnimationDuration;

  /**
   * Postcard whose user, comments, channel or details screen is open; together with
   * mBackStackCount it lets onBackStackChanged detect the return to the list.
   */
  private PostcardViewModel mShowPostcard;

  /**
   * mPostcards is the full model and mDisplayPostcards the filtered copy. The adapter keeps a
   * reference to mDisplayPostcards itself, so the list is cleared and refilled in place rather
   * than replaced.
   */
  protected JSONListViewModel<PostcardViewModel> mPostcards;
  protected ArrayList<PostcardViewModel> mDisplayPostcards;

  /**
   * Adapter position of the row allowed to auto-play. updatePostcardList resets it to NO_POSITION
   * so the next computeAutoPlay sees a change and reapplies start and stop to every visible row.
   */
  protected int mPrimaryVisiblePosition = RecyclerView.NO_POSITION;

  /**
   * Read by the layout manager's canScrollVertically; cleared while a media drag or the details
   * animation runs, and set again when a drag ends or resetViews runs.
   */
  private boolean mAllowVerticalScrolling;

  /**
   * Back stack depth captured just before the host is asked to open a postcard screen; -1 means no
   * return is being awaited.
   */
  private int mBackStackCount = -1;
  protected OnInteractionListener mListener;

  protected RecyclerView mRecyclerView;
  protected SwipeRefreshLayout mRefreshLayout;
  /**
   * Uptime in milliseconds of the last accepted refresh. It starts at 0, so the first non-forced
   * refresh only proceeds once uptime exceeds the interval.
   */
  protected long mTimeLastRefresh;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public PostcardListFragment() {
  }

  /**
   * Valid only while attached, since getActivity() returns null before onAttach and after
   * onDetach.
   */
  NomApplication getNomApplication() {
    NomApplication app = (NomApplication)getActivity().getApplication();
    return app;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NomLog.d("PostcardListFragment","onCreate");
    // System short and medium animation durations in milliseconds, used for the add-post fade, the
    // details slide or fade and the drag spring-back.
    mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    mMediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    // Restored ids and state let selectPostcard reopen the same screen once the postcard is
    // loaded. A bundle without these keys (nothing open, nothing pending) yields plain list mode.
    if (savedInstanceState != null) {
      mSelectPostcardId = savedInstanceState.getInt(ARG_POSTCARD_ID, 0);
      mSelectCommentId = savedInstanceState.getInt(ARG_COMMENT_ID, 0);
      mDisplayState = savedInstanceState.getInt(ARG_DISPLAY_STATE, DISPLAY_LIST);
    } else {
      mSelectPostcardId = 0;
      mSelectCommentId = 0;
      mDisplayState = DISPLAY_LIST;
    }
  }

  protected void setDisplayState(int displayState) {
    mDisplayState = displayState;
  }

  /**
   * Must run before onCreateView, which registers on mPostcards and hands mDisplayPostcards to the
   * adapter; both are null until this runs. The display list starts at the model's size and is
   * filled by filterPostcards.
   */
  protected void initPostcards() {
    if (mSelectPostcardId > 0) {
      mShowPostcard = new PostcardViewModel(mSelectPostcardId);
    }
    mPostcards = getPostcards();
    mDisplayPostcards = new ArrayList<>(mPostcards.size());
    updateDisplayPostcards();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    NomLog.d("PostcardListFragment","onCreateView");

    View view = inflater.inflate(R.layout.fragment_postcard_list, container, false);
    // A fresh view starts with no postcard screen tracked and with vertical scrolling allowed,
    // whatever the previous view left behind.
    mShowPostcard = null;
    mAllowVerticalScrolling = true;

    Context context = view.getContext();
    mRecyclerView = (RecyclerView)view.findViewById(R.id.list);

    // Vertical scrolling needs both the flag and the default rule, so a drag or details animation
    // can freeze the list without detaching the layout manager.
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context) {
      @Override
      public boolean canScrollVertically() {
        return mAllowVerticalScrolling && super.canScrollVertically();
      }
    });
    // The adapter shares mDisplayPostcards, so refiltering in place followed by
    // notifyDataSetChanged is what updates the rows.
    mRecyclerView.setAdapter(new PostcardRecyclerViewAdapter(mDisplayPostcards));
    // Each scroll step re-ranks the visible rows; computeAutoPlay only touches holders when the
    // primary position actually changes.
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        computeAutoPlay();
      }
    });
    mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
    mRefreshLayout.setOnRefreshListener(this);

    // Each model change calls onChange; onDetach resets these handlers.
    mPostcards.onChange(this, this);

    FragmentManager fragmentManager = getFragmentManager();
    // Lets onBackStackChanged see the host pop a postcard screen; onDetach removes the listener
    // again.
    fragmentManager.addOnBackStackChangedListener(this);

    // Forced, so cached content is shown at once and a server fetch starts whatever the time since
    // the last refresh.
    refreshPostcardList(true);

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    NomLog.d("PostcardListFragment","onAttach");
    // The host activity must implement OnInteractionListener; any other context aborts the attach
    // with a RuntimeException.
    if (context instanceof OnInteractionListener) {
      mListener = (OnInteractionListener)context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnInteractionListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    NomLog.d("PostcardListFragment","onResume");
  }

  @Override
  public void onStop() {
    super.onStop();
    NomLog.d("PostcardListFragment","onStop");
  }

  @Override
  public void onPause() {
    super.onPause();
    NomLog.d("PostcardListFragment","onPause");
    // Stops only the primary row, the only one startAutoPlay plays.
    stopAutoPlay();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    NomLog.d("PostcardListFragment","onDetach");
    // Undoes the registrations from onCreateView and from binding, then releases the rows still
    // laid out.
    mListener = null;
    if (mPostcards != null) {
      mPostcards.resetAllChangeHandlers();
    }

    CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
    if (currentUser != null) {
      currentUser.resetChangeHandlers(this);
      if (mRecyclerView != null) {
        currentUser.resetChangeHandlers(mRecyclerView.getAdapter());
      }
    }
    FragmentManager fragmentManager = getFragmentManager();
    if (fragmentManager != null) {
      fragmentManager.removeOnBackStackChangedListener(this);
    }
    if (mRecyclerView != null) {
      // findViewHolderForAdapterPosition returns null for positions without a laid-out row, so
      // only on-screen holders are released.
      int len = mDisplayPostcards.size();
      for (int pos = 0; pos < len; pos++) {
        PostcardRecyclerViewAdapter.ViewHolder viewHolder
            = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(pos);
        if (viewHolder != null) {
          viewHolder.release();
        }
      }
    }
  }

  @Override
  public void startAutoPlay() {
    // With a known primary, only that holder is restarted; otherwise computeAutoPlay picks one.
    // Nothing happens before the view exists.
    if (mRecyclerView != null) {
      if (mPrimaryVisiblePosition >= 0) {
        PostcardRecyclerViewAdapter.ViewHolder holder
            = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(mPrimaryVisiblePosition);
        if (holder != null) {
          holder.startAutoPlay();
        }
      } else {
        computeAutoPlay();
      }
    }
  }

  @Override
  public void stopAutoPlay() {
    // Without a primary position there is no playing row to stop.
    if (mRecyclerView != null && mPrimaryVisiblePosition >= 0) {
      PostcardRecyclerViewAdapter.ViewHolder holder
          = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(mPrimaryVisiblePosition);
      if (holder != null) {
        holder.stopAutoPlay();
      }
    }
  }

  void updateDisplayPostcards() {
    filterPostcards(false);
  }

  /**
   * Keeps the first postcard of each story and drops later ones, skips stories listed in
   * ignoredStoryIds, and with storiesOnly drops postcards without a story. Example: A(story 5),
   * B(story 5), C(no story), D(story 7) with ignored id 7 gives [A, C]; with storiesOnly it gives
   * [A].
   */
  void filterPostcards(boolean storiesOnly, int... ignoredStoryIds) {
    int story_id;
    // Seeding the seen set with the ignored ids makes those stories look like duplicates, so none
    // of their postcards pass.
    HashSet<Integer> duplicateStoryIds = new HashSet<>(mPostcards.size());
    if (ignoredStoryIds.length > 0) {
      for (int ignoredStoryId : ignoredStoryIds) {
        duplicateStoryIds.add(ignoredStoryId);
      }
    }
    // Cleared in place because the adapter holds this same list object.
    mDisplayPostcards.clear();
    for (PostcardViewModel postcard : mPostcards) {
      StoryViewModel story = postcard.getStory();
      if (story != null) {
        story_id = story.getId();
        if (!duplicateStoryIds.contains(story_id)) {
          mDisplayPostcards.add(postcard);
          duplicateStoryIds.add(story_id);
        }
      } else {
        if (!storiesOnly) {
          mDisplayPostcards.add(postcard);
        }
      }
    }
  }

  /**
   * Both positions are -1 when nothing is laid out, such as an empty list, and then nothing
   * changes.
   */
  void computeAutoPlay() {
    LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
    if (firstVisibleItem >= 0 && lastVisibleItem >= 0) {
      int primaryVisiblePosition = firstVisibleItem;
      int primaryVisibleHeight = 0;
      int position = firstVisibleItem;

      // The item showing the largest height becomes the one that auto plays
      for (; position <= lastVisibleItem; position++) {
        // Example: a row with top -100 and height 400 scores 300; the next row with top 300 and
        // height 400 scores 100, so the first row becomes primary. Ties keep the earlier row
        // because the comparison is strict.
        View view = layoutManager.findViewByPosition(position);
        int top = view.getTop();
        int height = view.getHeight();
        int myHeight;

        if (top < 0) {
          myHeight = height + top;
        } else {
          myHeight = height - top;
        }
        if (myHeight > primaryVisibleHeight) {
          primaryVisibleHeight = myHeight;
          primaryVisiblePosition = position;
        }
      }
      // Only on a change are the visible holders touched: the new primary starts and every other
      // visible row stops.
      if (mPrimaryVisiblePosition != primaryVisiblePosition) {
        NomLog.d("PostcardListFragment", "primaryVisiblePosition Changed: " + Integer.toString(mPrimaryVisiblePosition) + " -> " + Integer.toString(primaryVisiblePosition));
        mPrimaryVisiblePosition = primaryVisiblePosition;
        for (position = firstVisibleItem; position <= lastVisibleItem; position++) {
          PostcardRecyclerViewAdapter.ViewHolder holder
              = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
          if (holder != null) {
            if (position == primaryVisiblePosition) {
              holder.startAutoPlay();
            } else {
              holder.stopAutoPlay();
            }
          }
        }
      }
    }
  }

  /**
   * Consumes a pending selection restored in onCreate: scrolls to the postcard in the filtered
   * list and reopens the screen that mDisplayState names. Called from updatePostcardList after
   * every model change.
   */
  public void selectPostcard() {
    if (mSelectPostcardId > 0) {
      int postcardIndex = mPostcards.indexOf(mSelectPostcardId);
      PostcardViewModel postcard = null;
      if (postcardIndex >= 0) {
        postcard = mPostcards.get(postcardIndex);
      }
      if (postcard != null) {
        // Cleared only once found, so a postcard that is not loaded yet stays pending for the next
        // onChange and a found one is not scrolled to again.
        mSelectPostcardId = 0;
        int position = mDisplayPostcards.indexOf(postcard);
        if (position >= 0) {
          mRecyclerView.scrollToPosition(position);
        }
        // The comment id is consumed only on this branch; the details and user branches leave it
        // as it is.
        if (mSelectCommentId > 0 && mDisplayState == DISPLAY_COMMENTS) {
          showPostcardComments(postcard, mSelectCommentId);
          mSelectCommentId = 0;
        } else if (mDisplayState == DISPLAY_DETAILS) {
          MediaViewModel media = postcard.getMedia();
          if (media != null && media.isVideo()) {
            PostcardRecyclerViewAdapter.ViewHolder holder
                = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
              LoopVideoView videoView = holder.mVideoView;
              NomLog.d("PostcardListFragment","Found video: " + videoView.toString());
            } else {
              NomLog.d("PostcardListFragment","NOT Found video");
            }
          }
          // Posted, as a restored list gets here while the fragment manager is still restoring.
          final PostcardViewModel details = postcard;
          mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
              showPostcardDetails(details);
            }
          });
        } else if (mDisplayState == DISPLAY_USER) {
          // Reopens the user screen for the restored postcard, as DISPLAY_USER was saved when it
          // was open.
          showPostcardUser(postcard);
        }
      }
    }
  }

  @Override
  public void onChange() {
    NomLog.d("PostcardListFragment","onChange: " + mPostcards.size());
    // The change is posted to the UI thread, and by the time it runs the fragment may be gone,
    // hence the isAdded and activity check.
    mRecyclerView.post(new Runnable() {
      @Override
      public void run() {
        if (isAdded() && getActivity() != null) {
          updatePostcardList();
        }
      }
    });
  }

  @Override
  public void onRefresh() {
    refreshPostcardList(false);
  }

  /**
   * Order matters: the primary is reset first so computeAutoPlay reapplies playback, the list is
   * refiltered before notifying the adapter, and selectPostcard may scroll before playback is
   * computed.
   */
  public void updatePostcardList() {
    mPrimaryVisiblePosition = RecyclerView.NO_POSITION;
    updateDisplayPostcards();
    mRecyclerView.getAdapter().notifyDataSetChanged();
    selectPostcard();
    computeAutoPlay();
  }

  /**
   * Example: last refresh at uptime 100,000 ms and now 120,000 ms gives 20,000, not over 30,000,
   * so a swipe only clears the spinner; at 140,000 ms a fetch starts.
   */
  public void refreshPostcardList(boolean forceRefresh) {
    long timeNow = SystemClock.uptimeMillis();

    // Refresh only if forced or once the minimum interval has elapsed
    if (forceRefresh || timeNow - mTimeLastRefresh > minMillisRefreshInterval) {
      mTimeLastRefresh = timeNow;
      mRefreshLayout.setRefreshing(true);
      // A forced refresh first shows what the model already holds, then fetches.
      if (forceRefresh) {
        updatePostcardList();
      }
      // The spinner stays on until the subclass runs onComplete; SwipeRefreshLayout is a view, so
      // that belongs on the UI thread.
      refreshFromServer(new Runnable() {
        @Override
        public void run() {
          mRefreshLayout.setRefreshing(false);
        }
      });
    } else {
      mRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Called once from initPostcards; the returned model must be usable for onChange, indexOf, get
   * and iteration.
   */
  public abstract JSONListViewModel<PostcardViewModel> getPostcards();

  public abstract void refreshFromServer(Runnable onComplete);

  /**
   * Returning false keeps showPostcardChannel from opening the channel screen and from recording
   * any display state.
   */
  public abstract boolean shouldShowChannel(int channelId);

  void showPostcardComments(PostcardViewModel postcard) {
    showPostcardComments(postcard, 0);
  }

  void showPostcardComments(PostcardViewModel postcard, int selectedCommentId) {
    // The position comes from the filtered list the adapter shows.
    int position = mDisplayPostcards.indexOf(postcard);
    PostcardRecyclerViewAdapter.ViewHolder holder
        = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
    if (holder != null) {
      holder.stopAutoPlay();
    }
    // State is recorded only when a host is attached. Example: with 0 back stack entries the
    // screen opens and the host pushes to 1; popping back to 0 matches mBackStackCount and
    // onBackStackChanged resumes the list.
    if (mListener != null) {
      mShowPostcard = postcard;
      mBackStackCount = getFragmentManager().getBackStackEntryCount();
      mDisplayState = DISPLAY_COMMENTS;
      mListener.onPostcardShowComment(postcard, selectedCommentId);
    }
  }

  /**
   * A postcard without a user opens nothing and leaves playback running.
   */
  void showPostcardUser(PostcardViewModel postcard) {

    UserViewModel user = postcard.getUser();
    if (user != null) {
      int position = mDisplayPostcards.indexOf(postcard);
      PostcardRecyclerViewAdapter.ViewHolder holder
          = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
      if (holder != null) {
        holder.stopAutoPlay();
      }
      if (mListener != null) {
        mShowPostcard = postcard;
        mBackStackCount = getFragmentManager().getBackStackEntryCount();
        mDisplayState = DISPLAY_USER;
        mListener.onPostcardShowUser(postcard);
      }
    }
  }

  void showPostcardChannel(PostcardViewModel postcard) {
    ChannelViewModel channel = postcard.getChannel();
    if (channel != null) {
      int channelId = channel.getId();
      int position = mDisplayPostcards.indexOf(postcard);
      PostcardRecyclerViewAdapter.ViewHolder holder
          = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
      if (holder != null) {
        holder.stopAutoPlay();
      }
      // Playback has already stopped at this point, whether or not the subclass allows the channel
      // screen.
      if (shouldShowChannel(channelId) && mListener != null) {
        mShowPostcard = postcard;
        mBackStackCount = getFragmentManager().getBackStackEntryCount();
        mDisplayState = DISPLAY_CHANNEL;
        mListener.onPostcardShowChannel(postcard);
      }
    }
  }

  /**
   * Stops the row's video before the host shows details, then records the same return state as the
   * other screens.
   */
  void showPostcardDetails(PostcardViewModel postcard) {
    int position = mDisplayPostcards.indexOf(postcard);
    PostcardRecyclerViewAdapter.ViewHolder holder
        = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
    if (holder != null) {
      holder.mVideoView.pause();
      holder.mVideoView.getCurrentPosition();
      holder.stopAutoPlay();
    }
    if (mListener != null) {
      mShowPostcard = postcard;
      mBackStackCount = getFragmentManager().getBackStackEntryCount();
      mDisplayState = DISPLAY_DETAILS;
      mListener.onPostcardShowDetails(postcard);
    }
  }

  /**
   * ChangeBounds variant that holds at most one listener of its own: setting a new one removes the
   * previous one from the transition first, and null just removes it.
   */
  class DetailsTransition extends ChangeBounds {
    public Transition.TransitionListener listener;
    public void setListener(Transition.TransitionListener listener) {
      if (this.listener != null) {
        removeListener(this.listener);
      }
      this.listener = listener;
      if (listener != null) {
        addListener(listener);
      }
    }

    @Override
    public DetailsTransition clone() {
      DetailsTransition clone = null;
      try {
        clone = (DetailsTransition)super.clone();
        clone.setListener(listener);
      } catch (ClassCastException ex) {
      }
      return clone;
    }
  }

  @Override
  public void onBackStackChanged() {
    // Acts only while a postcard screen is open, with a depth recorded when it was opened.
    if (mShowPostcard != null && mBackStackCount >= 0) {
      FragmentManager fragmentManager = getFragmentManager();
      if (fragmentManager != null
          && fragmentManager.getBackStackEntryCount() == mBackStackCount) {
        if (mShowPostcard != null) {
          int position = mDisplayPostcards.indexOf(mShowPostcard);
          PostcardRecyclerViewAdapter.ViewHolder holder
              = (PostcardRecyclerViewAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position);
          // Playback resumes only if the postcard is still the primary visible item; the index
          // comes from the filtered display list, as the primary position does.
          if (holder != null && position == mPrimaryVisiblePosition) {
            holder.startAutoPlay();
          }
        }
        // Tracking is cleared only when the depth matches, so pushes deeper into the host leave
        // the return pending.
        mShowPostcard = null;
        mBackStackCount = -1;
        mDisplayState = DISPLAY_LIST;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // State is saved only while a postcard screen is open or a selection is still to be made;
    // otherwise onCreate falls back to DISPLAY_LIST with no selection.
    if (mShowPostcard != null || mSelectPostcardId > 0) {
      // The open screen's postcard wins over a pending selection, so a restore reopens what was on
      // screen.
      outState.putInt(ARG_POSTCARD_ID, mShowPostcard != null ? mShowPostcard.getId() : mSelectPostcardId);
      outState.putInt(ARG_COMMENT_ID, mSelectCommentId);
      outState.putInt(ARG_DISPLAY_STATE, mDisplayState);
    }
  }

  /**
   * Callbacks the host activity must implement. getPresentingFrame supplies the overlay used by
   * the details animation, and onLockHorizontalScroll gets true when a media drag starts and false
   * when it ends.
   */
  public interface OnInteractionListener {
    PostcardViewModel getLastCreatedPostcard();
    void onPostcardShowUser(PostcardViewModel postcard);
    void onPostcardShowDetails(PostcardViewModel postcard);
    void onPostcardShowComment(PostcardViewModel postcard, int commentId);
    void onPostcardShowChannel(PostcardViewModel postcard);
    void onPostcardContinueStory(PostcardViewModel postcard);
    void onPostcardClickedHeart(PostcardViewModel postcard);
    void onPostcardClickedSubscribe(PostcardViewModel postcard);
    void onPostcardShare(PostcardViewModel postcard);
    FrameLayout getPresentingFrame();
    void onLockHorizontalScroll(boolean lock);
  }

  /**
   * Binds rows from the list it is given, which is mDisplayPostcards. Its own field mPostcards
   * hides the fragment's field, so inside the adapter and its ViewHolder that name means the
   * filtered display list.
   */
  public class PostcardRecyclerViewAdapter extends RecyclerView.Adapter<PostcardRecyclerViewAdapter.ViewHolder> {

    private final List<PostcardViewModel> mPostcards;
    /**
     * A row whose postcard has this id gets the accent background in configurePostcard; 0
     * highlights none.
     */
    int mSelectedPostcardId;
    private Drawable heartedDrawable;
    private Drawable notHeartedDrawable;
    private Drawable subscribedDrawable;
    private Drawable notSubscribedDrawable;
    /**
     * Postcard ids already reported as viewed by this adapter, so markViewed sends viewCard at
     * most once per id while the adapter lives.
     */
    private final HashMap<Integer, Boolean> mViewedPostcards;

    public PostcardRecyclerViewAdapter(List<PostcardViewModel> postcards) {
      mPostcards = postcards;
      mSelectedPostcardId = 0;
      mViewedPostcards = new HashMap<>();
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
      NomLog.d("PostcardListFragment","onViewDetachedFromWindow: " + Integer.toString(mPostcards.indexOf(holder.mPostcard.getId())) + " - postcard_id: " + Integer.toString(holder.mPostcard.getId()));
      holder.stopAutoPlay();
      holder.mUserView.setPresent(false);
      if (holder.mPostcard != null) {
        holder.mPostcard.resetChangeHandlers(this);
      }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
      NomLog.d("PostcardListFragment","onViewAttachedToWindow: " + Integer.toString(mPostcards.indexOf(holder.mPostcard.getId())) + " - postcard_id: " + Integer.toString(holder.mPostcard.getId()));
      int position = mPostcards.indexOf(holder.mPostcard);
      if (position >= 0 && position == mPrimaryVisiblePosition) {
        holder.startAutoPlay();
      }
      holder.mUserView.setPresent(holder.mIsLive);
      updatePostcardChangeHandlers(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.fragment_postcard, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      // Handlers for the previously bound postcard are dropped before the holder is reused for
      // another.
      if (holder.mPostcard != null) {
        holder.mPostcard.resetChangeHandlers(this);
      }
      final PostcardViewModel postcard = mPostcards.get(position);
      holder.mPostcard = postcard;
      // Story slots are cleared so the touch listener and details animation never act on a
      // previous postcard's story before configurePostcard fills them again.
      holder.mPostcardOne = null;
      holder.mPostcardTwo = null;
      holder.mPostcardThree = null;
      holder.mAdditionalPostcards = 0;
      holder.mIsLive = false;
      holder.mUserView.setPresent(holder.mIsLive);
      NomLog.d("PostcardListFragment","onBindViewHolder: " + Integer.toString(position) + " - postcard_id: " + Integer.toString(holder.mPostcard.getId()));
      holder.mPostcard.resetChangeHandlers(this);
      // Set spacer view after the end
      if (position + 1 == mPostcards.size()) {
        holder.mEndSpacerView.setVisibility(View.VISIBLE);
      } else {
        holder.mEndSpacerView.setVisibility(View.GONE);
      }
      // The callback may fire after the holder has been rebound to another postcard;
      // configurePostcard checks for that before touching any view.
      holder.mPostcard.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
          @Override
          public void onUiChange() {
            configurePostcard(holder, postcard);
          }
      });
    }

    protected void configurePostcard(ViewHolder holder, PostcardViewModel postcard) {
      Context context = getContext();
      // Skips work when the fragment is detached, when the holder now shows another postcard, or
      // when the postcard is not loaded.
      if (context != null && holder.mPostcard == postcard && holder.mPostcard.isLoaded()) {
        updatePostcardChangeHandlers(holder);
        CharSequence description
            = PostcardDisplay.composePostcardDescription(context, holder.mPostcard,
            holder.userClickableSpan, holder.channelClickableSpan);
        holder.mDescriptionView.setText(description, TextView.BufferType.SPANNABLE);
        holder.mTimeView.setText(computeTimeAgo(holder.mPostcard));
        String content = holder.mPostcard.getTitle();
        if (content != null && !content.isEmpty()) {
          holder.mContentView.setVisibility(View.VISIBLE);
          holder.mContentView.setText(content);
        } else {
          holder.mContentView.setVisibility(View.GONE);
          holder.mContentView.setText("");
        }
        String profileUrl = null;
        UserViewModel user = holder.mPostcard.getUser();
        if (user != null) {
          profileUrl = user.getProfilePicUrl(context);
        }
        if (profileUrl != null) {
          holder.mUserView.setImageUrl(profileUrl, NomApi.getImageLoader());
        } else {
          holder.mUserView.setImageUrl("", NomApi.getImageLoader());
        }
        JSONListViewModel<PostcardViewModel> storyPostcards = null;
        StoryViewModel story = holder.mPostcard.getStory();
        // The avatar shows presence only when the story is live and its owner is the postcard's
        // user.
        boolean userPresent = false;
        if (story != null) {
          storyPostcards = story.getPostcards();
          UserViewModel storyOwner = story.getUser();
          if (storyOwner != null && user != null
              && storyOwner.getId() == user.getId() && story.isLive()) {
            userPresent = true;
          }
        }
        holder.mIsLive = userPresent;
        holder.mUserView.setPresent(holder.mIsLive);

        holder.mAddPost = (holder.mPostcard.getId() == mCreatedPostcardId);

        // Layout is chosen by story size: 1 postcard uses one media view, 2 use two, 3 or more use
        // three plus a count badge, e.g. 5 postcards gives 2 additional. With no story or an empty
        // one, the postcard's own media is shown alone.
        if (storyPostcards != null && !storyPostcards.isEmpty()) {
          int numPostcards = storyPostcards.size();
          if (numPostcards == 1) {
            holder.mPostcardOne = storyPostcards.get(0);
            holder.mPostcardTwo = null;
            holder.mPostcardThree = null;
            holder.mAdditionalPostcards = 0;
            configureOneMedia(context, holder, holder.mPostcardOne);
          } else if (numPostcards == 2) {
            holder.mPostcardOne = storyPostcards.get(0);
            holder.mPostcardTwo = storyPostcards.get(1);
            holder.mPostcardThree = null;
            holder.mAdditionalPostcards = 0;
            configureTwoMedia(context, holder, holder.mPostcardOne, holder.mPostcardTwo);
          } else {
            holder.mPostcardOne = storyPostcards.get(0);
            holder.mPostcardTwo = storyPostcards.get(1);
            holder.mPostcardThree = storyPostcards.get(2);
            holder.mAdditionalPostcards = numPostcards - 3;
            configureFewMedia(context, holder, holder.mPostcardOne, holder.mPostcardTwo, holder.mPostcardThree, holder.mAdditionalPostcards);
          }
        } else {
          holder.mPostcardOne = null;
          holder.mPostcardTwo = null;
          holder.mPostcardThree = null;
          holder.mAdditionalPostcards = 0;
          configureOneMedia(context, holder, postcard);
        }

        PostcardViewModel.CommentsListViewModel comments = holder.mPostcard.getComments();
        // Baseline for the new-comments badge: bound with 3 comments and later notified with 5,
        // commentsCountListener shows 2.
        holder.mCurrentCommentsCount = comments.size();
        holder.mCommentsNewCountView.setVisibility(View.GONE);
        holder.mCommentsNewCountTextView.setText("");
        holder.mCommentsCountView.setText(Integer.toString(comments.size()));
        holder.mHeartsCountView.setText(Integer.toString(holder.mPostcard.getHearts()));
        holder.mImageHeartedView.setImageDrawable(computeHeartedIcon(holder));
        holder.mSubscribedView.setImageDrawable(computeSubscribedIcon(holder));

        Location location = holder.mPostcard.getLocation();
        if (location != null && location.location_name != null) {
          holder.mLocationView.setVisibility(View.VISIBLE);
          holder.mLocationNameView.setText(location.location_name);
        } else {
          holder.mLocationView.setVisibility(View.GONE);
          holder.mLocationNameView.setText("");
        }

        // The background is set on every binding so a reused row drops an old highlight.
        if (mSelectedPostcardId > 0 && holder.mPostcard.getId() == mSelectedPostcardId) {
          holder.mView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        } else {
          holder.mView.setBackgroundColor(getResources().getColor(R.color.white));
        }
      }
    }

    /**
     * Handlers registered under this adapter are reset first, then the comments, hearted, hearts
     * count and, when a channel exists, subscribed listeners are registered again.
     */
    private void updatePostcardChangeHandlers(ViewHolder holder) {
      holder.mPostcard.resetChangeHandlers(this);
      holder.mPostcard.getComments().onChange(this, holder.commentsCountListener);
      holder.mPostcard.onHeartedChange(this, getNomApplication().getLoggedInUser(), holder.heartedListener);
      holder.mPostcard.onHeartsChange(this, holder.heartsCountListener);
      ChannelViewModel channel = holder.mPostcard.getChannel();
      if (channel != null) {
        channel.onSubscribedChange(this, getNomApplication().getLoggedInUser(), holder.subscribedListener);
      }
    }

    /**
     * Always returns the row to thumbnail mode and stops any playing video; playback only comes
     * back through startAutoPlay.
     */
    private void configurePrimaryMedia(Context context, ViewHolder holder, PostcardViewModel postcard) {
      String thumbnailUrl = null;
      if (postcard.hasMedia()) {
        MediaViewModel media = postcard.getMedia();
        if (media != null) {
          thumbnailUrl = media.getDeviceThumbnailUrl(context);
          if (media.isVideo()) {
            NomLog.d("PostcardListFragment","Video: " + postcard.getTitle());
            MediaViewModel.VideoMedia video = media.getVideo();
            if (video != null) {
              video.getVideoUri();
            }
          }
        }
      }
      if (holder.mVideoView.isPlaying()) {
        holder.mVideoView.stopPlayback();
      }
      // Cleared so the next startAutoPlay is not skipped by its guard.
      holder.mAutoPlaying = false;
      holder.mVideoView.setVisibility(View.GONE);
      holder.mThumbnailView.setVisibility(View.VISIBLE);

      if (thumbnailUrl != null) {
        holder.mThumbnailView.setImageUrl(thumbnailUrl, NomApi.getImageLoader());
      } else {
        holder.mThumbnailView.setImageUrl("", NomApi.getImageLoader());
      }
    }

    private void configureThumbnailView(Context context, NetworkImageView thumbnailView, PostcardViewModel postcard) {
      String thumbnailUrl = null;
      if (postcard.hasMedia()) {
        MediaViewModel media = postcard.getMedia();
        if (media != null) {
          thumbnailUrl = media.getDeviceThumbnailUrl(context);
        }
      }

      if (thumbnailUrl != null) {
        thumbnailView.setImageUrl(thumbnailUrl, NomApi.getImageLoader());
      } else {
        thumbnailView.setImageUrl("", NomApi.getImageLoader());
      }
    }

    /**
     * Hides the stacked thumbnails and zeroes the primary view's left margin so it fills the row;
     * translation and clipping left by a drag or an earlier layout are reset too.
     */
    private void configureOneMedia(Context context, ViewHolder holder, PostcardViewModel postcard) {
      holder.mThumbnailThreeView.setVisibility(View.GONE);
      holder.mShadowTwoView.setVisibility(View.GONE);
      holder.mThumbnailTwoView.setVisibility(View.GONE);
      holder.mShadowOneView.setVisibility(View.GONE);
      holder.mAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);
      holder.mShadowAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);

      // Reset the margin left by a previous binding
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)holder.mPrimaryMediaView.getLayoutParams();
      layoutParams.leftMargin = 0;
      holder.mPrimaryMediaView.setLayoutParams(layoutParams);
      holder.mPrimaryMediaView.setTranslationX(0f);
      holder.mPrimaryMediaView.setClipToOutline(false);
      holder.mMorePostcardsView.setVisibility(View.GONE);
      holder.mMorePostcardsTextView.setText("");
      configurePrimaryMedia(context, holder, postcard);
    }

    /**
     * The second thumbnail sits underneath with no left margin while the primary view is shifted
     * right by marginLeftOne, leaving a strip of the second visible.
     */
    private void configureTwoMedia(Context context, ViewHolder holder, PostcardViewModel postcard, PostcardViewModel postcardTwo) {
      holder.mThumbnailThreeView.setVisibility(View.GONE);
      holder.mShadowTwoView.setVisibility(View.GONE);
      holder.mThumbnailTwoView.setVisibility(View.VISIBLE);

      ViewGroup.MarginLayoutParams layoutParams;
      layoutParams = (ViewGroup.MarginLayoutParams)holder.mThumbnailTwoView.getLayoutParams();
      layoutParams.leftMargin = 0;
      layoutParams.topMargin = holder.marginTopBottomTwo;
      layoutParams.bottomMargin = holder.marginTopBottomTwo;
      holder.mThumbnailTwoView.setLayoutParams(layoutParams);
      holder.mThumbnailTwoView.setTranslationX(0f);

      holder.mShadowOneView.setVisibility(View.VISIBLE);
      holder.mAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);
      holder.mShadowAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);

      layoutParams = (ViewGroup.MarginLayoutParams)holder.mPrimaryMediaView.getLayoutParams();
      layoutParams.leftMargin = holder.marginLeftOne;
      holder.mPrimaryMediaView.setLayoutParams(layoutParams);
      holder.mPrimaryMediaView.setTranslationX(0f);

      holder.mPrimaryMediaView.setClipToOutline(true);
      holder.mMorePostcardsView.setVisibility(View.GONE);
      holder.mMorePostcardsTextView.setText("");
      configurePrimaryMedia(context, holder, postcard);
      configureThumbnailView(context, holder.mThumbnailTwoView, postcardTwo);
    }

    /**
     * Three-deep stack: the third thumbnail keeps its top and bottom insets, the second is inset
     * by marginLeftTwo, and the primary by marginLeftOne.
     */
    private void configureFewMedia(Context context, ViewHolder holder, PostcardViewModel postcard, PostcardViewModel postcardTwo, PostcardViewModel postcardThree, int additionalPostcards) {
      holder.mThumbnailThreeView.setVisibility(View.VISIBLE);
      ViewGroup.MarginLayoutParams layoutParams;
      layoutParams = (ViewGroup.MarginLayoutParams)holder.mThumbnailThreeView.getLayoutParams();
      layoutParams.topMargin = holder.marginTopBottomThree;
      layoutParams.bottomMargin = holder.marginTopBottomThree;
      holder.mThumbnailThreeView.setLayoutParams(layoutParams);

      holder.mShadowTwoView.setVisibility(View.VISIBLE);
      holder.mThumbnailTwoView.setVisibility(View.VISIBLE);

      layoutParams = (ViewGroup.MarginLayoutParams)holder.mThumbnailTwoView.getLayoutParams();
      layoutParams.leftMargin = holder.marginLeftTwo;
      layoutParams.topMargin = holder.marginTopBottomTwo;
      layoutParams.bottomMargin = holder.marginTopBottomTwo;
      holder.mThumbnailTwoView.setLayoutParams(layoutParams);
      holder.mThumbnailTwoView.setTranslationX(0f);

      holder.mShadowOneView.setVisibility(View.VISIBLE);
      holder.mAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);
      holder.mShadowAddPostView.setVisibility(holder.mAddPost ? View.VISIBLE : View.GONE);

      layoutParams = (ViewGroup.MarginLayoutParams)holder.mPrimaryMediaView.getLayoutParams();
      layoutParams.leftMargin = holder.marginLeftOne;
      holder.mPrimaryMediaView.setLayoutParams(layoutParams);
      holder.mPrimaryMediaView.setTranslationX(0f);

      holder.mPrimaryMediaView.setClipToOutline(true);
      // The badge counts postcards beyond the three shown, e.g. 5 in a story gives "+2" and the
      // more-postcards string on the next line.
      if (additionalPostcards > 0) {
        holder.mMorePostcardsView.setVisibility(View.VISIBLE);
        holder.mMorePostcardsTextView.setText("+" + Integer.toString(additionalPostcards) + "\n" + context.getString(R.string.postcards_more));
      } else {
        holder.mMorePostcardsView.setVisibility(View.GONE);
        holder.mMorePostcardsTextView.setText("");
      }
      configurePrimaryMedia(context, holder, postcard);
      configureThumbnailView(context, holder.mThumbnailTwoView, postcardTwo);
      configureThumbnailView(context, holder.mThumbnailThreeView, postcardThree);
    }

    /**
     * Compares the postcard's creation time with the current wall clock time, both in
     * milliseconds.
     */
    String computeTimeAgo(PostcardViewModel postcard) {
      long time = postcard.getTimeCreatedMillis();
      long now = System.currentTimeMillis();

      return DateDisplay.getTimeAgo(time, now);
    }

    /**
     * Reflects whether the logged-in user has hearted the bound postcard; no postcard shows the
     * unhearted icon.
     */
    Drawable computeHeartedIcon(ViewHolder holder) {
      boolean hearted = false;
      if (holder.mPostcard != null) {
        PostcardViewModel postcard = holder.mPostcard;
        hearted = postcard.hasHearted(getNomApplication().getLoggedInUser(), null);
      }
      return hearted ? getHeartedDrawable(getResources()) : getNotHeartedDrawable(getResources());
    }

    /**
     * Each drawable is loaded once per adapter and shared by all rows.
     */
    Drawable getHeartedDrawable(Resources resources) {
      if (heartedDrawable == null) {
        heartedDrawable = resources.getDrawable(R.drawable.icon_hearted);
      }
      return heartedDrawable;
    }

    Drawable getNotHeartedDrawable(Resources resources) {
      if (notHeartedDrawable == null) {
        notHeartedDrawable = resources.getDrawable(R.drawable.icon_unhearted_dark);
      }
      return notHeartedDrawable;
    }

    /**
     * Reflects whether the logged-in user follows the postcard's channel; no channel shows the
     * unfollowed icon.
     */
    Drawable computeSubscribedIcon(ViewHolder holder) {
      boolean subscribed = false;
      if (holder.mPostcard != null) {
        ChannelViewModel channel = holder.mPostcard.getChannel();
        if (channel != null) {
          subscribed = channel.hasSubscribed(getNomApplication().getLoggedInUser(), null);
        }
      }
      return subscribed ? getSubscribedDrawable(getResources()) : getNotSubscribedDrawable(getResources());
    }

    Drawable getSubscribedDrawable(Resources resources) {
      if (subscribedDrawable == null) {
        subscribedDrawable = resources.getDrawable(R.drawable.button_followed);
      }
      return subscribedDrawable;
    }

    Drawable getNotSubscribedDrawable(Resources resources) {
      if (notSubscribedDrawable == null) {
        notSubscribedDrawable = resources.getDrawable(R.drawable.button_unfollowed);
      }
      return notSubscribedDrawable;
    }

    @Override
    public int getItemCount() {
      return mPostcards.size();
    }

    /**
     * Its listeners are built once per holder and read mPostcard only when they fire, so they
     * follow the holder through rebinding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
      public final View mView;

      /**
       * The first three postcards of the bound story and the count beyond them; mPostcardTwo and
       * mPostcardThree decide whether dragging works and how far it can go.
       */
      public PostcardViewModel mPostcard = null;
      public PostcardViewModel mPostcardOne = null;
      public PostcardViewModel mPostcardTwo = null;
      public PostcardViewModel mPostcardThree = null;
      public int mAdditionalPostcards = 0;
      public int mCurrentCommentsCount = 0;

      public final UserNetworkImageView mUserView;
      public final TextView mDescriptionView;
      public final TextView mTimeView;
      public final TextView mContentView;
      public final ViewGroup mMediaContentView;
      public final View mAllMediaContainerView;
      public final View mPrimaryMediaView;
      /**
       * True from startAutoPlay until stopAutoPlay or configurePrimaryMedia; guards both so
       * repeated calls do nothing.
       */
      public boolean mAutoPlaying = false;
      /**
       * Kept so onViewAttachedToWindow can restore the live presence that detach turned off.
       */
      public boolean mIsLive = false;
      public boolean mAddPost = false;
      public final NetworkImageView mThumbnailView;
      public final LoopVideoView mVideoView;
      /**
       * Default margins from the inflated layout, captured once because configureOneMedia and
       * configureTwoMedia overwrite them and later bindings must restore them.
       */
      public final int marginLeftOne;
      public final ImageView mShadowOneView;
      public final NetworkImageView mThumbnailTwoView;
      public final int marginLeftTwo;
      public final int marginTopBottomTwo;
      public final ImageView mShadowTwoView;
      public final NetworkImageView mThumbnailThreeView;
      public final int marginTopBottomThree;
      public final View mMorePostcardsView;
      public final TextView mMorePostcardsTextView;
      public final View mAddPostView;
      public final ImageView mShadowAddPostView;
      public final View mLocationView;
      public final TextView mLocationNameView;

      public final View mCommentsView;
      public final ImageView mImageCommentsView;
      public final TextView mCommentsCountView;
      public NomViewModel.OnUiChangeListener commentsCountListener;
      public final View mCommentsNewCountView;
      public final TextView mCommentsNewCountTextView;
      public final View mHeartedView;
      public final ImageView mImageHeartedView;
      public NomViewModel.OnUiChangeListener heartedListener;
      public UserPropsViewModel.OnUiBooleanValueListener heartedValueListener;
      public final TextView mHeartsCountView;
      public NomViewModel.OnUiChangeListener heartsCountListener;
      public PostcardClickableSpan userClickableSpan;
      public PostcardClickableSpan channelClickableSpan;
      public final ImageView mSubscribedView;
      public NomViewModel.OnUiChangeListener subscribedListener;
      public UserPropsViewModel.OnUiBooleanValueListener subscribedValueListener;
      public final ImageView mShareView;
      public final View mEndSpacerView;

      public ViewHolder(View view) {
        super(view);
        mView = view;
        mUserView = (UserNetworkImageView)view.findViewById(R.id.imageUser);
        mUserView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showPostcardUser(mPostcard);
          }
        });

        mDescriptionView = (TextView) view.findViewById(R.id.textDescription);
        mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        mTimeView = (TextView) view.findViewById(R.id.textTime);
        mContentView = (TextView) view.findViewById(R.id.content);
        mMediaContentView = (ViewGroup)view.findViewById(R.id.viewMediaContent);
        mAllMediaContainerView = view.findViewById(R.id.allMediaContainer);
        // Handles horizontal drags across a story's stacked media and turns a tap into a row
        // click.
        mAllMediaContainerView.setOnTouchListener(new OnMediaTouchListener());

        mPrimaryMediaView = view.findViewById(R.id.mediaContainer);
        mPrimaryMediaView.setClipToOutline(true);
        mThumbnailView = (NetworkImageView)view.findViewById(R.id.thumbnail);
        mThumbnailView.setDefaultImageResId(R.drawable.media_placeholder);
        mVideoView = (LoopVideoView)view.findViewById(R.id.videoView);

        // Store the default margins
        ViewGroup.MarginLayoutParams layoutParams;
        layoutParams = (ViewGroup.MarginLayoutParams)mPrimaryMediaView.getLayoutParams();
        marginLeftOne = layoutParams.leftMargin;

        mShadowOneView = (ImageView)view.findViewById(R.id.imageShadowOne);

        mThumbnailTwoView = (NetworkImageView)view.findViewById(R.id.thumbnailTwo);
        mThumbnailTwoView.setClipToOutline(true);
        mThumbnailTwoView.setDefaultImageResId(R.drawable.media_placeholder);
        layoutParams = (ViewGroup.MarginLayoutParams)mThumbnailTwoView.getLayoutParams();
        marginLeftTwo = layoutParams.leftMargin;
        marginTopBottomTwo = layoutParams.topMargin;

        mShadowTwoView = (ImageView)view.findViewById(R.id.imageShadowTwo);

        mThumbnailThreeView = (NetworkImageView)view.findViewById(R.id.thumbnailThree);
        mThumbnailThreeView.setClipToOutline(true);
        mThumbnailThreeView.setDefaultImageResId(R.drawable.media_placeholder);
        layoutParams = (ViewGroup.MarginLayoutParams)mThumbnailThreeView.getLayoutParams();
        marginTopBottomThree = layoutParams.topMargin;

        mMorePostcardsView = view.findViewById(R.id.viewMorePostcards);
        mMorePostcardsTextView = (TextView) view.findViewById(R.id.textMorePostcards);
        mAddPostView = view.findViewById(R.id.viewAddPost);
        mShadowAddPostView = (ImageView) view.findViewById(R.id.imageShadowAddPost);
        mAddPostView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            NomLog.d("PostcardListFragment","Add Post: " + mPostcard.getId() + " - " + mPostcard.getTitle());
            if (mListener != null) {
              mListener.onPostcardContinueStory(mPostcard);
            }
          }
        });

        mLocationView = view.findViewById(R.id.viewLocation);
        mLocationNameView = (TextView) view.findViewById(R.id.textLocation);
        mCommentsView = view.findViewById(R.id.viewComment);
        mCommentsView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            NomLog.d("PostcardListFragment","Comments Selected: " + mPostcard.getId() + " - " + mPostcard.getTitle());
            if (mListener != null) {
              showPostcardComments(mPostcard);
            }
          }
        });
        mImageCommentsView = (ImageView)view.findViewById(R.id.imageComment);
        mCommentsCountView = (TextView)view.findViewById(R.id.textCommentsCount);
        // Updates the count on each comments change and shows how many arrived since binding; if
        // the count drops to or below the baseline the badge hides.
        commentsCountListener = new NomViewModel.OnUiChangeListener(getActivity()) {
          @Override
          public void onUiChange() {
            int commentsCount = mPostcard.getComments().size();
            mCommentsCountView.setText(Integer.toString(commentsCount));
            if (mCurrentCommentsCount < commentsCount) {
              mCommentsNewCountView.setVisibility(View.VISIBLE);
              mCommentsNewCountTextView.setText(Integer.toString(commentsCount - mCurrentCommentsCount));
            } else {
              mCommentsNewCountView.setVisibility(View.GONE);
              mCommentsNewCountTextView.setText("");
            }
          }
        };
        mCommentsNewCountView = view.findViewById(R.id.viewNewComment);
        mCommentsNewCountTextView = (TextView)view.findViewById(R.id.textNewComment);

        mHeartedView = view.findViewById(R.id.viewHearted);
        mHeartedView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onPostcardClickedHeart(mPostcard);
            }
          }
        });
        mImageHeartedView = (ImageView)view.findViewById(R.id.imageHeart);
        // Recomputes the heart icon from the model, while heartedValueListener sets it straight
        // from the boolean it receives.
        heartedListener = new NomViewModel.OnUiChangeListener(getActivity()) {
          @Override
          public void onUiChange() {
            mImageHeartedView.setImageDrawable(computeHeartedIcon(ViewHolder.this));
          }
        };
        heartedValueListener = new UserPropsViewModel.OnUiBooleanValueListener(getActivity()) {
          @Override
          public void onUiValue(boolean value) {
            if (value) {
              mImageHeartedView.setImageDrawable(getHeartedDrawable(getResources()));
            } else {
              mImageHeartedView.setImageDrawable(getNotHeartedDrawable(getResources()));
            }
          }
        };
        mHeartsCountView = (TextView)view.findViewById(R.id.textHeartsCount);
        heartsCountListener = new NomViewModel.OnUiChangeListener(getActivity()) {
          @Override
          public void onUiChange() {
            mHeartsCountView.setText(Integer.toString(mPostcard.getHearts()));
          }
        };

        // Spans placed in the description by composePostcardDescription so taps on the user or
        // channel name navigate.
        userClickableSpan = new PostcardClickableSpan(NomReferenceType.user);
        channelClickableSpan = new PostcardClickableSpan(NomReferenceType.channel);

        mSubscribedView = (ImageView)view.findViewById(R.id.imageSubscribe);
        mSubscribedView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onPostcardClickedSubscribe(mPostcard);
            }
          }
        });
        subscribedListener = new NomViewModel.OnUiChangeListener(getActivity()) {
          @Override
          public void onUiChange() {
            mSubscribedView.setImageDrawable(computeSubscribedIcon(ViewHolder.this));
          }
        };
        subscribedValueListener = new UserPropsViewModel.OnUiBooleanValueListener(getActivity()) {
          @Override
          public void onUiValue(boolean value) {
            if (value) {
              mSubscribedView.setImageDrawable(getSubscribedDrawable(getResources()));
            } else {
              mSubscribedView.setImageDrawable(getNotSubscribedDrawable(getResources()));
            }
          }
        };
        mShareView = (ImageView)view.findViewById(R.id.imageShare);
        mShareView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mListener != null) {
              mListener.onPostcardShare(mPostcard);
            }
          }
        });
        mEndSpacerView = view.findViewById(R.id.viewEndSpacer);

        // A click on the row opens details with the media animation.
        mView.setOnClickListener(new OnClickListener());
      }

      @Override
      public String toString() {
        return super.toString() + " '" + mPostcard.toString() + "'";
      }

      public void pause() {
        mVideoView.pause();
      }

      /**
       * Stops the video and drops the listener and span references; called from onDetach for rows
       * still on screen.
       */
      public void release() {
        mVideoView.stopPlayback();
        mUserView.setPresent(false);
        userClickableSpan = null;
        channelClickableSpan = null;
        heartedListener = null;
        heartedValueListener = null;
        heartsCountListener = null;
        commentsCountListener = null;
        subscribedListener = null;
        subscribedValueListener = null;
      }

      /**
       * For video, the thumbnail replaces the stopped video; for other media only the flag is
       * cleared.
       */
      public void stopAutoPlay() {
        if (mAutoPlaying) {
          MediaViewModel media = mPostcard.getMedia();
          if (media != null && media.isVideo()) {
            mThumbnailView.setVisibility(View.VISIBLE);
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
          }
          mAutoPlaying = false;
        }
      }

      /**
       * Video plays only when the model gives a URI; otherwise the thumbnail stays. markViewed
       * runs either way, so images count as viewed too.
       */
      public void startAutoPlay() {
        if (!mAutoPlaying) {
          Uri videoUri = null;
          if (mPostcard.hasMedia()) {
            MediaViewModel media = mPostcard.getMedia();
            if (media != null && media.isVideo()) {
              NomLog.d("PostcardListFragment", "Video: " + mPostcard.getTitle());
              MediaViewModel.VideoMedia video = media.getVideo();
              if (video != null) {
                videoUri = video.getVideoUri();
              }
            }
          }

          if (videoUri != null) {
            mVideoView.startPlayback(videoUri);
            mVideoView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.GONE);
          }
          markViewed();
          mAutoPlaying = true;
        }
      }

      /**
       * Schedules a check after numMillisAsViewed; the postcard is reported only if by then the
       * holder still shows it, it is still primary and it has not been reported yet.
       */
      public void markViewed() {
        int postcardId = mPostcard.getId();
        Boolean viewed = mViewedPostcards.get(postcardId);
        if (viewed == null || !viewed) {
          mView.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Check the postcard view is valid (not rebound)
              if (mPostcard.getId() == postcardId) {
                // mPostcards here is the adapter's display list, matching the index space of
                // mPrimaryVisiblePosition.
                int currentPosition = mPostcards.indexOf(mPostcard);
                if (currentPosition == mPrimaryVisiblePosition) {
                  Boolean alreadyViewed = mViewedPostcards.get(postcardId);
                  if (alreadyViewed == null || !alreadyViewed) {
                    mViewedPostcards.put(postcardId, true);
                    mPostcard.viewCard(null);
                  }
                }
              }
            }
          }, numMillisAsViewed);
        }
      }

      /**
       * Moves the media container out of the animation frame back into its row and removes that
       * frame from the presenting frame; the add-post fade is undone and scrolling allowed again.
       */
      public void resetViews(FrameLayout presentingFrame) {
        ViewGroup oldParent = (ViewGroup)mAllMediaContainerView.getParent();
        oldParent.removeView(mAllMediaContainerView);
        // Remove the animation container and parents
        presentingFrame.removeView(oldParent);

        mAddPostView.setAlpha(1.0f);
        mShadowAddPostView.setAlpha(1.0f);
        mMediaContentView.addView(mAllMediaContainerView);
        mMediaContentView.requestLayout();
        mAllowVerticalScrolling = true;
      }


      /**
       * Text span for the user or channel name in the description; a click routes to the
       * fragment's navigation by its type.
       */
      class PostcardClickableSpan extends ClickableSpan {
        private NomReferenceType clickableType;

        PostcardClickableSpan(NomReferenceType clickableType) {
          this.clickableType = clickableType;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
          // Removes the underline a clickable span would otherwise get.
          textPaint.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
          switch (clickableType) {
            case user:
              NomLog.d("PostcardClickableSpan", "User: " + mPostcard.getUser().getDisplayName());
              showPostcardUser(mPostcard);
              break;
            case channel:
              NomLog.d("PostcardClickableSpan", "Channel: " + mPostcard.getChannel().getDisplayTitle());
              showPostcardChannel(mPostcard);
              break;
            default:
              NomLog.d("PostcardClickableSpan", "Postcard: " + mPostcard.getTitle());
              break;
          }
        }
      }

      class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
          // Show the postcard detail in the parent and animate the media into the presenting frame
          if (mListener != null) {
            // Scrolling is frozen until resetViews restores it at the end of the animation.
            mAllowVerticalScrolling = false;
            showPostcardDetails(mPostcard);
            // The media's on-screen rect is taken before it leaves the row, as the starting bounds
            // of the animation.
            Rect mediaRect = new Rect();
            mAllMediaContainerView.getGlobalVisibleRect(mediaRect);
            FrameLayout presentingFrame = mListener.getPresentingFrame();

            FrameLayout frame = new FrameLayout(presentingFrame.getContext());
            FrameLayout.LayoutParams frameLayoutParams
                = new FrameLayout.LayoutParams(mediaRect.width(), mediaRect.height());
            frame.setBackgroundResource(R.color.white);

            // The white frame goes in at index 0, under the presenting frame's other children,
            // sized to the media.
            presentingFrame.addView(frame, 0, frameLayoutParams);
            // The container can have only one parent, so it is detached from the row before
            // joining the frame.
            ViewGroup oldParent = (ViewGroup)mAllMediaContainerView.getParent();
            if (oldParent != null) {
              oldParent.removeView(mAllMediaContainerView);
            }

            frame.addView(mAllMediaContainerView);

            // Wait for layout prior to animation of menu item
            presentingFrame.post(new Runnable() {
              @Override
              public void run() {
                Rect presentingRect = new Rect();
                presentingFrame.getGlobalVisibleRect(presentingRect);
                // Places the frame over where the media was. Example: media at global (0, 600) and
                // presenting frame at global (0, 150) put the frame at (0, 450) with the media's
                // width and height.
                frame.layout(mediaRect.left - presentingRect.left, mediaRect.top - presentingRect.top,
                    mediaRect.left - presentingRect.left + mediaRect.width(), mediaRect.top - presentingRect.top + mediaRect.height());
                // The add-post control fades out only on the card that shows it; resetViews
                // restores its alpha.
                if (mAddPost) {
                  mAddPostView.animate().alpha(0f)
                      .setDuration(mShortAnimationDuration)
                      .setListener(null);
                  mShadowAddPostView.animate().alpha(0f)
                      .setDuration(mShortAnimationDuration)
                      .setListener(null);
                }

                // Changing the frame's layout params after beginDelayedTransition lets
                // ChangeBounds animate it from the media rect to the full presenting frame.
                DetailsTransition transition = new DetailsTransition();
                transition.setListener(new Transition.TransitionListener() {
                  @Override
                  public void onTransitionStart(Transition transition) {
                  }

                  @Override
                  public void onTransitionEnd(Transition transition) {
                    // The frame sits at index 0, so this is the presenting frame's topmost child;
                    // it becomes visible before its entry animation.
                    View view = presentingFrame.getChildAt(presentingFrame.getChildCount() - 1);
                    if (view != null) { // make visible first
                      view.setVisibility(View.VISIBLE);
                      // A story with a second postcard slides the view in from marginLeftOne,
                      // matching the stacked layout; a single media fades in instead. Either end
                      // or cancel restores the row.
                      if (mPostcardTwo != null) {
                        view.setTranslationX(marginLeftOne);
                        view.animate().translationX(0f)
                            .setDuration(mMediumAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                              @Override
                              public void onAnimationEnd(Animator animation) {
                                resetViews(presentingFrame);
                              }

                              @Override
                              public void onAnimationCancel(Animator animation) {
                                resetViews(presentingFrame);
                              }
                            });
                      } else {
                        view.setAlpha(0f);
                        view.animate().alpha(1f)
                            .setDuration(mMediumAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                              @Override
                              public void onAnimationEnd(Animator animation) {
                                resetViews(presentingFrame);
                              }

                              @Override
                              public void onAnimationCancel(Animator animation) {
                                resetViews(presentingFrame);
                              }
                            });
                      }
                    }
                  }

                  @Override
                  public void onTransitionCancel(Transition transition) {
                    resetViews(presentingFrame);
                  }

                  @Override
                  public void onTransitionPause(Transition transition) {
                  }

                  @Override
                  public void onTransitionResume(Transition transition) {
                  }
                });
                TransitionManager.beginDelayedTransition(frame, transition);
                frameLayoutParams.width = presentingFrame.getWidth();
                frameLayoutParams.height = presentingFrame.getHeight();
                frame.setLayoutParams(frameLayoutParams);
              }
            });
          }
        }
      }

      /**
       * Drags the stacked media to the right to peek at the story's other postcards, then springs
       * them back on release.
       */
      class OnMediaTouchListener implements View.OnTouchListener {
        private static final float DEFAULT_GUTTER_SIZE = 10f;

        float startX = 0;
        float maxTranslateX = 0;
        boolean dragging = false;
        float defaultGutterSize;

        OnMediaTouchListener() {
          float density = getResources().getDisplayMetrics().density;
          // The drag threshold is 10 dp, e.g. 30 px at density 3.
          defaultGutterSize = DEFAULT_GUTTER_SIZE * density;
          NomLog.d("PostcardListFragment","mAllMediaContainerView default GutterSize: " + Float.toString(defaultGutterSize));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          boolean eventHandled = false;

          // Only stories with at least two postcards consume touches; otherwise false leaves the
          // event to the view.
          if (mPostcardTwo != null) {
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                // A three-deep stack may drag the full primary width; a two-deep one only as far
                // as the second thumbnail shows beyond marginLeftOne.
                startX = event.getX();
                if (mPostcardThree != null) {
                  maxTranslateX = mPrimaryMediaView.getWidth();
                } else {
                  maxTranslateX = mThumbnailTwoView.getWidth() - marginLeftOne;
                }
                dragging = false;
                break;

              case MotionEvent.ACTION_MOVE:
                // Only rightward movement counts, clamped to the maximum: starting at x 100, a
                // move to 60 gives 0 and a move to 400 with a 250 limit gives 250.
                float translateX = Math.max(0, event.getX() - startX);
                translateX = Math.min(translateX, maxTranslateX);
                // Start dragging once the move exceeds the gutter size
                if (!dragging && translateX > defaultGutterSize) {
                  dragging = true;
                  if (mListener != null) {
                    mListener.onLockHorizontalScroll(true);
                  }
                  mAllowVerticalScrolling = false;
                }
                if (dragging) {
                  if (mAdditionalPostcards > 0) {
                    // Layers move at different rates: a drag of 80 px moves the primary 80, the
                    // second thumbnail 40 and the badge 20.
                    mMorePostcardsView.setTranslationX(translateX / 4);
                  }
                  if (mPostcardThree != null) {
                    mThumbnailTwoView.setTranslationX(translateX / 2);
                    mShadowTwoView.setTranslationX(translateX / 2);
                  }
                  mPrimaryMediaView.setTranslationX(translateX);
                  mShadowOneView.setTranslationX(translateX);
                }
                break;
              case MotionEvent.ACTION_UP:
                if (!dragging) {
                  mView.performClick(); // Adds ripple action
                }
              // ACTION_UP falls through here, so a drag ends by lifting the same way as by a
              // cancel.
              case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                  // Every moved layer animates back to 0 and both scroll locks are released.
                  AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                  mPrimaryMediaView.animate().translationX(0f)
                      .setInterpolator(interpolator)
                      .setDuration(mMediumAnimationDuration)
                      .setListener(null);
                  mShadowOneView.animate().translationX(0f)
                      .setInterpolator(interpolator)
                      .setDuration(mMediumAnimationDuration)
                      .setListener(null);
                  if (mPostcardThree != null) {
                    mThumbnailTwoView.animate().translationX(0f)
                        .setInterpolator(interpolator)
                        .setDuration(mMediumAnimationDuration)
                        .setListener(null);
                    mShadowTwoView.animate().translationX(0f)
                        .setInterpolator(interpolator)
                        .setDuration(mMediumAnimationDuration)
                        .setListener(null);
                  }
                  if (mAdditionalPostcards > 0) {
                    mMorePostcardsView.animate().translationX(0f)
                        .setInterpolator(interpolator)
                        .setDuration(mMediumAnimationDuration)
                        .setListener(null);
                  }
                  if (mListener != null) {
                    mListener.onLockHorizontalScroll(false);
                  }
                  mAllowVerticalScrolling = true;
                  dragging = false;
                }
                break;
            }
            // All events are consumed for a multi-postcard story, so the row's click comes only
            // from performClick above.
            eventHandled = true;
          }
          return eventHandled;
        }
      }
    }
  }
}
