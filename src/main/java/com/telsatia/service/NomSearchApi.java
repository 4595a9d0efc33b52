/*
 * Runs user searches and postcard searches against the server's search endpoint through the
 * inherited fetch, both with GET and the same argument shape. Each method fills in query and
 * limit, adds flag strings that select the kind of result, and hands the reply's "results" array
 * to its callback together with the whole reply. Parse failures go to the error callback as a
 * NomApiError holding the reply.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NomSearchApi extends NomWSApi {
    /**
     *  Endpoint: /search
     */

    private final static String ActionSearch = "/search";


    /**
     * Flags are sent as the strings "true" rather than as booleans, and limit is passed as given,
     * with no range check.
     */
    public void searchUsers(String query, int limit, final UserSearchResponse userSearchResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        // If building the arguments fails, the error callback receives null rather than a
        // NomApiError, so error handlers must accept null.
        try {
            JSONObject argsObj = new JSONObject();

            // A null query leaves the key out, since put with a null value removes the mapping in
            // Android's JSONObject.
            argsObj.put("query", query);
            argsObj.put("limit", limit);
            argsObj.put("users_only", "true");
            argsObj.put("annotate_users", "true");

            fetch(ActionSearch, argsObj, Method.GET, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject nomResponse) {
                    try {
                        if (success) {
                            // The raw array is passed on without unpacking its entries; a missing
                            // "results" key lands in the catch below.
                            JSONArray resultsArray = nomResponse.getJSONArray("results");

                            if (userSearchResponse != null)
                                userSearchResponse.onResponse(true, resultsArray, nomResponse);
                        } else {
                            // On failure the caller still gets the whole reply, with a null array.
                            if (userSearchResponse != null)
                                userSearchResponse.onResponse(false, null, nomResponse);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) {
                            nomErrorResponse.onErrorResponse(new NomApiError(nomResponse, null));
                        }
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            // Unable to create JSON object to hold arguments
            if (nomErrorResponse != null)
                nomErrorResponse.onErrorResponse(null);
        }
    }

    /**
     * Mirrors searchUsers, with posts_only and annotate_postcards in place of the user flags.
     */
    public void searchPostcards(String query, int limit, final PostcardSearchResponse postcardSearchResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        try {
            JSONObject argsObj = new JSONObject();

            argsObj.put("query", query);
            argsObj.put("limit", limit);
            argsObj.put("posts_only", "true");
            argsObj.put("annotate_postcards", "true");

            fetch(ActionSearch, argsObj, Method.GET, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject nomResponse) {
                    try {
                        if (success) {
                            JSONArray resultsArray = nomResponse.getJSONArray("results");

                            if (postcardSearchResponse != null)
                                postcardSearchResponse.onResponse(true, resultsArray, nomResponse);
                        } else {
                            if (postcardSearchResponse != null)
                                postcardSearchResponse.onResponse(false, null, nomResponse);
                        }
                    } catch (JSONException e) {
                        if (nomErrorResponse != null) {
                            nomErrorResponse.onErrorResponse(new NomApiError(nomResponse, null));
                        }
                    }
                }
            }, nomErrorResponse);

        } catch (JSONException e) {
            // Unable to create JSON object to hold arguments
            if (nomErrorResponse != null)
                nomErrorResponse.onErrorResponse(null);
        }
    }


    /**
     * Gets the raw "results" array on success or null on failure, and the full reply in both
     * cases.
     */
    public interface UserSearchResponse {
        void onResponse(boolean success, JSONArray nomUsers, JSONObject fullResponse);
    }

    public interface PostcardSearchResponse {
        void onResponse(boolean success, JSONArray nomCards, JSONObject fullResponse);
    }

}
