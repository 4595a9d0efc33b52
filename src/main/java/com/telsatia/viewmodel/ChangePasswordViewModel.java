/*
 * Holds a change-password form as keys in a local JSON object. Each setter stores its value,
 * computes an InputErrorCode, stores that code's name under the matching _valid key, notifies that
 * key's listeners and then calls notifyUpdate(false). changePassword rechecks the stored values
 * locally and sends the request only when they are complete and consistent. On a rejected request,
 * it copies the server's per-field errors back onto the validity keys before reporting failure.
 * OnUiChangePasswordListener moves both outcomes onto the UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomApiError;
import com.telsatia.service.NomSessionApi;

import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordViewModel extends LocalViewModel {

    /**
     * Each value key pairs with a _VALID key that holds the name of an InputErrorCode.
     */
    static final String PASSWORD_CURRENT = "password_current";
    static final String PASSWORD_CURRENT_VALID = "password_current_valid";
    static final String PASSWORD_NEW = "password_new";
    static final String PASSWORD_NEW_VALID = "password_new_valid";
    static final String PASSWORD_RETYPE = "password_retype";
    static final String PASSWORD_RETYPE_VALID = "password_retype_valid";
    static final String CHANGE_PASSWORD_FAILURE = "change_password_failure";

    /**
     * Applies the same rules as signup, so both forms accept and reject the same passwords.
     */
    public static InputErrorCode checkPasswordValid(String password) {
        return SignupViewModel.checkPasswordValid(password);
    }

    /**
     * The current password is checked only for presence: null or "" gives MissingRequired, and
     * anything else gives None.
     */
    public void setPasswordCurrent(String password) {
        updateObject(PASSWORD_CURRENT, password);
        InputErrorCode errorCode = InputErrorCode.None;
        if (password == null || password.isEmpty()) {
            errorCode = InputErrorCode.MissingRequired;
        }
        setPasswordCurrentValid(errorCode);
        notifyUpdate(false);
    }

    public String getPasswordCurrent() {
        // The null fallback makes an absent key return null instead of an empty string, and
        // changePassword relies on that null.
        return object.optString(PASSWORD_CURRENT, null);
    }

    void setPasswordCurrentValid(InputErrorCode validity) {
        // The code is stored by name so that getPasswordCurrentValid can parse it back with
        // fromString.
        updateObject(PASSWORD_CURRENT_VALID, validity.toString());
        notifyChangeHandlers(PASSWORD_CURRENT_VALID);
    }

    public InputErrorCode getPasswordCurrentValid() {
        return InputErrorCode.fromString(object.optString(PASSWORD_CURRENT_VALID));
    }

    public void onPasswordCurrentValidChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, PASSWORD_CURRENT_VALID, listener, callOnSetup);
    }

    public void setPasswordNew(String password) {
        updateObject(PASSWORD_NEW, password);
        InputErrorCode errorCode = ChangePasswordViewModel.checkPasswordValid(password);
        setPasswordNewValid(errorCode);

        // Checks the retype against the new password only when the new password is itself valid; a
        // retype marked Mismatch is cleared here once they match again.
        if (errorCode == InputErrorCode.None) {
            String retypePassword = getPasswordRetype();
            if (retypePassword != null && !retypePassword.equals(password)) {
                setPasswordRetypeValid(InputErrorCode.Mismatch);
            }
            else if (retypePassword != null) {
                setPasswordRetypeValid(InputErrorCode.None);
            }
        }

        notifyUpdate(false);
    }

    public String getPasswordNew() {
        return object.optString(PASSWORD_NEW, null);
    }

    void setPasswordNewValid(InputErrorCode validity) {
        updateObject(PASSWORD_NEW_VALID, validity.toString());
        notifyChangeHandlers(PASSWORD_NEW_VALID);
    }

    public InputErrorCode getPasswordNewValid() {
        return InputErrorCode.fromString(object.optString(PASSWORD_NEW_VALID));
    }

    public void onPasswordNewValidChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, PASSWORD_NEW_VALID, listener, callOnSetup);
    }

    public void setPasswordRetype(String password) {
        updateObject(PASSWORD_RETYPE, password);
        // The retype is checked with the same rules and then compared with the new password, and a
        // mismatch overrides the rule result. For example, new "abc12345" with retype "abc1234"
        // gives Mismatch. With no new password stored, only the rule result is kept.
        InputErrorCode errorCode = ChangePasswordViewModel.checkPasswordValid(password);

        String new_password = getPasswordNew();
        if (new_password != null && !password.equals(new_password)) {
            errorCode = InputErrorCode.Mismatch;
        }
        setPasswordRetypeValid(errorCode);

        notifyUpdate(false);
    }

    public String getPasswordRetype() {
        return object.optString(PASSWORD_RETYPE, null);
    }

    void setPasswordRetypeValid(InputErrorCode validity) {
        updateObject(PASSWORD_RETYPE_VALID, validity.toString());
        notifyChangeHandlers(PASSWORD_RETYPE_VALID);
    }

    public InputErrorCode getPasswordRetypeValid() {
        return InputErrorCode.fromString(object.optString(PASSWORD_RETYPE_VALID));
    }

    public void onPasswordRetypeValidChange(Object group, OnChangeListener listener, boolean callOnSetup) {
        onKeyChange(group, PASSWORD_RETYPE_VALID, listener, callOnSetup);
    }

    /**
     * The local precheck fails without a request when the current or new password is missing or
     * the retype differs. The validity codes are not consulted here.
     */
    public void changePassword(final OnChangePasswordListener listener) {
        NomSessionApi sessionApi = new NomSessionApi();
        String oldPassword = getPasswordCurrent();
        String newPassword = getPasswordNew();
        String retypePassword = getPasswordRetype();

        if (
                oldPassword == null ||
                newPassword == null ||
                !newPassword.equals(retypePassword)
                ) {
            if (listener != null) {
                listener.onChangePasswordFailed();
            }
        }

        else {
            // The first callback handles a server answer, whether success or rejection, and the
            // second handles a failed request; each path calls the listener once when it is
            // non-null.
            sessionApi.changePassword(
                    oldPassword,
                    newPassword,
                    new NomSessionApi.UserResponse() {
                        @Override
                        public void onResponse(boolean success, JSONObject user, JSONObject response) {
                            if (success) {
                                if (listener != null) {
                                    listener.onChangePassword();
                                }
                            }
                            else {
                                // Only input errors are mapped. old_password and new_password set
                                // their own validity keys, other field names are ignored, and the
                                // retype validity is left unchanged.
                                ErrorViewModel errorViewModel = new ErrorViewModel(response);
                                if (errorViewModel.isInputError()) {
                                    Map<String, ErrorViewModel.InputErrorField> errorFields = errorViewModel.getInputErrorFields();
                                    for (Map.Entry<String, ErrorViewModel.InputErrorField> field : errorFields.entrySet()) {
                                        String fieldName = field.getKey();
                                        ErrorViewModel.InputErrorField fieldError = field.getValue();
                                        InputErrorCode errorCode = fieldError.errorCode;
                                        switch (fieldName) {
                                            case "old_password":
                                                // The server's generic ValidationError on the old
                                                // password is shown as Wrong.
                                                if (errorCode == InputErrorCode.ValidationError) {
                                                    errorCode = InputErrorCode.Wrong;
                                                }
                                                setPasswordCurrentValid(errorCode);
                                                break;
                                            case "new_password":
                                                setPasswordNewValid(errorCode);
                                                break;
                                        }
                                    }
                                }
                                // Failure is reported after the field flags are set, so listeners
                                // that read the validity codes see the server's verdict.
                                if (listener != null) {
                                    listener.onChangePasswordFailed();
                                }
                            }
                        }
                    },
                    new NomApi.NomErrorResponse() {
                        @Override
                        public void onErrorResponse(NomApiError error) {
                            if (listener != null) {
                                listener.onChangePasswordFailed();
                            }
                        }
                    }
            );
        }
    }

    public interface OnChangePasswordListener {
        void onChangePassword();
        void onChangePasswordFailed();
    }

    /**
     * Each callback is reposted through runOnUiThread, so subclasses implement the onUi versions
     * and can touch views directly.
     */
    public static abstract class OnUiChangePasswordListener extends OnUiListener implements OnChangePasswordListener {
        protected OnUiChangePasswordListener(Activity activity) {
            super(activity);
        }
        @Override public void onChangePassword() {
            runOnUiThread(new Runnable() { @Override public void run() { onUiChangePassword(); } });
        }
        @Override public void onChangePasswordFailed() {
            runOnUiThread(new Runnable() { @Override public void run() { onUiChangePasswordFailed(); } });
        }
        public abstract void onUiChangePassword();
        public abstract void onUiChangePasswordFailed();
    }
}
