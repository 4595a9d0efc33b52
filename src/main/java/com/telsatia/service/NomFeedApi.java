/*
 * Fetches three postcard feeds, live, trending and subscribed, each with an optional limit. Each
 * method builds a parameter object that holds limit only when it is positive, then calls the
 * inherited fetchWithRetry with a count of 3 and a GET. On success it pulls one array from the
 * reply, under a key that differs per feed. A reply that lacks the array goes to the error
 * callback wrapped in a NomApiError, and either callback may be null.
 */
package com.telsatia.service;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NomFeedApi extends NomApi {

    /**
     * postcards is null when success is false; response is always the raw reply, so its other
     * fields stay reachable.
     */
    public interface FeedResponse {
        public void onResponse(boolean success, JSONArray postcards, JSONObject response);
    }

    /**
     * Action paths; all three feeds are fetched with GET.
     */
    private static final String ActionLive = "/feed/live";
    private static final String ActionTrending = "/feed/trending";
    private static final String ActionSubscribed = "/feed/subscribed";

    /**
     * Delegates with limit 0, which the else branch turns into a request with no limit.
     */
    public void live(final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        this.live(0, feedResponse, nomErrorResponse);
    }

    /**
     * For example, limit 20 sends {"limit":20}, while a limit of 0 or -3 sends an empty object.
     */
    public void live(int limit, final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        try {
            JSONObject jsonParams = new JSONObject();
            if (limit > 0) {
                jsonParams.put("limit", limit);
            } else {
                // a null value leaves the limit out of the request
                jsonParams.put("limit", null);
            }
            this.fetchWithRetry(3, ActionLive, jsonParams, Request.Method.GET, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // The live feed's array is under feed_postcards; if it is missing or
                            // is not an array, getJSONArray throws and the catch below reports the
                            // error instead of calling feedResponse.
                            JSONArray postcards = response.getJSONArray("feed_postcards");
                            if (feedResponse != null) feedResponse.onResponse(true, postcards, response);
                        } else {
                            if (feedResponse != null) feedResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            // A failure while building the parameters reports a NomApiError that holds no reply,
            // and no request is sent.
            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    public void trending(final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        this.trending(0, feedResponse, nomErrorResponse);
    }

    /**
     * Same steps as live with a different action path and array key.
     */
    public void trending(int limit, final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        try {
            JSONObject jsonParams = new JSONObject();
            if (limit > 0) {
                jsonParams.put("limit", limit);
            } else {
                // a null value leaves the limit out of the request
                jsonParams.put("limit", null);
            }
            this.fetchWithRetry(3, ActionTrending, jsonParams, Request.Method.GET, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // The trending array is keyed plainly as trending, not with a feed_
                            // prefix.
                            JSONArray postcards = response.getJSONArray("trending");
                            if (feedResponse != null) feedResponse.onResponse(true, postcards, response);
                        } else {
                            if (feedResponse != null) feedResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    public void subscribed(final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        this.subscribed(0, feedResponse, nomErrorResponse);
    }

    /**
     * Same steps as live with a different action path and array key.
     */
    public void subscribed(int limit, final FeedResponse feedResponse, final NomErrorResponse nomErrorResponse) {
        try {
            JSONObject jsonParams = new JSONObject();
            if (limit > 0) {
                jsonParams.put("limit", limit);
            } else {
                // a null value leaves the limit out of the request
                jsonParams.put("limit", null);
            }
            this.fetchWithRetry(3, ActionSubscribed, jsonParams, Request.Method.GET, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // The subscribed feed's array is under feed_subscribed_postcards.
                            JSONArray postcards = response.getJSONArray("feed_subscribed_postcards");
                            if (feedResponse != null) feedResponse.onResponse(true, postcards, response);
                        } else {
                            if (feedResponse != null) feedResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }
}
