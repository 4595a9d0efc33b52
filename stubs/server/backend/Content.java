// Part of the backend stand-in (see Backend): stories and their postcards, hearts, channel
// subscriptions and views, and the feeds the client reads them from.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

class Content {

    static class Story {
        int id;
        int ownerId;
        int channelId;
        String title;
        long timeCreated;
    }

    static class Postcard {
        int id;
        int ownerId;
        int channelId;
        int storyId;
        int mediaId;
        String title;
        JSONObject location;
        long timeCreated;
        final Set<Integer> hearts = new HashSet<>();
        int views;
        int loves;
    }

    /** A story goes on taking its channel's posts for this long after its last one. */
    static final long STORY_OPEN_MILLIS = 24 * 60 * 60 * 1000L;

    private final Backend backend;
    final Map<Integer, Story> stories = new HashMap<>();
    final Map<Integer, Postcard> postcards = new HashMap<>();
    final Map<Integer, Set<Integer>> subscribers = new HashMap<>();

    Content(Backend backend) {
        this.backend = backend;
        backend.on("/channel/(\\d+)/addpost", this::addPost);
        backend.on("/channel/(\\d+)/(info|activity)", this::channel);
        backend.on("/channel/(\\d+)/(add|remove)_subscriber", this::subscribe);
        backend.on("/channel/activity/(\\d+)/info", this::postcard);
        backend.on("/postcard/(\\d+)/info", this::postcard);
        backend.on("/postcard/(\\d+)/(add|remove)_heart", this::heart);
        backend.on("/postcard/(\\d+)/view_card", this::viewCard);
        backend.on("/postcard/(\\d+)/finish_streaming", this::finishStreaming);
        backend.on("/story/(\\d+)/info", this::story);
        backend.on("/u/(\\d+)/details", this::userDetails);
        backend.on("/feed/trending", this::trending);
    }

    void reset() {
        stories.clear();
        postcards.clear();
        subscribers.clear();
    }

    Set<Integer> subscribersOf(int channelId) {
        return subscribers.computeIfAbsent(channelId, id -> new HashSet<>());
    }

    /**
     * Trending: each postcard's hearts count three and its views one, and that weight fades with
     * the hours since it was posted.
     */
    static double score(Postcard postcard, long now) {
        double hours = Math.max(0, now - postcard.timeCreated) / 3600000.0;
        return (3 * postcard.hearts.size() + postcard.views + 1) / Math.pow(hours + 2, 1.5);
    }

    /**
     * The channel's newest story while it is still open for posts, or none.
     */
    Story currentStory(int channelId, long now) {
        Story current = null;
        long latest = 0;
        for (Postcard postcard : postcards.values()) {
            if (postcard.channelId == channelId && postcard.timeCreated > latest) {
                latest = postcard.timeCreated;
                current = stories.get(postcard.storyId);
            }
        }
        return latest > now - STORY_OPEN_MILLIS ? current : null;
    }

    List<Postcard> storyPostcards(int storyId) {
        List<Postcard> list = new ArrayList<>();
        for (Postcard postcard : postcards.values()) {
            if (postcard.storyId == storyId) {
                list.add(postcard);
            }
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // Replies: the objects, and the session user's ratings of them, that the client stores.
    // -------------------------------------------------------------------------
    class Refs {
        final Backend.Session session;
        final Map<Integer, Postcard> postcards = new LinkedHashMap<>();
        final Set<Integer> channels = new HashSet<>();
        final Set<Integer> users = new HashSet<>();
        final Set<Integer> stories = new HashSet<>();

        Refs(Backend.Session session) {
            this.session = session;
        }

        /**
         * A postcard comes with its story's other postcards, which its row shows too.
         */
        Refs postcard(Postcard postcard) {
            if (postcard.storyId != 0) {
                story(Content.this.stories.get(postcard.storyId));
            }
            this.postcards.put(postcard.id, postcard);
            channel(postcard.channelId);
            users.add(postcard.ownerId);
            return this;
        }

        Refs story(Story story) {
            if (stories.add(story.id)) {
                users.add(story.ownerId);
                channel(story.channelId);
                for (Postcard postcard : storyPostcards(story.id)) {
                    postcard(postcard);
                }
            }
            return this;
        }

        Refs channel(int channelId) {
            Backend.Channel channel = backend.channels.get(channelId);
            if (channel != null) {
                channels.add(channelId);
                users.add(channel.ownerId);
            }
            return this;
        }

        JSONObject into(JSONObject reply) throws JSONException {
            JSONArray postcardArray = new JSONArray();
            JSONObject ratings = new JSONObject();
            for (Postcard postcard : postcards.values()) {
                postcardArray.put(postcardJson(postcard));
                ratings.put("A:" + postcard.id, rating("H", postcard.hearts.contains(session.userId)));
            }
            JSONArray channelArray = new JSONArray();
            for (int channelId : channels) {
                channelArray.put(channelJson(backend.channels.get(channelId)));
                ratings.put("C:" + channelId, rating("R", subscribersOf(channelId).contains(session.userId)));
            }
            JSONArray storyArray = new JSONArray();
            for (int storyId : stories) {
                storyArray.put(storyJson(Content.this.stories.get(storyId)));
            }
            JSONArray userArray = new JSONArray();
            for (int userId : users) {
                userArray.put(backend.userJson(backend.users.get(userId), session));
            }
            reply.put("postcards", postcardArray).put("channels", channelArray)
                    .put("stories", storyArray).put("users", userArray);
            backend.comments.into(reply, postcards.keySet(), session, ratings);
            if (session.userId != 0) {
                reply.put("user_props", new JSONArray().put(new JSONObject()
                        .put("id", session.userId).put("owner_id", session.userId)
                        .put("user.ratings", new JSONObject().put("update", "update").put("value", ratings))));
            }
            return reply;
        }
    }

    /**
     * A rated reference carries its rating; an unrated one is present and empty, so the client
     * knows it without asking again.
     */
    static JSONObject rating(String type, boolean rated) throws JSONException {
        return rated ? new JSONObject().put(type, 1) : new JSONObject();
    }

    JSONObject postcardJson(Postcard postcard) throws JSONException {
        Backend.Media item = backend.media.get(postcard.mediaId);
        return new JSONObject()
                .put("id", postcard.id)
                .put("type", "P")
                .put("title", postcard.title)
                .put("owner_id", postcard.ownerId)
                .put("channel_id", postcard.channelId)
                .put("story_id", postcard.storyId)
                .put("media_id", postcard.mediaId)
                .put("media", item != null ? backend.mediaJson(item) : JSONObject.NULL)
                .put("location", postcard.location != null ? postcard.location : JSONObject.NULL)
                .put("time_created", postcard.timeCreated)
                .put("hearts", postcard.hearts.size())
                .put("view_count", postcard.views)
                .put("emotes", new JSONObject().put("love", postcard.loves))
                .put("post_url", "https://" + StandInServer.HOST + ":" + StandInServer.PORT + "/post/" + postcard.id);
    }

    JSONObject storyJson(Story story) throws JSONException {
        return new JSONObject()
                .put("id", story.id)
                .put("title", story.title)
                .put("owner_id", story.ownerId)
                .put("channel_id", story.channelId)
                .put("time_created", story.timeCreated);
    }

    JSONObject channelJson(Backend.Channel channel) throws JSONException {
        return backend.channelJson(channel).put("subscribers", subscribersOf(channel.id).size());
    }

    // -------------------------------------------------------------------------
    // Endpoints
    // -------------------------------------------------------------------------
    /**
     * A postcard of the user's own uploaded media in their channel: it continues the channel's
     * open story when asked and there is one, else starts a story with the given title.
     */
    JSONObject addPost(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Backend.User user = backend.currentUser(session);
        Backend.Channel channel = backend.channels.get(Integer.parseInt(path.group(1)));
        Backend.Media item = backend.media.get(params.optInt("media_id"));
        if (user == null || channel == null || channel.ownerId != user.id) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        if (item == null || item.ownerId != user.id || (item.bytes == null && !item.type.equals("S"))) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        long now = System.currentTimeMillis();
        Story story = params.optBoolean("continue_story") ? currentStory(channel.id, now) : null;
        if (story == null) {
            story = new Story();
            story.id = backend.newId();
            story.ownerId = user.id;
            story.channelId = channel.id;
            story.title = params.optString("story_title", "").trim();
            story.timeCreated = now;
            stories.put(story.id, story);
        }
        Postcard postcard = new Postcard();
        postcard.id = backend.newId();
        postcard.ownerId = user.id;
        postcard.channelId = channel.id;
        postcard.storyId = story.id;
        postcard.mediaId = item.id;
        postcard.title = params.optString("msg", "");
        postcard.timeCreated = now;
        if (params.has("latitude") && params.has("longitude")) {
            postcard.location = new JSONObject()
                    .put("latitude", params.getDouble("latitude"))
                    .put("longitude", params.getDouble("longitude"))
                    .put("location_name", params.optString("location_name", ""))
                    .put("location_id", params.optInt("location_id"));
        }
        postcards.put(postcard.id, postcard);
        for (int subscriber : subscribersOf(channel.id)) {
            backend.notifications.notify(subscriber, user.id, Notifications.CHANNEL_POSTCARD, postcard.id, channel.id, 0);
        }
        return first(new Refs(session).story(story).into(Backend.success()), "postcards", postcard.id);
    }

    /**
     * A channel, and with it its postcards and their stories.
     */
    JSONObject channel(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Backend.Channel channel = backend.channels.get(Integer.parseInt(path.group(1)));
        if (channel == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        Refs refs = new Refs(session);
        for (Postcard postcard : postcards.values()) {
            if (postcard.channelId == channel.id) {
                refs.postcard(postcard);
            }
        }
        return first(refs.channel(channel.id).into(Backend.success()), "channels", channel.id);
    }

    /**
     * The object asked for leads its array, where the client reads it.
     */
    static JSONObject first(JSONObject reply, String key, int id) throws JSONException {
        JSONArray all = reply.getJSONArray(key);
        JSONArray ordered = new JSONArray();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < all.length(); i++) {
                if ((all.getJSONObject(i).getInt("id") == id) == (pass == 0)) {
                    ordered.put(all.get(i));
                }
            }
        }
        return reply.put(key, ordered);
    }

    JSONObject subscribe(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        int channelId = Integer.parseInt(path.group(1));
        if (backend.currentUser(session) == null || !backend.channels.containsKey(channelId)) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        subscribe(channelId, session.userId, path.group(2).equals("add"));
        return first(new Refs(session).channel(channelId).into(Backend.success()), "channels", channelId);
    }

    /**
     * Adds or removes a subscriber; the channel's owner hears of a new one.
     */
    void subscribe(int channelId, int userId, boolean add) {
        if (add) {
            subscribersOf(channelId).add(userId);
            backend.notifications.notify(backend.channels.get(channelId).ownerId, userId,
                    Notifications.CHANNEL_SUBSCRIBED, 0, channelId, 0);
        } else {
            subscribersOf(channelId).remove(userId);
        }
    }

    JSONObject postcardReply(Backend.Session session, Postcard postcard) throws JSONException {
        return first(new Refs(session).postcard(postcard).into(Backend.success()), "postcards", postcard.id);
    }

    JSONObject postcard(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Postcard postcard = postcards.get(Integer.parseInt(path.group(1)));
        return postcard == null ? Backend.failure(Backend.INVALID_INPUT) : postcardReply(session, postcard);
    }

    JSONObject heart(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Postcard postcard = postcards.get(Integer.parseInt(path.group(1)));
        if (postcard == null || backend.currentUser(session) == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        boolean add = path.group(2).equals("add");
        if (add) {
            postcard.hearts.add(session.userId);
            backend.notifications.notify(postcard.ownerId, session.userId, Notifications.POSTCARD_HEARTED,
                    postcard.id, postcard.channelId, 0);
        } else {
            postcard.hearts.remove(session.userId);
        }
        backend.presence.act(postcard.channelId, session.userId, "hearted", add, postcard);
        backend.presence.pushPostcard(postcard);
        return postcardReply(session, postcard);
    }

    JSONObject viewCard(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Postcard postcard = postcards.get(Integer.parseInt(path.group(1)));
        if (postcard == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        postcard.views++;
        backend.presence.pushPostcard(postcard);
        return postcardReply(session, postcard);
    }

    /**
     * The owner ends a live postcard: its video is complete from now on.
     */
    JSONObject finishStreaming(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Postcard postcard = postcards.get(Integer.parseInt(path.group(1)));
        Backend.Media item = postcard != null ? backend.media.get(postcard.mediaId) : null;
        if (item == null || postcard.ownerId != session.userId || !item.type.equals("S")) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        item.timeCompleted = System.currentTimeMillis();
        backend.presence.pushPostcard(postcard);
        return postcardReply(session, postcard);
    }

    JSONObject story(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Story story = stories.get(Integer.parseInt(path.group(1)));
        if (story == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        return first(new Refs(session).story(story).into(Backend.success()), "stories", story.id);
    }

    /**
     * A user, with their stories, newest first, as the recent_stories list.
     */
    JSONObject userDetails(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Backend.User user = backend.users.get(Integer.parseInt(path.group(1)));
        if (user == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        List<Story> recent = new ArrayList<>();
        for (Story story : stories.values()) {
            if (story.ownerId == user.id) {
                recent.add(story);
            }
        }
        recent.sort(Comparator.comparingLong((Story story) -> story.timeCreated).reversed());
        Refs refs = new Refs(session);
        refs.users.add(user.id);
        JSONArray ids = new JSONArray();
        for (Story story : recent) {
            refs.story(story);
            ids.put(story.id);
        }
        return first(refs.into(Backend.success()), "users", user.id)
                .put("recent_stories", new JSONArray().put(new JSONObject().put("user_id", user.id).put("stories", ids)));
    }

    /**
     * The trending list, highest score first, and the postcards and stories it names.
     */
    JSONObject trending(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        long now = System.currentTimeMillis();
        List<Postcard> ranked = new ArrayList<>(postcards.values());
        ranked.sort(Comparator.comparingDouble((Postcard postcard) -> score(postcard, now)).reversed()
                .thenComparing(postcard -> -postcard.id));
        int limit = params.optInt("limit", 50);
        Refs refs = new Refs(session);
        JSONArray ids = new JSONArray();
        for (Postcard postcard : ranked.subList(0, Math.min(limit, ranked.size()))) {
            refs.postcard(postcard);
            ids.put(postcard.id);
        }
        return refs.into(Backend.success()).put("trending", ids);
    }
}
