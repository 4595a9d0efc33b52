/*
 * Collects signup form input in the view model's JSON object and validates each field locally as
 * it is set; for username and email it also asks the server whether the value is free. Validity
 * and availability are stored as strings under their own keys and announced through change
 * handlers, which form code subscribes to through the on...Change methods. Availability checks go
 * through a user API bound to a web socket that the constructor opens and reconnectServer
 * replaces. signup sends all stored fields, including any Facebook credentials, to the session API
 * and maps server-side input errors back onto the field validity keys.
 */
package com.telsatia.viewmodel;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomSessionApi;
import com.telsatia.service.NomUserApi;
import com.telsatia.service.NomWebSocket;
import com.telsatia.util.NomLog;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class SignupViewModel extends LocalViewModel {
    private UsernameAvailabilityChecker usernameAvailabilityChecker;
    private EmailAvailabilityChecker emailAvailabilityChecker;
    private NomWebSocket nomWebSocket;
    private NomUserApi userApi;

    /**
     * Checks run in this order and the first match wins: null or empty gives MissingRequired,
     * fewer than 3 characters gives TooShort, and any space gives InvalidFormat. For example "ab"
     * is TooShort and "a b" is InvalidFormat.
     */
    public static InputErrorCode checkUsernameValid(String username) {
        if (username == null || username.isEmpty()) return InputErrorCode.MissingRequired;
        else if (username.length() < 3) return InputErrorCode.TooShort;
        else if (username.indexOf(" ") != -1) return InputErrorCode.InvalidFormat;
        else return InputErrorCode.None;
    }

    public static InputErrorCode checkEmailValid(String email) {
        if (email == null || email.isEmpty()) return InputErrorCode.MissingRequired;
        else if (email.length() < 5) return InputErrorCode.InvalidFormat;
        else {
            int atIndex = email.indexOf("@");
            if (atIndex == -1) return InputErrorCode.InvalidFormat;
            else if (atIndex == 0) return InputErrorCode.InvalidFormat;
            else if (atIndex > (email.length() - 3)) return InputErrorCode.InvalidFormat;
            else if (email.lastIndexOf(".") < atIndex) return InputErrorCode.InvalidFormat;
            else if (email.lastIndexOf("@") != atIndex) return InputErrorCode.InvalidFormat;
            else return InputErrorCode.None;
        }
    }

    /**
     * Same order of checks as the username check, with a minimum of 6 characters.
     */
    public static InputErrorCode checkPasswordValid(String password) {
        if (password == null || password.isEmpty()) return InputErrorCode.MissingRequired;
        else if (password.length() < 6) return InputErrorCode.TooShort;
        else if (password.indexOf(" ") != -1) return InputErrorCode.InvalidFormat;
        else return InputErrorCode.None;
    }

    public static InputErrorCode checkNameValid(String name) {
        if (name == null || name.isEmpty()) return InputErrorCode.MissingRequired;
        else return InputErrorCode.None;
    }

    public enum Availability {
        unknown, available, unavailable;

        /**
         * valueOf is case-sensitive and throws on null or any unknown name. Both are caught, so a
         * missing key (which optString turns into an empty string) or a value such as "Available"
         * becomes unknown.
         */
        static Availability fromString(String value) {
            Availability availability;
            try {
                availability = valueOf(value);
            } catch(Exception e) {
                availability = unknown;
            }
            return availability;
        }
    }

    /**
     * These strings name fields in the stored JSON object and also serve as change-notification
     * keys. The four field names USERNAME, EMAIL, PASSWORD and NAME are matched against the
     * server's input-error field names in signup.
     */
    static final String SERVICE_KEY = "service_key";
    static final String SERVICE_ACCESS_TOKEN = "service_access_token";
    static final String SIGNUP_FAILURE = "signup_failure";
    static final String SERVICE = "service";
    static final String USERNAME = "username";
    static final String USERNAME_VALID = "username_valid";
    static final String USERNAME_AVAILABLE = "username_available";
    static final String EMAIL = "email";
    static final String EMAIL_VALID = "email_valid";
    static final String EMAIL_AVAILABLE = "email_available";
    static final String PASSWORD = "password";
    static final String PASSWORD_VALID = "password_valid";
    static final String NAME = "name";
    static final String NAME_VALID = "name_valid";

    /**
     * Each checker is built once and reused for every request, so each async reply reaches the
     * same instance. The socket must be set up here because setUsername and setEmail call userApi
     * straight away.
     */
    public SignupViewModel() {
        usernameAvailabilityChecker = new UsernameAvailabilityChecker();
        emailAvailabilityChecker = new EmailAvailabilityChecker();

        reconnectServer();
    }

    /**
     * Can be called again to replace the socket. The old socket is disconnected first, and a new
     * NomUserApi is bound only after connect returns without throwing.
     */
    public void reconnectServer() {
        try {
            if (nomWebSocket != null) nomWebSocket.disconnect();
            nomWebSocket = new NomWebSocket();
            nomWebSocket.connect();
            userApi = new NomUserApi(nomWebSocket);
        } catch(IOException e) {
            // If connect throws, userApi keeps its previous value; on the first call there is none,
            // and the checks take the plain request path.
            e.printStackTrace();
            if (userApi == null) {
                userApi = new NomUserApi(null);
            }
        }
    }

    /**
     * Replies that no longer match the current username are dropped. A reply for "bob" that
     * arrives after the field changed to "bobby" changes nothing.
     */
    class UsernameAvailabilityChecker implements NomUserApi.AvailableResponse {
        @Override
        public void onResponse(boolean available, String attempted) {
            if (attempted.equals(getUsername())) {
                if (available) setUsernameAvailability(Availability.available);
                else setUsernameAvailability(Availability.unavailable);
            }
        }
    }

    public void setUsername(String username) {
        // updateObject returns the previous value, which the code below compares with the new one
        // to decide whether a server check is needed.
        String old = updateObject(USERNAME, username);

        InputErrorCode validity = checkUsernameValid(username);
        setUsernameValid(validity);
        // A valid value that changed is marked unknown and sent for checking. A valid value that
        // did not change re-announces its stored availability without a new request. An invalid
        // value is marked unavailable at once, with no request. Every path ends with a
        // USERNAME_AVAILABLE notification.
        if (validity == InputErrorCode.None) {
            if (username == null || !username.equals(old)) {
                setUsernameAvailability(Availability.unknown);
                NomLog.d("SignupViewModel", "checking username");
                userApi.checkUsername(username, usernameAvailabilityChecker, null);
            }
            else {
                notifyChangeHandlers(USERNAME_AVAILABLE); // Report current availability
            }
        }
        else setUsernameAvailability(Availability.unavailable);

        notifyUpdate(false);
    }

    /**
     * optString returns an empty string when the key is missing, so the availability checker
     * compares against "" before any username is set.
     */
    public String getUsername() {
        return object.optString(USERNAME);
    }

    void setUsernameAvailability(Availability availability) {
        // Notifies every time, even when the value is unchanged, so listeners always get a call
        // after setUsername.
        updateObject(USERNAME_AVAILABLE, availability.toString());
        notifyChangeHandlers(USERNAME_AVAILABLE);
    }

    public Availability getUsernameAvailability() {
        return Availability.fromString(object.optString(USERNAME_AVAILABLE));
    }

    void setUsernameValid(InputErrorCode validity) {
        // Stores the code without notifying. Listeners learn of it through the availability
        // notification in setUsername, or through SIGNUP_FAILURE after signup.
        updateObject(USERNAME_VALID, validity.toString());
    }

    public InputErrorCode getUsernameValid() {
        return InputErrorCode.fromString(object.optString(USERNAME_VALID));
    }
    
    public void onUsernameAvailabilityChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, USERNAME_AVAILABLE, listener, callOnSetup);
    }

    /**
     * Drops stale replies the same way the username checker does, comparing against the current
     * email.
     */
    class EmailAvailabilityChecker implements NomUserApi.AvailableResponse {
        @Override
        public void onResponse(boolean available, String attempted) {
            if (attempted.equals(getEmail())) {
                if (available) setEmailAvailability(Availability.available);
                else setEmailAvailability(Availability.unavailable);
            }
        }
    }

    /**
     * Follows the same branches as setUsername, using the email check and the email availability
     * key.
     */
    public void setEmail(String email) {
        String old = updateObject(EMAIL, email);

        InputErrorCode validity = checkEmailValid(email);
        setEmailValid(validity);
        if (validity == InputErrorCode.None) {
            if (email == null || !email.equals(old)) {
                setEmailAvailability(Availability.unknown);
                NomLog.d("SignupViewModel", "checking email");
                userApi.checkEmail(email, emailAvailabilityChecker, null);
            }
            else {
                notifyChangeHandlers(EMAIL_AVAILABLE); // Report current availability
            }
        }
        else setEmailAvailability(Availability.unavailable);

        notifyUpdate(false);
    }

    public String getEmail() {
        return object.optString(EMAIL);
    }

    void setEmailAvailability(Availability availability) {
        updateObject(EMAIL_AVAILABLE, availability.toString());
        notifyChangeHandlers(EMAIL_AVAILABLE);
    }

    public Availability getEmailAvailability() {
        return Availability.fromString(object.optString(EMAIL_AVAILABLE));
    }

    void setEmailValid(InputErrorCode validity) {
        updateObject(EMAIL_VALID, validity.toString());
    }

    public InputErrorCode getEmailValid() {
        return InputErrorCode.fromString(object.optString(EMAIL_VALID));
    }

    public void onEmailAvailabilityChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, EMAIL_AVAILABLE, listener, callOnSetup);
    }

    /**
     * A password gets only a local check, with no server request; setPasswordValid notifies
     * PASSWORD_VALID.
     */
    public void setPassword(String password) {
        updateObject(PASSWORD, password);
        setPasswordValid(checkPasswordValid(password));

        notifyUpdate(false);
    }

    public String getPassword() {
        // Unlike the other getters, this returns null for a missing key, which lets
        // getPasswordValid tell a password that was never set apart from an empty one.
        return object.optString(PASSWORD, null);
    }

    void setPasswordValid(InputErrorCode validity) {
        updateObject(PASSWORD_VALID, validity.toString());
        notifyChangeHandlers(PASSWORD_VALID);
    }

    public InputErrorCode getPasswordValid() {
        // With a service login and no password, the password counts as valid. getService gives an
        // empty string when no service is stored.
        if (getPassword() == null && !getService().isEmpty()) {
            return InputErrorCode.None;
        }
        else return InputErrorCode.fromString(object.optString(PASSWORD_VALID));
    }

    public void onPasswordValidChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, PASSWORD_VALID, listener, callOnSetup);
    }

    /**
     * A name is only required to be non-empty; setNameValid notifies NAME_VALID.
     */
    public void setName(String name) {
        updateObject(NAME, name);
        setNameValid(checkNameValid(name));

        notifyUpdate(false);
    }

    public String getName() {
        return object.optString(NAME);
    }

    void setNameValid(InputErrorCode validity) {
        updateObject(NAME_VALID, validity.toString());
        notifyChangeHandlers(NAME_VALID);
    }

    public InputErrorCode getNameValid() {
        return InputErrorCode.fromString(object.optString(NAME_VALID));
    }

    public void onNameValidChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, NAME_VALID, listener, callOnSetup);
    }

    /**
     * Stores service code "F" with the user id as service key and the token, without notifying.
     * Once a service is stored, getPasswordValid treats a missing password as valid.
     */
    public void setFacebookAuth(String accessToken, String userId) {
        updateObject(SERVICE, "F");
        updateObject(SERVICE_KEY, userId);
        updateObject(SERVICE_ACCESS_TOKEN, accessToken);
    }

    public String getService() {
        return object.optString(SERVICE);
    }

    public String getServiceKey() {
        return object.optString(SERVICE_KEY);
    }

    public String getServiceAccessToken() {
        return object.optString(SERVICE_ACCESS_TOKEN);
    }

    public void onSignupFailure(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, SIGNUP_FAILURE, listener, callOnSetup);
    }

    /**
     * Reads every field at call time, so any setter must run before this call. Either callback may
     * be null. A transport failure goes straight to errorResponse.
     */
    public void signup(final NomSessionApi.SessionResponse sessionResponse,
                       final NomApi.NomErrorResponse errorResponse) {
        NomSessionApi sessionApi = new NomSessionApi();
        sessionApi.signup(getUsername(), getPassword(), getEmail(), getName(), getService(),
                          getServiceKey(), getServiceAccessToken(),
                          new NomSessionApi.SessionResponse() {
                              @Override
                              public void onResponse(boolean success, JSONObject session, JSONObject streams, JSONObject event) {
                                  if (success) {
                                      if (sessionResponse != null) {
                                          sessionResponse.onResponse(success, session, streams, event);
                                      }
                                  }
                                  else {
                                      // Input errors from the server are shown on the matching
                                      // fields and SIGNUP_FAILURE is notified. Other failures with
                                      // success false go to the caller's callback.
                                      ErrorViewModel error = new ErrorViewModel(event);
                                      if (error.isInputError()) {
                                          for (Map.Entry<String, ErrorViewModel.InputErrorField>
                                                  field : error.getInputErrorFields().entrySet()) {
                                              String name = field.getKey();
                                              ErrorViewModel.InputErrorField fieldError = field.getValue();
                                              // Field names other than the four handled here are
                                              // ignored. The username and email setters store
                                              // quietly, while the password and name setters also
                                              // fire their own keys.
                                              switch(name) {
                                                  case USERNAME:
                                                      setUsernameValid(fieldError.errorCode);
                                                      break;
                                                  case EMAIL:
                                                      setEmailValid(fieldError.errorCode);
                                                      break;
                                                  case PASSWORD:
                                                      setPasswordValid(fieldError.errorCode);
                                                      break;
                                                  case NAME:
                                                      setNameValid(fieldError.errorCode);
                                                      break;
                                              }
                                          }
                                          // Fired once, after all field codes have been applied,
                                          // so listeners can read every validity value together.
                                          notifyChangeHandlers(SIGNUP_FAILURE);
                                      }
                                      else if (sessionResponse != null) {
                                          sessionResponse.onResponse(success, session, streams, event);
                                      }
                                  }
                              }
                          },
                          new NomApi.NomErrorResponse() {
                              @Override
                              public void onErrorResponse(NomApiError error) {
                                  if (errorResponse != null) {
                                      errorResponse.onErrorResponse(error);
                                  }
                              }
                          });
    }
}
