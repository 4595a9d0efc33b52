/*
 * Reads and watches a user's ratings (hearts and subscriptions) of channels, activities and
 * comments, which are stored in the user's props under "user.ratings" and looked up by a reference
 * key and then a rating key. A synchronous read returns whatever the data store holds now. The
 * asynchronous path first checks the store and, when the entry is neither present nor marked
 * loaded, fetches the referenced item through the matching API and then reads the store again. A
 * listener adapter wraps each result in a Runnable for runOnUiThread on an activity.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.telsatia.service.NomActivityApi;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomChannelApi;
import com.telsatia.service.NomCommentApi;
import com.telsatia.service.NomDataStore;
import com.telsatia.service.NomReferenceType;

import org.json.JSONObject;

public class UserPropsViewModel extends JSONUserPropsViewModel {
    public enum RatingType {
        /**
         * Each constant maps to a one-letter raw value used as the rating key in the props: heart
         * maps to "H" and subscriber to "R", and fromString reverses this mapping.
         */
        heart,
        subscriber;

        public @Nullable String toRawValue() {
            String value;

            switch (this) {
                case heart:
                    value = "H";
                    break;
                case subscriber:
                    value = "R";
                    break;
                default:
                    value = null;
                    break;
            }

            return value;
        }

        public static @Nullable RatingType fromString(String string) {
            RatingType rating;

            // A null string throws NullPointerException in this switch, and any other unrecognised
            // string returns null.
            switch (string) {
                case "H":
                    rating = heart;
                    break;
                case "R":
                    rating = subscriber;
                    break;
                default:
                    rating = null;
                    break;
            }

            return rating;
        }
    }

    interface OnLoadListener {
        void onLoaded();
        void onLoadFailed();
    }

    private static final String UserRatings = "user.ratings";

    /**
     * The listener must be non-null because every branch calls it without a check; reference types
     * other than channel, activity and comment fail at once and synchronously, and a fetched body
     * is ignored, with only the success flag used.
     */
    static void loadReference(NomReferenceType referenceType, int referenceId, final OnLoadListener listener) {
        switch (referenceType) {
            case channel: {
                NomChannelApi api = new NomChannelApi();

                api.channel(referenceId, new NomChannelApi.ChannelResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject channel, JSONObject wholeResponse) {
                        if (success) listener.onLoaded();
                        else listener.onLoadFailed();
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        listener.onLoadFailed();
                    }
                });
                break;
            }
            case activity: {
                NomActivityApi api = new NomActivityApi();

                api.activity(referenceId, new NomActivityApi.ActivityResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject activity) {
                        if (success) listener.onLoaded();
                        else listener.onLoadFailed();
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        listener.onLoadFailed();
                    }
                });
                break;
            }
            case comment: {
                NomCommentApi api = new NomCommentApi();

                api.comment(referenceId, new NomCommentApi.CommentResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject comment) {
                        if (success) listener.onLoaded();
                        else listener.onLoadFailed();
                    }
                }, new NomApi.NomErrorResponse() {
                    @Override
                    public void onErrorResponse(NomApiError error) {
                        listener.onLoadFailed();
                    }
                });
                break;
            }
            default:
                listener.onLoadFailed();
                break;
        }
    }

    public static void loadUserRating(final int userId,
                                      final RatingType ratingType,
                                      final NomReferenceType referenceType,
                                      final int referenceId,
                                      final OnBooleanValueListener listener) {
        // The reference key is the type's raw value, a colon and the id, so id 42 gives the raw
        // value followed by ":42"; the rating key is "H" or "R".
        String referenceKey = referenceType.toRawValue() + ":" + String.valueOf(referenceId);
        String ratingKey = ratingType.toRawValue();
        Object ratings = NomDataStore.userPropForUser(userId, UserRatings);
        Object valueObject = getPropKeyValue(ratings, referenceKey, ratingKey);

        // A stored Integer above zero means rated, so 1 gives true and 0 gives false; a value of
        // any other type gives false instead of throwing.
        if (valueObject != null) {
            try {
                listener.onValue(((Integer) valueObject).intValue() > 0);
            } catch(ClassCastException e) {
                listener.onValue(false);
            }
        } else if (isPropKeyLoaded(ratings, referenceKey, ratingKey)) {
            listener.onValue(false);
        } else {
            // The referenced item is fetched only when neither check above holds; both success and
            // failure read the props again, so the listener always gets a value, never an error,
            // and in the branches above it is called synchronously.
            loadReference(referenceType, referenceId, new OnLoadListener() {
                @Override
                public void onLoaded() {
                    boolean value = getUserRatingFromProps(userId, ratingType, referenceType, referenceId);

                    listener.onValue(value);
                }

                @Override
                public void onLoadFailed() {
                    boolean value = getUserRatingFromProps(userId, ratingType, referenceType, referenceId);

                    listener.onValue(value);
                }
            });
        }
    }

    /**
     * Passes each value to runOnUiThread on the activity, so onUiValue is where UI work belongs.
     */
    public static abstract class OnUiBooleanValueListener extends NomViewModel.OnUiListener implements OnBooleanValueListener {
        public OnUiBooleanValueListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiValue(boolean value);

        @Override
        public void onValue(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiValue(value);
                }
            });
        }
    }

    public interface OnBooleanValueListener {
        void onValue(boolean value);
    }

    /**
     * A read-only lookup in the store that makes no request: a missing value gives false, a
     * non-Integer value is caught as ClassCastException and gives false, and a stored 3 gives
     * true.
     */
    public static boolean getUserRatingFromProps(int userId,
                                                 final RatingType ratingType,
                                                 final NomReferenceType referenceType,
                                                 final int referenceId) {
        boolean result = false;

        try {
            String referenceKey = referenceType.toRawValue() + ":" + String.valueOf(referenceId);
            String ratingKey = ratingType.toRawValue();
            Object ratings = NomDataStore.userPropForUser(userId, UserRatings);
            Object valueObject = getPropKeyValue(ratings, referenceKey, ratingKey);

            if (valueObject != null) result = ((Integer) valueObject > 0);
        } catch(ClassCastException e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns the stored value at once and, when the listener is non-null, also starts
     * loadUserRating, whose callback can arrive before this method returns if the value is already
     * stored.
     */
    public boolean getUserRating(final RatingType ratingType,
                                 final NomReferenceType referenceType,
                                 final int referenceId,
                                 final OnBooleanValueListener listener) {
        if (listener != null) loadUserRating(userId, ratingType, referenceType, referenceId, listener);

        return getUserRatingFromProps(userId, ratingType, referenceType, referenceId);
    }

    public void onUserRatingChange(Object owner,
                                   final RatingType ratingType,
                                   final NomReferenceType referenceType,
                                   final int referenceId,
                                   NomViewModel.OnChangeListener listener) {
        // Watches the same nested path that loadUserRating reads (user.ratings, then the reference
        // key, then the rating key), so the listener hears about changes to this reference and
        // rating type only.
        String referenceKey = referenceType.toRawValue() + ":" + String.valueOf(referenceId);
        String ratingKey = ratingType.toRawValue();

        onKeyChange(owner, UserRatings, referenceKey, ratingKey, listener);
    }

    public UserPropsViewModel(int userId) {
        super(userId);
    }
}
