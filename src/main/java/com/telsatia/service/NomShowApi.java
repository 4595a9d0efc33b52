/*
 * Fetches a single show by id with a GET to /show/<id>/info and passes the first entry of the
 * reply's shows array to a ShowResponse.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomShowApi extends NomWSApi {
    final static private String ActionBase = "/show/";
    final static private String ActionInfo = "/info";

    /**
     * Joins the base, the id and the action, e.g. 42 with /info gives /show/42/info.
     */
    private static String showEndpoint(int showId, String action) {
        return ActionBase + showId + action;
    }

    /**
     * Package-private callback that gets only the show, not the raw reply; show is null on
     * failure.
     */
    interface ShowResponse {
        void onResponse(boolean success, JSONObject show);
    }

    public void show(int showId, final ShowResponse showResponse, NomErrorResponse nomErrorResponse) {
        fetch(showEndpoint(showId, ActionInfo), null, Method.GET, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // A missing or empty shows array throws JSONException and is reported
                            // as a NomApiError holding the reply.
                            JSONObject show = response.getJSONArray("shows").getJSONObject(0);
                            if (showResponse != null)
                                showResponse.onResponse(true, show);
                        } else {
                            if (showResponse != null)
                                showResponse.onResponse(false, null);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            },
            nomErrorResponse);
    }

}
