package com.telsatia.util;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Feature switches. A feature is on when its override, kept in the preferences handed in, says
 * so; without an override the server's features object decides, keyed by the feature's name;
 * without either it is off.
 */
public enum FeaturesConfig {
    DebugLogging,
    AndroidHighRes,
    Onboarding,
    ServerPicker,
    /**
     * The constant names are the keys for both the overrides and the server object. Renaming a
     * constant loses its saved override and its server value.
     */
    FeatureOverride;

    private static SharedPreferences overrides = null;
    private static JSONObject serverFeatures = null;

    public static synchronized void setFeatureOverridesSharedPreferences(SharedPreferences preferences) {
        overrides = preferences;
    }

    /**
     * Null clears the server's values.
     */
    public static synchronized void setServerFeatures(JSONObject features) {
        serverFeatures = features;
    }

    public boolean isEnabled() {
        Boolean override = getOverrideValue();
        if (override != null) {
            return override;
        }
        synchronized (FeaturesConfig.class) {
            return serverFeatures != null && serverFeatures.optBoolean(name(), false);
        }
    }

    /**
     * Null when no override is set.
     */
    public Boolean getOverrideValue() {
        synchronized (FeaturesConfig.class) {
            // The contains check is needed because getBoolean with a default of false can't tell a
            // missing key from one saved as false.
            if (overrides == null || !overrides.contains(name())) {
                return null;
            }
            return overrides.getBoolean(name(), false);
        }
    }

    /**
     * Null clears the override.
     */
    public void setOverrideValue(Boolean value) {
        synchronized (FeaturesConfig.class) {
            if (overrides == null) {
                // With no preferences handed in, setting an override does nothing.
                return;
            }
            SharedPreferences.Editor editor = overrides.edit();
            if (value == null) {
                editor.remove(name());
            } else {
                editor.putBoolean(name(), value);
            }
            // apply writes to disk later, but getOverrideValue sees the new value at once.
            editor.apply();
        }
    }
}
