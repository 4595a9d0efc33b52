/*
 * Sends session and visitor requests and turns the JSON replies into typed callbacks. Each public
 * method builds a JSONObject body, most of them stamping it with app type, version and build
 * through addAppInfo. It then hands the body to the inherited fetch or fetchWithRetry as a POST
 * and unpacks the reply inside an anonymous NomResponse. A failure while building the body goes
 * straight to the error callback, and a reply missing an expected field goes there as a
 * NomApiError holding that reply. check, login, loginFacebook and visit use fetchWithRetry with 3,
 * while signup, logout and changePassword send once through fetch.
 */
package com.telsatia.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class NomSessionApi extends NomApi {
    /**
     * Endpoint path for visit, whose reply carries a visitor object rather than a users array.
     */
    final static private String ActionVisit = "/visitor/visit";

    /**
     * Endpoint paths for the session calls, each passed unchanged as the action to fetch or
     * fetchWithRetry.
     */
    final static private String ActionCheck = "/session/check";
    final static private String ActionLogin = "/session/login";
    final static private String ActionSignup = "/session/signup";
    final static private String ActionLogout = "/session/logout";
    final static private String ActionChangePassword = "/session/change_password";
    final static private String ActionForgotPassword = "/session/forgot_password";
    final static private String ActionResetPassword = "/session/reset_password";

    /**
     * Value written as app_type by addAppInfo into every body that carries app information.
     */
    final static private String ANDROID_PHONE = "A";

    /**
     * Reads the version name and version code of the installed package through appContext and adds
     * them with app_type. A NameNotFoundException is rethrown as JSONException, so callers handle
     * it in the same catch as other body-building errors. Example: versionName 2.1 and versionCode
     * 57 give version "2.1" and build "57", with the build sent as a string.
     */
    private static void addAppInfo(JSONObject req) throws JSONException {
        PackageManager manager = appContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new JSONException("No version information.");
        }
        req.put("app_type", ANDROID_PHONE);
        req.put("version", info.versionName);
        req.put("build", Integer.toString(info.versionCode));
    }
    
    /**
     * Asks whether the current session is valid, sending only app information. features comes from
     * optJSONObject, so it is null when the reply has none. Unlike login, the failure branch still
     * passes features, so callers can read them without a signed-in user.
     */
    public void check(final SessionResponse sessionResponse, NomErrorResponse nomErrorResponse) {
        try {
        	JSONObject req = new JSONObject();
            addAppInfo(req);
        	
            fetchWithRetry(3, ActionCheck, req, Request.Method.POST, new NomResponse() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    try {
                        if (success) {
                            // getJSONArray and getJSONObject throw JSONException when users is
                            // missing or empty, which the catch below reports as an error instead
                            // of a session response.
                            JSONObject user = response.getJSONArray("users").getJSONObject(0);
                            JSONObject features = response.optJSONObject("features");
                            if ( sessionResponse != null )
                                sessionResponse.onResponse(true, user, features, response);
                        } else {
                            JSONObject features = response.optJSONObject("features");
                            if ( sessionResponse != null )
                                sessionResponse.onResponse(false, null, features, response);
                        }
                    } catch (JSONException e) {
                        // The NomApiError keeps the reply, so the error handler can inspect what
                        // was sent back.
                        if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                    }
                }
            }, nomErrorResponse);
        } catch (JSONException e) {
            // Reached when the body could not be built, for example when addAppInfo finds no
            // package info; no request is sent and there is no reply to attach.
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }
    
    /**
     * Login goes through fetchWithRetry with 3 retries, so one call can send the credentials more
     * than once.
     */
    public void login(String username, String password, final SessionResponse sessionResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            // Username and password go into plain fields of the POST body, next to the app
            // information added after them.
            req.put("username", username);
            req.put("password", password);
            addAppInfo(req);
            fetchWithRetry(3, ActionLogin, req, Request.Method.POST, new NomResponse() {
                 @Override
                 public void onResponse(boolean success, JSONObject response) {
                     try {
                         if (success) {
                             JSONObject user = response.getJSONArray("users").getJSONObject(0);
                             JSONObject features = response.optJSONObject("features");
                             if ( sessionResponse != null )
                                 sessionResponse.onResponse(true, user, features, response);
                         } else {
                             // On failure both user and features are null, so callers must not
                             // expect features from a rejected login.
                             if ( sessionResponse != null )
                                 sessionResponse.onResponse(false, null, null, response);
                         }
                     } catch (JSONException e) {
                         if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                     }
                 }
              },
              nomErrorResponse);
        } catch (JSONException e) {
            // Body-building failure, for example from addAppInfo; the request is never sent.
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    /**
     * Logs in through a Facebook account on the same endpoint as login, told apart by service F
     * and service_key set to the Facebook user id, with password sent as an empty string.
     * service_json is the nested object serialized to a string rather than a JSON object, so id
     * 123 and token abc travel as one string holding accessToken abc and id 123.
     */
    public void loginFacebook(String userId, String accessToken, final SessionResponse sessionResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            req.put("service", "F");
            req.put("password", "");
            req.put("service_key", userId);
            // Facebook service JSON has a minimal payload
            JSONObject serviceJSON = new JSONObject();
            serviceJSON.put("accessToken", accessToken);
            serviceJSON.put("id", userId);
            req.put("service_json", serviceJSON.toString());
            addAppInfo(req);
            fetchWithRetry(3, ActionLogin, req, Request.Method.POST, new NomResponse() {
                             @Override
                             public void onResponse(boolean success, JSONObject response) {
                                 try {
                                     if (success) {
                                         JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                         JSONObject features = response.optJSONObject("features");
                                         if ( sessionResponse != null )
                                             sessionResponse.onResponse(true, user, features, response);
                                     } else {
                                         if ( sessionResponse != null )
                                             sessionResponse.onResponse(false, null, null, response);
                                     }
                                 } catch (JSONException e) {
                                     if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                                 }
                             }
                         },
                    nomErrorResponse);
        } catch (JSONException e) {
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    /**
     * Creates an account with a single fetch, so a failed signup is not resent. A null password is
     * left out, and the service fields are added only when serviceType is non-null, with
     * serviceKey doubling as the id inside service_json. When serviceType is null, serviceKey and
     * serviceAccessToken are ignored.
     */
    public void signup(String username, String password, String email,
                       String name, String serviceType, String serviceKey, String serviceAccessToken,
                       final SessionResponse sessionResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            req.put("username", username);
            if (password != null) req.put("password", password);
            req.put("email", email);
            req.put("name", name);
            if (serviceType != null) {
                req.put("service", serviceType);
                req.put("service_key", serviceKey);
                // Service JSON has a minimal payload
                JSONObject serviceJSON = new JSONObject();
                serviceJSON.put("accessToken", serviceAccessToken);
                serviceJSON.put("id", serviceKey);
                req.put("service_json", serviceJSON.toString());
            }
            addAppInfo(req);
            fetch(ActionSignup, req, Request.Method.POST, new NomResponse() {
                        @Override
                        public void onResponse(boolean success, JSONObject response) {
                            try {
                                if (success) {
                                    // A successful signup hands back the new user the same way
                                    // login does, as the first users entry.
                                    JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                    JSONObject features = response.optJSONObject("features");
                                    if ( sessionResponse != null )
                                        sessionResponse.onResponse(true, user, features, response);
                                } else {
                                    if ( sessionResponse != null )
                                        sessionResponse.onResponse(false, null, null, response);
                                }
                            } catch (JSONException e) {
                                if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                            }
                        }
                    },
                    nomErrorResponse);
        } catch (JSONException e) {
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    /**
     * Ends the session with no request body and no app information; since nothing is built before
     * the call, there is no outer try. UserResponse carries no features.
     */
    public void logout(final UserResponse userResponse, NomErrorResponse nomErrorResponse) {
        fetch(ActionLogout, null, Request.Method.POST, new NomResponse() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        JSONObject user = response.getJSONArray("users").getJSONObject(0);
                        if ( userResponse != null )
                            userResponse.onResponse(true, user, response);
                    } else {
                        if ( userResponse != null )
                            userResponse.onResponse(false, null, response);
                    }
                } catch (JSONException e) {
                    if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                }
            }
        }, nomErrorResponse);
    }

    /**
     * Sends old and new password without app information, in one attempt. If the body cannot be
     * built, the error callback receives null instead of a NomApiError, so its handler must accept
     * a null error.
     */
    public void changePassword(String currentPassword, String newPassword, final UserResponse userResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            req.put("old_password", currentPassword);
            req.put("new_password", newPassword);
            fetch(ActionChangePassword, req, Request.Method.POST, new NomResponse() {
                      @Override
                      public void onResponse(boolean success, JSONObject response) {
                          try {
                              if (success) {
                                  JSONObject user = response.getJSONArray("users").getJSONObject(0);
                                  if ( userResponse != null )
                                      userResponse.onResponse(true, user, response);
                              } else {
                                  if ( userResponse != null )
                                      userResponse.onResponse(false, null, response);
                              }
                          } catch (JSONException e) {
                              if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                          }
                      }
                  },
                    nomErrorResponse);
        } catch (JSONException e) {
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(null);
        }
    }

    /**
     * Registers a visit, retrying like check. If the reply has no visitor object, getJSONObject
     * throws and the error callback gets the reply.
     */
    public void visit(final VisitorResponse visitorResponse, NomErrorResponse nomErrorResponse) {
        try {
            JSONObject req = new JSONObject();
            addAppInfo(req);
            fetchWithRetry(3, ActionVisit, req, Request.Method.POST, new NomResponse() {
                               @Override
                               public void onResponse(boolean success, JSONObject response) {
                                   try {
                                       if (success) {
                                           JSONObject visitor = response.getJSONObject("visitor");
                                           if ( visitorResponse != null )
                                               visitorResponse.onResponse(true, visitor, response);
                                       } else {
                                           if ( visitorResponse != null )
                                               visitorResponse.onResponse(false, null, response);
                                       }
                                   } catch (JSONException e) {
                                       if (nomErrorResponse != null) nomErrorResponse.onErrorResponse(new NomApiError(response, null));
                                   }
                               }
                           },
                    nomErrorResponse);
        } catch (JSONException e) {
            // Reached when addAppInfo throws, before any request is sent.
            if ( nomErrorResponse != null )
                nomErrorResponse.onErrorResponse(new NomApiError(null, null));
        }
    }

    /**
     * Callback for check, login, loginFacebook and signup; user is null on failure, features is
     * null on failure except from check and may be null on success, and response is the raw reply.
     */
    public interface SessionResponse {
        void onResponse(boolean success, JSONObject user, JSONObject features, JSONObject response);
    }

    /**
     * Callback for logout and changePassword, which give a user but no features.
     */
    public interface UserResponse {
        void onResponse(boolean success, JSONObject user, JSONObject response);
    }

    /**
     * Callback for visit; visitor is null when success is false.
     */
    public interface VisitorResponse {
        void onResponse(boolean success, JSONObject visitor, JSONObject response);
    }
}
