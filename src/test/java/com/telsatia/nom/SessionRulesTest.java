/*
 * Checks the backend's sign-up and login rules through NomSessionApi, NomUserApi and
 * NomApplication.login under Robolectric. setUp points the app at the backend through AppHost. The
 * signup and login helpers turn each callback API into a blocking call by polling with
 * AppHost.await, returning the raw reply or the SessionRecorder outcome. Every test first signs
 * Ada up, because the taken-name, password and session checks all need an existing account.
 */
package com.telsatia.nom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telsatia.service.NomSessionApi;
import com.telsatia.service.NomUserApi;
import com.telsatia.viewmodel.ErrorViewModel;
import com.telsatia.viewmodel.InputErrorCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.AppHost;

/**
 * The backend stand-in's rules that the session jobs rest on, through the app's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private NomApplication app;

    @Before
    public void setUp() throws Exception {
        app = (NomApplication) RuntimeEnvironment.getApplication();
        AppHost.useStandIn(app);
    }

    private JSONObject signup(String username, String password, String email, String name) {
        JSONObject[] reply = new JSONObject[1];
        // Keeps the full response rather than the user, so a refused sign-up's errors can be read.
        new NomSessionApi().signup(username, password, email, name, null, null, null,
                (success, user, features, response) -> reply[0] = response, error -> { });
        AppHost.await(() -> reply[0] != null);
        return reply[0];
    }

    private String login(String username, String password) {
        StartTest.SessionRecorder login = new StartTest.SessionRecorder();
        app.login(username, password, login);
        // SessionRecorder sets result from whichever callback fires, so non-null means the login
        // ended, whether it succeeded or not.
        AppHost.await(() -> login.result != null);
        return login.result;
    }

    @Test
    public void signupChecksEachFieldAndTakenNames() {
        // Takes the username ada, so the next sign-up collides with it.
        signup("ada", "secret1", "ada@example.com", "Ada");

        // Each field breaks a different rule: the username is taken, the e-mail is malformed, the
        // password is null, and the name is empty.
        JSONObject reply = signup("ada", null, "not-an-email", "");
        assertFalse(reply.optBoolean("success"));
        // ErrorViewModel turns the reply into per-field errors keyed by field name.
        Map<String, ErrorViewModel.InputErrorField> fields = new ErrorViewModel(reply).getInputErrorFields();
        assertEquals(InputErrorCode.ValidationError, fields.get("username").errorCode);
        assertEquals(InputErrorCode.InvalidFormat, fields.get("email").errorCode);
        assertEquals(InputErrorCode.MissingRequired, fields.get("password").errorCode);
        assertEquals(InputErrorCode.MissingRequired, fields.get("name").errorCode);
    }

    @Test
    public void aWrongPasswordIsRefused() {
        signup("ada", "secret1", "ada@example.com", "Ada");
        // The wrong password is refused first, and the right one is still accepted afterwards.
        assertEquals("invalid", login("ada", "secret2"));
        assertEquals("valid", login("ada", "secret1"));
    }

    /**
     * The socket the login opens carries the session: a user's e-mail, which only that user is
     * shown, comes back over it.
     */
    @Test
    public void theLoginsSocketCarriesItsSession() {
        signup("ada", "secret1", "ada@example.com", "Ada");
        assertEquals("valid", login("ada", "secret1"));
        JSONObject[] user = new JSONObject[1];
        // Asks for the logged-in user's own record; the e-mail check passes only if this request
        // carries Ada's session.
        new NomUserApi().user(app.getCurrentUserId(), (success, json, response) -> user[0] = json, error -> { });
        AppHost.await(() -> user[0] != null);
        assertEquals("ada@example.com", user[0].optString("email"));
    }
}
