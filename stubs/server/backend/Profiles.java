// Part of the backend stand-in (see Backend): following a user, which is subscribing to their
// default channel, and the session user's location on their profile.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;

class Profiles {

    private static final String[] LOCATION_FIELDS = {
            "latitude", "longitude", "altitude", "location_name", "location_id", "location_service", "service_id"};

    private final Backend backend;

    Profiles(Backend backend) {
        this.backend = backend;
        backend.on("/u/(\\d+)/(follow|unfollow)", this::follow);
        backend.on("/user/update_location", this::updateLocation);
    }

    /**
     * The user leads the reply, with their default channel and the session user's rating of it,
     * which the follow button shows.
     */
    JSONObject follow(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Backend.User user = backend.users.get(Integer.parseInt(path.group(1)));
        if (backend.currentUser(session) == null || user == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        backend.content.subscribe(user.defaultChannelId, session.userId, path.group(2).equals("follow"));
        return Content.first(backend.content.new Refs(session).channel(user.defaultChannelId).into(Backend.success()),
                "users", user.id);
    }

    private static void checkDegrees(JSONArray errors, JSONObject params, String field, double limit) throws JSONException {
        if (!params.has(field)) {
            errors.put(Backend.fieldError(field, null, Backend.FIELD_MISSING, "missing"));
        } else if (!(Math.abs(params.optDouble(field)) <= limit)) {
            errors.put(Backend.fieldError(field, params.get(field), Backend.FIELD_INVALID_FORMAT, "out of range"));
        }
    }

    /**
     * A place on the earth, kept with the name and the ids it was given.
     */
    JSONObject updateLocation(Backend.Session session, Matcher path, JSONObject params) throws JSONException {
        Backend.User user = backend.currentUser(session);
        if (user == null) {
            return Backend.failure(Backend.PERMISSION_ERROR);
        }
        JSONArray errors = new JSONArray();
        checkDegrees(errors, params, "latitude", 90);
        checkDegrees(errors, params, "longitude", 180);
        if (errors.length() > 0) {
            return Backend.failure(Backend.INVALID_INPUT).put("error_fields", errors);
        }
        JSONObject location = new JSONObject();
        for (String field : LOCATION_FIELDS) {
            location.putOpt(field, params.opt(field));
        }
        user.location = location;
        return backend.withUser(Backend.success(), user, session);
    }
}
