/*
 * Shows the logged in user's notifications in a swipe-to-refresh list and passes taps to the host
 * activity. onCreate picks up the user's notification list only when the user ID argument matches
 * the logged in user; without that list no view is built. onCreateView connects the list to an
 * adapter, registers this fragment for list changes and starts a forced refresh. Later swipes
 * start a refresh at most once every 30 seconds. The inner adapter binds each row to a
 * notification, fills it in once the notification has loaded and marks it viewed. A tap on a row
 * goes to a show method, which calls the host's OnInteractionListener for a comment, postcard or
 * channel, in that order of preference.
 */
package com.telsatia.nom;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.util.DateDisplay;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.NotificationViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.UserViewModel;

/**
 * Fragment that shows the logged in user's notifications in a {@link RecyclerView}.
 */
public class NotificationListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, NomViewModel.OnChangeListener
{
    /**
     * Key for the user ID in the fragment's argument bundle, written by newInstance and read in
     * onCreate.
     */
    private static final String ARG_USER_ID = "user_id";

    // Minimum amount of time between refreshes.
    // We won't start a refresh more than this often, though a refresh may still be happening.
    private final static long minMillisRefreshInterval = 30 * 1000;

    // User ID passed to constructor.
    private int mUserId;

    // Non-null if the list we're viewing is the logged in user's.
    private CurrentUserViewModel.NotificationListViewModel mNotifications;

    // The notification that we're currently showing.
    private NotificationViewModel mShowNotification;

    // Host activity that handles clicks on notifications.
    private OnInteractionListener mListener;

    /**
     * SystemClock uptime, in milliseconds, at which the last refresh was started; it is 0 until
     * the first one. Uptime does not advance during deep sleep, so the 30 second gap counts only
     * time the device was awake.
     */
    private long mTimeLastRefresh;

    /**
     * These are set only when onCreateView finds a notification list; refreshNotifications and
     * onChange use them without a null check, so both must run after that.
     */
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;

    /**
     * The host activity implements this, and onAttach enforces it. Each method receives the tapped
     * notification plus the item to open; cid is the ID of the comment within the given postcard.
     */
    public interface OnInteractionListener
    {
        void onNotificationShowChannel(NotificationViewModel n, ChannelViewModel c);
        void onNotificationShowPostcard(NotificationViewModel n, PostcardViewModel p);
        void onNotificationShowComment(NotificationViewModel n, PostcardViewModel p, int cid);
    }

    /**
     * Casts the host activity's application, so the fragment must be attached; onCreate runs after
     * onAttach, which guarantees that.
     */
    NomApplication getNomApplication() {
        NomApplication app = (NomApplication) getActivity().getApplication();
        return app;
    }


    // Creates an instance of this fragment for the given user.
    public static NotificationListFragment newInstance(int userId) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        // The framework keeps arguments when it recreates the fragment, so the user ID survives a
        // configuration change.
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mUserId stays 0 and is compared with the current user ID as it is.
        if (getArguments() != null) {
            mUserId = getArguments().getInt(ARG_USER_ID);
        }

        NomApplication app = getNomApplication();
        // Only the logged in user's own list is shown. For any other ID, or with nobody logged in,
        // mNotifications stays null and onCreateView returns no view.
        if (mUserId == app.getCurrentUserId()) {
            CurrentUserViewModel currentUser = app.getLoggedInUser();
            if (currentUser != null) {
                mNotifications = currentUser.getNotifications();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;

        // With no list there is nothing to bind, so the method returns null and the fragment has
        // no UI.
        if (mNotifications != null) {

            view = inflater.inflate(R.layout.fragment_notification_list, container, false);

            // Set the adapter
            Context context = view.getContext();

            mRecyclerView = view.findViewById(R.id.listNotifications);
            if (mRecyclerView != null) {
                // LinearLayoutManager: one at a top to bottom list
                mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                mRecyclerView.setAdapter(new NotificationRecyclerViewAdapter(mNotifications));
            }

            mRefreshLayout = view.findViewById(R.id.refreshNotification);
            mRefreshLayout.setOnRefreshListener(this);
            // Registers this fragment for list changes so that onChange redraws the rows; onDetach
            // undoes this with resetAllChangeHandlers.
            mNotifications.onChange(this, this);
            // Passing true bypasses the 30 second throttle, so opening the screen always starts a
            // refresh, even right after an earlier one.
            refreshNotifications(true);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnInteractionListener fails at attach time rather than on
        // the first tap.
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // mNotifications is null when the user was not the logged in one; otherwise the handlers
        // registered in onCreateView are cleared here, when the host goes away.
        if (mNotifications != null) {
            mNotifications.resetAllChangeHandlers();
        }
    }

    // Called by SwipeRefreshLayout when the user swipes to refresh.
    @Override
    public void onRefresh() {
        // A user swipe passes false, so it is subject to the minimum interval.
        refreshNotifications(false);
    }

    /**
     * Starts a server refresh and shows the spinner until it ends. Example: the last start was at
     * uptime 100000 ms; a swipe at 120000 gives 20000 <= 30000, so only the spinner is turned off.
     * A swipe at 131000 gives 31000 and starts a refresh. The interval is counted from the
     * previous start, not from its end.
     */
    public void refreshNotifications(boolean doEvenIfRecent) {
        long timeNow = SystemClock.uptimeMillis();
        if (!doEvenIfRecent && timeNow - mTimeLastRefresh <= minMillisRefreshInterval) {
            // SwipeRefreshLayout shows its spinner by itself when the user swipes, so a skipped
            // refresh has to switch it off here.
            mRefreshLayout.setRefreshing(false);
        } else {
            // The time is recorded before the request, so a second swipe while the request is
            // running is also throttled.
            mTimeLastRefresh = timeNow;
            mRefreshLayout.setRefreshing(true);

            // Success and failure share this Runnable, so the spinner stops in either case.
            Runnable stopRefreshing = new Runnable() {
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                }
            };

            mNotifications.refreshFromServer(
                    new CurrentUserViewModel.NotificationListViewModel.OnRefreshListener() {

                        @Override
                        public void onRefresh(CurrentUserViewModel.NotificationListViewModel list) {
                            // Posting to the view runs setRefreshing on the UI thread, whichever
                            // thread delivers the callback.
                            mRefreshLayout.post(stopRefreshing);
                        }

                        @Override
                        public void onRefreshFailed() {
                            mRefreshLayout.post(stopRefreshing);
                        }
                    });
        }
    }

    // Called by notification when there's a change in the list of notifications.
    @Override
    public void onChange() {
        NomLog.d( "NotificationListFrag", "onChange: " + mNotifications.size() );
        // No position is passed with the change, so the whole data set is invalidated. Posting to
        // the RecyclerView runs the update on the UI thread.
        mRecyclerView.post(new Runnable() {
            public void run() {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Does nothing when the notification has no channel or the host has detached. Otherwise it
     * records the notification as the one shown and asks the host to open the channel.
     */
    public void showNotificationChannel(NotificationViewModel notification)
    {
        ChannelViewModel channel = notification.getChannel();

        if (channel != null && mListener != null) {
            mShowNotification = notification;
            mListener.onNotificationShowChannel(notification, channel);
        }
    }

    public void showNotificationPostcard(NotificationViewModel notification)
    {
        PostcardViewModel postcard = notification.getPostcard();

        if (postcard != null && mListener != null) {
            mShowNotification = notification;
            mListener.onNotificationShowPostcard(notification, postcard);
        }
    }

    public void showNotificationComment(NotificationViewModel notification)
    {
        CommentViewModel comment = notification.getComment();
        PostcardViewModel postcard = notification.getPostcard();

        // A comment is only opened when it belongs to the notification's own postcard. Example: a
        // comment whose postcard ID is 7, on a notification whose postcard has ID 9, is ignored
        // and the tap does nothing.
        if (comment != null && postcard != null &&
                comment.getPostcardId() == postcard.getId() &&
                mListener != null) {
            mShowNotification = notification;
            mListener.onNotificationShowComment(notification, postcard, comment.getId());
        }
    }

    /**
     * {@link RecyclerView.Adapter} that can display a {@link NotificationViewModel}.
     */
    public class NotificationRecyclerViewAdapter
            extends RecyclerView.Adapter<NotificationRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the same list the fragment passed in. Inside the adapter this name refers to this
         * field, not to the fragment's field of the same name.
         */
        private final JSONListViewModel<NotificationViewModel> mNotifications;

        public NotificationRecyclerViewAdapter(
                JSONListViewModel<NotificationViewModel> items) {
            mNotifications = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated without being attached to the parent, because RecyclerView
            // attaches them itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_notification, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Unhook the old notification from this ViewHolder
            if (holder.mNotification != null) {
                // A recycled holder still carries its previous notification. Removing this
                // adapter's handlers from it keeps an old load from calling back into a row that
                // now shows something else.
                holder.mNotification.resetChangeHandlers(this);
            }

            // Hook up this ViewHolder to the new notification
            final NotificationViewModel notification = mNotifications.get(position);
            holder.mNotification = notification;
            // Handlers are also cleared on the new notification, so binding the same notification
            // again does not add a second handler.
            holder.mNotification.resetChangeHandlers(this);
            // configureNotification fills in the row once the notification has loaded. The
            // callback passes the notification captured here, so configureNotification can tell
            // whether the row has been rebound since.
            holder.mNotification.onFirstLoad(this,
                    new NomViewModel.OnUiChangeListener(getActivity()) {
                        @Override
                        public void onUiChange() {
                            configureNotification(holder, notification);
                        }
            });

            // Set up click listener that takes us to the thing that was referred to
            // by the notification.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentViewModel comment = holder.mNotification.getComment();
                    PostcardViewModel postcard = holder.mNotification.getPostcard();
                    ChannelViewModel channel = holder.mNotification.getChannel();

                    if (comment != null) {
                        showNotificationComment(holder.mNotification);
                    } else if (postcard != null) {
                        showNotificationPostcard(holder.mNotification);
                    } else if (channel != null) {
                        showNotificationChannel(holder.mNotification);
                    }
                }
            });

            // Mark the notification as viewed once it has been bound
            holder.mNotification.markViewed(null);
        }

        /**
         * Fills a row from a loaded notification. Example: a comment with a picture, on a postcard
         * with no media, in a channel. The text is the quoted comment, the media view shows a
         * 50x50 thumbnail of the comment's picture, and the content image falls back to the
         * channel banner at 60x60.
         */
        public void configureNotification(final ViewHolder holder, NotificationViewModel notif)
        {
            Context context = getContext();
            // getContext returns null once the fragment has detached, which can happen before a
            // late load callback arrives.
            if (context == null) {
                return;
            }

            // Stops when the holder has been rebound to another notification since the callback
            // was set up, or when the data has not loaded yet.
            if (holder.mNotification != notif ||
                !holder.mNotification.isLoaded()) {
                return;
            }

            String photoUrl = null;

            UserViewModel sender = holder.mNotification.getSender();
            if (sender != null) {
                photoUrl = sender.getProfilePicUrl(context);
            }

            if (photoUrl != null) {
                holder.mPhotoView.setImageUrl(photoUrl, NomApi.getImageLoader());
            } else {
                // An empty URL clears the photo left from the row's previous binding and shows the
                // default profile image set in the ViewHolder.
                holder.mPhotoView.setImageUrl("", NomApi.getImageLoader());
            }

            holder.mDescriptionView.setText(holder.mNotification.getMessage());

            String contentText = null;
            String mediaUrl = null;
            String contentUrl = null;

            CommentViewModel comment = holder.mNotification.getComment();
            PostcardViewModel postcard = holder.mNotification.getPostcard();

            // Comment text takes priority over the postcard title; mediaUrl comes only from the
            // comment's own media.
            if (comment != null) {
                contentText = comment.getComment();
                MediaViewModel media = comment.getMedia();
                if (media != null) {
                    mediaUrl = media.resizeThumbnailUrl(context, 50, 50);
                }
            } else if (postcard != null) {
                contentText = postcard.getTitle();
            }

            if (postcard != null) {
                MediaViewModel media = postcard.getMedia();
                if (media != null) {
                    contentUrl = media.resizeThumbnailUrl(context, 50, 50);
                }
            }

            // The channel banner is the fallback for the content image when there is no postcard
            // or the postcard has no media.
            if (contentUrl == null) {
                ChannelViewModel channel = holder.mNotification.getChannel();
                if (channel != null) {
                    contentUrl = channel.resizedBannerUrl(context, 60, 60);
                }
            }

            // Empty text hides the view with GONE so it takes no space; other text is wrapped in
            // double quotes.
            if (contentText != null && !contentText.isEmpty()) {
                holder.mContentView.setText("\"" + contentText + "\"");
                holder.mContentView.setVisibility(View.VISIBLE);
            } else {
                holder.mContentView.setText("");
                holder.mContentView.setVisibility(View.GONE);
            }

            if (contentUrl != null) {
                holder.mContentPhotoView.setImageUrl(
                        contentUrl, NomApi.getImageLoader());
            } else {
                // The image is cleared for the same reason as the photo. No default image is set
                // for mContentPhotoView in the ViewHolder.
                holder.mContentPhotoView.setImageUrl("", NomApi.getImageLoader());
            }

            if (mediaUrl != null) {
                holder.mMediaView.setImageUrl(
                        mediaUrl, NomApi.getImageLoader());
                holder.mMediaView.setVisibility(View.VISIBLE);
            } else {
                holder.mMediaView.setImageUrl("", NomApi.getImageLoader());
                holder.mMediaView.setVisibility(View.GONE);
            }

            holder.mTimeView.setText(computeTimeAgo(holder.mNotification));
        }

        /**
         * Compares the creation time with System.currentTimeMillis and leaves the wording to
         * DateDisplay. The text changes only when the row is configured again.
         */
        String computeTimeAgo(NotificationViewModel notification)
        {
            long time = notification.getTimeCreatedMillis();
            long now = System.currentTimeMillis();
            return DateDisplay.getTimeAgo(time, now);
        }


        @Override
        public int getItemCount() {
            // Reads the list size live, so the count follows the list after each
            // notifyDataSetChanged from onChange.
            return mNotifications.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final View mPhotoBorderView;
            public final NetworkImageView mPhotoView;
            public final NetworkImageView mContentPhotoView;
            public final TextView mDescriptionView;
            public final TextView mContentView;
            public final TextView mTimeView;
            public final NetworkImageView mMediaView;

            /**
             * The notification currently bound to this row. It changes on every bind, and
             * configureNotification and the click listener check it.
             */
            public NotificationViewModel mNotification;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mPhotoBorderView = view.findViewById(R.id.viewUserBorder);
                mPhotoView = view.findViewById(R.id.imageUser);
                // Clips the image to the view's outline, which comes from its background.
                mPhotoView.setClipToOutline(true);
                mPhotoView.setDefaultImageResId(R.drawable.profile_photo_empty);
                mContentPhotoView = view.findViewById(R.id.imageContent);
                mContentPhotoView.setClipToOutline(true);
                mDescriptionView = view.findViewById(R.id.textDescription);
                mContentView = view.findViewById(R.id.content);
                mTimeView = view.findViewById(R.id.textTime);
                mMediaView = view.findViewById(R.id.imageMedia);
            }

            @Override
            public String toString() {
                // Adds the description text to help with logging.
                return super.toString() + " '" + mDescriptionView.getText() + "'";
            }
        }
    }
}
