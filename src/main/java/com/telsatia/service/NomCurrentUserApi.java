/*
 * Wraps the current-user endpoints of the web service: reading the user record and its
 * notifications, editing the profile, updating the location and creating a default channel. Each
 * public method may build a JSON parameter object and passes it, an action path and an HTTP method
 * to the inherited fetch. An anonymous NomApi.NomResponse then unpacks the reply, takes the first
 * element of a named array and hands it to a typed callback. A successful reply that lacks that
 * data goes to the error callback instead. Either callback may be null and is then skipped.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NomCurrentUserApi extends NomWSApi {

    /**
     * On success this receives the first entry of the reply's users array; on a non-success reply
     * the user is null.
     */
    public interface UserResponse {
        public void onResponse(boolean success, JSONObject user);
    }
    /**
     * Receives the notifications array and the whole reply object; the reply is passed even when
     * success is false.
     */
    public interface NotificationsResponse {
        public void onResponse(boolean success, JSONArray notifications, JSONObject notificationsObject);
    }
    /**
     * Shared by edit and updateLocation: on success it gets the first entry of users, and in both
     * cases it gets the raw reply for any fields beyond the user.
     */
    public interface EditResponse {
        public void onResponse(boolean success, JSONObject user, JSONObject editObject);
    }
    /**
     * On success it gets the first entries of both the users and channels arrays; on failure both
     * are null but the raw reply still arrives.
     */
    public interface CreateChannelResponse {
        public void onResponse(boolean success, JSONObject user, JSONObject channel, JSONObject createChannelObject);
    }

    /**
     * Action paths passed to the inherited fetch; the three write actions are sent as POST and the
     * two reads as GET.
     */
    private static final String ActionInfo = "/user/info";
    private static final String ActionNotifications = "/user/notifications";
    private static final String ActionEdit = "/user/edit";
    private static final String ActionUpdateLocation = "/user/update_location";
    private static final String ActionCreateDefaultChannel = "/user/create_default_channel";

    /**
     * A non-success reply passes only false and null here, so unlike the other methods the caller
     * does not get the raw reply.
     */
    public void info(final UserResponse userResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        this.fetch(ActionInfo, null, Method.GET, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject user = response.getJSONArray("users").getJSONObject(0);
                        if (userResponse != null) userResponse.onResponse(true, user);
                    } else {
                        if (userResponse != null) userResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    // Reached when success is true but users is missing, is not an array, or is
                    // empty, because getJSONObject(0) throws on an empty array; the raw reply is
                    // wrapped for the error handler, and userResponse is not called.
                    if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                }
            }
        }, nomErrorResponse);
    }

    public void notifications(final NotificationsResponse notificationsResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        this.fetch(ActionNotifications, null, Method.GET, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONArray notifications = response.getJSONArray("notifications");
                        if (notificationsResponse != null) notificationsResponse.onResponse(true, notifications, response);
                    } else {
                        if (notificationsResponse != null) notificationsResponse.onResponse(false, null, response);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Only supplied fields are sent: a null string or a media id of zero or less is left out, so
     * edit(null, "Chef", null, 0, 7, ...) posts {"title":"Chef","background_media_id":7}, and an
     * empty object is posted when every field is empty.
     */
    public void edit(String name, String title, String description, int mediaId, int backgroundMediaId,
                     final EditResponse editResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        try {
            JSONObject jsonParams = new JSONObject();
            if (name != null) jsonParams.put("name", name);
            if (title != null) jsonParams.put("title", title);
            if (description != null) jsonParams.put("description", description);
            if (mediaId > 0) jsonParams.put("media_id", mediaId);
            if (backgroundMediaId > 0) jsonParams.put("background_media_id", backgroundMediaId);
            this.fetch(ActionEdit, jsonParams, Method.POST, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            JSONObject user = response.getJSONArray("users").getJSONObject(0);
                            if (editResponse != null) editResponse.onResponse(true, user, response);
                        } else {
                            if (editResponse != null) editResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            // If building the parameters fails, the error handler is called with null rather than
            // a NomApiError and no request is sent, so handlers must accept a null error.
            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(null);
        }
    }

    /**
     * Latitude and longitude are always sent, while the boxed optional fields go in only when
     * non-null; a NaN or infinite coordinate makes JSONObject.put throw, which lands in the outer
     * catch.
     */
    public void updateLocation(double latitude, double longitude, Double altitude, String locationName, Integer locationId, String locationService, String serviceId,
                               final EditResponse editResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("latitude", latitude);
            jsonParams.put("longitude", longitude);
            if (altitude != null) jsonParams.put("altitude", altitude);
            if (locationName != null) jsonParams.put("location_name", locationName);
            if (locationId != null) jsonParams.put("location_id", locationId);
            if (locationService != null) jsonParams.put("location_service", locationService);
            if (serviceId != null) jsonParams.put("service_id", serviceId);
            this.fetch(ActionUpdateLocation, jsonParams, Method.POST, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            JSONObject user = response.getJSONArray("users").getJSONObject(0);
                            if (editResponse != null) editResponse.onResponse(true, user, response);
                        } else {
                            if (editResponse != null) editResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null)
                            nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(null);
        }
    }

    /**
     * Posts with no parameters; the reply must hold non-empty users and channels arrays, otherwise
     * the inner catch reports an error and createChannelResponse is not called.
     */
    public void createDefaultChannel(final CreateChannelResponse createChannelResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        this.fetch(ActionCreateDefaultChannel, null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject user = response.getJSONArray("users").getJSONObject(0);
                        JSONObject channel = response.getJSONArray("channels").getJSONObject(0);
                        if (createChannelResponse != null) createChannelResponse.onResponse(true, user, channel, response);
                    } else {
                        if (createChannelResponse != null) createChannelResponse.onResponse(false, null, null, response);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                }
            }
        }, nomErrorResponse);
    }
}
