// Stand-in for the Facebook SDK (a sign-in service, not to be had here): a login signs the local identity in at once, with a new token,
// and reports it to the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Ignores activity and permissions, and unlike the SDK, no login screen or activity result
     * follows.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = System.getProperty("facebook.stub.id", "10001");
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), userId);
        AccessToken.setCurrentAccessToken(accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
