/*
 * Reads stories by id and asks for more of one, each as a single fetch to /story/<id> plus an
 * action. Every reply is unpacked the same way: the first entry of the stories array becomes story
 * and the raw reply is passed along. A missing or empty array becomes a NomApiError holding the
 * reply, and a failed call gives a null story. The two story overloads differ only in the
 * include_activities flag, which defaults to true.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomStoryApi extends NomWSApi {
    final static private String ActionBase = "/story/";
    final static private String ActionInfo = "/info";
    final static private String ActionRelated = "/related";
    final static private String ActionRequestMore = "/request_more";

    /**
     * For example id 7 with /related gives /story/7/related.
     */
    private static String storyEndpoint(int storyId, String action) {
        return ActionBase + storyId + action;
    }

    /**
     * Shared by all three calls; story is null when success is false.
     */
    public interface StoryResponse {
        void onResponse(boolean success, JSONObject story, JSONObject response);
    }

    /**
     * Shortcut that always asks for activities.
     */
    public void story(int storyId, final StoryResponse storyResponse, NomErrorResponse nomErrorResponse) {
        story(storyId, true, storyResponse, nomErrorResponse);
    }

    public void story(int storyId, boolean includeActivities, final StoryResponse storyResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            // The only call in this class with a request body, holding the include_activities
            // flag.
            req.put("include_activities", includeActivities);
            fetch(storyEndpoint(storyId, ActionInfo), req, Method.GET, new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                JSONObject story = response.getJSONArray("stories").getJSONObject(0);
                                if ( storyResponse != null )
                                    storyResponse.onResponse(true, story, response);
                            } else {
                                if ( storyResponse != null )
                                    storyResponse.onResponse(false, null, response);
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                        }
                    }
                },
                nomErrorResponse);
        } catch (JSONException e) {
            // If the body cannot be built, the error callback receives null, not a NomApiError, so
            // handlers must allow a null error.
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(null);
        }
    }

    /**
     * Fetches stories related to storyId with a GET. Only the first stories entry is passed as
     * story, so callers wanting the whole list must read the stories array from the response
     * argument.
     */
    public void related(int storyId, final StoryResponse storyResponse, NomErrorResponse nomErrorResponse) {
        fetch(storyEndpoint(storyId, ActionRelated), null, Method.GET, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            JSONObject story = response.getJSONArray("stories").getJSONObject(0);
                            if ( storyResponse != null )
                                storyResponse.onResponse(true, story, response);
                        } else {
                            if ( storyResponse != null )
                                storyResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            },
            nomErrorResponse);

    }

    /**
     * Sends a PUT with no body and, like the other calls, hands back the first stories entry of
     * the reply.
     */
    public void requestMore(int storyId, final StoryResponse storyResponse, NomErrorResponse nomErrorResponse) {
        fetch(storyEndpoint(storyId, ActionRequestMore), null, Method.PUT, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            JSONObject story = response.getJSONArray("stories").getJSONObject(0);
                            if ( storyResponse != null )
                                storyResponse.onResponse(true, story, response);
                        } else {
                            if ( storyResponse != null )
                                storyResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        // A reply without stories is treated as an error even when success is
                        // true.
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            },
            nomErrorResponse);

    }

}
