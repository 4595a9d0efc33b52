/*
 * Extracts an upgrade-required notice from an API error JSON object, keeping the message and the
 * parsed link only when the error code maps to UpgradeRequired.
 */
package com.telsatia.viewmodel;

import android.net.Uri;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeRequiredApiError {
    public final String message;
    public final Uri uri;

    public static @Nullable UpgradeRequiredApiError parse(JSONObject error) {
        UpgradeRequiredApiError upgrade;

        // Returns null when error_code is missing or not an integer, when the code is anything
        // other than UpgradeRequired, or when upgrade_message or upgrade_url is missing, since
        // each getter throws JSONException.
        try {
            ApiErrorCode code = ApiErrorCode.fromInt(error.getInt("error_code"));

            if (code == ApiErrorCode.UpgradeRequired) {
                String message = error.getString("upgrade_message");
                Uri uri = Uri.parse(error.getString("upgrade_url"));

                upgrade = new UpgradeRequiredApiError(message, uri);
            } else upgrade = null;
        } catch(JSONException e) {
            upgrade = null;
        }

        return upgrade;
    }

    protected UpgradeRequiredApiError(String message, Uri uri) {
        this.message = message;
        this.uri = uri;
    }
}
