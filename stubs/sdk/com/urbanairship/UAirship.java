// Stand-in for Urban Airship (a push service, not to be had here): takeOff makes the shared instance and calls the ready
// callback; nothing is registered for push.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship shared;

    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();

    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        synchronized (UAirship.class) {
            if (shared == null) {
                shared = new UAirship();
            }
        }
        // Calls back at once, while the real takeOff finishes asynchronously.
        if (readyCallback != null) {
            readyCallback.onAirshipReady(shared);
        }
    }

    public static synchronized UAirship shared() {
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }
}
