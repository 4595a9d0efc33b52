// Part of the backend stand-in (see Backend): search over postcards, by their caption or their
// story's title, and over users, by name or username.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Scans every user or postcard on each call and matches the trimmed, lower-cased query as a
 * substring. Matches are sorted by timeCreated, newest first, with the higher id first on ties,
 * then cut to limit, which is 10 when absent.
 */
class Search {

    private final Backend backend;

    Search(Backend backend) {
        this.backend = backend;
        backend.on("/search", this::search);
    }

    static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Postcards (posts_only) or users (users_only), newest first, as results[].object_id, with the
     * objects they name when asked to annotate them.
     */
    JSONObject search(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        String query = params.optString("query").trim().toLowerCase(Locale.ROOT);
        int limit = params.optInt("limit", 10);
        boolean users = "true".equals(params.optString("users_only"));
        if (query.isEmpty()) {
            return Backend.failure(Backend.INVALID_INPUT).put("error_fields", new JSONArray()
                    .put(Backend.fieldError("query", query, Backend.FIELD_MISSING, "missing")));
        }
        Content.Refs refs = backend.content.new Refs(session);
        JSONArray results = new JSONArray();
        if (users) {
            List<Backend.User> found = new ArrayList<>();
            for (Backend.User user : backend.users.values()) {
                if (matches(user.name, query) || matches(user.username, query)) {
                    found.add(user);
                }
            }
            found.sort(Comparator.comparingLong((Backend.User user) -> user.timeCreated).reversed()
                    .thenComparing(user -> -user.id));
            for (Backend.User user : found.subList(0, Math.min(limit, found.size()))) {
                if ("true".equals(params.optString("annotate_users"))) {
                    refs.users.add(user.id);
                }
                results.put(new JSONObject().put("object_id", user.id));
            }
        } else {
            List<Content.Postcard> found = new ArrayList<>();
            for (Content.Postcard postcard : backend.content.postcards.values()) {
                Content.Story story = backend.content.stories.get(postcard.storyId);
                if (matches(postcard.title, query) || story != null && matches(story.title, query)) {
                    found.add(postcard);
                }
            }
            found.sort(Comparator.comparingLong((Content.Postcard postcard) -> postcard.timeCreated).reversed()
                    .thenComparing(postcard -> -postcard.id));
            for (Content.Postcard postcard : found.subList(0, Math.min(limit, found.size()))) {
                if ("true".equals(params.optString("annotate_postcards"))) {
                    refs.postcard(postcard);
                }
                results.put(new JSONObject().put("object_id", postcard.id));
            }
        }
        return refs.into(Backend.success()).put("results", results);
    }
}
