/*
 * Drives the settings screen of a signed-in user in Robolectric: opening it from the menu or the
 * profile tab, push notifications, the password change, the web pages, feature overrides,
 * onboarding reset and the version line. setUp turns on the FeatureOverride feature, signs ada up
 * and lands on the master screen, so every test starts logged in with the overrides row available.
 * Settings opens as a fragment in the master's overlay frame, and each row opens a child fragment
 * in the settings' own overlay. The helpers idle the main looper after each click so those
 * fragment transactions have run before the views are looked up.
 */
package com.telsatia.nom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telsatia.nom.AppRun;
import com.telsatia.nom.MasterActivity;
import com.telsatia.nom.R;
import com.telsatia.service.NomSessionApi;
import com.telsatia.util.FeaturesConfig;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import backend.AppHost;

/**
 * The settings jobs, from the settings screen of a signed-in user against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppRun run;
    /**
     * The screen every test works from; settings and its forms are fragments inside it.
     */
    private MasterActivity master;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        run.server.backend.features.put("FeatureOverride", true);
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        master = (MasterActivity) run.next(run.start());
    }

    /**
     * Runs everything posted to the main looper, which pending fragment transactions need before
     * their fragments can be found.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment in the overlay frame, or null when nothing is open over the tabs.
     */
    private Fragment top() {
        return master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    /**
     * The settings screen, opened from the menu.
     */
    private View settings() {
        shadowOf(master).clickMenuItem(R.id.action_settings);
        idle();
        return top().getView();
    }

    /**
     * Opens a settings row and returns the view of the child fragment it puts in the settings
     * overlay; settings must already be the top fragment.
     */
    private View open(View settings, int row) {
        settings.findViewById(row).performClick();
        idle();
        return top().getChildFragmentManager().findFragmentById(R.id.viewSettingOverlay).getView();
    }

    private static void type(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * Waits for an exact match, since the validation errors show up after a delay.
     */
    private void awaitText(View root, int id, int stringId) {
        String expected = master.getString(stringId);
        AppHost.await(() -> ((TextView) root.findViewById(id)).getText().toString().equals(expected));
    }

    @Test
    public void settingsOpenFromTheMenuAndFromTheProfile() {
        assertTrue(AppRun.withText(settings(), master.getString(R.string.settings_change_password)).isShown());
        // Back closes settings and leaves the overlay empty.
        master.onBackPressed();
        idle();
        assertNull(top());

        ((ViewPager) master.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        // The profile is the pager's page at position 2, found by the tag FragmentPagerAdapter
        // gives its pages from the pager id and position.
        View profile = master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        AppRun.withText(profile, master.getString(R.string.action_settings)).performClick();
        idle();
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void pushNotificationsTurnOffAndOn() {
        // NomAppConfig is the preference file the toggle writes to.
        SharedPreferences config = run.app.getSharedPreferences("NomAppConfig", Context.MODE_PRIVATE);
        View toggle = settings().findViewById(R.id.toggleNotificationsButton);
        // Notifications start on, so the first click turns them off and the second back on; the
        // default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the check.
        for (boolean enabled : new boolean[] {false, true}) {
            toggle.performClick();
            assertEquals(enabled, config.getBoolean("PushNotifications", !enabled));
            // The push manager follows the same setting.
            assertEquals(enabled, UAirship.shared().getPushManager().getUserNotificationsEnabled());
        }
    }

    @Test
    public void aWrongPasswordIsShownAndAGoodChangeLogsInAfter() {
        View form = open(settings(), R.id.viewChangePassword);
        // The current password is wrong but the new pair matches and is long enough, so the button
        // enables and the error comes back from the server.
        type(form, R.id.editPasswordCurrent, "secret9");
        type(form, R.id.editPasswordNew, "secret2");
        type(form, R.id.editPasswordRetype, "secret2");
        View change = form.findViewById(R.id.buttonChangePassword);
        AppHost.await(change::isEnabled);
        change.performClick();
        awaitText(form, R.id.textPasswordCurrentError, R.string.password_wrong);

        type(form, R.id.editPasswordCurrent, "secret1");
        AppHost.await(change::isEnabled);
        change.performClick();
        AppHost.await(() -> master.getString(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful change also closes the form, leaving the child back stack empty.
        assertEquals(0, top().getChildFragmentManager().getBackStackEntryCount());

        run.leave();
        // After leaving, the server refuses the old password and accepts the new one.
        assertFalse(logsIn("secret1"));
        assertTrue(logsIn("secret2"));
    }

    /**
     * Logs in through NomSessionApi outside the UI; the one-slot array lets the callback hand its
     * result out of the lambda, with null meaning no answer yet.
     */
    private static boolean logsIn(String password) {
        Boolean[] loggedIn = new Boolean[1];
        new NomSessionApi().login("ada", password, (success, user, features, response) -> loggedIn[0] = success, null);
        AppHost.await(() -> loggedIn[0] != null);
        return loggedIn[0];
    }

    @Test
    public void aShortOrMismatchedNewPasswordIsShownAsTyped() {
        View form = open(settings(), R.id.viewChangePassword);
        type(form, R.id.editPasswordCurrent, "secret1");
        type(form, R.id.editPasswordNew, "abc");
        // abc is too short and is flagged under the new-password field.
        awaitText(form, R.id.textPasswordNewError, R.string.session_password_tooshort);

        type(form, R.id.editPasswordNew, "secret2");
        type(form, R.id.editPasswordRetype, "secret3");
        awaitText(form, R.id.textPasswordRetypeError, R.string.session_password_mismatch);
        // A valid new password clears its own error; the mismatch shows only under the retype
        // field and keeps the button off.
        assertEquals("", ((TextView) form.findViewById(R.id.textPasswordNewError)).getText().toString());
        assertFalse(form.findViewById(R.id.buttonChangePassword).isEnabled());
    }

    @Test
    public void leavingThePasswordFormWithACheckPendingIsQuiet() {
        View form = open(settings(), R.id.viewChangePassword);
        type(form, R.id.editPasswordNew, "abc");
        // Back closes the form before its pending check runs; the check running after the form
        // closed must still leave settings on top.
        master.onBackPressed();
        idle();
        // The new password's check was queued half a second after the typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void aboutHelpTermsAndPrivacyOpenTheirPages() throws Exception {
        View settings = settings();
        // rows and titles pair up by index.
        int[] rows = {R.id.viewAboutNom, R.id.viewHelp, R.id.viewTerms, R.id.viewPrivacy};
        String[] titles = {"About", "Help", "Terms of Service", "Privacy Policy"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent page = shadowOf(master).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Every page link carries the mobile and Android query flags.
            assertTrue(page.getDataString().endsWith("?from_mobile=true&from_android=true"));
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole body as one token.
                assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("<h1>" + titles[i] + "</h1>"));
            }
        }
    }

    @Test
    public void featureOverridesAreSavedAndReadBack() {
        View settings = settings();
        assertTrue(settings.findViewById(R.id.viewFeatureOverrides).isShown());
        View overrides = open(settings, R.id.viewFeatureOverrides);
        // Each click moves unset to on, on to off.
        overrides.findViewById(R.id.buttonDebugLogging).performClick();
        // Two clicks take AndroidHighRes through on to off, while DebugLogging had one click and
        // is on, and Onboarding had none and stays unset.
        overrides.findViewById(R.id.buttonAndroidHighRes).performClick();
        overrides.findViewById(R.id.buttonAndroidHighRes).performClick();
        assertEquals(Boolean.TRUE, FeaturesConfig.DebugLogging.getOverrideValue());
        assertEquals(Boolean.FALSE, FeaturesConfig.AndroidHighRes.getOverrideValue());
        assertNull(FeaturesConfig.Onboarding.getOverrideValue());

        master.onBackPressed();
        idle();
        // Reopening builds the form again, so its labels show the overrides were stored and read
        // back, not just kept by the old views.
        View again = open(settings, R.id.viewFeatureOverrides);
        assertEquals(master.getString(R.string.tristate_on), ((TextView) again.findViewById(R.id.buttonDebugLogging)).getText());
        assertEquals(master.getString(R.string.tristate_off), ((TextView) again.findViewById(R.id.buttonAndroidHighRes)).getText());
        assertEquals(master.getString(R.string.tristate_unset), ((TextView) again.findViewById(R.id.buttonOnboarding)).getText());
    }

    @Test
    public void resetOnboardingClearsItsSavedState() {
        // Saves a state first, so the reset has something to clear.
        run.app.saveOnboardingState("done");
        View overrides = open(settings(), R.id.viewFeatureOverrides);
        overrides.findViewById(R.id.viewResetOnboarding).performClick();
        assertEquals(master.getString(R.string.overrides_onboarding_reset), ShadowToast.getTextOfLatestToast());
        // Reloading the settings shows the cleared state was saved, not only changed in memory.
        run.app.loadAppSettings();
        assertNull(run.app.getOnboardingState());
    }

    @Test
    public void theVersionLineShowsServerVersionAndBuild() {
        // The line joins the current server, the version and the build number.
        assertEquals("localhost, v1.0 build 1", ((TextView) settings().findViewById(R.id.textAppVersion)).getText().toString());
    }
}
