/*
 * Wraps the server's postcard endpoint: each public method sends one request through the inherited
 * fetch and turns the JSON reply into a callback. Every method but addComment takes element 0 of
 * the reply's "postcards" array and passes it to a PostcardResponse. addComment sends a body and
 * takes element 0 of "comments" instead. A reply that fails to parse is reported to the error
 * callback as a NomApiError carrying the raw reply, and that same error callback is also handed to
 * fetch. Either callback may be null, and each is checked before it is called.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds a path as "/postcard/<id><action>" and hands it to the inherited fetch, with
 * GET for the info read and POST for every action that changes state.
 */
public class NomPostcardApi extends NomWSApi {
    /**
     *  Endpoint: /postcard
     */

    private final static String ActionBase = "/postcard/";

    /**
     * Heart suffixes POSTed by addHeart and removeHeart; each is appended after the id, so a heart
     * on card 42 goes to "/postcard/42/add_heart".
     */
    private final static String ActionAddHeart = "/add_heart";
    private final static String ActionRemoveHeart = "/remove_heart";

    /**
     * Suffixes for addComment, which sends a body, and emoteLove, which sends none.
     */
    private final static String ActionComment = "/comment";
    private final static String ActionEmoteLove = "/emote_love";

    /**
     * Streaming and viewing suffixes, used by finishStreaming, startViewing and stopViewing in
     * that order of declaration.
     */
    private final static String ActionFinishStreaming = "/finish_streaming";
    private final static String ActionStartViewing = "/start_viewing";
    private final static String ActionStopViewing = "/stop_viewing";

    /**
     * Typing suffixes, used by startTyping and stopTyping.
     */
    private final static String ActionStartTyping = "/start_typing";
    private final static String ActionStopTyping = "/stop_typing";

    /**
     * Used by viewCard.
     */
    private final static String ActionViewCard = "/view_card";

    /**
     * Read by postcard(); its reply is expected to hold the card inside a "postcards" array, like
     * the replies to every other action here except comments.
     */
    private final static String ActionInfo = "/info";

    /**
     * Plain concatenation with no encoding or range check: id 7 with "/info" gives
     * "/postcard/7/info", and a negative id is kept as written, e.g. "/postcard/-1/info".
     */
    private static String postcardEndpoint(int postcardId, String action) {
        return ActionBase + postcardId + action;
    }

    /**
     * Fetches one card by id; on success only element 0 of "postcards" is delivered.
     */
    public void postcard(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionInfo), null, Method.GET, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                // getJSONArray and getJSONObject throw JSONException when the key is missing or
                // the array is empty, and that lands in the catch below rather than in the
                // response callback.
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        // A null response callback only skips delivery; the parse above has
                        // already run, so a malformed reply still reaches the error callback.
                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        // When fetch reports failure, the caller gets false and a null card; the
                        // reply itself is not passed along, unlike in addComment.
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    // The error wraps the raw reply so the caller can inspect what failed to
                    // parse; the second argument is null.
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Same response handling as postcard(), but the call is sent with POST and no arguments. The
     * card returned is the server's updated copy.
     */
    public void addHeart(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        // No arguments object is built, so nothing can throw before fetch is called; addComment is
        // the only method here that needs an outer try.
        fetch(postcardEndpoint(postcardId, ActionAddHeart), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        // Same unwrapping as postcard(); a reply without a "postcards" array, or
                        // with an empty one, goes to the error callback.
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Mirror of addHeart with the remove suffix; the delivered card is whatever the server returns
     * at element 0.
     */
    public void removeHeart(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionRemoveHeart), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        // An empty "postcards" array throws here, so the success callback is never
                        // given a null card.
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Posts a comment whose body holds the text, a media id, both, or neither.
     */
    public void addComment(int postcardId, String comment, int mediaId, final CommentResponse commentResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        try {
            JSONObject args = new JSONObject();

            // A null comment is left out of the body instead of being sent as JSON null.
            if (comment != null)
                args.put("comment", comment);
            // Zero means no media: mediaId 0 sends no "media_id" key, while any other value,
            // negative included, is sent as given.
            if (mediaId != 0)
                args.put("media_id", mediaId);

            fetch(postcardEndpoint(postcardId, ActionComment), args, Method.POST, new NomApi.NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // This local shadows the comment parameter; it is element 0 of the
                            // reply's "comments" array.
                            JSONObject comment = response.getJSONArray("comments").getJSONObject(0);

                            // Unlike PostcardResponse, the full reply is passed as well, both on
                            // success and on failure.
                            if (commentResponse != null)
                                commentResponse.onResponse(true, comment, response);
                        } else {
                            if (commentResponse != null)
                                commentResponse.onResponse(false, null, response);
                        }
                    } catch (JSONException e) {
                        // A reply without a "comments" array, or with an empty one, is reported
                        // here, wrapped with the raw reply.
                        if (nomErrorResponse != null) {
                            nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                        }
                    }
                }
            }, nomErrorResponse);
        } catch (JSONException e) {
            // Unable to create JSON object to hold arguments
            if (nomErrorResponse != null)
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    /**
     * POST with no arguments; the reply is handled exactly as in postcard().
     */
    public void emoteLove(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionEmoteLove), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * POST with no arguments; a missing or empty "postcards" array in the reply goes to the error
     * callback.
     */
    public void finishStreaming(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionFinishStreaming), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Paired with stopViewing; each call is a separate request, and nothing here tracks whether
     * viewing has started.
     */
    public void startViewing(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionStartViewing), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Ends what startViewing began; the same unwrapping of element 0 applies.
     */
    public void stopViewing(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionStopViewing), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Paired with stopTyping; no state is kept in this class between the two calls.
     */
    public void startTyping(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionStartTyping), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {

                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Sends the stop signal for typing; a successful reply still has to carry a card in
     * "postcards" or the error callback fires.
     */
    public void stopTyping(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionStopTyping), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Same shape as the other actions, sent with POST, not as a read.
     */
    public void viewCard(int postcardId, final PostcardResponse postcardResponse, final NomApi.NomErrorResponse nomErrorResponse) {
        fetch(postcardEndpoint(postcardId, ActionViewCard), null, Method.POST, new NomApi.NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        // The card delivered is element 0 of the reply's "postcards" array, as in
                        // every other action except addComment.
                        JSONObject postcard = response.getJSONArray("postcards").getJSONObject(0);

                        if (postcardResponse != null)
                            postcardResponse.onResponse(true, postcard);
                    } else {
                        if (postcardResponse != null)
                            postcardResponse.onResponse(false, null);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) {
                        nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Gets true with the unwrapped card, or false with null when fetch reports failure; it is not
     * called for parse errors, which go to the error callback.
     */
    public interface PostcardResponse {
        void onResponse(boolean success, JSONObject nomPostcard);
    }

    /**
     * fullResponse is the whole reply in both outcomes, so callers can read fields beyond the
     * first comment.
     */
    public interface CommentResponse {
        void onResponse(boolean success, JSONObject nomComment, JSONObject fullResponse);
    }
}
