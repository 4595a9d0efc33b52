// Stand-in for the Facebook SDK (a sign-in service, not to be had here): the Graph API answers /me and /me/picture for the local
// identity. The system properties facebook.stub.id, facebook.stub.name, facebook.stub.email and
// facebook.stub.picture (a photo address) set that identity; without a picture, /me/picture fails.
// The id comes from the token, which LoginManager made.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * The HTTP method is ignored in this stub, unlike the real SDK, which sends the request with
     * it.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This stub makes no network call: it builds the answer from the token and system properties
     * and posts the callback to the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(execute());
            }
        });
    }

    private static String identity(String field) {
        String fallback = field.equals("name") ? "Facebook Person"
                : field.equals("email") ? "facebook.person@example.com" : null;
        return System.getProperty("facebook.stub." + field, fallback);
    }

    private GraphResponse execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
            return new GraphResponse(null, new FacebookException("Invalid access token"));
        }
        try {
            JSONObject json = new JSONObject();
            if (graphPath.equals("/me")) {
                String fields = parameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    String value = field.equals("id") ? accessToken.getUserId() : identity(field);
                    if (value != null) {
                        json.put(field, value);
                    }
                }
            } else if (graphPath.equals("/me/picture") && identity("picture") != null) {
                json.put("data", new JSONObject().put("url", identity("picture")));
            } else {
                return new GraphResponse(null, new FacebookException("Unknown path " + graphPath));
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
