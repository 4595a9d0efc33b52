// Part of the backend stand-in (see Backend): a user's notifications, made when someone hearts
// or comments on their postcard, subscribes to their channel or posts in a channel they
// subscribe to, and pushed over the socket as they come.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

class Notifications {

    // The client's message types.
    static final int POSTCARD_HEARTED = 3;
    static final int CHANNEL_SUBSCRIBED = 4;
    static final int CHANNEL_POSTCARD = 6;
    static final int POSTCARD_COMMENT = 7;

    static class Notification {
        int id;
        int userId;
        int senderId;
        int type;
        int postcardId;
        int channelId;
        int commentId;
        String message;
        long timeCreated;
        String status = "C";
    }

    private final Backend backend;
    private final Content content;
    final List<Notification> notifications = new ArrayList<>();

    Notifications(Backend backend, Content content) {
        this.backend = backend;
        this.content = content;
        backend.on("/user/notifications", this::list);
        backend.on("/notification/(\\d+)/info", this::info);
        backend.on("/notification/(\\d+)/viewed", this::viewed);
    }

    void reset() {
        notifications.clear();
    }

    /**
     * Tells a user what another did to their postcard or channel; no one is told of their own
     * doings.
     */
    void notify(int userId, int senderId, int type, int postcardId, int channelId, int commentId) {
        if (userId == senderId) {
            return;
        }
        Backend.User sender = backend.users.get(senderId);
        String name = sender.name != null && !sender.name.isEmpty() ? sender.name : sender.username;
        Notification notification = new Notification();
        notification.id = backend.newId();
        notification.userId = userId;
        notification.senderId = senderId;
        notification.type = type;
        notification.postcardId = postcardId;
        notification.channelId = channelId;
        notification.commentId = commentId;
        notification.timeCreated = System.currentTimeMillis();
        switch (type) {
            case POSTCARD_HEARTED:
                notification.message = name + " hearted your postcard.";
                break;
            case CHANNEL_SUBSCRIBED:
                notification.message = name + " subscribed to your channel.";
                break;
            case CHANNEL_POSTCARD:
                notification.message = name + " posted in " + backend.channels.get(channelId).title + ".";
                break;
            default:
                notification.message = name + " commented on your postcard.";
                break;
        }
        notifications.add(notification);
        try {
            Backend.Session recipient = new Backend.Session(null);
            recipient.userId = userId;
            backend.push(Collections.singleton(userId), "notification", reply(recipient, Collections.singletonList(notification)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject json(Notification notification) throws JSONException {
        return new JSONObject()
                .put("id", notification.id)
                .put("user_id", notification.userId)
                .put("sender_id", notification.senderId)
                .put("message", notification.message)
                .put("time_created", notification.timeCreated)
                .put("status", notification.status)
                .put("notification", new JSONObject()
                        .put("message_type", notification.type)
                        .put("activity_id", notification.postcardId)
                        .put("channel_id", notification.channelId)
                        .put("addl_data", notification.commentId != 0
                                ? new JSONObject().put("comment_id", notification.commentId) : JSONObject.NULL));
    }

    /**
     * The notifications, newest first, with their senders and the postcards and channels they are
     * about.
     */
    JSONObject reply(Backend.Session session, List<Notification> list) throws JSONException {
        Content.Refs refs = content.new Refs(session);
        JSONArray array = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            Notification notification = list.get(i);
            array.put(json(notification));
            refs.users.add(notification.senderId);
            refs.channel(notification.channelId);
            if (content.postcards.containsKey(notification.postcardId)) {
                refs.postcard(content.postcards.get(notification.postcardId));
            }
        }
        return refs.into(Backend.success()).put("notifications", array);
    }

    JSONObject list(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        if (backend.currentUser(session) == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        List<Notification> mine = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.userId == session.userId) {
                mine.add(notification);
            }
        }
        return reply(session, mine);
    }

    private Notification find(Backend.Session session, Matcher path) {
        int id = Integer.parseInt(path.group(1));
        for (Notification notification : notifications) {
            if (notification.id == id && notification.userId == session.userId) {
                return notification;
            }
        }
        return null;
    }

    JSONObject info(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Notification notification = find(session, path);
        return notification == null ? Backend.failure(Backend.INVALID_INPUT)
                : reply(session, Collections.singletonList(notification));
    }

    JSONObject viewed(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Notification notification = find(session, path);
        if (notification == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        notification.status = "V";
        return reply(session, Collections.singletonList(notification));
    }
}
