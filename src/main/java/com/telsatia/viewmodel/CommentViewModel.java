/*
 * Wraps one comment record from the comments store and exposes its text, post id, creation time
 * and heart count straight from its JSON, and its owner and attached media as cached view models.
 * Whether the current user has hearted the comment comes from that user's properties, not from the
 * comment JSON. addHeart and removeHeart send the change through the comment API and report
 * success or failure to an optional listener. OnUiHeartListener moves those reports onto an
 * activity's UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomCommentApi;
import com.telsatia.service.NomReferenceType;
import com.telsatia.service.NomStore;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewModel extends JSONWithUserPropsViewModel {

    /*****************************
     * Constructors
     *****************************/
    public CommentViewModel(JSONObject comment) {
        super(comment, NomStore.comments);
    }
    public CommentViewModel(int commentId) {
        super(commentId, NomStore.comments);
    }


    /*****************************
     * Getters
     *****************************/
    public UserViewModel getUser() {
        // The owner is cached under "user" and tied to the owner_id field; if owner_id is missing
        // or not an int, getInt throws and the creator returns null.
        return cacheObject("user", CacheUpdate.Update, "owner_id", new CachedObjectCreator<UserViewModel>() {
            @Override
            public UserViewModel create() {
                UserViewModel user = null;
                try {
                    int userId = object.getInt("owner_id");
                    user = new UserViewModel(userId);
                } catch(JSONException e) {
                }
                return user;
            }
        });
    }

    public String getComment() {
        // isNull is true for both an absent key and a JSON null, so either case returns null
        // instead of whatever optString would give for it.
        return object.isNull("comment") ? null : object.optString("comment");
    }

    public int getPostcardId() {
        // The post id is read from activity_id and is 0 when the key is missing.
        return object.optInt("activity_id");
    }

    public long getTimeCreatedMillis() {
        // optDouble gives NaN for a missing key, and NaN converts to 0; a fractional value is
        // truncated, e.g. 1500.9 becomes 1500.
        return Double.valueOf(object.optDouble("time_created")).longValue();
    }

    public MediaViewModel getMedia() {
        return cacheObject("media", CacheUpdate.Update, "media_id", new CachedObjectCreator<MediaViewModel>() {
            @Override
            public MediaViewModel create() {
                MediaViewModel media = null;
                try {
                    // A null media_id means the comment has no media, so getMedia returns null.
                    if (!object.isNull("media_id")) {
                        int mediaId = object.getInt("media_id");
                        media = new MediaViewModel(mediaId);
                    }
                } catch(JSONException e) {
                }
                return media;
            }
        });
    }

    public int getHearts() {
        // Returns 0 when the comment has no hearts field.
        return object.optInt("hearts");
    }
    public void onHeartsChange(Object requestTag, OnChangeListener listener) {
        // The listener watches only the hearts key, and the registration is tied to requestTag.
        onKeyChange(requestTag, "hearts", listener);
    }

    public boolean hasHearted(CurrentUserViewModel currentUser, UserPropsViewModel.OnBooleanValueListener getHeartedListener) {
        // With no current user the answer is false, both as the return value and through the
        // listener; otherwise the user's properties give the local value and may report through
        // the listener as well.
        boolean heartedInLocalStore;
        if (currentUser == null) {
            heartedInLocalStore = false;
            if (getHeartedListener != null) {
                getHeartedListener.onValue(false);
            }
        } else {
            heartedInLocalStore = currentUser.getProperties().getUserRating(UserPropsViewModel.RatingType.heart, NomReferenceType.comment, getId(), getHeartedListener);
        }
        return heartedInLocalStore;
    }
    public void onHeartedChange(Object requestTag, CurrentUserViewModel currentUser, OnChangeListener listener) {
        if (currentUser != null) {
            // When there is no current user, no listener is registered and nothing is ever
            // reported.
            currentUser.getProperties().onUserRatingChange(getUserGroup(currentUser, requestTag), UserPropsViewModel.RatingType.heart, NomReferenceType.comment, getId(), listener);
        }
    }

    /*****************************
     * Actions
     *****************************/
    public void addHeart(final OnHeartListener listener) {
        NomCommentApi commentApi = new NomCommentApi();
        // The listener may be null; results are then dropped. A response with success false and a
        // network error are both reported as onHeartFailed.
        commentApi.addHeart(getId(), new NomCommentApi.CommentResponse() {
            @Override
            public void onResponse(boolean success, JSONObject json) {
                if (listener != null) {
                    if (success) {
                        listener.onHeart(true, CommentViewModel.this);
                    } else {
                        listener.onHeartFailed(CommentViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onHeartFailed(CommentViewModel.this);
                }
            }
        });
    }

    /**
     * Works like addHeart, but a successful response reports onHeart with hearted false.
     */
    public void removeHeart(final OnHeartListener listener) {
        NomCommentApi commentApi = new NomCommentApi();
        commentApi.removeHeart(getId(), new NomCommentApi.CommentResponse() {
            @Override
            public void onResponse(boolean success, JSONObject json) {
                if (listener != null) {
                    if (success) {
                        listener.onHeart(false, CommentViewModel.this);
                    } else {
                        listener.onHeartFailed(CommentViewModel.this);
                    }
                }
            }
        }, new NomApi.NomErrorResponse() {
            @Override
            public void onErrorResponse(NomApiError error) {
                if (listener != null) {
                    listener.onHeartFailed(CommentViewModel.this);
                }
            }
        });
    }

    /*****************************
     * Listeners
     *****************************/
    public interface OnHeartListener {
        /**
         * hearted is the comment's new state: true after addHeart succeeds and false after
         * removeHeart succeeds.
         */
        void onHeart(boolean hearted, CommentViewModel comment);
        void onHeartFailed(CommentViewModel comment);
    }

    /**
     * Each callback is reposted through runOnUiThread, so subclasses put their view updates in
     * onUiHeart and onUiHeartFailed.
     */
    public static abstract class OnUiHeartListener extends OnUiListener implements OnHeartListener {
        protected OnUiHeartListener(Activity activity) {
            super(activity);
        }
        @Override
        public void onHeart(final boolean hearted, final CommentViewModel comment) {
            // The parameters are final so the Runnable can capture them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiHeart(hearted, comment);
                }
            });
        }
        @Override
        public void onHeartFailed(final CommentViewModel comment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiHeartFailed(comment);
                }
            });
        }
        public abstract void onUiHeart(boolean hearted, CommentViewModel comment);
        public abstract void onUiHeartFailed(CommentViewModel comment);
    }
}
