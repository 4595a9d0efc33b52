// Part of the backend stand-in (see Backend): comments on postcards, with an optional photo, and
// their hearts. A new comment is pushed to the people in the postcard's channel.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

class Comments {

    static class Comment {
        int id;
        int postcardId;
        int ownerId;
        String text;
        int mediaId;
        long timeCreated;
        final Set<Integer> hearts = new HashSet<>();
    }

    private final Backend backend;
    private final Content content;
    final Map<Integer, Comment> comments = new HashMap<>();

    Comments(Backend backend, Content content) {
        this.backend = backend;
        this.content = content;
        backend.on("/postcard/(\\d+)/comment", this::comment);
        backend.on("/comment/(\\d+)/info", this::info);
        backend.on("/comment/(\\d+)/(add|remove)_heart", this::heart);
    }

    void reset() {
        comments.clear();
    }

    JSONObject json(Comment comment) throws JSONException {
        return new JSONObject()
                .put("id", comment.id)
                .put("activity_id", comment.postcardId)
                .put("owner_id", comment.ownerId)
                .put("comment", comment.text.isEmpty() ? JSONObject.NULL : comment.text)
                .put("media_id", comment.mediaId != 0 ? comment.mediaId : JSONObject.NULL)
                .put("time_created", comment.timeCreated)
                .put("hearts", comment.hearts.size());
    }

    /**
     * The comments of these postcards, their writers and the session user's hearts of them, added
     * to a reply that has users and ratings already.
     */
    void into(JSONObject reply, Set<Integer> postcardIds, Backend.Session session, JSONObject ratings) throws JSONException {
        JSONArray array = new JSONArray();
        JSONArray users = reply.getJSONArray("users");
        for (Comment comment : comments.values()) {
            if (postcardIds.contains(comment.postcardId)) {
                array.put(json(comment));
                users.put(backend.userJson(backend.users.get(comment.ownerId), session));
                ratings.put("O:" + comment.id, Content.rating("H", comment.hearts.contains(session.userId)));
            }
        }
        reply.put("comments", array);
    }

    private JSONObject reply(Backend.Session session, Comment comment) throws JSONException {
        JSONObject reply = content.new Refs(session).postcard(content.postcards.get(comment.postcardId))
                .into(Backend.success());
        return Content.first(reply, "comments", comment.id);
    }

    /**
     * Text, a photo the writer uploaded, or both.
     */
    JSONObject comment(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Content.Postcard postcard = content.postcards.get(Integer.parseInt(path.group(1)));
        Backend.Media item = backend.media.get(params.optInt("media_id"));
        String text = params.optString("comment", "").trim();
        if (backend.currentUser(session) == null || postcard == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        if (params.has("media_id") && (item == null || item.ownerId != session.userId || item.bytes == null)
                || text.isEmpty() && item == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        Comment comment = new Comment();
        comment.id = backend.newId();
        comment.postcardId = postcard.id;
        comment.ownerId = session.userId;
        comment.text = text;
        comment.mediaId = item != null ? item.id : 0;
        comment.timeCreated = System.currentTimeMillis();
        comments.put(comment.id, comment);
        backend.notifications.notify(postcard.ownerId, session.userId, Notifications.POSTCARD_COMMENT,
                postcard.id, postcard.channelId, comment.id);

        Set<Integer> told = new HashSet<>(backend.presence.members(postcard.channelId).keySet());
        told.remove(session.userId);
        backend.push(told, "comment", new JSONObject()
                .put("comments", new JSONArray().put(json(comment)))
                .put("users", new JSONArray().put(backend.userJson(backend.users.get(comment.ownerId), new Backend.Session(null)))));
        return reply(session, comment);
    }

    JSONObject info(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Comment comment = comments.get(Integer.parseInt(path.group(1)));
        return comment == null ? Backend.failure(Backend.INVALID_INPUT) : reply(session, comment);
    }

    JSONObject heart(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Comment comment = comments.get(Integer.parseInt(path.group(1)));
        if (comment == null || backend.currentUser(session) == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        if (path.group(2).equals("add")) {
            comment.hearts.add(session.userId);
        } else {
            comment.hearts.remove(session.userId);
        }
        return reply(session, comment);
    }
}
