/*
 * PostcardViewModel reads a postcard's JSON through the inherited object field and turns user
 * actions into calls on a fresh NomPostcardApi per request. Each action passes this postcard's id
 * with two callbacks, a response carrying a validity flag and an error response, and both lead to
 * a listener that may be null: a false flag and an API error end in the same failure callback.
 * Each listener interface has an OnUi* abstract class that wraps the callback in a Runnable for
 * the inherited runOnUiThread. getShareableLink builds a Branch short link and falls back to
 * post_url if that fails.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.telsatia.nom.R;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomPostcardApi;
import com.telsatia.service.NomReferenceType;
import com.telsatia.service.NomStore;
import com.telsatia.service.NomStoreFilter;
import com.telsatia.util.NomLog;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field reads use org.json opt* getters, so a missing key yields 0 or an empty string rather than
 * an exception; loading goes through NomViewModel.OnDemandLoader's loadFromServer.
 */
public class PostcardViewModel extends ActivityViewModel implements NomViewModel.OnDemandLoader {
    /**
     * Hands null for both callbacks, so no reply or error from this fetch reaches this method or
     * its caller.
     */
    static void loadPostcard(int postcardId) {
        NomPostcardApi api = new NomPostcardApi();
        api.postcard(postcardId, null, null);
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    public PostcardViewModel(int postcardId) {
        // Only asks the server when the inherited isLoaded reports no data yet, so building a
        // second view model for a postcard that is already loaded sends no request.
        super(postcardId, NomStore.postcards);
        if (!isLoaded()) {
            loadFromServer();
        }
    }

    /**
     * Java runs super(jsonPostcard) first, so the base class has already taken the JSON before a
     * non-postcard activity type is rejected with JSONException.
     */
    public PostcardViewModel(JSONObject jsonPostcard) throws JSONException {
        super(jsonPostcard);
        if (ActivityViewModel.getActivityType(jsonPostcard) != ActivityType.postcard) {
            throw new JSONException("Not a postcard object");
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public void loadFromServer() {
        // Static loadPostcard is shared with this instance path, so both load by id in the same
        // way.
        loadPostcard(this.getId());
    }

    /**
     * getShareableLink uses this value as link metadata and as every platform fallback URL.
     */
    public String getPostUrl() {
        return this.object.optString("post_url");
    }

    /**
     * optInt yields 0 when view_count is missing or not numeric, so 0 cannot tell "no views" from
     * "no data".
     */
    public int getViewCount() {
        return this.object.optInt("view_count");
    }
    public void onViewCountChange(Object group, OnChangeListener listener) {
        // Watches only the top-level view_count key through the inherited onKeyChange, under the
        // caller's group.
        onKeyChange(group, "view_count", listener);
    }

    public int getHearts() {
        // Same opt rule as getViewCount: a missing hearts key reads as 0.
        return this.object.optInt("hearts");
    }
    public void onHeartsChange(Object group, OnChangeListener listener) {
        onKeyChange(group, "hearts", listener);
    }
    /**
     * With no current user the answer is false, and any listener is told false before the method
     * returns. Otherwise the result and the listener are both handed to the user's rating lookup
     * for a heart on this activity id, so when the listener fires is up to getUserRating.
     */
    public boolean hasHearted(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener listener) {
        boolean value = false;
        if (currentUser == null) {
            if (listener != null) listener.onValue(false);

        } else {
            value = currentUser.getProperties()
                    .getUserRating(
                            UserPropsViewModel.RatingType.heart,
                            NomReferenceType.activity,
                            this.getId(),
                            listener);
        }

        return value;
    }
    public void onHeartedChange(Object group, CurrentUserViewModel currentUser, OnChangeListener listener) {
        // Without a current user nothing is registered and the listener never fires; with one, the
        // group is first mapped through getUserGroup so the registration is tied to that user.
        if (currentUser != null) {
            currentUser.getProperties()
                    .onUserRatingChange(
                            getUserGroup(currentUser, group),
                            UserPropsViewModel.RatingType.heart,
                            NomReferenceType.activity,
                            this.getId(),
                            listener);
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public void addHeart(final OnHeartListener listener) {
        // The response JSON is not read here, so the local hearts count is not changed by this
        // method; a false isValidPost and an API error both end in onHeartFailed.
        NomPostcardApi api = new NomPostcardApi();
        api.addHeart(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidPost, JSONObject jsonObject) {
                if (listener != null) {
                    if (isValidPost) {
                        // true marks an added heart; removeHeart reports false through the same
                        // onHeart callback.
                        listener.onHeart(true, PostcardViewModel.this);
                    } else {
                        listener.onHeartFailed(PostcardViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
                @Override
                public void onErrorResponse(NomApiError error) {
                    if (listener != null) {
                        listener.onHeartFailed(PostcardViewModel.this);
                    }
                }
        });
    }


    /**
     * Mirror of addHeart against the remove endpoint; success reports onHeart(false, ...).
     */
    public void removeHeart(final OnHeartListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.removeHeart(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidPost, JSONObject jsonObject) {
                if (listener != null) {
                    if (isValidPost) {
                        listener.onHeart(false, PostcardViewModel.this);
                    } else {
                        listener.onHeartFailed(PostcardViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onHeartFailed(PostcardViewModel.this);
                }
            }
        });
    }

    public void addComment(final String comment, final OnCommentListener listener) {
        // A text-only comment is sent with media id 0, the same value the media overload uses when
        // it gets no MediaViewModel.
        addComment(comment,0, listener);
    }
    public void addComment(final String comment, final MediaViewModel mediaViewModel, final OnCommentListener listener) {
        // Stays 0 when mediaViewModel is null, so a null media behaves like the text-only
        // overload.
        int mediaId = 0;
        if (mediaViewModel != null) {
            mediaId = mediaViewModel.getId();
        }
        addComment(comment, mediaId, listener);
    }
    public void addComment(final String comment, final int mediaId, final OnCommentListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        // All three addComment overloads end here; the comment text is passed to the API
        // unchanged.
        api.addComment(this.getId(), comment, mediaId, new NomPostcardApi.CommentResponse() {
            @Override
            public void onResponse(boolean isValidPost, JSONObject jsonComment, JSONObject jsonObject) {
                if (isValidPost) {
                    // The CommentViewModel is built from jsonComment even when no listener is set.
                    CommentViewModel commentViewModel = new CommentViewModel(jsonComment);
                    if (listener != null) {
                        listener.onComment(PostcardViewModel.this, commentViewModel);
                    }
                } else {
                    if (listener != null) {
                        // A false isValidPost and an API error both report onCommentFailed, so the
                        // listener cannot tell a rejected comment from a failed request.
                        listener.onCommentFailed(PostcardViewModel.this);
                    }
                }

            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onCommentFailed(PostcardViewModel.this);
                }
             }
        });
    }

    public CommentsListViewModel getComments() {
        // Cached under the "comments" key with CacheUpdate.Update and "id"; the creator below
        // builds a list for this postcard's id when cacheObject calls it.
        return cacheObject("comments", JSONViewModel.CacheUpdate.Update, "id",
                new CachedObjectCreator<CommentsListViewModel>() {
                    @Override
                    public CommentsListViewModel create() {
                        return new CommentsListViewModel(PostcardViewModel.this.getId());
                    }
                });
    }
    /**
     * Comment list for one postcard: the postcard id together with NomStoreFilter.activityComments
     * selects its items in the store.
     */
    public static class CommentsListViewModel extends FilteredListViewModel<CommentViewModel> {
        public CommentsListViewModel(int postcardId) {
            super(postcardId, NomStoreFilter.activityComments);
        }

        @Override
        protected CommentViewModel createViewModel(int itemId) {

            // Each list item id becomes its own CommentViewModel, loaded by id instead of from
            // JSON.
            return new CommentViewModel(itemId);
        }
    }

    public AlertViewModel getAlerts() {
        // Cached under the "alerts" key with the same update mode and "id" as getComments.
        return cacheObject("alerts", JSONViewModel.CacheUpdate.Update, "id",
                new CachedObjectCreator<AlertViewModel>() {
                    @Override
                    public AlertViewModel create() {
                        AlertViewModel alertViewModel = null;
                        try {
                            // getInt throws when channel_id is missing or not an int; the catch
                            // below swallows that, so the creator then returns null.
                            int channelId = object.getInt("channel_id");
                            alertViewModel =
                                    new AlertViewModel(
                                            channelId,
                                            AlertViewModel.AlertType.postcard,
                                            PostcardViewModel.this.getId());
                        } catch (JSONException ignored) {}

                        return alertViewModel;
                    }
                });
    }

    /**
     * Lower-case names so that fromString and toString match the plain strings used in link
     * metadata.
     */
    public static enum ViewSource {
        feed,
        details,
        story,
        post;

        @Nullable
        public static ViewSource fromString(String viewSource) {
            // valueOf throws on a null or unknown name and the catch turns both into null; the
            // match is case-sensitive, so "feed" gives feed but "Feed" gives null.
            ViewSource source = null;
            try {
                source = ViewSource.valueOf(viewSource);
            } catch (Exception ex) { }
            // Otherwise null
            return source;
        }
    }
    public static interface OnShareableLinkListener {
        /**
         * link is either the Branch short URL or, when Branch fails, the raw post_url; linkTitle
         * is at most 40 characters.
         */
        void onShareableLink(PostcardViewModel postcard, String link, String linkTitle);
    }
    /**
     * Subclasses implement onUiShareableLink; onShareableLink only forwards its three arguments
     * through runOnUiThread.
     */
    public static abstract class OnUiShareableLinkListener extends OnUiListener implements OnShareableLinkListener {
        protected OnUiShareableLinkListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onShareableLink(final PostcardViewModel postcard, final String link, final String linkTitle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiShareableLink(postcard, link, linkTitle);
                }
            });
        }

        public abstract void onUiShareableLink(PostcardViewModel postcard, String link, String linkTitle);
    }
    /**
     * Starts link creation and returns at once; the link arrives later through listener, which is
     * called without a null check, so it must not be null.
     */
    public void getShareableLink(final Context context,
                                 final ViewSource viewSource,
                                 final String shareChannel,
                                 final OnShareableLinkListener listener) {

        // The canonical identifier is "post/" plus the id, e.g. postcard 57 gives "post/57".
        String canonicalIdentifier = "post/" + Integer.toString(this.getId());
        String title = this.getTitle();
        String thumbUrl = null;
        // Without media thumbUrl stays null, so no content image is set below.
        MediaViewModel media = this.getMedia();
        if (media != null) {
            thumbUrl = media.getDeviceThumbnailUrl(context);
        }
        // Fallback title order: image media gives the image title, video media the video title,
        // and other or missing media the generic post title.
        if (title == null) {
            if (media != null) {
                if (media.isImage()) {
                    title = context.getString(R.string.post_default_image_title);
                } else if (media.isVideo()) {
                    title = context.getString(R.string.post_default_video_title);
                } else {
                    title = context.getString(R.string.post_default_post_title);
                }
            } else {
                title = context.getString(R.string.post_default_post_title);
            }
        }
        // Only the listener's title is cut; e.g. a 55-character title yields its first 40
        // characters, while a 12-character title passes unchanged. The Branch object below still
        // gets the full title.
        final String linkTitle = title.substring(0, title.length() > 40 ? 40 : title.length());
        final String postUrl = this.getPostUrl();

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(canonicalIdentifier)
                .setTitle(title)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
        if (thumbUrl != null) {
            branchUniversalObject.setContentImageUrl(thumbUrl);
        }
        // The post URL travels in the link metadata and as the desktop, iOS and Android fallbacks.
        // A missing post_url comes through optString as an empty string, never as null.
        branchUniversalObject.addContentMetadata("nompath", postUrl);
        if (viewSource != null) {
            // The view entry is added only when a source is given; toString yields the enum name,
            // e.g. "details".
            branchUniversalObject.addContentMetadata("view", viewSource.toString());
        }

        // shareChannel goes in as the Branch channel and the feature is always "sharing".
        LinkProperties linkProperties = new LinkProperties()
                .setChannel(shareChannel)
                .setFeature("sharing")
                .addControlParameter("$desktop_url", postUrl)
                .addControlParameter("$ios_url", postUrl)
                .addControlParameter("$android_url", postUrl);

        // Branch calls back once, with a URL or with an error; either way the listener gets
        // exactly one onShareableLink.
        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    NomLog.d("PostcardViewModel", "Branch link generated: " + url + " - " + linkTitle);
                    listener.onShareableLink(PostcardViewModel.this, url, linkTitle);

                } else {
                    NomLog.d("PostcardViewModel", "Branch link failed - using default postUrl: " + postUrl + " - " + linkTitle);
                    // Falls back to the raw post_url, which can be empty when the postcard JSON
                    // has none.
                    listener.onShareableLink(PostcardViewModel.this, postUrl, linkTitle);
                }
            }
        });
    }

    // ===========================================================
    // Active viewing/typing
    // ===========================================================

    public static enum ActionState {
        /**
         * Tells OnActionListener whether a reported action began or ended.
         */
        starting,
        stopping,
    }
    public static enum Action {
        /**
         * viewing belongs to startViewing and stopViewing, typing to startTyping and stopTyping.
         */
        viewing,
        typing,
    }
    /**
     * Each call carries the same action and state pair that the calling method sent, on success or
     * on failure.
     */
    public static interface OnActionListener {
        void onAction(PostcardViewModel postcard, Action action, ActionState state);
        void onActionFailed(PostcardViewModel postcard, Action action, ActionState state);
     }
    /**
     * Subclasses implement both onUi* methods; each callback is forwarded unchanged through
     * runOnUiThread.
     */
    public abstract static class OnUiActionListener extends OnUiListener implements OnActionListener {
        protected OnUiActionListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onAction(final PostcardViewModel postcard, final Action action, final ActionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiAction(postcard, action, state);
                }
            });
        }
        @Override
        public void onActionFailed(final PostcardViewModel postcard, final Action action, final ActionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiActionFailed(postcard, action, state);
                }
            });
        }

        public abstract void onUiAction(PostcardViewModel postcard, Action action, ActionState state);
        public abstract void onUiActionFailed(PostcardViewModel postcard, Action action, ActionState state);
    }
    /**
     * startViewing, stopViewing, startTyping and stopTyping differ only in the API call and the
     * action and state they report; the server response body is not read.
     */
    public void startViewing(final OnActionListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.startViewing(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onAction(PostcardViewModel.this, Action.viewing, ActionState.starting);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(PostcardViewModel.this, Action.viewing, ActionState.starting);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(PostcardViewModel.this, Action.viewing, ActionState.starting);
                }
            }
        });
    }
    /**
     * Reports viewing/stopping; no pairing with an earlier startViewing is checked here.
     */
    public void stopViewing(final OnActionListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.stopViewing(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onAction(PostcardViewModel.this, Action.viewing, ActionState.stopping);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(PostcardViewModel.this, Action.viewing, ActionState.stopping);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(PostcardViewModel.this, Action.viewing, ActionState.stopping);
                }
            }
        });
    }

    /**
     * Reports typing/starting on success and on both failure paths.
     */
    public void startTyping(final OnActionListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.startTyping(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onAction(PostcardViewModel.this, Action.typing, ActionState.starting);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(PostcardViewModel.this, Action.typing, ActionState.starting);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(PostcardViewModel.this, Action.typing, ActionState.starting);
                }
            }
        });
    }
    /**
     * Reports typing/stopping; callable without a previous startTyping, as nothing here tracks
     * state.
     */
    public void stopTyping(final OnActionListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.stopTyping(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onAction(PostcardViewModel.this, Action.typing, ActionState.stopping);
                    }
                } else {
                    if (listener != null) {
                        listener.onActionFailed(PostcardViewModel.this, Action.typing, ActionState.stopping);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onActionFailed(PostcardViewModel.this, Action.typing, ActionState.stopping);
                }
            }
        });
    }

    /**
     * Unlike OnActionListener, carries no action or state, only the postcard.
     */
    public static interface OnViewedListener {
        void onViewed(PostcardViewModel postcard);
        void onViewedFailed(PostcardViewModel postcard);
    }
    /**
     * Subclasses implement onUiViewed and onUiViewedFailed; the postcard is forwarded unchanged.
     */
    public abstract static class OnUiViewedListener extends OnUiListener implements OnViewedListener {
        protected OnUiViewedListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onViewed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiViewed(postcard);
                }
            });
        }
        @Override
        public void onViewedFailed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiViewedFailed(postcard);
                }
            });
        }

        public abstract void onUiViewed(PostcardViewModel postcard);
        public abstract void onUiViewedFailed(PostcardViewModel postcard);
    }
    /**
     * A separate endpoint from startViewing, reporting through OnViewedListener; the response body
     * is ignored.
     */
    public void viewCard(final OnViewedListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.viewCard(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onViewed(PostcardViewModel.this);
                    }
                } else {
                    if (listener != null) {
                        listener.onViewedFailed(PostcardViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onViewedFailed(PostcardViewModel.this);
                }
            }
        });
    }

    /**
     * Result of finishStreaming: success or failure, with only the postcard passed back.
     */
    public static interface OnFinishStreamingListener {
        void onFinishStreaming(PostcardViewModel postcard);
        void onFinishStreamingFailed(PostcardViewModel postcard);
    }
    /**
     * Subclasses implement both onUi* methods; runOnUiThread receives each callback unchanged.
     */
    public static abstract class OnUiFinishStreamingListener extends OnUiListener implements OnFinishStreamingListener {
        protected OnUiFinishStreamingListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onFinishStreaming(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiFinishStreaming(postcard);
                }
            });
        }
        @Override
        public void onFinishStreamingFailed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiFinishStreamingFailed(postcard);
                }
            });
        }

        public abstract void onUiFinishStreaming(PostcardViewModel postcard);
        public abstract void onUiFinishStreamingFailed(PostcardViewModel postcard);
    }
    /**
     * Same pattern as viewCard: a false flag and an API error both end in onFinishStreamingFailed.
     */
    public void finishStreaming(final OnFinishStreamingListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.finishStreaming(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidAction, JSONObject response) {
                if (isValidAction) {
                    if (listener != null) {
                        listener.onFinishStreaming(PostcardViewModel.this);
                    }
                } else {
                    if (listener != null) {
                        listener.onFinishStreamingFailed(PostcardViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onFinishStreamingFailed(PostcardViewModel.this);
                }
            }
        });
    }

    // ===========================================================
    // Emotes
    // ===========================================================

    public int getEmoteLoves() {
        // Both levels are optional: a missing emotes object or a missing love key gives 0, e.g.
        // {"emotes":{"love":3}} gives 3 and {} gives 0.
        int emoteLoves = 0;

        JSONObject emotes = this.object.optJSONObject("emotes");
        if (emotes != null) {
            emoteLoves = emotes.optInt("love");
        }

        return emoteLoves;
    }

    public void onEmoteLovesChange(Object group, OnChangeListener listener, boolean callListenerOnSetup) {
        // Watches the love entry inside the emotes object through the five-argument onKeyChange;
        // callListenerOnSetup is passed straight through.
        onKeyChange(group, "emotes", listener, callListenerOnSetup, "love");
    }

    public static interface OnEmoteListener {
        /**
         * isAdd is true from emoteLove, the only emote action in this class.
         */
        void onEmote(boolean isAdd, PostcardViewModel postcardViewModel);
        void onEmoteFailed(PostcardViewModel postcardViewModel);
    }
    /**
     * The parameter named emoted here carries the interface's isAdd value.
     */
    public abstract static class OnUiEmoteListener extends OnUiListener implements OnEmoteListener {
        protected OnUiEmoteListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onEmote(final boolean emoted, final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiEmote(emoted, postcard);
                }
            });
        }
        @Override
        public void onEmoteFailed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiEmoteFailed(postcard);
                }
            });
        }

        public abstract void onUiEmote(boolean emoted, PostcardViewModel postcard);
        public abstract void onUiEmoteFailed(PostcardViewModel postcard);
    }
    /**
     * Always reports onEmote(true) on success; this class has no call that removes a love emote.
     */
    public void emoteLove(final OnEmoteListener listener) {
        NomPostcardApi api = new NomPostcardApi();
        api.emoteLove(this.getId(), new NomPostcardApi.PostcardResponse() {
            @Override
            public void onResponse(boolean isValidPost, JSONObject jsonObject) {
                if (listener != null) {
                    if (isValidPost) {
                        listener.onEmote(true, PostcardViewModel.this);
                    } else {
                        listener.onEmoteFailed(PostcardViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onEmoteFailed(PostcardViewModel.this);
                }
            }
        });
    }

    // ===========================================================
    // Interfaces
    // ===========================================================

    public static interface OnHeartListener {
        /**
         * isAdd is true when the call came from addHeart and false when it came from removeHeart.
         */
        void onHeart(boolean isAdd, PostcardViewModel postcardViewModel);
        void onHeartFailed(PostcardViewModel postcardViewModel);
    }
    /**
     * Subclasses implement onUiHeart and onUiHeartFailed; runOnUiThread receives the hearted flag
     * and postcard unchanged.
     */
    public abstract static class OnUiHeartListener extends OnUiListener implements OnHeartListener {
        protected OnUiHeartListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onHeart(final boolean hearted, final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiHeart(hearted, postcard);
                }
            });
        }
        @Override
        public void onHeartFailed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiHeartFailed(postcard);
                }
            });
        }

        public abstract void onUiHeart(boolean hearted, PostcardViewModel postcard);
        public abstract void onUiHeartFailed(PostcardViewModel postcard);
    }

    public static interface OnCommentListener {
        /**
         * commentViewModel is built from the comment JSON in the server's success response.
         */
        void onComment(PostcardViewModel postcardViewModel, CommentViewModel commentViewModel);
        void onCommentFailed(PostcardViewModel postcardViewModel);
    }
    /**
     * Subclasses implement onUiComment and onUiCommentFailed; the postcard and comment are
     * forwarded unchanged.
     */
    public abstract static class OnUiCommentListener extends OnUiListener implements OnCommentListener {
        protected OnUiCommentListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onComment(final PostcardViewModel postcard, final CommentViewModel comment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiComment(postcard, comment);
                }
            });
        }
        @Override
        public void onCommentFailed(final PostcardViewModel postcard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiCommentFailed(postcard);
                }
            });
        }

        public abstract void onUiComment(PostcardViewModel postcard, CommentViewModel comment);
        public abstract void onUiCommentFailed(PostcardViewModel postcard);
    }
}
