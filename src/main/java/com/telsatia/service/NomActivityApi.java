/*
 * Fetches one channel activity by id with a GET on /channel/activity/<id>/info and returns its
 * first entity through ActivityResponse.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomActivityApi extends NomWSApi {

    private static final String ActionBase = "/channel/activity/";
    private static final String ActionInfo = "/info";

    public interface ActivityResponse {
        void onResponse(boolean success, JSONObject activity);
    }

    private static String activityEndpoint(int activity, String action) {
        return ActionBase + activity + action;
    }

    /**
     * On success, the entity is the first element of the first array present, checked in the order
     * postcards, chats, displays, and otherwise activities. A missing or empty array throws a
     * JSONException, which reaches nomErrorResponse wrapped with the raw response. When the server
     * reports success false, the callback gets false and null. Either callback may be null. fetch
     * has already passed a successful response to the data store before this runs.
     */
    public void activity(int activity, final ActivityResponse activityResponse, final NomErrorResponse nomErrorResponse) {
        String url = activityEndpoint(activity, ActionInfo);
        fetch(url, null, Method.GET, new NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject entity;
                        if (response.has("postcards")) {
                            entity = response.getJSONArray("postcards").getJSONObject(0);
                        } else if (response.has("chats")) {
                            entity = response.getJSONArray("chats").getJSONObject(0);
                        } else if (response.has("displays")) {
                            entity = response.getJSONArray("displays").getJSONObject(0);
                        } else {
                            entity = response.getJSONArray("activities").getJSONObject(0);
                        }
                        if (activityResponse != null) {
                            activityResponse.onResponse(true, entity);
                        }
                    }
                    else {
                        if (activityResponse != null) {
                            activityResponse.onResponse(false, null);
                        }
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }

            }
        }, nomErrorResponse);
    }


}
