// Stand-in for the Facebook SDK (a sign-in service, not to be had here): it signs in one local identity.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
