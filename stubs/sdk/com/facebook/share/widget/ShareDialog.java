// Stand-in for the Facebook SDK (a sign-in service, not to be had here): a share opens the web share address with the content's link
// for a result, and the callback manager it was registered with reports success, or cancel for a cancelled result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final int REQUEST_SHARE = 0xfb;

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_SHARE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any result but cancel counts as success, and unlike the SDK, onError is never
                // called.
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }

    public void show(ShareLinkContent content, Mode mode) {
        Uri share = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
                .appendQueryParameter("u", String.valueOf(content.getContentUrl()))
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, share), REQUEST_SHARE);
    }
}
