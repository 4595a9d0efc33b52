/*
 * Checks which activity MainActivity starts first in three cases: with no session, after a sign-up
 * whose session cookies are cleared, and after NomApplication.login. firstScreen builds a fresh
 * MainActivity each time and waits until it starts another activity, returning that activity's
 * class name. SessionRecorder turns the app's session callbacks into a string the tests compare;
 * SessionRulesTest reuses it.
 */
package com.telsatia.nom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telsatia.nom.session.SessionActivity;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomSessionApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AppHost;

/**
 * The start against the backend stand-in: without a session MainActivity lands on the session
 * screen; once logged in, a new start goes straight to MasterActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private NomApplication app;

    @Before
    public void setUp() throws Exception {
        app = (NomApplication) RuntimeEnvironment.getApplication();
        AppHost.useStandIn(app);
    }

    private String firstScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls with peek, which leaves the intent queued, because MainActivity may decide only
        // after an asynchronous session check.
        AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startsOnTheSessionScreenThenInTheAppOnceLoggedIn() {
        assertEquals(SessionActivity.class.getName(), firstScreen());

        boolean[] done = new boolean[1];
        new NomSessionApi().signup("ada", "secret1", "ada@example.com", "Ada", null, null, null,
                (success, user, features, response) -> done[0] = true, error -> { });
        // Waits only for the sign-up callback; its outcome is not checked here.
        AppHost.await(() -> done[0]);
        // A fresh device: the sign-up's session is not kept.
        NomApi.getCookieManager().getCookieStore().removeAll();
        assertEquals(SessionActivity.class.getName(), firstScreen());

        SessionRecorder login = new SessionRecorder();
        app.login("ada", "secret1", login);
        AppHost.await(() -> login.result != null);
        assertEquals("valid", login.result);

        // After the login, the same start skips the session screen.
        assertEquals(MasterActivity.class.getName(), firstScreen());
    }

    /**
     * Records which way a session call ended.
     */
    static class SessionRecorder implements NomApplication.SessionListener {
        /**
         * Null until a callback fires; a later callback overwrites an earlier one.
         */
        String result;

        @Override
        public void onValidSession() {
            result = "valid";
        }

        @Override
        public void onInvalidSession() {
            result = "invalid";
        }

        @Override
        public void onNetworkError() {
            result = "network";
        }

        @Override
        public void onUpgradeRequired(String message, android.net.Uri uri) {
            result = "upgrade";
        }
    }
}
