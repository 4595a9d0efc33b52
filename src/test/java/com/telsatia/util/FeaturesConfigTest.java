/*
 * Checks how a feature flag's enabled state is chosen: a stored override wins, then the server's
 * JSON value, and a flag named in neither is off. Before each test, the overrides are pointed at a
 * test-only SharedPreferences file and the server features are cleared.
 */
package com.telsatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesConfigTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FeaturesConfig.setFeatureOverridesSharedPreferences(
                context.getSharedPreferences("FeaturesConfigTest", Context.MODE_PRIVATE));
        FeaturesConfig.setServerFeatures(null);
    }

    @Test
    public void overrideThenServerValueThenOff() throws Exception {
        assertFalse(FeaturesConfig.Onboarding.isEnabled());

        FeaturesConfig.setServerFeatures(new JSONObject().put("Onboarding", true));
        assertTrue(FeaturesConfig.Onboarding.isEnabled());
        // A flag missing from the server JSON stays off even when another flag is on.
        assertFalse(FeaturesConfig.ServerPicker.isEnabled());

        FeaturesConfig.Onboarding.setOverrideValue(false);
        assertEquals(Boolean.FALSE, FeaturesConfig.Onboarding.getOverrideValue());
        assertFalse(FeaturesConfig.Onboarding.isEnabled());

        // Setting the override to null removes it, so the server value true applies again.
        FeaturesConfig.Onboarding.setOverrideValue(null);
        assertNull(FeaturesConfig.Onboarding.getOverrideValue());
        assertTrue(FeaturesConfig.Onboarding.isEnabled());

        FeaturesConfig.setServerFeatures(null);
        assertFalse(FeaturesConfig.Onboarding.isEnabled());
        // An override of true enables a flag the server never sent.
        FeaturesConfig.DebugLogging.setOverrideValue(true);
        assertTrue(FeaturesConfig.DebugLogging.isEnabled());
    }
}
