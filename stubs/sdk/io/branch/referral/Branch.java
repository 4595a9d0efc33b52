// Stand-in for Branch (an attribution service, not to be had here): a session has no referring params, no launch is a
// Branch deep link, and no short link can be made, so the app keeps its own links.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public static boolean isAutoDeepLinkLaunch(Activity activity) {
        return false;
    }

    /**
     * Calls back at once with empty params; real Branch waits for its server.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        if (callback != null) {
            callback.onInitFinished(getLatestReferringParams(), null);
        }
        return true;
    }

    public JSONObject getLatestReferringParams() {
        return new JSONObject();
    }
}
