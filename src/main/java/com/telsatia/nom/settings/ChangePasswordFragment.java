/*
 * Runs a three-field change-password form: current, new and retyped password. Edits are pushed
 * into a ChangePasswordViewModel while typing, at most once per 500 ms per field, and at once when
 * a field loses focus. The model calls back through onChange, registered in configureView, which
 * reruns refreshInputChecks on the UI thread. A field shows its valid or error indicator only
 * after it has had focus and while its text still equals the value the model last received. The
 * submit button is enabled only when all three fields pass, and submitting checks the model's
 * validity codes again before asking it to change the password.
 */
package com.telsatia.nom.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsatia.nom.R;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.ChangePasswordViewModel;
import com.telsatia.viewmodel.InputErrorCode;
import com.telsatia.viewmodel.NomViewModel;

/**
 * Serves as the focus listener, text watcher and view-model change listener for all three fields,
 * so each callback tells the fields apart by comparing the view with the field references.
 */
public class ChangePasswordFragment extends Fragment implements View.OnFocusChangeListener, NomViewModel.OnChangeListener, TextWatcher {

    // Control references
    private TextView textPasswordCurrentError;
    private EditText editPasswordCurrent;
    private ImageView imagePasswordCurrentStatus;
    private TextView textPasswordNewError;
    private EditText editPasswordNew;
    private ImageView imagePasswordNewStatus;
    private TextView textPasswordRetypeError;
    private EditText editPasswordRetype;
    private ImageView imagePasswordRetypeStatus;
    private TextView textErrorMessage;
    private View buttonChangePassword;

    // UI State
    private boolean editedPasswordCurrent;
    /**
     * The edited flags turn true the first time their field gains focus and stay true until the
     * view is rebuilt; until then refreshInputPassword keeps that field's indicators hidden.
     */
    private boolean editedPasswordNew;
    private boolean editedPasswordRetype;
    /**
     * Each pending flag is true while a delayed push of that field's text to the model is posted
     * and has not yet run; afterTextChanged posts no second push meanwhile.
     */
    private boolean pendingPasswordCurrentCheck;
    private boolean pendingPasswordNewCheck;
    private boolean pendingPasswordRetypeCheck;
    /**
     * The last field to gain focus, which afterTextChanged treats as the source of every text
     * change; it stays set after that field loses focus, and while it is null text changes are
     * ignored.
     */
    private EditText editCurrent;

    // Model
    private ChangePasswordViewModel changePasswordViewModel;


    // Use this factory method to create a new instance of
    // this fragment.
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds each field to this fragment's listeners, hides its status icon, clears its error text
     * and resets its edited and pending flags, so a rebuilt view starts with no indicators.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Password Text Entry (Current)
        editPasswordCurrent = (EditText) view.findViewById(R.id.editPasswordCurrent);
        editPasswordCurrent.setOnFocusChangeListener(this);
        editPasswordCurrent.addTextChangedListener(this);

        imagePasswordCurrentStatus = (ImageView) view.findViewById(R.id.imagePasswordCurrentStatus);
        imagePasswordCurrentStatus.setVisibility(View.GONE);

        textPasswordCurrentError = (TextView)view.findViewById(R.id.textPasswordCurrentError);
        textPasswordCurrentError.setText("");

        pendingPasswordCurrentCheck = false;
        editedPasswordCurrent = false;


        // Password Text Entry (New)
        editPasswordNew = (EditText) view.findViewById(R.id.editPasswordNew);
        editPasswordNew.setOnFocusChangeListener(this);
        editPasswordNew.addTextChangedListener(this);

        imagePasswordNewStatus = (ImageView) view.findViewById(R.id.imagePasswordNewStatus);
        imagePasswordNewStatus.setVisibility(View.GONE);

        textPasswordNewError = (TextView)view.findViewById(R.id.textPasswordNewError);
        textPasswordNewError.setText("");

        pendingPasswordNewCheck = false;
        editedPasswordNew = false;


        // Password Retype Entry
        editPasswordRetype = (EditText) view.findViewById(R.id.editPasswordRetype);
        editPasswordRetype.setOnFocusChangeListener(this);
        editPasswordRetype.addTextChangedListener(this);

        imagePasswordRetypeStatus = (ImageView) view.findViewById(R.id.imagePasswordRetypeStatus);
        imagePasswordRetypeStatus.setVisibility(View.GONE);

        textPasswordRetypeError = (TextView)view.findViewById(R.id.textPasswordRetypeError);
        textPasswordRetypeError.setText("");

        pendingPasswordRetypeCheck = false;
        editedPasswordRetype = false;


        textErrorMessage = (TextView)view.findViewById(R.id.textErrorMessage);

        //
        // ChangePassword
        //
        buttonChangePassword = view.findViewById(R.id.buttonChangePassword);
        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        // No field has focus yet, so text changes before the first focus match no branch in
        // afterTextChanged.
        editCurrent = null;

        // A new model is made for each view, so values from an earlier view are not carried over;
        // configureView then gives it this fragment's handlers before any edit reaches it.
        changePasswordViewModel = new ChangePasswordViewModel();
        configureView();

        return view;
    }

    /**
     * Clears the model's handlers and registers this fragment for validity changes of all three
     * fields, then refreshes once; with every edited flag still false, that hides all indicators
     * and disables the button.
     */
    void configureView()
    {
        changePasswordViewModel.resetChangeHandlers(this);
        changePasswordViewModel.onPasswordCurrentValidChange(this, this, false);
        changePasswordViewModel.onPasswordNewValidChange(this, this, false);
        changePasswordViewModel.onPasswordRetypeValidChange(this, this, false);

        refreshInputChecks();
    }

    void refreshInputChecks()
    {
        // A refresh posted just before the fragment was let go finds it detached.
        if (!isAdded())
        {
            return;
        }
        // All three refreshes run before the result is tested, so every field's indicators are
        // updated even when an earlier field fails.
        boolean passwordCurrentValid = refreshInputPasswordCurrent();
        boolean passwordNewValid = refreshInputPasswordNew();
        boolean passwordRetypeValid = refreshInputPasswordRetype();

        // For example, with current and new valid but the retype field holding text the model has
        // not received yet, the third result is false and the button stays disabled on the
        // inactive background.
        if (passwordCurrentValid && passwordNewValid && passwordRetypeValid)
        {
            buttonChangePassword.setEnabled(true);
            buttonChangePassword.setBackgroundResource(R.drawable.button_action_rounded_rect);
        }
        else
        {
            buttonChangePassword.setEnabled(false);
            buttonChangePassword.setBackgroundResource(R.drawable.button_inactive_rounded_rect);
        }
    }

    /**
     * Reads the live field text, which can be ahead of the model's value while a delayed push is
     * pending.
     */
    public String getPasswordCurrent()
    {
        return editPasswordCurrent.getText().toString();
    }

    public String getPasswordNew()
    {
        return editPasswordNew.getText().toString();
    }

    public String getPasswordRetype()
    {
        return editPasswordRetype.getText().toString();
    }

    boolean refreshInputPasswordCurrent()
    {
        String currentPassword = getPasswordCurrent();
        // True only when the model holds exactly the text shown, so a validity code computed for
        // older text is never displayed against newer text.
        boolean passwordMatched = currentPassword.equals(changePasswordViewModel.getPasswordCurrent());
        InputErrorCode inputErrorCode = changePasswordViewModel.getPasswordCurrentValid();
        return refreshInputPassword(editedPasswordCurrent, passwordMatched, inputErrorCode, editPasswordCurrent, imagePasswordCurrentStatus, textPasswordCurrentError);
    }

    boolean refreshInputPasswordNew()
    {
        String newPassword = getPasswordNew();
        boolean passwordMatched = newPassword.equals(changePasswordViewModel.getPasswordNew());
        InputErrorCode inputErrorCode = changePasswordViewModel.getPasswordNewValid();
        return refreshInputPassword(editedPasswordNew, passwordMatched, inputErrorCode, editPasswordNew, imagePasswordNewStatus, textPasswordNewError);
    }

    boolean refreshInputPasswordRetype()
    {
        String retypePassword = getPasswordRetype();
        boolean passwordMatched = retypePassword.equals(changePasswordViewModel.getPasswordRetype());
        InputErrorCode inputErrorCode = changePasswordViewModel.getPasswordRetypeValid();
        return refreshInputPassword(editedPasswordRetype, passwordMatched, inputErrorCode, editPasswordRetype, imagePasswordRetypeStatus, textPasswordRetypeError);
    }


    /**
     * Shared by the three fields. When the field has had focus and the model has caught up with
     * its text, it shows the valid icon for InputErrorCode.None, or else the invalid icon, the
     * error color and a message chosen from the code; it returns true only in the None case.
     * Otherwise it restores the default color, hides the icon, clears the message and returns
     * false.
     */
    boolean refreshInputPassword(boolean editedPassword, boolean passwordMatched, InputErrorCode inputErrorCode,
                                 TextView editPassword, ImageView imagePasswordStatus, TextView textPasswordError)
    {
        boolean result = false;

        int colorDefault = getResources().getColor(R.color.white);
        int colorError = getResources().getColor(R.color.ucla_gold);
        // Default and success are both white, so a valid field is set apart from an untouched one
        // only by its icon.
        int colorSuccess = getResources().getColor(R.color.white);
        getPasswordCurrent();

        // If edited and password matches 'live' value, let's check that password and indicate success or error
        if (editedPassword && passwordMatched)
        {
            // Indicate Success or Failure
            if (inputErrorCode == InputErrorCode.None )
            {
                // Update the text color to the success color
                editPassword.setTextColor(colorSuccess);

                // Show a success indicator
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_valid);

                // Hide last error (if any)
                textPasswordError.setText("");

                // Mark overall input form modal as valid
                result = true;
            }
            else
            {
                // Update the text color to the error color
                editPassword.setTextColor(colorError);

                // Show an invalid password indicator
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);

                // Show last password error message
                if (inputErrorCode == InputErrorCode.MissingRequired)
                {
                    textPasswordError.setText(R.string.session_password_required);
                }
                else if (inputErrorCode == InputErrorCode.TooShort)
                {
                    textPasswordError.setText(R.string.session_password_tooshort);
                }
                else if (inputErrorCode == InputErrorCode.Mismatch)
                {
                    textPasswordError.setText(R.string.session_password_mismatch);
                }
                else if (inputErrorCode == InputErrorCode.Wrong)
                {
                    textPasswordError.setText(R.string.password_wrong);
                }
                else
                {
                    textPasswordError.setText(R.string.session_password_invalid);
                }
            }
        }
        else
        {
            // Reset any error indicators
            editPassword.setTextColor(colorDefault);
            imagePasswordStatus.setVisibility(View.GONE);
            imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
            textPasswordError.setText("");
        }

        return result;
    }

    /**
     * The view model may call this off the main thread, so the UI work is posted to it. The
     * handlers are reset at detach, when getActivity() becomes null.
     */
    @Override
    public void onChange()
    {
        // Each model change posts its own refresh, and each refresh reads the latest state when it
        // runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshInputChecks();
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes this fragment's handlers from the model so no further onChange calls arrive once
        // it has no activity.
        changePasswordViewModel.resetChangeHandlers(this);
    }

    //
    // TextWatcher
    //

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Acts on the field held in editCurrent. It clears the form-wide error, returns that field to
     * the default color and posts a push of its text to the model 500 ms ahead, unless a push is
     * already posted. The posted task reads the text when it runs: edits at 0, 200 and 450 ms give
     * one push at about 500 ms that carries all three, and an edit at 600 ms posts the next push
     * for about 1100 ms.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Reset any previous error message
        if (textErrorMessage.getText().length() > 0) {
            textErrorMessage.setText("");
        }

        int colorDefault = getResources().getColor(R.color.white);

        if (editCurrent == editPasswordCurrent)
        {
            // Update the text color to the default color
            editPasswordCurrent.setTextColor(colorDefault);

            if (!pendingPasswordCurrentCheck)
            {
                NomLog.d("ChangePasswordFragment", "Checking current password");
                pendingPasswordCurrentCheck = true;

                editPasswordCurrent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NomLog.d("ChangePasswordFragment", "Setting current password");
                        // Cleared before the push so the next edit to this field can post a new
                        // one.
                        pendingPasswordCurrentCheck = false;
                        changePasswordViewModel.setPasswordCurrent(getPasswordCurrent());

                    }
                }, 500);
            }
        }
        else if (editCurrent == editPasswordNew)
        {
            // Update the text color to the default color
            editPasswordNew.setTextColor(colorDefault);

            if (!pendingPasswordNewCheck)
            {
                NomLog.d("ChangePasswordFragment", "Checking new password");
                pendingPasswordNewCheck = true;

                editPasswordNew.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NomLog.d("ChangePasswordFragment", "Setting new password");
                        pendingPasswordNewCheck = false;
                        changePasswordViewModel.setPasswordNew(getPasswordNew());

                    }
                }, 500);
            }
        }
        else if (editCurrent == editPasswordRetype)
        {
            // Update the text color to the default color
            editPasswordRetype.setTextColor(colorDefault);

            if (!pendingPasswordRetypeCheck)
            {
                NomLog.d("ChangePasswordFragment", "Checking retype password");
                pendingPasswordRetypeCheck = true;

                editPasswordRetype.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NomLog.d("ChangePasswordFragment", "Setting retype password");
                        pendingPasswordRetypeCheck = false;
                        changePasswordViewModel.setPasswordRetype(getPasswordRetype());

                    }
                }, 500);
            }
        }
    }

    /**
     * Gaining focus marks the field as edited, so its indicators may show from then on, and makes
     * it the target of afterTextChanged.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus)
        {
            // Remember the 'current' edit content
            if (v instanceof EditText)
            {
                editCurrent = (EditText)v;
            }

            // Track entry so that we show errors appropriately
            if (v == editPasswordCurrent)
            {
                editedPasswordCurrent = true;
            }
            else if (v == editPasswordNew)
            {
                editedPasswordNew = true;
            }
            else if (v == editPasswordRetype)
            {
                editedPasswordRetype = true;
            }
        }
        else
        {
            // Losing focus pushes the text to the model at once and refreshes right away; a
            // delayed push that is still pending runs later and sends the same text again.
            if (v == editPasswordCurrent)
            {
                changePasswordViewModel.setPasswordCurrent(getPasswordCurrent());
            }
            else if (v == editPasswordNew)
            {
                changePasswordViewModel.setPasswordNew(getPasswordNew());
            }
            else if (v == editPasswordRetype)
            {
                changePasswordViewModel.setPasswordRetype(getPasswordRetype());
            }

            refreshInputChecks();
        }

    }

    /**
     * Checks the model's validity codes rather than the button state, so a click does nothing
     * unless the model holds valid values for all three fields. On success it shows a toast and
     * passes a back press to the activity. On failure it shows a message in textErrorMessage,
     * which the next edit clears.
     */
    void changePassword()
    {
        if (changePasswordViewModel.getPasswordCurrentValid() == InputErrorCode.None &&
                changePasswordViewModel.getPasswordNewValid() == InputErrorCode.None &&
                changePasswordViewModel.getPasswordRetypeValid() == InputErrorCode.None) {
            changePasswordViewModel.changePassword(new ChangePasswordViewModel.OnUiChangePasswordListener(getActivity()) {
                @Override
                public void onUiChangePassword() {
                    NomLog.d("ChangePasswordFragment", "Password Changed.");

                    Toast toast = Toast.makeText(ChangePasswordFragment.this.getContext(), R.string.password_change_success, Toast.LENGTH_SHORT);
                    toast.show();

                    ChangePasswordFragment.this.getActivity().onBackPressed();
                }

                @Override
                public void onUiChangePasswordFailed()
                {
                    NomLog.d("ChangePasswordFragment", "Password Change failed.");
                    textErrorMessage.setText(R.string.password_change_failed);
                }
            });
        }
    }
}
