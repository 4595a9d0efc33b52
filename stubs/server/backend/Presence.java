// Part of the backend stand-in (see Backend): who is in each channel and what they are doing
// there (viewing, typing, posting, hearting), pushed as active_channels over the socket to the
// channel's viewers; love emotes; and the stories related to a story.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;

/**
 * Keeps presence per channel in the channels map. Each handler changes it through members or act
 * and then calls push, which sends active_channels to every user who is then a member of that
 * channel, so a user hears these events only while present there. related builds four lists of at
 * most five story ids each, drawn from every story except the one asked about.
 */
class Presence {

    /**
     * One action of a user in a channel, on a story and postcard where it has them.
     */
    static class Action {
        long updated;
        int storyId;
        int postcardId;
    }

    /** A user's time in a channel, and the actions going on. */
    static class Member {
        long updated;
        final Map<String, Action> actions = new HashMap<>();
    }

    private final Backend backend;
    private final Content content;
    /** channel id -> user id -> member */
    final Map<Integer, Map<Integer, Member>> channels = new HashMap<>();

    Presence(Backend backend, Content content) {
        this.backend = backend;
        this.content = content;
        backend.on("/channel/(\\d+)/(add|remove)viewer", this::viewer);
        backend.on("/channel/(\\d+)/(start|stop)_posting", this::posting);
        backend.on("/postcard/(\\d+)/(start|stop)_(viewing|typing)", this::postcardAction);
        backend.on("/postcard/(\\d+)/emote_love", this::emoteLove);
        backend.on("/story/(\\d+)/related", this::related);
    }

    void reset() {
        channels.clear();
    }

    Map<Integer, Member> members(int channelId) {
        return channels.computeIfAbsent(channelId, id -> new HashMap<>());
    }

    /**
     * Starts or stops a user's action in a channel, then tells the channel's viewers.
     */
    void act(int channelId, int userId, String name, boolean start, Content.Postcard postcard) {
        long now = System.currentTimeMillis();
        Member member = members(channelId).computeIfAbsent(userId, id -> new Member());
        member.updated = now;
        if (start) {
            Action action = new Action();
            action.updated = now;
            action.storyId = postcard != null ? postcard.storyId : 0;
            action.postcardId = postcard != null ? postcard.id : 0;
            member.actions.put(name, action);
        } else {
            member.actions.remove(name);
        }
        push(channelId);
    }

    /**
     * A channel's current story is its open one, whether or not its owner is posting to it now;
     * posting is an action like the others.
     */
    JSONObject activeJson(int channelId) throws JSONException {
        Content.Story current = content.currentStory(channelId, System.currentTimeMillis());
        JSONObject users = new JSONObject();
        for (Map.Entry<Integer, Member> entry : members(channelId).entrySet()) {
            JSONObject actions = new JSONObject();
            for (Map.Entry<String, Action> action : entry.getValue().actions.entrySet()) {
                actions.put(action.getKey(), new JSONObject()
                        .put("active", true)
                        .put("time_updated_msec", action.getValue().updated)
                        .put("story_id", action.getValue().storyId)
                        .put("postcard_id", action.getValue().postcardId));
            }
            users.put(entry.getKey().toString(), new JSONObject()
                    .put("user_id", entry.getKey())
                    .put("active", true)
                    .put("time_updated_msec", entry.getValue().updated)
                    .put("actions", actions));
        }
        return new JSONObject()
                .put("id", channelId)
                .put("current_story_id", current != null ? current.id : JSONObject.NULL)
                .put("users", users)
                .put("visitors", new JSONObject());
    }

    /**
     * The channel's presence, and the users it names, for a reply or an event.
     */
    JSONObject withActive(JSONObject body, int channelId) throws JSONException {
        JSONArray users = body.optJSONArray("users");
        if (users == null) {
            users = new JSONArray();
        }
        for (int userId : members(channelId).keySet()) {
            users.put(backend.userJson(backend.users.get(userId), new Backend.Session(null)));
        }
        return body.put("active_channels", new JSONArray().put(activeJson(channelId))).put("users", users);
    }

    void push(int channelId) {
        try {
            backend.push(members(channelId).keySet(), "active_channels", withActive(new JSONObject(), channelId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject viewer(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        int channelId = Integer.parseInt(path.group(1));
        if (backend.currentUser(session) == null || !backend.channels.containsKey(channelId)) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        if (path.group(2).equals("add")) {
            members(channelId).computeIfAbsent(session.userId, id -> new Member()).updated = System.currentTimeMillis();
        } else {
            members(channelId).remove(session.userId);
        }
        push(channelId);
        return Content.first(withActive(content.new Refs(session).channel(channelId).into(Backend.success()), channelId),
                "channels", channelId);
    }

    JSONObject posting(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        int channelId = Integer.parseInt(path.group(1));
        if (backend.currentUser(session) == null || !backend.channels.containsKey(channelId)) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        act(channelId, session.userId, "posting", path.group(2).equals("start"), null);
        return Content.first(withActive(content.new Refs(session).channel(channelId).into(Backend.success()), channelId),
                "channels", channelId);
    }

    JSONObject postcardAction(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Content.Postcard postcard = content.postcards.get(Integer.parseInt(path.group(1)));
        if (backend.currentUser(session) == null || postcard == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        act(postcard.channelId, session.userId, path.group(3), path.group(2).equals("start"), postcard);
        return withActive(content.postcardReply(session, postcard), postcard.channelId);
    }

    /**
     * A love counts on the postcard, and its channel's viewers hear of it.
     */
    JSONObject emoteLove(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Content.Postcard postcard = content.postcards.get(Integer.parseInt(path.group(1)));
        if (backend.currentUser(session) == null || postcard == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        postcard.loves++;
        pushPostcard(postcard);
        return content.postcardReply(session, postcard);
    }

    /**
     * Tells the postcard's owner and its channel's viewers how it stands now.
     */
    void pushPostcard(Content.Postcard postcard) throws JSONException {
        Set<Integer> told = new HashSet<>(members(postcard.channelId).keySet());
        told.add(postcard.ownerId);
        backend.push(told, "postcard", new JSONObject().put("postcards", new JSONArray().put(content.postcardJson(postcard))));
    }

    /**
     * Other stories by the same owner, near the same place, and most viewed and hearted.
     */
    JSONObject related(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Content.Story story = content.stories.get(Integer.parseInt(path.group(1)));
        if (story == null) {
            return Backend.failure(Backend.INVALID_INPUT);
        }
        List<Content.Story> others = new ArrayList<>();
        for (Content.Story other : content.stories.values()) {
            if (other.id != story.id) {
                others.add(other);
            }
        }
        Content.Refs refs = content.new Refs(session).story(story);
        JSONObject reply = Backend.success();
        JSONArray lists = new JSONArray();
        List<Content.Story> byOwner = new ArrayList<>();
        for (Content.Story other : others) {
            if (other.ownerId == story.ownerId) {
                byOwner.add(other);
            }
        }
        byOwner.sort(Comparator.comparingLong((Content.Story other) -> -other.timeCreated));
        reply.put("related_stories_by_owner", list(story.id, byOwner, refs));
        reply.put("related_stories_by_location", list(story.id, near(story, others), refs));
        reply.put("related_stories_by_views", list(story.id, top(others, this::views), refs));
        reply.put("related_stories_by_hearts", list(story.id, top(others, this::hearts), refs));
        return Content.first(refs.into(reply), "stories", story.id);
    }

    private JSONArray list(int storyId, List<Content.Story> stories, Content.Refs refs) throws JSONException {
        JSONArray ids = new JSONArray();
        for (Content.Story story : stories.subList(0, Math.min(5, stories.size()))) {
            refs.story(story);
            ids.put(story.id);
        }
        return new JSONArray().put(new JSONObject().put("story_id", storyId).put("stories", ids));
    }

    private double views(Content.Story story) {
        double views = 0;
        for (Content.Postcard postcard : content.storyPostcards(story.id)) {
            views += postcard.views;
        }
        return views;
    }

    private double hearts(Content.Story story) {
        double hearts = 0;
        for (Content.Postcard postcard : content.storyPostcards(story.id)) {
            hearts += postcard.hearts.size();
        }
        return hearts;
    }

    private static List<Content.Story> top(List<Content.Story> stories, ToDoubleFunction<Content.Story> count) {
        List<Content.Story> ranked = new ArrayList<>();
        for (Content.Story story : stories) {
            if (count.applyAsDouble(story) > 0) {
                ranked.add(story);
            }
        }
        ranked.sort(Comparator.comparingDouble(count).reversed());
        return ranked;
    }

    /**
     * Stories with a postcard within 50 km of one of this story's.
     */
    private List<Content.Story> near(Content.Story story, List<Content.Story> others) {
        List<Content.Story> near = new ArrayList<>();
        for (Content.Story other : others) {
            boolean close = false;
            for (Content.Postcard mine : content.storyPostcards(story.id)) {
                for (Content.Postcard theirs : content.storyPostcards(other.id)) {
                    close |= mine.location != null && theirs.location != null
                            && distanceKm(mine.location, theirs.location) < 50;
                }
            }
            if (close) {
                near.add(other);
            }
        }
        return near;
    }

    static double distanceKm(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("latitude"));
        double lat2 = Math.toRadians(b.optDouble("latitude"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
