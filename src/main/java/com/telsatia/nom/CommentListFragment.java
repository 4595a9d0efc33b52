/*
 * Shows one postcard's comments in a RecyclerView, with a compose row for text plus an optional
 * uploaded photo or video. The postcard is resolved in onCreate from the argument id through
 * DetailsFragment.findPostcard. onCreateView then registers the fragment with the postcard's view
 * models, each bound row registers with its comment, and their change callbacks refresh the list,
 * scroll it and fill the rows in. Sending, picking media, hearting and selecting go through the
 * activity's listener, and guests are sent to sign in instead. Typing state is reported only when
 * it changes, and is cleared on pause and before sending.
 */
package com.telsatia.nom;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.util.DateDisplay;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.UserViewModel;

/**
 * The comments of one postcard, oldest first, with a row to write a comment with an optional
 * photo or video. The hosting instance is the live host's own list, embedded in its stream.
 * The host activity must implement OnInteractionListener.
 */
public class CommentListFragment extends Fragment implements NomViewModel.OnChangeListener, TextWatcher {
    /**
     * Argument keys. Only newHostingInstance writes the hosting flag, so ordinary instances read
     * false for it.
     */
    private static final String ARG_POSTCARD_ID = "postcard_id";
    private static final String ARG_SELECTED_COMMENT_ID = "selected_comment_id";
    private static final String ARG_HOSTING = "hosting";

    /**
     * onAttach throws unless the host activity implements this, so mListener is set from attach
     * until detach.
     */
    public interface OnInteractionListener {
        void onCommentSelected(CommentViewModel comment, OnBackPressedListener onBackPressedListener);
        void onCommentPickMedia(MediaProvider.OnMediaRequestListener listener);
        void onCommentClickedHeart(CommentViewModel comment);
        void onCommentSendNeedSignedIn(boolean isLive);
        void onEmoteLove(PostcardViewModel postcard);
    }

    private OnInteractionListener mListener;
    /**
     * Null when the id argument is 0 or a negative id matches no mock postcard. In that case no
     * view is built and mComments stays unset.
     */
    private PostcardViewModel mPostcard;
    private PostcardViewModel.CommentsListViewModel mComments;
    /**
     * Id of the highlighted row, or 0 for none. Every bind compares comment ids against it.
     */
    private int mSelectedCommentId;
    private boolean mHosting;
    /**
     * Last typing state sent to the postcard, so that setTyping reports only transitions.
     */
    private boolean mTyping;
    /**
     * Media attached to the comment being written. It is set once an upload completes, and cleared
     * when a new pick starts and after a successful send.
     */
    private MediaViewModel mMedia;

    private RecyclerView mRecyclerView;
    private EditText mEditComment;
    private ProgressBar mProgressMedia;
    private NetworkImageView mImageMedia;
    private View mEmoteButton;

    NomApplication getNomApplication() {
        return (NomApplication) getActivity().getApplication();
    }

    /**
     * A selected comment id of 0 selects none.
     */
    public static CommentListFragment newInstance(int postcardId, int selectedCommentId) {
        CommentListFragment fragment = new CommentListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSTCARD_ID, postcardId);
        args.putInt(ARG_SELECTED_COMMENT_ID, selectedCommentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses newInstance's bundle and adds the flag to it; onCreate reads the flag back from that
     * same bundle.
     */
    public static CommentListFragment newHostingInstance(int postcardId) {
        CommentListFragment fragment = newInstance(postcardId, 0);
        fragment.getArguments().putBoolean(ARG_HOSTING, true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedCommentId = getArguments().getInt(ARG_SELECTED_COMMENT_ID);
        mHosting = getArguments().getBoolean(ARG_HOSTING);
        // findPostcard returns null for id 0, and onCreateView and onDetach both check for that.
        mPostcard = DetailsFragment.findPostcard(getNomApplication(), getArguments().getInt(ARG_POSTCARD_ID));
        if (mPostcard != null) {
            mComments = mPostcard.getComments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a postcard the fragment has no view, so neither onChange nor any click listener
        // is registered.
        if (mPostcard == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_comment_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.listComments);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter reads mComments directly, so each bind shows whatever the list model holds
        // at that moment.
        mRecyclerView.setAdapter(new CommentRecyclerViewAdapter());

        mEditComment = (EditText) view.findViewById(R.id.editComment);
        // The fragment is its own TextWatcher; afterTextChanged maps non-empty text to typing.
        mEditComment.addTextChangedListener(this);
        mProgressMedia = (ProgressBar) view.findViewById(R.id.progressCommentMedia);
        mImageMedia = (NetworkImageView) view.findViewById(R.id.imageCommentMedia);
        // Shown while no media URL is set, including the empty string passed once media is
        // cleared.
        mImageMedia.setDefaultImageResId(R.drawable.media_placeholder);

        view.findViewById(R.id.buttonCommentSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // The live host's own list neither attaches media nor sends itself love.
        View mediaButton = view.findViewById(R.id.buttonCommentMedia);
        // Looked up in both cases because the first-load callback below sets its visibility either
        // way.
        mEmoteButton = view.findViewById(R.id.buttonEmoteLove);
        if (mHosting) {
            mediaButton.setVisibility(View.GONE);
        } else {
            mediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickMedia();
                }
            });
            mEmoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onEmoteLove(mPostcard);
                }
            });
        }

        // The fragment registers itself as both owner and listener, so onDetach's
        // resetChangeHandlers(this) can drop it.
        mComments.onChange(this, this);
        // Runs once the postcard has loaded, because isLive needs its media. A non-hosting list of
        // a live stream shows the button; a hosting list or a finished video hides it.
        mPostcard.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
            @Override
            public void onUiChange() {
                mEmoteButton.setVisibility(!mHosting && isLive() ? View.VISIBLE : View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen clears the typing state that others see; setTyping ignores the call
        // if typing is already false.
        setTyping(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the handlers registered under this fragment on both models. mComments is only set
        // when mPostcard is, so one null check covers both.
        mListener = null;
        if (mPostcard != null) {
            mPostcard.resetChangeHandlers(this);
            mComments.resetChangeHandlers(this);
        }
    }

    /**
     * Live means the postcard's video is a stream that has not completed.
     */
    boolean isLive() {
        MediaViewModel media = mPostcard.getMedia();
        // Each link is checked for null. A photo postcard, or a video without video data, counts
        // as not live.
        return media != null && media.isVideo() && media.getVideo() != null && media.getVideo().isLive();
    }

    /**
     * Called when the list of comments changes, possibly off the UI thread.
     */
    @Override
    public void onChange() {
        // Posting to the RecyclerView moves the refresh onto the UI thread's queue.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // Scrolls to the selected comment when it is in the list. When indexOf returns a
                // negative index, it scrolls to the last row, size() - 1, instead.
                int scrollTo = mComments.indexOf(mSelectedCommentId);
                mRecyclerView.scrollToPosition(scrollTo >= 0 ? scrollTo : mComments.size() - 1);
            }
        });
    }

    void pickMedia() {
        // Guests are sent to sign in instead of picking media, and the live flag is passed on with
        // that request.
        if (getNomApplication().getLoggedInUser() == null) {
            mListener.onCommentSendNeedSignedIn(isLive());
            return;
        }
        mListener.onCommentPickMedia(new MediaProvider.OnMediaRequestListener() {
            @Override
            public void onLocalMediaSelected(boolean isVideo, Uri uri) {
                // A new pick drops the previous media and shows the progress bar at 0 until the
                // upload reports.
                mMedia = null;
                mImageMedia.setVisibility(View.GONE);
                mProgressMedia.setProgress(0);
                mProgressMedia.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMediaUploadProgress(long completedBytes, long totalBytes) {
                // Avoids dividing by zero while the total is unknown. For example, 512 of 2048
                // bytes sets the bar to 25.
                if (totalBytes > 0) {
                    mProgressMedia.setProgress((int) (completedBytes * 100 / totalBytes));
                }
            }

            @Override
            public void onMediaSelected(MediaViewModel media) {
                // Only from here can the comment be sent with media; the thumbnail fills in once
                // the media model loads.
                mMedia = media;
                mProgressMedia.setVisibility(View.GONE);
                mImageMedia.setVisibility(View.VISIBLE);
                media.onFirstLoad(CommentListFragment.this, new NomViewModel.OnUiChangeListener(getActivity()) {
                    @Override
                    public void onUiChange() {
                        // Reads mMedia when the callback runs, not the captured media. If a send
                        // has cleared it in the meantime, the placeholder is shown instead.
                        String url = mMedia != null ? mMedia.getDeviceThumbnailUrl(getContext()) : null;
                        mImageMedia.setImageUrl(url != null ? url : "", NomApi.getImageLoader());
                    }
                });
            }

            @Override
            public void onMediaCancelled() {
                // Cancel and failure only hide the progress bar; mMedia keeps whatever value it
                // has.
                mProgressMedia.setVisibility(View.GONE);
            }

            @Override
            public void onMediaCreateFailed() {
                mProgressMedia.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.comment_media_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A comment needs text or media; a guest is asked to sign in instead.
     */
    void sendComment() {
        if (getNomApplication().getLoggedInUser() == null) {
            mListener.onCommentSendNeedSignedIn(isLive());
            return;
        }
        // Trimmed, so whitespace alone counts as empty. For example, two spaces with no media send
        // nothing.
        String text = mEditComment.getText().toString().trim();
        if (text.isEmpty() && mMedia == null) {
            return;
        }
        NomLog.d("CommentListFragment", "sendComment: " + mPostcard.getId() + " - " + text);
        // Typing is cleared before the request, so others stop seeing it even if the send fails.
        setTyping(false);
        mPostcard.addComment(text, mMedia, new PostcardViewModel.OnUiCommentListener(getActivity()) {
            @Override
            public void onUiComment(PostcardViewModel postcard, CommentViewModel comment) {
                // Clearing the text fires afterTextChanged; its setTyping(false) does nothing,
                // because typing is already false.
                mEditComment.setText("");
                mMedia = null;
                mImageMedia.setVisibility(View.GONE);
            }

            @Override
            public void onUiCommentFailed(PostcardViewModel postcard) {
                Toast.makeText(getActivity(), R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Others see a signed-in person typing while the compose field holds text.
     */
    void setTyping(boolean typing) {
        // Every condition must hold or nothing changes, mTyping included. Postcards with ids of 0
        // or below, such as the mock ones, and guests never report typing.
        if (typing != mTyping && mPostcard != null && mPostcard.getId() > 0
                && getNomApplication().getLoggedInUser() != null) {
            mTyping = typing;
            if (typing) {
                mPostcard.startTyping(null);
            } else {
                mPostcard.stopTyping(null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Called on every edit. Repeated edits keep the state at true, so only the first sends
        // startTyping.
        setTyping(s.length() > 0);
    }

    /**
     * Selecting a comment highlights it; the back handler it hands on deselects it.
     */
    void selectComment(final CommentViewModel comment) {
        // Rebinding every row repaints both the old and the new highlight, since configureComment
        // decides the background.
        mSelectedCommentId = comment.getId();
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mListener.onCommentSelected(comment, new OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // A later selection replaces the id, so an earlier selection's handler returns
                // false and lets the back press go on.
                if (mSelectedCommentId != comment.getId()) {
                    return false;
                }
                mSelectedCommentId = 0;
                mRecyclerView.getAdapter().notifyDataSetChanged();
                return true;
            }
        });
    }

    /**
     * Binds rows lazily. Each row registers load and hearts callbacks on its comment, and
     * configureComment fills it in when they fire.
     */
    public class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_comment, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A reused holder first resets the handlers this adapter registered on the comment it
            // showed before, then is pointed at its new comment.
            if (holder.mComment != null) {
                holder.mComment.resetChangeHandlers(this);
            }
            final CommentViewModel comment = mComments.get(position);
            holder.mComment = comment;
            // One listener serves the first load, the hearts count and the signed-in user's
            // hearted state; each reruns the full row configuration.
            NomViewModel.OnUiChangeListener configure = new NomViewModel.OnUiChangeListener(getActivity()) {
                @Override
                public void onUiChange() {
                    configureComment(holder, comment);
                }
            };
            comment.onFirstLoad(this, configure);
            comment.onHeartsChange(this, configure);
            comment.onHeartedChange(this, getNomApplication().getLoggedInUser(), configure);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectComment(comment);
                }
            });
            holder.mHeartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCommentClickedHeart(comment);
                }
            });
        }

        void configureComment(ViewHolder holder, CommentViewModel comment) {
            Context context = getContext();
            // Skips callbacks that arrive after detach, for an unloaded comment, or for a comment
            // whose holder has since been rebound to another one.
            if (context == null || holder.mComment != comment || !comment.isLoaded()) {
                return;
            }
            UserViewModel user = comment.getUser();
            String photoUrl = user != null ? user.getProfilePicUrl(context) : null;
            holder.mUserImageView.setImageUrl(photoUrl != null ? photoUrl : "", NomApi.getImageLoader());
            holder.mUserNameView.setText(user != null ? user.getDisplayName() : "");
            holder.mCommentView.setText(comment.getComment());
            holder.mTimeView.setText(DateDisplay.getTimeAgo(comment.getTimeCreatedMillis(), System.currentTimeMillis()));
            holder.mHeartsCountView.setText(Integer.toString(comment.getHearts()));

            CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
            // Guests always see the unhearted icon, because hasHearted is only asked when a user
            // is signed in.
            boolean hearted = currentUser != null && comment.hasHearted(currentUser, null);
            holder.mHeartImageView.setImageResource(hearted ? R.drawable.icon_hearted : R.drawable.icon_unhearted_dark);

            MediaViewModel media = comment.getMedia();
            String mediaUrl = media != null ? media.getDeviceThumbnailUrl(context) : null;
            // The media view is hidden whenever there is no thumbnail URL.
            holder.mMediaView.setVisibility(mediaUrl != null ? View.VISIBLE : View.GONE);
            holder.mMediaView.setImageUrl(mediaUrl != null ? mediaUrl : "", NomApi.getImageLoader());
            if (media != null && !media.isLoaded()) {
                // The media is fetched by id; the row fills in once it has loaded.
                media.onFirstLoad(this, new NomViewModel.OnUiChangeListener(getActivity()) {
                    @Override
                    public void onUiChange() {
                        // Rebinding every row reruns configureComment, now with the loaded media.
                        notifyDataSetChanged();
                    }
                });
            }

            // Rows are recycled, so the background is set in both cases, never left over from a
            // previous comment.
            holder.mView.setBackgroundResource(comment.getId() == mSelectedCommentId ? R.color.colorAccent : R.color.white);
        }

        @Override
        public int getItemCount() {
            return mComments.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final NetworkImageView mUserImageView;
            public final TextView mUserNameView;
            public final TextView mCommentView;
            public final NetworkImageView mMediaView;
            public final TextView mTimeView;
            public final View mHeartView;
            public final ImageView mHeartImageView;
            public final TextView mHeartsCountView;
            /**
             * Comment currently bound. configureComment compares against it to drop callbacks for
             * a comment this holder no longer shows.
             */
            public CommentViewModel mComment;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mUserImageView = (NetworkImageView) view.findViewById(R.id.imageUser);
                // Shown until a profile picture URL arrives.
                mUserImageView.setDefaultImageResId(R.drawable.profile_photo_empty);
                mUserNameView = (TextView) view.findViewById(R.id.textName);
                mCommentView = (TextView) view.findViewById(R.id.textComment);
                mMediaView = (NetworkImageView) view.findViewById(R.id.imageMedia);
                mTimeView = (TextView) view.findViewById(R.id.textTime);
                mHeartView = view.findViewById(R.id.viewHearted);
                mHeartImageView = (ImageView) view.findViewById(R.id.imageHeart);
                mHeartsCountView = (TextView) view.findViewById(R.id.textHeartsCount);
            }
        }
    }
}
