/*
 * Runs the login form: it inflates its layout, keeps references to its views, and serves the host
 * activity both as the source of username and password and as the place to show errors and
 * progress. It listens to its own two text fields. The first time either field gains focus, the
 * title is hidden; every edit clears any shown error and decides again whether the login button is
 * enabled. The getters and display methods use views that are assigned only in onCreateView, so
 * they need the view to have been created.
 */
package com.telsatia.nom.session;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsatia.nom.R;

public class LoginFragment extends Fragment implements LoginCredentialProvider, ErrorMessagePresenter, View.OnFocusChangeListener, TextWatcher {
    /**
     * Bundle key under which newInstance stores the username argument.
     */
    private static final String ARG_USERNAME = "username";

    private TextView textTitle;
    private TextView textErrorMessage;
    private EditText editUsername;
    private EditText editPassword;
    private ProgressBar progressBar;
    private View buttonLogin;

    public static LoginFragment newInstance(String username) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View fragmentRoot = inflater.inflate(R.layout.fragment_login, container, false);
        textTitle = (TextView)fragmentRoot.findViewById(R.id.textLoginTitle);
        textErrorMessage = (TextView)fragmentRoot.findViewById(R.id.textErrorMessage);
        editUsername = (EditText)fragmentRoot.findViewById(R.id.editUsername);
        editPassword = (EditText)fragmentRoot.findViewById(R.id.editPassword);
        progressBar = (ProgressBar)fragmentRoot.findViewById(R.id.progressBarLogin);
        buttonLogin = fragmentRoot.findViewById(R.id.buttonLogin);
        // Starts disabled; afterTextChanged is the only place that enables it, once both fields
        // hold text.
        buttonLogin.setEnabled(false);

        // The fragment listens to both fields itself, so each callback serves both, and the text
        // callbacks don't say which field changed.
        editUsername.setOnFocusChangeListener(this);
        editUsername.addTextChangedListener(this);
        editPassword.setOnFocusChangeListener(this);
        editPassword.addTextChangedListener(this);

        return fragmentRoot;
    }

    @Override
    public void onServerChanged() {
        // No action needed.
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The visibility check skips repeat work. Nothing in this class shows the title again once
        // it is GONE.
        if (hasFocus && (v == editUsername || v== editPassword) && textTitle.getVisibility() != View.GONE) {
            textTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorMessage(String message) {
        textErrorMessage.setText(message);
    }

    @Override
    public void showErrorMessage(@StringRes int resid) {
        textErrorMessage.setText(resid);
    }

    @Override
    public void showProgressBar(boolean show) {
        // INVISIBLE keeps the bar's layout space, so showing or hiding it doesn't shift the form.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getUsername() {
        // Text is returned untrimmed, so whitespace-only input counts as filled here and passes
        // SessionActivity's empty checks.
        return editUsername.getText().toString();
    }

    @Override
    public String getPassword() {
        return editPassword.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Ignores text events that arrive while the fragment is not attached to an activity.
        if (isAdded() && getActivity() != null) {
            // Any edit removes an error that SessionActivity placed here, so a stale message
            // doesn't stay while the user corrects input.
            if (textErrorMessage.getText().length() > 0) {
                textErrorMessage.setText("");
            }

            // Enable login button only when both fields are filled
            if (!getUsername().isEmpty() && !getPassword().isEmpty()) {
                buttonLogin.setEnabled(true);
                buttonLogin.setBackgroundResource(R.drawable.button_action_rounded_rect);
            } else {
                buttonLogin.setEnabled(false);
                buttonLogin.setBackgroundResource(R.drawable.button_inactive_rounded_rect);
            }
        }
    }
}
