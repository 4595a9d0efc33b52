/*
 * Wraps a notification record from the notifications store and decodes its nested notification
 * object into a message type and related ids. Those ids lazily produce channel, postcard, comment
 * and user view models through cacheObject, and give null when an id is missing or the type does
 * not fit. markViewed and markActioned skip the network when the current status already covers the
 * request. Otherwise they send it asynchronously and report through OnMarkListener, whose
 * OnUiMarkListener variant moves the report onto the activity's UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomNotificationApi;
import com.telsatia.service.NomStore;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationViewModel extends JSONViewModel implements NomViewModel.OnDemandLoader {
    /**
     * Sends the request with no callbacks, so nothing reaches the caller from this call.
     */
    static void loadNotification(int notificationId) {
        new NomNotificationApi().notification(notificationId, null, null);
    }

    public NotificationViewModel(JSONObject jsonObject) {
        super(jsonObject, NomStore.notifications);
    }

    /**
     * Fetches from the server only when the store lacks this id.
     */
    public NotificationViewModel(int notificationId) {
        super(notificationId, NomStore.notifications);
        if (!isLoaded()) {
            loadFromServer();
        }
    }

    @Override
    public void loadFromServer() {
        loadNotification(getId());
    }

    public String getMessage() {
        return object.optString("message");
    }

    public long getTimeCreatedMillis() {
        // optDouble gives NaN for a missing or non-numeric value, and NaN.longValue() is 0, so
        // such a notification reads as time 0.
        Double time = object.optDouble("time_created");

        return time.longValue();
    }

    /**
     * The ids are read with optInt, which gives 0 when a field is missing, and the getters below
     * treat 0 as having no id.
     */
    public class NotificationInfo {
        public final MessageType messageType;
        public final int activityId;
        public final int channelId;
        public final int commentId;
        NotificationInfo(JSONObject jsonObject) {
            // isNull is checked first because optInt would turn a missing value into 0, which maps
            // to message; codes outside 0 to 9 become null through fromInt.
            if (jsonObject.isNull("message_type"))
                messageType = null;
            else
                messageType = MessageType.fromInt(jsonObject.optInt("message_type"));

            this.activityId = jsonObject.optInt("activity_id");
            this.channelId = jsonObject.optInt("channel_id");
            int commentIdTemp = 0;
            try {
                // A missing or null addl_data gives 0. An addl_data that is not an object makes
                // getJSONObject throw, which is caught and also leaves 0.
                commentIdTemp =
                        jsonObject.isNull("addl_data") ? 0 :
                                jsonObject.getJSONObject("addl_data").optInt("comment_id");
            }
            catch (JSONException e) {
            }
            this.commentId = commentIdTemp;
        }
    }

    @Nullable
    public NotificationInfo getInfo() {
        // Null when the record has no notification object or when that value is not a JSON object,
        // since the JSONException is swallowed.
        return cacheObject("notificationInfo",
                CacheUpdate.Delete,
                "notification",
                new CachedObjectCreator<NotificationInfo>() {
                    public NotificationInfo create() {
                        NotificationInfo info = null;
                        try {
                            if (!object.isNull("notification"))
                                info = new NotificationInfo(object.getJSONObject("notification"));
                        }
                        catch (JSONException e) {
                        }
                        return info;
                    }
                });
    }

    public enum MessageType {
        message,
        schedule_upcoming,
        show_started,
        postcard_hearted,
        channel_subscribed,
        channel_chat,
        channel_postcard,
        postcard_comment,
        viewer_joined,
        user_mentioned;

        /**
         * Codes follow declaration order, so 0 is message, 4 is channel_subscribed and 9 is
         * user_mentioned; any other code gives null.
         */
        static MessageType fromInt(int int_rep) {
            MessageType enum_rep;
            switch (int_rep) {
                case 0:
                    enum_rep = message;
                    break;
                case 1:
                    enum_rep = schedule_upcoming;
                    break;
                case 2:
                    enum_rep = show_started;
                    break;
                case 3:
                    enum_rep = postcard_hearted;
                    break;
                case 4:
                    enum_rep = channel_subscribed;
                    break;
                case 5:
                    enum_rep = channel_chat;
                    break;
                case 6:
                    enum_rep = channel_postcard;
                    break;
                case 7:
                    enum_rep = postcard_comment;
                    break;
                case 8:
                    enum_rep = viewer_joined;
                    break;
                case 9:
                    enum_rep = user_mentioned;
                    break;
                default:
                    enum_rep = null;
            }
            return enum_rep;
        }
    }

    /**
     * Null both when there is no info and when the message type code was missing or unknown.
     */
    public MessageType getMessageType() {
        NotificationInfo info = getInfo();
        return info != null ? info.messageType : null;
    }

    public ChannelViewModel getChannel() {
        // info is captured when getChannel is called and used by the creator; a channel_id of 0 or
        // less gives null.
        final NotificationInfo info = getInfo();
        return cacheObject("channel",
                CacheUpdate.Delete,
                "id",
                new CachedObjectCreator<ChannelViewModel>() {
                    @Override
                    public ChannelViewModel create() {
                        return info != null && info.channelId > 0 ?
                                new ChannelViewModel(info.channelId) : null;
                    }
                });
    }

    public PostcardViewModel getPostcard() {
        final NotificationInfo info = getInfo();

        return cacheObject("postcard",
                CacheUpdate.Delete,
                "id",
                new CachedObjectCreator<PostcardViewModel>() {
                    @Override
                    public PostcardViewModel create() {
                        // Only these three types turn activity_id into a postcard. For example,
                        // type 3 (postcard_hearted) with activity_id 42 gives
                        // PostcardViewModel(42), while type 5 (channel_chat) with the same id
                        // gives null.
                        final MessageType[] postActivityMessageTypes = new MessageType[]{
                                MessageType.channel_postcard,
                                MessageType.postcard_hearted,
                                MessageType.postcard_comment};
                        if (info != null && info.activityId > 0) {
                            for (MessageType messageType : postActivityMessageTypes) {
                                if (info.messageType == messageType) {
                                    return new PostcardViewModel(info.activityId);
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    public CommentViewModel getComment() {
        final NotificationInfo info = getInfo();

        return cacheObject("comment",
                CacheUpdate.Delete,
                "id",
                new CachedObjectCreator<CommentViewModel>() {
                    @Override
                    public CommentViewModel create() {
                        // comment_id comes from addl_data, so a notification without addl_data
                        // gives null here.
                        return info != null && info.commentId > 0 ?
                                new CommentViewModel(info.commentId) : null;
                    }
                });
    }

    public UserViewModel getUser() {
        return cacheObject("user",
                CacheUpdate.Update,
                "user_id",
                new CachedObjectCreator<UserViewModel>() {
                    @Override
                    public UserViewModel create() {
                        UserViewModel userViewModel = null;
                        try {
                            // getInt throws when user_id is missing or not a number; the exception
                            // is caught and the result is null.
                            userViewModel = new UserViewModel(object.getInt("user_id"));
                        }
                        catch (JSONException e) {
                        }
                        return userViewModel;
                    }
                });
    }

    public UserViewModel getSender() {
        return cacheObject("sender",
                CacheUpdate.Update,
                "sender_id",
                new CachedObjectCreator<UserViewModel>() {
                    @Override
                    public UserViewModel create() {
                        UserViewModel senderViewModel = null;
                        try {
                            // Same handling as getUser, reading sender_id.
                            senderViewModel = new UserViewModel(object.getInt("sender_id"));
                        }
                        catch (JSONException e) {
                        }
                        return senderViewModel;
                    }
                });
    }

    public enum StatusType {
        created,
        sent,
        viewed,
        actioned,
        deleted;

        /**
         * Maps one-letter codes. Any other string, including the empty string optString returns
         * for a missing status, falls back to created. The argument must not be null, since a
         * switch on a null String throws.
         */
        public static StatusType fromString(String enum_rep) {
            StatusType status;
            switch (enum_rep) {
                case "C":
                    status = created;
                    break;
                case "S":
                    status = sent;
                    break;
                case "V":
                    status = viewed;
                    break;
                case "A":
                    status = actioned;
                    break;
                case "D":
                    status = deleted;
                    break;
                default:
                    status = created;
            }
            return status;
        }
    }

    public StatusType getStatus() {
        return StatusType.fromString(object.optString("status"));
    }

    public interface OnMarkListener {
        void onMarked(StatusType status, NotificationViewModel notification);
        void onMarkFailed(NotificationViewModel notification);
    }

    /**
     * Each callback is posted to the activity's UI thread through runOnUiThread and dropped if the
     * activity has been collected.
     */
    public abstract static class OnUiMarkListener extends NomViewModel.OnUiListener
            implements OnMarkListener {
        protected OnUiMarkListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onMarked(final StatusType status, final NotificationViewModel notification) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiMarked(status, notification);
                }
            });
        }

        @Override
        public void onMarkFailed(final NotificationViewModel notification) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUiMarkFailed(notification);
                }
            });
        }

        public abstract void onUiMarked(final StatusType status, final NotificationViewModel notification);
        public abstract void onUiMarkFailed(final NotificationViewModel notification);
    }

    public void markViewed(final OnMarkListener listener) {
        // Read once to decide whether a request is needed; both viewed and actioned already count
        // as viewed.
        final StatusType status = getStatus();
        if (status != StatusType.viewed &&
                status != StatusType.actioned) {
            (new NomNotificationApi()).markViewed(
                    getId(),
                    new NomNotificationApi.NotificationResponse() {
                        @Override
                        public void onResponse(boolean success, JSONObject updated_notification, JSONObject msg) {
                            // The listener may be null. Success reports viewed, and a false
                            // success flag reports failure, as does the error callback.
                            if (listener != null) {
                                if (success)
                                    listener.onMarked(StatusType.viewed, NotificationViewModel.this);
                                else
                                    listener.onMarkFailed(NotificationViewModel.this);
                            }
                        }
                    },
                    new NomApi.NomErrorResponse() {
                        @Override
                        public void onErrorResponse(NomApiError error) {
                            if (listener != null)
                                listener.onMarkFailed(NotificationViewModel.this);
                        }
                    });
        } else if (listener != null) {
            // No request is sent, and the listener is called synchronously on the caller's thread.
            listener.onMarked(StatusType.viewed, this);
        }
    }

    public void markActioned(final OnMarkListener listener) {
        final StatusType status = getStatus();
        // Only an actioned status skips the request; a viewed status still sends one.
        if (status != StatusType.actioned) {
            (new NomNotificationApi()).markViewed(
                    getId(),
                    new NomNotificationApi.NotificationResponse() {
                        @Override
                        public void onResponse(boolean success, JSONObject updated_notification, JSONObject msg) {
                            // Success reports actioned; a false flag or an error response reports
                            // failure.
                            if (listener != null) {
                                if (success)
                                    listener.onMarked(StatusType.actioned, NotificationViewModel.this);
                                else
                                    listener.onMarkFailed(NotificationViewModel.this);
                            }
                        }
                    },
                    new NomApi.NomErrorResponse() {
                        @Override
                        public void onErrorResponse(NomApiError error) {
                            if (listener != null)
                                listener.onMarkFailed(NotificationViewModel.this);
                        }
                    });
        } else if (listener != null) {
            // Already actioned, so this is reported at once on the caller's thread without a
            // request.
            listener.onMarked(StatusType.actioned, this);
        }
    }
}
