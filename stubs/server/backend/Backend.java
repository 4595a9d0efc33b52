// Stand-in for the app's own backend, which can't be had: a small working replacement that keeps
// its state in memory and answers the endpoints the client calls (REST under /api/v2 and the same
// requests over the WebSocket), in the shapes the client's data store reads. StandInServer carries
// it over TLS.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests go through handle, which tries the patterns in the order they were registered and calls
 * the first one that matches the whole path. Content, Presence, Comments, Notifications, Search
 * and Profiles are each given this backend. Every public entry point synchronizes on it, so the
 * endpoint methods and the shared maps are only touched under that one lock.
 */
public class Backend {

    // Error codes the client reads (error_code, and error_fields[].error_code).
    static final int INVALID_INPUT = 1;
    static final int PERMISSION_ERROR = 2;
    static final int UPGRADE_REQUIRED = 4;
    /**
     * Field-level codes reuse the numbers 1 and 2 from the top-level codes above. The client tells
     * them apart by where they appear: error_fields entries versus the reply's own error_code.
     */
    static final int FIELD_MISSING = 1;
    static final int FIELD_INVALID_FORMAT = 2;
    static final int FIELD_VALIDATION = 3;

    /**
     * The client's side of a conversation: a cookie's session, or none yet.
     */
    public static class Session {
        /**
         * Null for a caller that sent no known cookie. Such a session is never stored in sessions.
         */
        final String sid;
        /**
         * Zero means nobody is logged in. newId starts counting at 1, so no user has id 0 and
         * users.get(0) gives null.
         */
        int userId;
        /**
         * Set by a visit and cleared to 0 once the session logs in.
         */
        int visitorId;

        Session(String sid) {
            this.sid = sid;
        }
    }

    /**
     * Media and channel ids of 0 mean none, since no object gets id 0. password stays null for
     * users who signed up through a service.
     */
    static class User {
        int id;
        String username;
        String email;
        String name;
        String password;
        String service;
        String serviceKey;
        String title;
        String description;
        int mediaId;
        int backgroundMediaId;
        int defaultChannelId;
        JSONObject location;
        long timeCreated;
        long timeLastAccessed;
    }

    static class Channel {
        int id;
        int ownerId;
        String name;
        String title;
        long timeCreated;
    }

    /**
     * A reply's body, and the session it started or ended, whose cookie the transport sets or
     * clears.
     */
    public static class Reply {
        public final JSONObject body;
        /**
         * Non-null only when this request called newSession. ended is true only after a logout.
         */
        public final Session started;
        public final boolean ended;

        Reply(JSONObject body, Session started, boolean ended) {
            this.body = body;
            this.started = started;
            this.ended = ended;
        }
    }

    /**
     * Uploaded media: the client PUTs the bytes to its signature URL, which serves them after.
     */
    static class Media {
        int id;
        int ownerId;
        /**
         * "I" is an image, "V" an uploaded video and "S" a streaming video.
         */
        String type;
        /**
         * Random and URL-safe. Both the upload URL and the download URL use it.
         */
        String key;
        String mimeType;
        int width;
        int height;
        long durationMsec;
        long timeCompleted;
        /**
         * pendingThumbnailId is the thumbnail most recently added. It becomes thumbnailId only
         * once its bytes are uploaded and attachThumbnail is called.
         */
        int thumbnailId;
        int pendingThumbnailId;
        /**
         * Null until the client PUTs the bytes.
         */
        byte[] bytes;
    }

    interface Endpoint {
        /**
         * The matcher exposes the path's capture groups; for example, the media id in
         * /media/(\d+)/info.
         */
        JSONObject call(Session session, Matcher path, JSONObject params) throws JSONException;
    }

    /**
     * A LinkedHashMap, so registration order decides which pattern gets the first try.
     */
    private final Map<Pattern, Endpoint> endpoints = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Per-request scratch values. They are cleared at the start of handle, set by newSession and
     * logout, and copied into the Reply. They stay consistent only because handle holds the lock
     * for the whole request.
     */
    private Session started;
    private boolean ended;

    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final Map<Integer, Channel> channels = new HashMap<>();
    final Map<Integer, Media> media = new HashMap<>();
    /**
     * A single counter serves users, channels, media and visitors, so ids are unique across all
     * kinds. On a fresh backend, the first sign-up's user gets 1 and its channel gets 2.
     */
    private int nextId;
    final Content content;
    final Presence presence;
    final Comments comments;
    final Notifications notifications;
    final Search search;

    /**
     * Sends an event to the sockets of these users; the transport sets it.
     */
    interface Pusher {
        void push(java.util.Set<Integer> userIds, String event, JSONObject body);
    }

    /**
     * A no-op until the transport sets it, so any push sent before then is dropped.
     */
    Pusher pusher = (userIds, event, body) -> { };

    /** The features object handed to the app with every check and login. */
    public JSONObject features;
    /** Builds of the app older than this are told to upgrade. */
    public int minimumBuild;

    /**
     * The components must exist before reset() runs, because reset calls reset on each of them.
     */
    public Backend() {
        content = new Content(this);
        presence = new Presence(this, content);
        comments = new Comments(this, content);
        notifications = new Notifications(this, content);
        search = new Search(this);
        new Profiles(this);
        reset();
        on("/session/check", this::check);
        on("/session/login", this::login);
        on("/session/signup", this::signup);
        on("/session/logout", this::logout);
        on("/session/change_password", this::changePassword);
        on("/session/check_username", this::checkUsername);
        on("/session/check_email", this::checkEmail);
        on("/visitor/visit", this::visit);
        on("/u/(\\d+)/info", this::userInfo);
        on("/user/edit", this::editUser);
        on("/media/add(image|video)", this::addMedia);
        on("/media/addstreamingvideo", this::addStreamingVideo);
        on("/media/(\\d+)/addthumbnail", this::addThumbnail);
        on("/media/(\\d+)/attachthumbnail", this::attachThumbnail);
        on("/user/create_default_channel", this::createDefaultChannel);
        on("/media/(\\d+)/uploaded", this::uploaded);
        on("/media/(\\d+)/info", this::mediaInfo);
    }

    /**
     * Forgets every user, session and object, and the settings tests may change.
     */
    public synchronized void reset() {
        sessions.clear();
        users.clear();
        channels.clear();
        media.clear();
        content.reset();
        presence.reset();
        comments.reset();
        notifications.reset();
        // Ids start again at 1 after a reset.
        nextId = 0;
        features = new JSONObject();
        minimumBuild = 0;
    }

    void on(String regex, Endpoint endpoint) {
        endpoints.put(Pattern.compile(regex), endpoint);
    }

    /**
     * Answers one request, path relative to /api/v2. Null when no endpoint has that path.
     */
    public synchronized Reply handle(Session session, String path, JSONObject params) {
        // Clears what an earlier request left, so a reply never reports another request's session.
        started = null;
        ended = false;
        for (Map.Entry<Pattern, Endpoint> endpoint : endpoints.entrySet()) {
            Matcher matcher = endpoint.getKey().matcher(path);
            // matches() needs the whole path to match. "/u/5/info" reaches userInfo, but
            // "/u/5/info/x" matches nothing and gets null.
            if (matcher.matches()) {
                JSONObject body;
                try {
                    body = endpoint.getValue().call(session, matcher, params);
                } catch (JSONException | RuntimeException e) {
                    body = failure(INVALID_INPUT);
                }
                return new Reply(body, started, ended);
            }
        }
        return null;
    }

    void push(java.util.Set<Integer> userIds, String event, JSONObject body) {
        pusher.push(userIds, event, body);
    }

    public synchronized Session session(String sid) {
        // A null or unknown sid gives a fresh, unstored session with userId 0. The caller then
        // looks logged out.
        Session session = sid != null ? sessions.get(sid) : null;
        return session != null ? session : new Session(null);
    }

    /**
     * The session a login, sign-up or visit starts; the server sends its cookie.
     */
    Session newSession(Session old) {
        // Dropping the old sid makes the old cookie useless once a new session starts.
        if (old.sid != null) {
            sessions.remove(old.sid);
        }
        // 18 bytes encode to exactly 24 Base64 characters with no padding.
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        Session session = new Session(Base64.getUrlEncoder().encodeToString(bytes));
        sessions.put(session.sid, session);
        started = session;
        return session;
    }

    int newId() {
        return ++nextId;
    }

    static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    /**
     * Wrapping the checked exception lets handle's catch block call this.
     */
    static JSONObject failure(int errorCode) {
        try {
            return new JSONObject().put("success", false).put("error_code", errorCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject fieldError(String name, Object value, int errorCode, String error) throws JSONException {
        // A null value is written as JSON null, so the "value" key is always present.
        return new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value)
                .put("error_code", errorCode).put("error", error);
    }

    User currentUser(Session session) {
        return users.get(session.userId);
    }

    // -------------------------------------------------------------------------
    // Objects as the client's store reads them.
    // -------------------------------------------------------------------------
    /**
     * A user's e-mail goes only to that user.
     */
    JSONObject userJson(User user, Session session) throws JSONException {
        // display_name falls back to the username when name is null or empty. Photo fields are
        // null unless the id names a stored media item, so the default id 0 gives nulls.
        return new JSONObject()
                .put("id", user.id)
                .put("username", user.username)
                .put("email", session.userId == user.id ? user.email : JSONObject.NULL)
                .put("name", user.name)
                .put("display_name", user.name != null && !user.name.isEmpty() ? user.name : user.username)
                .put("title", user.title == null ? JSONObject.NULL : user.title)
                .put("description", user.description == null ? JSONObject.NULL : user.description)
                .put("has_profile_photo", media.containsKey(user.mediaId))
                .put("photo_url", media.containsKey(user.mediaId) ? mediaUrl(media.get(user.mediaId)) : JSONObject.NULL)
                .put("media_id", media.containsKey(user.mediaId) ? user.mediaId : JSONObject.NULL)
                .put("media", media.containsKey(user.mediaId) ? mediaJson(media.get(user.mediaId)) : JSONObject.NULL)
                .put("background_media_id", media.containsKey(user.backgroundMediaId) ? user.backgroundMediaId : JSONObject.NULL)
                .put("background_media", media.containsKey(user.backgroundMediaId)
                        ? mediaJson(media.get(user.backgroundMediaId)) : JSONObject.NULL)
                .put("default_channel_id", user.defaultChannelId)
                .put("location", user.location == null ? JSONObject.NULL : user.location)
                .put("time_created", user.timeCreated)
                .put("time_last_accessed", user.timeLastAccessed);
    }

    JSONObject channelJson(Channel channel) throws JSONException {
        return new JSONObject()
                .put("id", channel.id)
                .put("owner_id", channel.ownerId)
                .put("name", channel.name)
                .put("title", channel.title)
                .put("time_created", channel.timeCreated);
    }

    static String mediaUrl(Media item) {
        // The host is fixed, the port is StandInServer's, and the item's key picks the item.
        return "https://upload-bucket.example:" + StandInServer.PORT + "/media/" + item.key;
    }

    /**
     * A video shows through its thumbnail, and is live until it completes.
     */
    JSONObject mediaJson(Media item) throws JSONException {
        String url = mediaUrl(item);
        // size is 0 until bytes arrive.
        JSONObject file = new JSONObject().put("url", url).put("mime_type", item.mimeType)
                .put("width", item.width).put("height", item.height)
                .put("size", item.bytes != null ? item.bytes.length : 0);
        JSONObject json = new JSONObject()
                .put("id", item.id)
                .put("owner_id", item.ownerId)
                .put("media_type", item.type);
        // An image is its own thumbnail. A video or stream has a null thumbnail_url until a
        // thumbnail is attached, and time_completed stays 0 until it is marked uploaded.
        if (item.type.equals("I")) {
            return json.put("thumbnail_url", url).put("image", file);
        }
        Media thumbnail = media.get(item.thumbnailId);
        return json.put("thumbnail_url", thumbnail != null ? mediaUrl(thumbnail) : JSONObject.NULL)
                .put("video", file.put("duration_msec", item.durationMsec).put("time_completed", item.timeCompleted));
    }

    JSONObject withUser(JSONObject reply, User user, Session session) throws JSONException {
        return reply.put("users", new JSONArray().put(userJson(user, session)));
    }

    // -------------------------------------------------------------------------
    // Session
    // -------------------------------------------------------------------------
    private boolean upgradeRequired(JSONObject params) {
        // A missing build counts as 0, so it needs an upgrade only when minimumBuild is above 0.
        // For example, build "120" against a minimum of 150 gives true. A non-numeric build
        // throws, and handle turns that into INVALID_INPUT.
        return Integer.parseInt(params.optString("build", "0")) < minimumBuild;
    }

    private JSONObject upgrade() throws JSONException {
        return failure(UPGRADE_REQUIRED)
                .put("upgrade_message", "This version is no longer supported. Please update the app.")
                .put("upgrade_url", "market://details?id=com.telsatia.nom");
    }

    /**
     * A logged-in session answers with its user; features come either way.
     */
    JSONObject sessionReply(Session session, User user) throws JSONException {
        // Logging in ends any visitor identity the session had.
        user.timeLastAccessed = System.currentTimeMillis();
        session.userId = user.id;
        session.visitorId = 0;
        return withUser(success(), user, session).put("features", features);
    }

    JSONObject check(Session session, Matcher path, JSONObject params) throws JSONException {
        if (upgradeRequired(params)) {
            return upgrade();
        }
        User user = currentUser(session);
        if (user == null) {
            // A logged-out check still carries features.
            return failure(PERMISSION_ERROR).put("features", features);
        }
        return sessionReply(session, user);
    }

    /**
     * By username and password, or by service "F" with the service key of a user who signed up
     * with that service.
     */
    JSONObject login(Session session, Matcher path, JSONObject params) throws JSONException {
        if (upgradeRequired(params)) {
            return upgrade();
        }
        String service = params.optString("service");
        // The first matching user in the map's iteration order wins. Users with a null password,
        // meaning service sign-ups, never match a username-and-password login.
        for (User user : users.values()) {
            boolean match = service.isEmpty()
                    ? user.username.equals(params.optString("username")) && user.password != null
                        && user.password.equals(params.optString("password"))
                    : service.equals(user.service) && user.serviceKey.equals(params.optString("service_key"));
            if (match) {
                return sessionReply(newSession(session), user);
            }
        }
        // A wrong password and an unknown user get the same reply.
        return failure(INVALID_INPUT);
    }

    /**
     * Returns "missing", "invalid" or null when valid. For example, "ab" is invalid because it is
     * too short, "a b" is invalid because of the space, and "abc" is valid.
     */
    static String usernameError(String username) {
        if (username.isEmpty()) {
            return "missing";
        }
        return username.length() < 3 || username.contains(" ") ? "invalid" : null;
    }

    static String emailError(String email) {
        if (email.isEmpty()) {
            return "missing";
        }
        int at = email.indexOf('@');
        return at <= 0 || at != email.lastIndexOf('@') || email.lastIndexOf('.') < at + 2
                || email.endsWith(".") ? "invalid" : null;
    }

    static String passwordError(String password) {
        if (password.isEmpty()) {
            return "missing";
        }
        return password.length() < 6 || password.contains(" ") ? "invalid" : null;
    }

    /**
     * The check is case-insensitive on either field. Callers pass "" for the field they don't
     * check; sign-up rejects empty usernames and e-mails, so "" matches no stored user.
     */
    private User findUser(String username, String email) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username) || user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static void addFieldError(JSONArray errors, String name, String value, String problem) throws JSONException {
        if (problem != null) {
            // A null problem adds nothing. "missing" maps to FIELD_MISSING and anything else to
            // FIELD_INVALID_FORMAT.
            errors.put(fieldError(name, value, problem.equals("missing") ? FIELD_MISSING : FIELD_INVALID_FORMAT, problem));
        }
    }

    /**
     * A new user with a default channel. A password is needed unless a service signs the user in.
     */
    JSONObject signup(Session session, Matcher path, JSONObject params) throws JSONException {
        if (upgradeRequired(params)) {
            return upgrade();
        }
        // Names are trimmed but the password is not, so spaces in it are kept and then rejected by
        // passwordError.
        String username = params.optString("username").trim();
        String email = params.optString("email").trim();
        String name = params.optString("name").trim();
        String password = params.optString("password");
        String service = params.optString("service");

        JSONArray errors = new JSONArray();
        addFieldError(errors, "username", username, usernameError(username));
        addFieldError(errors, "email", email, emailError(email));
        addFieldError(errors, "name", name, name.isEmpty() ? "missing" : null);
        if (service.isEmpty()) {
            // The value is reported as null so the password is never echoed back.
            addFieldError(errors, "password", null, passwordError(password));
        }
        // Every problem is collected, including both "taken" errors, so the client sees them all
        // in one reply.
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                errors.put(fieldError("username", username, FIELD_VALIDATION, "taken"));
            }
            if (user.email.equalsIgnoreCase(email)) {
                errors.put(fieldError("email", email, FIELD_VALIDATION, "taken"));
            }
        }
        if (errors.length() > 0) {
            return failure(INVALID_INPUT).put("error_fields", errors);
        }

        long now = System.currentTimeMillis();
        User user = new User();
        user.id = newId();
        user.username = username;
        user.email = email;
        user.name = name;
        user.password = service.isEmpty() ? password : null;
        user.service = service.isEmpty() ? null : service;
        // This is "" when absent, so login's equals call on it never meets null.
        user.serviceKey = params.optString("service_key");
        user.timeCreated = now;
        // The channel takes the next id and sets defaultChannelId on the user before the user is
        // stored.
        Channel channel = newDefaultChannel(user);
        users.put(user.id, user);
        return sessionReply(newSession(session), user)
                .put("channels", new JSONArray().put(channelJson(channel)));
    }

    JSONObject logout(Session session, Matcher path, JSONObject params) throws JSONException {
        User user = currentUser(session);
        if (user == null) {
            return failure(PERMISSION_ERROR);
        }
        // The reply is built before userId is cleared, so it still includes the user's own e-mail.
        JSONObject reply = withUser(success(), user, session);
        sessions.remove(session.sid);
        session.userId = 0;
        // Tells the transport to clear the cookie.
        ended = true;
        return reply;
    }

    JSONObject changePassword(Session session, Matcher path, JSONObject params) throws JSONException {
        User user = currentUser(session);
        if (user == null) {
            return failure(PERMISSION_ERROR);
        }
        String newPassword = params.optString("new_password");
        JSONArray errors = new JSONArray();
        // Users with no password, such as service sign-ups, always get "wrong" here.
        if (user.password == null || !user.password.equals(params.optString("old_password"))) {
            errors.put(fieldError("old_password", null, FIELD_VALIDATION, "wrong"));
        }
        // A bad new password is reported alongside a wrong old one.
        addFieldError(errors, "new_password", null, passwordError(newPassword));
        if (errors.length() > 0) {
            return failure(INVALID_INPUT).put("error_fields", errors);
        }
        user.password = newPassword;
        return withUser(success(), user, session);
    }

    /**
     * Success means available; the name is echoed as asked.
     */
    JSONObject checkUsername(Session session, Matcher path, JSONObject params) throws JSONException {
        String username = params.optString("username");
        // Available means well formed and not taken in any letter case. The name is echoed
        // untrimmed.
        boolean available = usernameError(username) == null && findUser(username, "") == null;
        return new JSONObject().put("success", available).put("username", username);
    }

    JSONObject checkEmail(Session session, Matcher path, JSONObject params) throws JSONException {
        String email = params.optString("email");
        boolean available = emailError(email) == null && findUser("", email) == null;
        return new JSONObject().put("success", available).put("email", email);
    }

    JSONObject visit(Session session, Matcher path, JSONObject params) throws JSONException {
        if (upgradeRequired(params)) {
            return upgrade();
        }
        // A visit replaces the session. Its visitor id comes from the shared counter, so it never
        // equals another object's id.
        Session visitor = newSession(session);
        visitor.visitorId = newId();
        return success().put("visitor", new JSONObject().put("id", visitor.visitorId));
    }

    JSONObject userInfo(Session session, Matcher path, JSONObject params) throws JSONException {
        // The path group holds only digits. One too large for int throws and is answered as
        // INVALID_INPUT.
        User user = users.get(Integer.parseInt(path.group(1)));
        return user == null ? failure(INVALID_INPUT) : withUser(success(), user, session);
    }

    /**
     * Name, title and description as given; the photos must be images the user uploaded.
     */
    JSONObject editUser(Session session, Matcher path, JSONObject params) throws JSONException {
        User user = currentUser(session);
        if (user == null) {
            return failure(PERMISSION_ERROR);
        }
        // A name that is absent keeps the old one. An empty or blank name is rejected.
        String name = params.optString("name", user.name).trim();
        JSONArray errors = new JSONArray();
        addFieldError(errors, "name", name, name.isEmpty() ? "missing" : null);
        for (String field : new String[] {"media_id", "background_media_id"}) {
            Media item = media.get(params.optInt(field));
            // The check runs only for fields that were sent. The id must name media this user owns
            // whose bytes have been uploaded.
            if (params.has(field) && (item == null || item.ownerId != user.id || item.bytes == null)) {
                errors.put(fieldError(field, params.get(field), FIELD_VALIDATION, "not an uploaded photo"));
            }
        }
        if (errors.length() > 0) {
            return failure(INVALID_INPUT).put("error_fields", errors);
        }
        user.name = name;
        // Absent fields keep their old values. Nothing is saved unless every field passed.
        user.title = params.optString("title", user.title);
        user.description = params.optString("description", user.description);
        user.mediaId = params.optInt("media_id", user.mediaId);
        user.backgroundMediaId = params.optInt("background_media_id", user.backgroundMediaId);
        return withUser(success(), user, session);
    }

    /**
     * A new image or video, or a video's thumbnail, answered with the URL its bytes are PUT to.
     */
    JSONObject addMedia(Session session, Matcher path, JSONObject params) throws JSONException {
        // The group is "image" or "video", as in /media/addimage versus /media/addvideo.
        return newMedia(session, path.group(1).equals("video") ? "V" : "I", params);
    }

    private JSONObject newMedia(Session session, String type, JSONObject params) throws JSONException {
        User user = currentUser(session);
        if (user == null) {
            return failure(PERMISSION_ERROR);
        }
        byte[] key = new byte[12];
        random.nextBytes(key);
        Media item = new Media();
        item.id = newId();
        item.ownerId = user.id;
        item.type = type;
        item.key = Base64.getUrlEncoder().encodeToString(key);
        // Defaults to JPEG for images and MP4 for anything else.
        item.mimeType = params.optString("mime_type", item.type.equals("I") ? "image/jpeg" : "video/mp4");
        item.width = params.optInt("width");
        item.height = params.optInt("height");
        item.durationMsec = params.optLong("duration_msec");
        media.put(item.id, item);
        // signature is the URL the client PUTs the bytes to. upload then matches it by key.
        return success().put("media", new JSONArray().put(mediaJson(item))).put("signature", mediaUrl(item));
    }

    /**
     * A live video: the camera publishes it to the ingest under the media's key, and it stays live
     * until its postcard's stream is finished.
     */
    JSONObject addStreamingVideo(Session session, Matcher path, JSONObject params) throws JSONException {
        JSONObject reply = newMedia(session, "S", params);
        JSONArray list = reply.optJSONArray("media");
        // With no media list, newMedia failed (nobody logged in), and that failure is passed on.
        if (list == null) {
            return reply;
        }
        Media item = media.get(list.getJSONObject(0).getInt("id"));
        try {
            reply.put("streaming_video", new JSONObject().put("ingest_secret_url", Ingest.url())
                    .put("ingest_secret_key", item.key));
        } catch (java.io.IOException e) {
            // If no ingest URL can be had, the new item is dropped so no stream is left without an
            // ingest.
            media.remove(item.id);
            return failure(INVALID_INPUT);
        }
        // A stream's bytes go to the ingest, not to a PUT, so no upload URL is given.
        reply.remove("signature");
        return reply;
    }

    private Media ownVideo(Session session, Matcher path) {
        Media video = media.get(Integer.parseInt(path.group(1)));
        // Only videos or streams ("V" or "S") owned by the logged-in user pass. Anything else
        // gives null.
        return video != null && video.ownerId == session.userId && !video.type.equals("I") ? video : null;
    }

    JSONObject addThumbnail(Session session, Matcher path, JSONObject params) throws JSONException {
        Media video = ownVideo(session, path);
        if (video == null) {
            return failure(INVALID_INPUT);
        }
        JSONObject reply = newMedia(session, "I", params);
        // A later addThumbnail replaces this pending id. Only the latest one can be attached.
        video.pendingThumbnailId = reply.getJSONArray("media").getJSONObject(0).getInt("id");
        return reply;
    }

    /**
     * The thumbnail last added to the video, once its bytes are up, becomes the video's.
     */
    JSONObject attachThumbnail(Session session, Matcher path, JSONObject params) throws JSONException {
        Media video = ownVideo(session, path);
        Media thumbnail = video != null ? media.get(video.pendingThumbnailId) : null;
        // Fails when nothing is pending, or when the pending thumbnail's bytes have not arrived.
        if (thumbnail == null || thumbnail.bytes == null) {
            return failure(INVALID_INPUT);
        }
        video.thumbnailId = thumbnail.id;
        return success().put("media", new JSONArray().put(mediaJson(video)));
    }

    /**
     * A user's own channel, named after them.
     */
    Channel newDefaultChannel(User user) {
        Channel channel = new Channel();
        channel.id = newId();
        channel.ownerId = user.id;
        channel.name = user.username;
        channel.title = user.name;
        channel.timeCreated = System.currentTimeMillis();
        channels.put(channel.id, channel);
        user.defaultChannelId = channel.id;
        return channel;
    }

    JSONObject createDefaultChannel(Session session, Matcher path, JSONObject params) throws JSONException {
        User user = currentUser(session);
        if (user == null) {
            return failure(PERMISSION_ERROR);
        }
        // Returns the existing channel if there is one, so repeated calls create no duplicates.
        Channel channel = channels.get(user.defaultChannelId);
        if (channel == null) {
            channel = newDefaultChannel(user);
        }
        return withUser(success(), user, session).put("channels", new JSONArray().put(channelJson(channel)));
    }

    /**
     * The bytes PUT to a media item's URL; false when no item has that key.
     */
    public synchronized boolean upload(String key, byte[] bytes) {
        // A linear search by key. A second PUT to the same key overwrites the earlier bytes.
        for (Media item : media.values()) {
            if (item.key.equals(key)) {
                item.bytes = bytes;
                return true;
            }
        }
        return false;
    }

    public synchronized Media download(String key) {
        for (Media item : media.values()) {
            // Items whose bytes have not arrived are not served.
            if (item.key.equals(key) && item.bytes != null) {
                return item;
            }
        }
        return null;
    }

    JSONObject uploaded(Session session, Matcher path, JSONObject params) throws JSONException {
        Media item = media.get(Integer.parseInt(path.group(1)));
        // Only the owner can mark media complete, and only after its bytes are up. That sets
        // time_completed, which mediaJson reports.
        if (item == null || item.ownerId != session.userId || item.bytes == null) {
            return failure(INVALID_INPUT);
        }
        item.timeCompleted = System.currentTimeMillis();
        return success().put("media", new JSONArray().put(mediaJson(item)));
    }

    JSONObject mediaInfo(Session session, Matcher path, JSONObject params) throws JSONException {
        Media item = media.get(Integer.parseInt(path.group(1)));
        // Any session can read any item's info. No login or ownership check is made.
        return item == null ? failure(INVALID_INPUT) : success().put("media", new JSONArray().put(mediaJson(item)));
    }
}
