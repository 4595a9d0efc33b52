/*
 * Builds a fixed set of JSON records: one channel, its owner with two profile media, one story,
 * three postcards each with its own media, a location embedded in the story and postcards, and
 * on-demand comments. Every id is negative except the owner (531) and the comments, which sit just
 * below Integer.MAX_VALUE. Each loader except the location one creates a fresh JSONObject, fills
 * it with constant fields and the caller's timestamp, passes it to addToNomDataStore with the
 * matching NomStore, and returns it. Composite loaders call their leaf loaders first and then copy
 * id and type out of the nested result. currentTimeMillisWithDelta supplies timestamps relative to
 * now, and createNewComment reads the shared mutable counters onboardingCommentsUsed and
 * currentUserId.
 */
package com.telsatia.viewmodel.mock;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mock data for onboarding workflow.
 */

public class MockOnboardingData {

    /**
     * Written as channel_id on the story, every postcard and every comment, as the owner's
     * default_channel_id, and inside the channel's moderators object, so changing it here moves
     * all of those links together.
     */
    public static final int onboardingChannelId = -1000;
    /**
     * Stored as the channel's name field; the channel_url path at the channel loader is a separate
     * literal and does not change when this constant does.
     */
    public static final String onboardingChannelName = "nom-channel";
    public static final String onboardingChannelTitle = "Nom Onboarding";

    /**
     * Stored as story_id on all three postcards and on every comment built by createNewComment.
     */
    public static final int onboardingStoryId = -2000;
    public static final String onboardingStoryTitle = "City Coffee";
    /**
     * Written as the story's post_count; it matches the three loadStoryPostcardN methods, so
     * adding or removing a postcard loader means updating this value.
     */
    public static final int onboardingStoryPostCount = 3;
    public static final int onboardingMediaCount = 20;

    /**
     * Size of the block of comment ids reserved at the top of the int range, and the limit that
     * createNewComment checks onboardingCommentsUsed against.
     */
    public static final int onboardingCommentsCount = 100;
    /**
     * Mutable and shared by every createNewComment call. Each call that passes the limit check
     * increments it, and once it exceeds onboardingCommentsCount later calls return an empty
     * object. This class never resets it.
     */
    public static int onboardingCommentsUsed = 0;

    /**
     * loadOnboadingLocation builds a new object with this id on every call, so the story and each
     * postcard embed equal but separate location objects.
     */
    public static final int onboardingLocationId = -3000;
    public static final String onboardingLocationName = "Blue Bottle Coffee";
    public static final float onboardingLocationLatitude = 37.78257f;
    public static final float onboardingLocationLongitude = -122.43009f;

    /**
     * The media ids count up from -2020 to -2018 while the postcard ids run from -2003 to -2001.
     * These ids are negative and distinct from one another.
     */
    public static final int onboardingMediaId1 = -2020;
    public static final int onboardingMediaId2 = -2019;
    public static final int onboardingMediaId3 = -2018;

    /**
     * Postcard ids also form the post_url paths. For example, onboardingPostcardId1 gives
     * NomApi.getWebUrl("/post/-2003").
     */
    public static final int onboardingPostcardId1 = -2003;
    public static final int onboardingPostcardId2 = -2002;
    public static final int onboardingPostcardId3 = -2001;

    /**
     * Used as owner_id on the channel, the story, every postcard and every media record, as the
     * moderator's user_id, and as the user record's own id. Comments use currentUserId instead.
     */
    public static final int onboardingOwnerId = 531;
    /**
     * Also builds the owner's profile_url, which comes out as "/u/nom".
     */
    public static final String onboardingUsername = "nom";
    public static final String onboardingOwnerName = "Nom";
    public static final String onboardingOwnerTitle = "All the best stuff on Nom";
    public static final String onboardingOwnerDescription = "Share your love of food, cooking, making, you name it. " +
            "Here we'll share some of our favorite stories in the food community. " +
            "We're happy to have you here.";

    /**
     * Id of the owner's profile photo media. The user record copies it into media_id, and it also
     * appears in photo_url's source record.
     */
    public static final int onboardingMediaOwnerId = -2007;
    /**
     * Id of the owner's background image media. The user record copies it into
     * background_media_id.
     */
    public static final int onboardingMediaOwnerBgId = -2008;
    public static final int onboardingMediaChannelId = -2009;

    /**
     * Owner id stamped on comments by createNewComment. It stays 0 until some caller assigns it,
     * so comments made before that carry owner_id 0.
     */
    public static int currentUserId = 0;

    /**
     * Shorthand for a whole-day offset. For example, currentTimeMillisWithDelta(-2) is two days
     * before now, and positive values lie in the future.
     */
    public static double currentTimeMillisWithDelta(int deltaDays) {
        return currentTimeMillisWithDelta(deltaDays, 0, 0, 0);
    }

    /**
     * Sums the offsets into seconds, scales them to milliseconds, adds them to the wall clock and
     * returns epoch milliseconds as a double, the form the loaders store as time_created. Example:
     * (1, 2, 3, 4) gives 86400 + 7200 + 180 + 4 = 93784 seconds, so 93,784,000 ms are added to
     * System.currentTimeMillis().
     */
    public static double currentTimeMillisWithDelta(int deltaDays, int deltaHours, int deltaMinutes, int deltaSeconds) {
        int deltaTimeSeconds = ((deltaDays*24*60*60) +
                (deltaHours*60*60) + (deltaMinutes*60) + (deltaSeconds));
        int deltaTimeMillis = deltaTimeSeconds * 1000;
        // The addition happens on the long clock value before conversion. Current epoch
        // milliseconds are far below 2^53, so the double holds them exactly.
        double timeMillis = Long.valueOf(System.currentTimeMillis() + deltaTimeMillis).doubleValue();
        return timeMillis;
    }

    /**
     * Builds the story record: fixed title and post count, links to the onboarding channel and
     * owner, a fresh embedded location and the caller's creation time. It is then registered under
     * NomStore.stories.
     */
    public static JSONObject loadOnboardingStory(double timeCreatedMillis) {

        JSONObject storyJSON = new JSONObject();
        // All loaders share this pattern. If any put throws JSONException, the empty catch skips
        // the remaining fields, and the partly filled object is still returned to the caller.
        try {
            storyJSON.put("id", onboardingStoryId);

            storyJSON.put("view_count", 0);
            // Casting null to String makes the call use the put overload that takes Object.
            // org.json removes a key when its value is null, so these fields end up absent rather
            // than present as JSON null.
            storyJSON.put("media_id", (String) null);
            storyJSON.put("media_type", (String) null);
            storyJSON.put("media", (String) null);

            storyJSON.put("title", onboardingStoryTitle);
            storyJSON.put("view_count", 0);
            storyJSON.put("post_count", onboardingStoryPostCount);

            storyJSON.put("channel_id", onboardingChannelId);
            storyJSON.put("owner_id", onboardingOwnerId);

            // Each call returns a new object, so the story's location is not the same instance as
            // any postcard's location.
            JSONObject locationJSON = MockOnboardingData.loadOnboadingLocation();
            storyJSON.put("location", locationJSON);

            storyJSON.put("time_created", timeCreatedMillis);

            // Registration happens only after every field is set, so the object handed over is
            // complete unless a put failed earlier.
            addToNomDataStore(NomStore.stories, storyJSON);

        } catch (JSONException e) {
        }

        return storyJSON;
    }

    /**
     * Builds the channel record with a default banner, one subscriber and the owner as its only
     * moderator, stamps it with the caller's creation time and the current clock, and registers it
     * under NomStore.channels.
     */
    public static JSONObject loadOnboardingChannel(double timeCreatedMillis) {

        JSONObject channelJSON = new JSONObject();
        try {
            channelJSON.put("id", onboardingChannelId);
            channelJSON.put("name", onboardingChannelName);

            channelJSON.put("rating", 0);
            channelJSON.put("default_banner", true);
            channelJSON.put("banner_url", "https://cdn.example/defaults/channel/banner1.jpg");
            channelJSON.put("banner_needs_title", true);

            channelJSON.put("banner_media_id", (String) null);
            channelJSON.put("banner_media_type", (String) null);
            channelJSON.put("media", (String) null);
            channelJSON.put("promo_banner_url", (String) null);

            channelJSON.put("title", onboardingChannelTitle);
            channelJSON.put("description", (String) null);

            channelJSON.put("view_count", 51);

            channelJSON.put("owner_id", onboardingOwnerId);
            channelJSON.put("location", (String) null);
            channelJSON.put("time_created", timeCreatedMillis);
            // Stored as a long straight from the clock, unlike time_created, which keeps the
            // double passed in by the caller.
            channelJSON.put("time_updated", System.currentTimeMillis()); // just now

            channelJSON.put("preferred", (String) null);
            channelJSON.put("stars", (String) null);
            channelJSON.put("subscribers", 1);
            channelJSON.put("flags", 1);

            // The path is a literal rather than onboardingChannelName; whatever NomApi.getWebUrl
            // returns for it is stored as channel_url.
            channelJSON.put("channel_url", NomApi.getWebUrl("/nom-channel"));

            channelJSON.put("current_show_id", (String) null);
            channelJSON.put("channel_type", "M");

            // Holds one entry, key R with count 1.
            JSONObject rated_types = new JSONObject();
            rated_types.put("R", 1);
            channelJSON.put("rated_types", rated_types);

            // moderators is a single object pairing the channel id with the owner id, not an array
            // of entries.
            JSONObject moderators = new JSONObject();
            moderators.put("channel_id", onboardingChannelId);
            moderators.put("user_id", onboardingOwnerId);
            channelJSON.put("moderators", moderators);

            addToNomDataStore(NomStore.channels, channelJSON);

        } catch (JSONException e) {
        }

        return channelJSON;
    }


    /**
     * Builds the owner's background image record under onboardingMediaOwnerBgId and registers it
     * under NomStore.media. loadOnboardingOwner calls it first and copies its id and type.
     */
    public static JSONObject loadOwnerBackgroundMedia(double timeCreatedMillis) {
        JSONObject mediaJSON = new JSONObject();
        try {
            mediaJSON.put("id", onboardingMediaOwnerBgId);
            mediaJSON.put("media_type", "I");
            mediaJSON.put("status", "A");
            mediaJSON.put("thumbnail_url", "https://cdn.example/31/00/531/12529_a1d6e638fa2bc38c.png");
            mediaJSON.put("owner_id", onboardingOwnerId);
            mediaJSON.put("upload_identifier", (String) null);
            mediaJSON.put("title", (String) null);
            mediaJSON.put("description", (String) null);

            // Width, height and size are left null here, unlike the postcard images, which carry
            // fixed dimensions and byte sizes.
            JSONObject image = new JSONObject();
            image.put("url", "https://cdn.example/31/00/531/12529_a1d6e638fa2bc38c.png");
            image.put("width", (String) null);
            image.put("height", (String) null);
            image.put("mime_type", "image/png");
            image.put("size", (String) null);

            mediaJSON.put("image", image);

            addToNomDataStore(NomStore.media, mediaJSON);

        } catch (JSONException e) {
        }

        return mediaJSON;
    }

    /**
     * Builds the location record from the class constants. Unlike the other loaders it never calls
     * addToNomDataStore, so the location appears only embedded in the story and the postcards.
     */
    public static JSONObject loadOnboadingLocation() {

        JSONObject locationJSON = new JSONObject();
        try {
            locationJSON.put("id", onboardingLocationId);
            locationJSON.put("location_name", onboardingLocationName);
            locationJSON.put("latitude", onboardingLocationLatitude);
            locationJSON.put("longitude", onboardingLocationLongitude);
            locationJSON.put("altitude", (String) null);

        } catch (JSONException e) {
        }

        return locationJSON;
    }

    /**
     * Builds the owner's profile photo record under onboardingMediaOwnerId, with the same shape as
     * the background media, and registers it under NomStore.media.
     */
    public static JSONObject loadOwnerMedia(double timeCreatedMillis) {
        JSONObject mediaJSON = new JSONObject();
        try {
            mediaJSON.put("id", onboardingMediaOwnerId);
            mediaJSON.put("media_type", "I");
            mediaJSON.put("status", "A");
            mediaJSON.put("thumbnail_url", "https://cdn.example/31/00/531/8455_89626235ac35b61d.png");
            mediaJSON.put("owner_id", onboardingOwnerId);
            mediaJSON.put("upload_identifier", (String) null);
            mediaJSON.put("title", (String) null);
            mediaJSON.put("description", (String) null);

            JSONObject image = new JSONObject();
            image.put("url", "https://cdn.example/31/00/531/8455_89626235ac35b61d.png");
            image.put("width", (String) null);
            image.put("height", (String) null);
            image.put("mime_type", "image/png");
            image.put("size", (String) null);

            mediaJSON.put("image", image);

            addToNomDataStore(NomStore.media, mediaJSON);

        } catch (JSONException e) {
        }

        return mediaJSON;
    }

    /**
     * Builds the owner user record. It first creates and registers both profile media, so one call
     * registers three records: the background media, the photo media and the user. Both timestamps
     * come from the caller.
     */
    public static JSONObject loadOnboardingOwner(double timeCreatedMillis, double timeLastAccess) {

        JSONObject userJSON = new JSONObject();

        try {
            userJSON.put("id", onboardingOwnerId);
            userJSON.put("username", onboardingUsername);

            JSONObject background_media = MockOnboardingData.loadOwnerBackgroundMedia(timeCreatedMillis);
            userJSON.put("background_media", background_media);
            // The flat id and type fields are read back from the nested object so they always
            // match it. If a nested field is missing, the getter throws JSONException and every
            // later user field is skipped.
            userJSON.put("background_media_id", background_media.getInt("id"));
            userJSON.put("background_media_type", background_media.getString("media_type"));

            JSONObject media = MockOnboardingData.loadOwnerMedia(timeCreatedMillis);
            userJSON.put("media", media);
            userJSON.put("media_id", media.getInt("id"));
            userJSON.put("media_type", media.getString("media_type"));
            // photo_url reuses the photo media's thumbnail_url rather than a separate constant.
            userJSON.put("photo_url", media.getString("thumbnail_url"));

            userJSON.put("display_name", onboardingOwnerName);
            userJSON.put("name", onboardingOwnerName);
            userJSON.put("title", onboardingOwnerTitle);
            userJSON.put("description", onboardingOwnerDescription);

            // Links the user back to the onboarding channel, which in turn names this user as
            // owner and moderator.
            userJSON.put("default_channel_id", onboardingChannelId);

            userJSON.put("should_email_for_notifications", true);
            userJSON.put("should_push_for_notifications", true);
            userJSON.put("should_email_for_news", true);
            userJSON.put("should_push_for_news", true);

            userJSON.put("is_verified", false);
            userJSON.put("is_admin", false);
            userJSON.put("has_profile_photo", true);
            userJSON.put("profile_url", "/u/" + onboardingUsername);
            userJSON.put("location", (String) null);

            userJSON.put("is_banned", false);

            userJSON.put("time_created", timeCreatedMillis);
            userJSON.put("time_last_accessed", timeLastAccess);

            addToNomDataStore(NomStore.users, userJSON);

        } catch (JSONException e) {
        }

        return userJSON;
    }

    /**
     * Builds the first postcard's image record (id -2020, a 1080x1920 JPEG of 156223 bytes) and
     * registers it under NomStore.media.
     */
    public static JSONObject loadStoryPostcard1Media(double timeCreatedMillis) {
        JSONObject mediaJSON = new JSONObject();
        try {
            mediaJSON.put("id", onboardingMediaId1);
            mediaJSON.put("media_type", "I");
            mediaJSON.put("status", "A");
            mediaJSON.put("thumbnail_url", "https://cdn.example/onboarding/onboarding_asset_1.jpg");
            mediaJSON.put("owner_id", onboardingOwnerId);
            mediaJSON.put("upload_identifier", (String) null);
            mediaJSON.put("title", (String) null);
            mediaJSON.put("description", (String) null);

            JSONObject image = new JSONObject();
            image.put("url", "https://cdn.example/onboarding/onboarding_asset_1.jpg");
            image.put("width", 1080);
            image.put("height", 1920);
            image.put("mime_type", "image/jpeg");
            image.put("size", 156223);

            mediaJSON.put("image", image);

            addToNomDataStore(NomStore.media, mediaJSON);

        } catch (JSONException e) {
        }

        return mediaJSON;
    }

    /**
     * Builds postcard 1 inside the onboarding story and channel, with one heart, no comments or
     * tags, and its image from loadStoryPostcard1Media embedded, then registers it under
     * NomStore.postcards. The other two postcard loaders use the same layout with different ids,
     * titles and media.
     */
    public static JSONObject loadStoryPostcard1(double timeCreatedMillis) {
        JSONObject postcardJSON = new JSONObject();
        try {
            postcardJSON.put("id", onboardingPostcardId1);
            postcardJSON.put("owner_id", onboardingOwnerId);
            postcardJSON.put("type", "P");
            postcardJSON.put("status", "A");
            postcardJSON.put("rating", 1);

            postcardJSON.put("addl_media_count", (String) null);
            postcardJSON.put("addl_media", (String) null);
            postcardJSON.put("message", "");
            postcardJSON.put("json_data", (String) null);
            postcardJSON.put("offset_msec", (String) null);
            postcardJSON.put("view_count", 1);

            postcardJSON.put("title", "Ooohhh… that is some amazing latte art.");
            postcardJSON.put("story_id", onboardingStoryId);
            postcardJSON.put("channel_id", onboardingChannelId);

            // With id -2003 the path passed to NomApi.getWebUrl is "/post/-2003".
            postcardJSON.put("post_url", NomApi.getWebUrl("/post/" + onboardingPostcardId1));

            JSONObject locationJSON = MockOnboardingData.loadOnboadingLocation();
            postcardJSON.put("location", locationJSON);

            postcardJSON.put("preferred", (String) null);
            postcardJSON.put("stars", (String) null);
            postcardJSON.put("hearts", 1);

            postcardJSON.put("time_created", timeCreatedMillis);

            JSONObject rated_types = new JSONObject();
            // A single H entry of 1, which matches hearts being 1 above.
            rated_types.put("H", 1);
            postcardJSON.put("rated_types", rated_types);

            JSONObject emotes = new JSONObject();
            postcardJSON.put("emotes", emotes);

            JSONArray comments = new JSONArray();
            postcardJSON.put("comments", comments);
            // Derived from the array just created, so it is 0 here. It would track the array if
            // entries were added before this line.
            postcardJSON.put("comments_count", comments.length());

            JSONArray tags = new JSONArray();
            postcardJSON.put("tags", tags);

            // The media loader runs after the postcard's own fields and registers its media record
            // as well, so each postcard call registers two records.
            JSONObject media = MockOnboardingData.loadStoryPostcard1Media(timeCreatedMillis);
            postcardJSON.put("media", media);
            postcardJSON.put("media_id", media.getInt("id"));
            postcardJSON.put("media_type", media.getString("media_type"));

            addToNomDataStore(NomStore.postcards, postcardJSON);

        } catch (JSONException e) {
        }

        return postcardJSON;
    }

    /**
     * Builds the video record (id -2019): a 608x1080 MP4 of 16967 ms with a separate JPEG
     * thumbnail. Unlike the image records, it nests its details under video instead of image.
     */
    public static JSONObject loadStoryPostcard2Media(double timeCreatedMillis) {
        JSONObject mediaJSON = new JSONObject();
        try {
            mediaJSON.put("id", onboardingMediaId2);
            mediaJSON.put("media_type", "V");
            mediaJSON.put("status", "A");
            mediaJSON.put("thumbnail_url", "https://cdn.example/onboarding/onboarding_asset_2_thumb.jpg");
            mediaJSON.put("owner_id", onboardingOwnerId);
            mediaJSON.put("upload_identifier", (String) null);
            mediaJSON.put("title", (String) null);
            mediaJSON.put("description", (String) null);

            JSONObject video = new JSONObject();
            video.put("url", "https://cdn.example/onboarding/onboarding_asset_2.mp4");
            video.put("width", 608);
            video.put("height", 1080);
            video.put("mime_type", "video/mp4");
            video.put("size", 3463592);
            video.put("duration_msec", 16967);

            mediaJSON.put("video", video);

            addToNomDataStore(NomStore.media, mediaJSON);

        } catch (JSONException e) {
        }

        return mediaJSON;
    }

    /**
     * Same layout as loadStoryPostcard1, but with id -2002 and the video media from
     * loadStoryPostcard2Media, so the copied media_type is V.
     */
    public static JSONObject loadStoryPostcard2(double timeCreatedMillis) {
        JSONObject postcardJSON = new JSONObject();
        try {
            postcardJSON.put("id", onboardingPostcardId2);
            postcardJSON.put("owner_id", onboardingOwnerId);
            postcardJSON.put("type", "P");
            postcardJSON.put("status", "A");
            postcardJSON.put("rating", 1);

            postcardJSON.put("addl_media_count", (String) null);
            postcardJSON.put("addl_media", (String) null);
            postcardJSON.put("message", "");
            postcardJSON.put("json_data", (String) null);
            postcardJSON.put("offset_msec", (String) null);
            postcardJSON.put("view_count", 1);

            postcardJSON.put("title", "Showing us how it’s done! Here we are using 20oz of water with about 3 tbsp of coarse grounds.");
            postcardJSON.put("story_id", onboardingStoryId);
            postcardJSON.put("channel_id", onboardingChannelId);

            postcardJSON.put("post_url", NomApi.getWebUrl("/post/" + onboardingPostcardId2));

            JSONObject locationJSON = MockOnboardingData.loadOnboadingLocation();
            postcardJSON.put("location", locationJSON);

            postcardJSON.put("preferred", (String) null);
            postcardJSON.put("stars", (String) null);
            postcardJSON.put("hearts", 1);

            postcardJSON.put("time_created", timeCreatedMillis);

            JSONObject rated_types = new JSONObject();
            rated_types.put("H", 1);
            postcardJSON.put("rated_types", rated_types);

            JSONObject emotes = new JSONObject();
            postcardJSON.put("emotes", emotes);

            JSONArray comments = new JSONArray();
            postcardJSON.put("comments", comments);
            postcardJSON.put("comments_count", comments.length());

            JSONArray tags = new JSONArray();
            postcardJSON.put("tags", tags);

            JSONObject media = MockOnboardingData.loadStoryPostcard2Media(timeCreatedMillis);
            postcardJSON.put("media", media);
            postcardJSON.put("media_id", media.getInt("id"));
            postcardJSON.put("media_type", media.getString("media_type"));

            addToNomDataStore(NomStore.postcards, postcardJSON);

        } catch (JSONException e) {
        }

        return postcardJSON;
    }

    /**
     * Third image record, id -2018, with the same shape as the first but a different file and a
     * size of 156743 bytes.
     */
    public static JSONObject loadStoryPostcard3Media(double timeCreatedMillis) {
        JSONObject mediaJSON = new JSONObject();
        try {
            mediaJSON.put("id", onboardingMediaId3);
            mediaJSON.put("media_type", "I");
            mediaJSON.put("status", "A");
            mediaJSON.put("thumbnail_url", "https://cdn.example/onboarding/onboarding_asset_3.jpg");
            mediaJSON.put("owner_id", onboardingOwnerId);
            mediaJSON.put("upload_identifier", (String) null);
            mediaJSON.put("title", (String) null);
            mediaJSON.put("description", (String) null);

            JSONObject image = new JSONObject();
            image.put("url", "https://cdn.example/onboarding/onboarding_asset_3.jpg");
            image.put("width", 1080);
            image.put("height", 1920);
            image.put("mime_type", "image/jpeg");
            image.put("size", 156743);

            mediaJSON.put("image", image);

            addToNomDataStore(NomStore.media, mediaJSON);

        } catch (JSONException e) {
        }

        return mediaJSON;
    }

    /**
     * Same layout as the other postcards, with id -2001, image media from loadStoryPostcard3Media
     * and post_url path "/post/-2001".
     */
    public static JSONObject loadStoryPostcard3(double timeCreatedMillis) {
        JSONObject postcardJSON = new JSONObject();
        try {
            postcardJSON.put("id", onboardingPostcardId3);
            postcardJSON.put("owner_id", onboardingOwnerId);
            postcardJSON.put("type", "P");
            postcardJSON.put("status", "A");
            postcardJSON.put("rating", 1);

            postcardJSON.put("addl_media_count", (String) null);
            postcardJSON.put("addl_media", (String) null);
            postcardJSON.put("message", "");
            postcardJSON.put("json_data", (String) null);
            postcardJSON.put("offset_msec", (String) null);
            postcardJSON.put("view_count", 1);

            postcardJSON.put("title", "How do you like my barista action shot?? Love the apron lol!");
            postcardJSON.put("story_id", onboardingStoryId);
            postcardJSON.put("channel_id", onboardingChannelId);

            postcardJSON.put("post_url", NomApi.getWebUrl("/post/" + onboardingPostcardId3));

            JSONObject locationJSON = MockOnboardingData.loadOnboadingLocation();
            postcardJSON.put("location", locationJSON);

            postcardJSON.put("preferred", (String) null);
            postcardJSON.put("stars", (String) null);
            postcardJSON.put("hearts", 1);

            postcardJSON.put("time_created", timeCreatedMillis);

            JSONObject rated_types = new JSONObject();
            rated_types.put("H", 1);
            postcardJSON.put("rated_types", rated_types);

            JSONObject emotes = new JSONObject();
            postcardJSON.put("emotes", emotes);

            JSONArray comments = new JSONArray();
            postcardJSON.put("comments", comments);
            postcardJSON.put("comments_count", comments.length());

            JSONArray tags = new JSONArray();
            postcardJSON.put("tags", tags);

            JSONObject media = MockOnboardingData.loadStoryPostcard3Media(timeCreatedMillis);
            postcardJSON.put("media", media);
            postcardJSON.put("media_id", media.getInt("id"));
            postcardJSON.put("media_type", media.getString("media_type"));

            addToNomDataStore(NomStore.postcards, postcardJSON);

        } catch (JSONException e) {
        }

        return postcardJSON;
    }

    /**
     * Builds a comment by currentUserId on the given activity, placed in the onboarding story and
     * channel and timestamped now. mediaId and mediaType are stored as given, and a null for
     * either leaves that key out. When the counter check fails, an empty JSONObject is returned
     * and nothing is registered.
     */
    public static JSONObject createNewComment(int activityId,
                                      String comment, Integer mediaId, String mediaType) {
        JSONObject commentJSON = new JSONObject();
        // Counter values 0 through onboardingCommentsCount pass this check. Beyond that, the
        // method goes straight to returning the empty object.
        if (onboardingCommentsUsed <= onboardingCommentsCount) {
            double timeCreatedMillis = Long.valueOf(System.currentTimeMillis()).doubleValue();
            // mock comment ids count up from just below Integer.MAX_VALUE
            int commentId = Integer.MAX_VALUE - onboardingCommentsCount + onboardingCommentsUsed;
            // Worked ids with onboardingCommentsCount at 100: used 0 gives 2147483547, used 4
            // gives 2147483551, and used 100 gives exactly Integer.MAX_VALUE, so the sum never
            // passes the int limit.
            try {
                commentJSON.put("id", commentId);
                commentJSON.put("comment", comment);
                commentJSON.put("status", "A");
                commentJSON.put("activity_id", activityId);

                commentJSON.put("media_id", mediaId);
                commentJSON.put("media_type", mediaType);

                JSONObject rated_types = new JSONObject();
                // Empty rated_types and a rating of 0 mean a new comment starts with no ratings.
                commentJSON.put("rated_types", rated_types);
                commentJSON.put("rating", 0);

                commentJSON.put("story_id", onboardingStoryId);
                commentJSON.put("channel_id", onboardingChannelId);
                // currentUserId is read at call time, so it must be set before comments are
                // created for them to carry the right owner.
                commentJSON.put("owner_id", currentUserId);

                commentJSON.put("time_created", timeCreatedMillis);
                commentJSON.put("location", (String) null);
                commentJSON.put("hearts", (String) null);

            } catch (JSONException e) {
            }
            // The increment sits outside the try, so an id is used up even when a put failed and a
            // partial object is returned.
            onboardingCommentsUsed++;

            // Registered under NomStore.comments only on this path; calls past the limit never
            // reach it.
            addToNomDataStore(NomStore.comments, commentJSON);
        }
        return commentJSON;
    }

    // no-op: mock objects are not stored anywhere
    private static void addToNomDataStore(NomStore nomStore, JSONObject jsonObject) {
    }

}
