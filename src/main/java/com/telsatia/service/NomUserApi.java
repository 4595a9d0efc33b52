/*
 * Wraps the user-related server calls: looking up a user by numeric id or by name, fetching a
 * user's details, checking whether a username or email is free, and following or unfollowing a
 * user. Each method builds a path, passes it to the inherited fetch, and supplies a callback that
 * turns the raw JSON reply into a narrower result for the caller. A reply whose success flag is
 * set but which lacks the expected field is sent to the error callback as a NomApiError wrapping
 * the reply. Either callback argument may be null, and each call this class makes into them is
 * null-checked.
 */
package com.telsatia.service;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NomUserApi extends NomWSApi {

    /**
     * Takes its transport from the no-arg NomWSApi constructor, which asks NomWebSocket for its
     * primary socket.
     */
    public NomUserApi() {
        super();
    }

    /**
     * Routes calls through the given socket; passing null makes fetch and the other request
     * methods go through NomApi instead.
     */
    public NomUserApi(NomWebSocket nomWebSocket) {
        super(nomWebSocket);
    }

    /**
     * Paths built on ActionBase are per-user, while the two session checks are used as complete
     * paths on their own.
     */
    private final static String ActionBase = "/u/";
    private final static String ActionInfo = "/info";
    private final static String ActionDetails = "/details";
    private final static String ActionCheckUsername = "/session/check_username";
    private final static String ActionCheckEmail = "/session/check_email";
    private final static String ActionFollow = "/follow";
    private final static String ActionUnfollow = "/unfollow";

    /**
     * Builds ActionBase + id + action, so id 42 with ActionInfo gives "/u/42/info", and a negative
     * id keeps its sign, as in "/u/-1/info".
     */
    private static String userEndpoint(int id, String action) {
        return ActionBase + Integer.toString(id) + action;
    }

    /**
     * Joins the name in as given with no escaping, so "ann" with ActionInfo gives "/u/ann/info",
     * and a null name becomes "/u/null/info" through string concatenation.
     */
    private static String userEndpoint(String userName, String action) {
        return ActionBase + userName + action;
    }

    /**
     * success mirrors the flag from NomResponse; user is the first entry of the reply's "users"
     * array on success and null otherwise, and response is the full reply in every call this class
     * makes.
     */
    public interface UserResponse {
        void onResponse(boolean success, JSONObject user, JSONObject response);
    }

    /**
     * available is the reply's success flag; the string is the value the server echoed when
     * available, and the caller's own input when not.
     */
    public interface AvailableResponse {
        void onResponse(boolean available, String username);
    }

    /**
     * Sends GET /u/{id}/info with no parameters; nomErrorResponse is also passed to fetch itself,
     * so it serves both the failures fetch reports and malformed success replies caught here.
     */
    public void user(int id, final UserResponse userResponse, final NomErrorResponse nomErrorResponse) {
        fetch(
                userEndpoint(id, ActionInfo),
                null,
                Method.GET,
                new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                // Throws JSONException if "users" is missing or not an array, or
                                // if it is empty, since getJSONObject(0) then has no element;
                                // control jumps to the catch and userResponse is not called.
                                JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                if (userResponse != null) {
                                    userResponse.onResponse(true, user, response);
                                }
                            } else {
                                // A false flag skips all parsing, so a failed reply never reaches
                                // the error callback from this branch.
                                if (userResponse != null) {
                                    userResponse.onResponse(false, null, response);
                                }
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) {
                                // The error carries the raw reply with null as its second
                                // argument, so a handler can still inspect what the server sent.
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                }, nomErrorResponse
        );
    }

    /**
     * Same flow as the id overload, but the name goes into the path unencoded through
     * userEndpoint(String, String).
     */
    public void user(String username, final UserResponse userResponse, final NomErrorResponse nomErrorResponse) {
        fetch(
                userEndpoint(username, ActionInfo),
                null,
                Method.GET,
                new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                if (userResponse != null) {
                                    userResponse.onResponse(true, user, response);
                                }
                            } else {
                                if (userResponse != null) {
                                    userResponse.onResponse(false, null, response);
                                }
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) {
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                }, nomErrorResponse
        );
    }
    /**
     * Same parsing as user(int) against /u/{id}/details; the full reply is still passed as the
     * third argument for any fields beyond the first user object.
     */
    public void details(int id, final UserResponse userResponse, final NomErrorResponse nomErrorResponse) {
        fetch(
                userEndpoint(id, ActionDetails),
                null,
                Method.GET,
                new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                if (userResponse != null) {
                                    userResponse.onResponse(true, user, response);
                                }
                            } else {
                                if (userResponse != null) {
                                    userResponse.onResponse(false, null, response);
                                }
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) {
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                }, nomErrorResponse
        );
    }

    /**
     * Sends the name as the "username" parameter to the session check path and reads the reply's
     * success flag as availability.
     */
    public void checkUsername(
            final String username,
            final AvailableResponse availableResponse,
            final NomErrorResponse nomErrorResponse
    ) {
        try {
            JSONObject parameters = new JSONObject();
            // JSONObject.put declares JSONException, so the setup sits inside a try; a failure
            // here reports a null error, unlike the reply-parsing path, which wraps the reply.
            parameters.put("username", username);
            fetch(
                    ActionCheckUsername,
                    parameters,
                    Method.GET,
                    new NomResponse() {
                        @Override
                        public void onResponse(boolean available, JSONObject response) {
                            try {
                                if (available) {
                                    // This local shadows the parameter, so on success the caller
                                    // gets the server's echoed name, e.g. the reply
                                    // {"username":"ann"} yields (true, "ann"); a success reply
                                    // without that key goes to the error callback instead.
                                    String username = response.getString("username");
                                    if (availableResponse != null) {
                                        availableResponse.onResponse(true, username);
                                    }
                                } else {
                                    if (availableResponse != null) {
                                        // The local above is out of scope here, so username is the
                                        // method argument, telling the caller which name was
                                        // rejected.
                                        availableResponse.onResponse(false, username);
                                    }
                                }
                            } catch (JSONException e) {
                                if (nomErrorResponse != null) {
                                    nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                                }
                            }
                        }
                    }, nomErrorResponse
            );
        } catch (JSONException e) {
            if (nomErrorResponse != null) {
                // No reply exists yet at this point, so the error passed is null and handlers must
                // accept that.
                nomErrorResponse.onErrorResponse(null);
            }
        }
    }

    /**
     * Mirrors checkUsername using the "email" key and the check_email path.
     */
    public void checkEmail(
            final String email,
            final AvailableResponse availableResponse,
            final NomErrorResponse nomErrorResponse
    ) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("email", email);
            fetch(
                    ActionCheckEmail,
                    parameters,
                    Method.GET,
                    new NomResponse() {
                        @Override
                        public void onResponse(boolean available, JSONObject response) {
                            try {
                                if (available) {
                                    // Shadows the parameter as in checkUsername, so success
                                    // reports the server's echoed address; a reply without "email"
                                    // ends in the error callback.
                                    String email = response.getString("email");
                                    if (availableResponse != null) {
                                        availableResponse.onResponse(true, email);
                                    }
                                } else {
                                    if (availableResponse != null) {
                                        availableResponse.onResponse(false, email);
                                    }
                                }
                            } catch (JSONException e) {
                                if (nomErrorResponse != null) {
                                    nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                                }
                            }
                        }
                    }, nomErrorResponse
            );
        } catch (JSONException e) {
            if (nomErrorResponse != null) {
                nomErrorResponse.onErrorResponse(null);
            }
        }
    }

    /**
     * Uses POST, unlike the reads. A success reply must carry the user in "users"[0], or
     * the error callback fires even though the request went through.
     */
    public void follow(int userId, final UserResponse userResponse, final NomErrorResponse nomErrorResponse) {
        // No parameters are sent; the id alone, placed in the path as /u/{userId}/follow, names
        // the user to follow.
        fetch(
                userEndpoint(userId, ActionFollow),
                null,
                Method.POST,
                new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                if (userResponse != null) {
                                    userResponse.onResponse(true, user, response);
                                }
                            } else {
                                if (userResponse != null) {
                                    userResponse.onResponse(false, null, response);
                                }
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) {
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                }, nomErrorResponse
        );
    }

    /**
     * Counterpart of follow on /u/{userId}/unfollow, also POST with no parameters; a success reply
     * without "users"[0] likewise goes to the error callback rather than userResponse.
     */
    public void unfollow(int userId, final UserResponse userResponse, final NomErrorResponse nomErrorResponse) {
        fetch(
                userEndpoint(userId, ActionUnfollow),
                null,
                Method.POST,
                new NomResponse() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        try {
                            if (success) {
                                JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                if (userResponse != null) {
                                    userResponse.onResponse(true, user, response);
                                }
                            } else {
                                if (userResponse != null) {
                                    userResponse.onResponse(false, null, response);
                                }
                            }
                        } catch (JSONException e) {
                            if (nomErrorResponse != null) {
                                nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    }
                }, nomErrorResponse
        );
    }
}
