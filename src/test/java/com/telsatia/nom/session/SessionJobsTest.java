/*
 * Drives the session screen through its user jobs in Robolectric against the backend held by
 * AppRun: login, sign-up with or without a photo, browsing as a visitor, logout, picking a server,
 * Facebook login, the upgrade notice, the legal pages and a session kept across a restart. Each
 * test gets a new AppRun in setUp and reaches the SessionActivity by stepping on from the started
 * main activity. It reads the outcome from the result code run.finish reports and from the
 * activity the main activity opens next. Answers that come back later from the server are waited
 * for with AppHost.await on a condition rather than asserted at once.
 */
package com.telsatia.nom.session;

import static com.telsatia.nom.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.nom.AppRun;
import com.telsatia.nom.MainActivity;
import com.telsatia.nom.MasterActivity;
import com.telsatia.nom.R;
import com.telsatia.service.NomApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import backend.AppHost;

/**
 * The session jobs, from the session screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    /**
     * Starts the app and takes the activity the main activity opens next; the cast holds only
     * while no one is logged in, since a kept session leads to the master screen instead.
     */
    private SessionActivity sessionScreen() throws Exception {
        return (SessionActivity) run.next(run.start());
    }

    /**
     * Focuses the field first, as a user would, then replaces its whole text, so any earlier text
     * is dropped rather than added to.
     */
    private static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * Counts the master screen's tabs; the tests expect 3 for a logged-in user and 2 for a
     * visitor.
     */
    private int tabs(Activity master) {
        return ((TabLayout) master.findViewById(R.id.tabs)).getTabCount();
    }

    /**
     * The enabled check makes the test fail early if the form does not accept what was typed,
     * rather than waiting on a click that does nothing.
     */
    private void logIn(SessionActivity session, String password) {
        AppRun.click(session, R.string.session_login);
        type(session, R.id.editUsername, "ada");
        type(session, R.id.editPassword, password);
        assertTrue(session.findViewById(R.id.buttonLogin).isEnabled());
        session.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void logInOpensTheUsersTabsAndAWrongPasswordIsShown() throws Exception {
        // Creates the account first, so the session screen below logs in to a user that exists.
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.leave();
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_login);
        type(session, R.id.editUsername, "ada");
        // With only a username typed, login stays disabled; the password is needed too.
        assertFalse(session.findViewById(R.id.buttonLogin).isEnabled());

        type(session, R.id.editPassword, "secret2");
        session.findViewById(R.id.buttonLogin).performClick();
        // The wrong password is rejected by the server later, so the error text is awaited.
        AppHost.await(() -> text(session, R.id.textErrorMessage).equals(session.getString(R.string.session_invalid_credentials)));

        type(session, R.id.editPassword, "secret1");
        session.findViewById(R.id.buttonLogin).performClick();
        // The right password ends the session screen with RESULT_OK, and the main activity then
        // opens a master screen with a logged-in user's three tabs.
        assertEquals(Activity.RESULT_OK, run.finish(session));
        assertEquals(3, tabs(run.next(run.main.get())));
    }

    /**
     * Writes an 8 by 8 PNG into the cache directory as the image a picker could return; each call
     * overwrites the same file.
     */
    private File photo() throws Exception {
        File file = new File(run.app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Fills the sign-up's first page as Ada with this email, and goes on to the second.
     */
    private static void signUpPageOne(SessionActivity session, String email) {
        type(session, R.id.editName, "Ada");
        type(session, R.id.editSignupEmail, email);
        type(session, R.id.editPassword, "secret1");
        View next = session.findViewById(R.id.buttonSignupContinue);
        AppHost.await(next::isEnabled);
        next.performClick();
    }

    @Test
    public void signUpWithAProfilePhoto() throws Exception {
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_signup);
        // Tapping the photo starts a chooser; answering that started intent with RESULT_OK and the
        // file's URI acts as the user picking the image.
        session.findViewById(R.id.viewProfilePhoto).performClick();
        Intent chooser = shadowOf(session).getNextStartedActivity();
        shadowOf(session).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

        signUpPageOne(session, "ada@example.com");
        // The second page arrives with the username already filled in as ada.
        assertEquals("ada", text(session, R.id.editUsername));
        View signup = session.findViewById(R.id.buttonSignup);
        // Sign-up enables only once its checks settle, hence the wait before the click.
        AppHost.await(signup::isEnabled);
        signup.performClick();

        assertEquals(Activity.RESULT_OK, run.finish(session));
        // The picked photo ends up as the logged-in user's profile media.
        assertNotNull(run.app.getLoggedInUser().getProfileMedia());
        assertEquals(3, tabs(run.next(run.main.get())));
    }

    @Test
    public void aProfilePhotoTakenWithTheCameraIsShownForTheSignUp() throws Exception {
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_signup);
        session.findViewById(R.id.viewProfilePhoto).performClick();
        // takePhoto answers the camera intent the tap started; the check below only needs the
        // image to differ from the empty-profile placeholder.
        AppRun.takePhoto(session, shadowOf(session).getNextStartedActivity(), 8);
        assertFalse(AppRun.shows((ImageView) session.findViewById(R.id.imagePhoto), R.drawable.icon_profile_photo_empty));
    }

    @Test
    public void leavingTheSignUpWithACheckPendingIsQuiet() throws Exception {
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_signup);
        type(session, R.id.editSignupEmail, "ada@example.com");
        // Two presses are needed to end the screen from the sign-up form: one leaves the form, the
        // next the session screen.
        session.onBackPressed();
        session.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, run.finish(session));
        // The email's check was queued half a second after the typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSignUpTheServerRefusesForAnotherReasonIsShownAsFailed() throws Exception {
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_signup);
        signUpPageOne(session, "ada@example.com");
        View signup = session.findViewById(R.id.buttonSignup);
        AppHost.await(signup::isEnabled);
        // A newer build is needed from now on.
        run.server.backend.minimumBuild = 2;
        // Raising the minimum build only after the form is ready lets page one and its checks
        // pass, so the refusal comes from the sign-up request itself and is shown with the general
        // failure text.
        signup.performClick();
        AppHost.await(() -> session.getString(R.string.session_signup_failed).equals(text(session, R.id.textErrorMessage)));
    }

    @Test
    public void aTakenEmailOrUsernameIsShown() throws Exception {
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.leave();
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_signup);
        type(session, R.id.editSignupEmail, "ada@example.com");
        // The email check runs on typing alone, so the taken email is flagged while still on the
        // first page.
        AppHost.await(() -> text(session, R.id.textEmailError).equals(session.getString(R.string.error_email_unavailable)));

        // A new email gets past page one, and the second page then flags the username as taken.
        signUpPageOne(session, "ada@example.org");
        AppHost.await(() -> text(session, R.id.textUsernameError).equals(session.getString(R.string.error_username_unavailable)));
    }

    @Test
    public void browseAsAVisitor() throws Exception {
        SessionActivity session = sessionScreen();
        AppRun.click(session, R.string.session_just_browse);
        assertEquals(Activity.RESULT_OK, run.finish(session));
        // A visitor gets two tabs, one fewer than a logged-in user.
        assertEquals(2, tabs(run.next(run.main.get())));
    }

    @Test
    public void logOutReturnsToTheSessionScreenForGood() throws Exception {
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.leave();
        SessionActivity session = sessionScreen();
        logIn(session, "secret1");
        run.finish(session);
        MasterActivity master = (MasterActivity) run.next(run.main.get());

        // Logout from the menu ends the master screen with RESULT_LOGOUT; the main activity then
        // returns to the session screen, and a new start does too, so the login was not kept.
        shadowOf(master).clickMenuItem(R.id.action_logout);
        assertEquals(MasterActivity.RESULT_LOGOUT, run.finish(master));
        assertTrue(run.next(run.main.get()) instanceof SessionActivity);
        assertTrue(sessionScreen() instanceof SessionActivity);
    }

    @Test
    public void pickAServer() throws Exception {
        // The ServerPicker feature is turned on before start; with it the picker is visible and
        // names localhost.
        run.server.backend.features.put("ServerPicker", true);
        SessionActivity session = sessionScreen();
        TextView picker = session.findViewById(R.id.textSelectServer);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals("localhost", picker.getText().toString());

        picker.performClick();
        // The click goes to the row that holds the stage label, not to the label itself.
        View stage = AppRun.withText(session.findViewById(R.id.viewServerList), "stage");
        ((View) stage.getParent()).performClick();
        assertEquals("stage", run.app.getCurrentServer());
        // Choosing stage changes the base URL NomApi builds its REST calls from.
        assertTrue(NomApi.getRestApiUrl("").startsWith("https://stage.dev-server.example/"));
    }

    @Test
    public void facebookLogsInALinkedUserAndSignsUpANewOne() throws Exception {
        // fbuser has no password but Facebook details, so the first Facebook press logs straight
        // into the master screen.
        run.signUp("fbuser", null, "fb@example.com", "F", "10001");
        run.leave();
        SessionActivity session = sessionScreen();
        session.findViewById(R.id.buttonFacebook).performClick();
        assertEquals(Activity.RESULT_OK, run.finish(session));
        assertTrue(run.next(run.main.get()) instanceof MasterActivity);

        // Switches the Facebook identity to one with no account; the finally block clears it so
        // later tests keep the default.
        System.setProperty("facebook.stub.id", "10002");
        try {
            // A new device with a new identity; the stand-in forgets every session, so a login
            // retried late can't bring one back.
            run.server.backend.reset();
            run.leave();
            SessionActivity other = sessionScreen();
            other.findViewById(R.id.buttonFacebook).performClick();
            // The sign-up form arrives filled from the Facebook profile, so the wait covers both
            // the field and its value.
            AppHost.await(() -> other.findViewById(R.id.editSignupEmail) != null
                    && text(other, R.id.editSignupEmail).equals("facebook.person@example.com"));
            assertEquals("Facebook Person", text(other, R.id.editName));
            // No password field, as this account will log in through Facebook.
            assertEquals(View.GONE, other.findViewById(R.id.editPassword).getVisibility());

            View next = other.findViewById(R.id.buttonSignupContinue);
            AppHost.await(next::isEnabled);
            next.performClick();
            View signup = other.findViewById(R.id.buttonSignup);
            AppHost.await(signup::isEnabled);
            signup.performClick();
            assertEquals(Activity.RESULT_OK, run.finish(other));
            assertEquals("facebook.person", run.app.getLoggedInUser().getUsername());
        } finally {
            System.clearProperty("facebook.stub.id");
        }
    }

    @Test
    public void anOldBuildIsToldToUpgrade() throws Exception {
        // Set before start, so the build check at launch already fails and the main screen shows
        // the upgrade message.
        run.server.backend.minimumBuild = 2;
        MainActivity main = run.start();
        AppHost.await(() -> main.findViewById(R.id.textUpgradeMessage) != null);
        assertTrue(text(main, R.id.textUpgradeMessage).startsWith("This version is no longer supported"));

        AppRun.click(main, R.string.upgrade_app);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The upgrade button opens the app's store page by its package name.
        assertEquals("market://details?id=com.telsatia.nom", store.getDataString());
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        SessionActivity session = sessionScreen();
        for (int link : new int[] {R.string.session_terms, R.string.session_privacy}) {
            AppRun.click(session, link);
            Intent page = shadowOf(session).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Each link's address is opened and must answer 200.
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            assertEquals(200, connection.getResponseCode());
        }
    }

    /**
     * A new process reloads the cookies the login saved, and starts in the app.
     */
    @Test
    public void aSessionSurvivesARestart() throws Exception {
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.leave();
        SessionActivity session = sessionScreen();
        logIn(session, "secret1");
        run.finish(session);
        assertTrue(run.next(run.main.get()) instanceof MasterActivity);

        // Stops the Volley queue NomApi keeps in a static field and clears the field, so the next
        // start has to build a new one as a new process would; the session can then only come from
        // the cookies saved at login.
        Field queue = NomApi.class.getDeclaredField("requestQueueInstance");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
        assertTrue(run.next(run.start()) instanceof MasterActivity);
    }
}
