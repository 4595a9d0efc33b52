/*
 * Runs the session entry flow: a looping background video, a main screen, login and signup panes
 * that slide in as fragments, and an optional server picker. A small state machine (init, main,
 * login, signup) tracks which pane is visible. loadStartState runs on the first resume and may
 * jump straight to login, signup or Facebook login, depending on an intent extra. The visible
 * fragment is held through the presenter and provider interfaces; the login, browse, signup and
 * Facebook handlers read input from it and report progress and errors back to it. Success on the
 * login, browse and Facebook paths ends with RESULT_OK and finish, while signup first tries to
 * attach an optional profile photo.
 */
package com.telsatia.nom.session;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.telsatia.nom.NomApplication;
import com.telsatia.nom.OnBackPressedListener;
import com.telsatia.nom.R;
import com.telsatia.service.NomApi;
import com.telsatia.service.NomMediaType;
import com.telsatia.util.FeaturesConfig;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.EditUserViewModel;
import com.telsatia.viewmodel.InputErrorCode;
import com.telsatia.viewmodel.MediaUploadViewModel;
import com.telsatia.viewmodel.SignupViewModel;

import java.util.Arrays;
import java.util.HashMap;

public class SessionActivity extends AppCompatActivity {
    /**
     * Intent extra key holding one of the START_ constants; a missing extra reads as
     * START_SESSION, which stays on the main screen.
     */
    public static final String ARG_START_STATE = "start_state";
    public static final int START_SESSION = 0;
    public static final int START_LOGIN = 1;
    public static final int START_SIGNUP = 2;
    public static final int START_FACEBOOK = 3;

    /**
     * init means loadStartState has not run yet; the other three values name the visible pane.
     */
    private enum State { init, main, login, signup }

    private View viewMainContent;
    private View loginView;
    private View signupView;
    private View selectServerView;
    private GridLayout serverListView;
    private VideoView videoBackground;
    /**
     * Points to the active login or signup fragment and is cleared on back. While it is null,
     * showErrorMessage falls back to a Toast and showProgressBar does nothing.
     */
    private ErrorMessagePresenter errorMessagePresenter;
    private LoginCredentialProvider loginCredentialProvider;
    private SignupInfoProvider signupInfoProvider;
    /**
     * Only showSignup sets this, to the signup fragment, so back presses reach that fragment
     * first.
     */
    private OnBackPressedListener backPressedListener;
    private TextView textServer;
    private State state;
    /**
     * Shared duration of every pane slide, taken from the platform's medium animation time.
     */
    private long mediumAnimationDuration;
    private MediaUploadViewModel mUploadViewModel;
    private LoginButton loginButton;
    private CallbackManager callbackManager;


    /**
     * The application context is cast to NomApplication, which holds the session calls and server
     * setting used throughout.
     */
    NomApplication getNomApplication() {
        NomApplication app = (NomApplication)getApplicationContext();
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        viewMainContent = findViewById(R.id.viewMainContent);
        videoBackground = (VideoView)findViewById(R.id.videoBackgroundView);

        // Scale the video to the screen, keeping its aspect ratio.
        videoBackground.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {


            @Override
            public void onPrepared(MediaPlayer mp) {
                // Example: a 1920x1080 video on a 1080x1920 portrait screen is wider than tall, so
                // it gets height 1920 and width 1920*1920/1080 = 3413 pixels, overflowing sideways
                // rather than leaving bars.
                int width = getResources().getDisplayMetrics().widthPixels;
                int height =getResources().getDisplayMetrics().heightPixels;
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();

                ViewGroup.LayoutParams layoutParams = videoBackground.getLayoutParams();
                // Expand the bigger side.
                if (videoWidth > videoHeight) {
                    layoutParams.width = videoWidth * height / videoHeight;
                    layoutParams.height = height;
                } else {
                    layoutParams.width = width;
                    layoutParams.height = videoHeight * width / videoWidth;
                }

                videoBackground.setLayoutParams(layoutParams);
            }
        });

        // Plays the bundled raw intro resource through an android.resource URI built from the
        // package name and resource id.
        videoBackground.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));

        videoBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the video loop; onPause pauses it and onResume
                // starts it again.
                videoBackground.start();
            }
        });
        loginView = findViewById(R.id.loginView);
        signupView = findViewById(R.id.signupView);

        selectServerView = findViewById(R.id.viewSelectServer);
        serverListView = (GridLayout)selectServerView.findViewById(R.id.viewServerList);
        selectServerView.setVisibility(View.GONE);

        // No pane is open yet, so errors go to Toasts and the login and signup handlers return
        // early until one is shown.
        errorMessagePresenter = null;
        loginCredentialProvider = null;
        signupInfoProvider = null;
        mediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // init makes the first onResume call loadStartState.
        state = State.init;

        // Initialize Facebook SDK and login button.
        FacebookSdk.sdkInitialize(getApplicationContext());
        loginButton = (LoginButton) findViewById(R.id.buttonFacebook);
        // These permissions match the ones onDoFacebookLogin requests.
        loginButton.setReadPermissions("public_profile", "email");

        callbackManager = CallbackManager.Factory.create();
        // Results from the Facebook login screen reach this callback through onActivityResult
        // forwarding to callbackManager. Cancel and error are only logged, so the screen stays as
        // it was.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        NomLog.d("SessionActivity", "FB: onSuccess - " + loginResult.toString());
                        continueWithFacebook(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        NomLog.d("SessionActivity", "FB: onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        NomLog.d("SessionActivity", "FB: onError - " + exception.toString());
                        exception.printStackTrace();
                    }
                });

        textServer = (TextView)findViewById(R.id.textSelectServer);
        // Shows the server NomApplication currently uses; onServerSelected refreshes it after a
        // change.
        textServer.setText(getDefaultServer());
        if (FeaturesConfig.ServerPicker.isEnabled()) {
            textServer.setVisibility(View.VISIBLE);
        } else {
            textServer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoBackground.start();
        // loadStartState sets state to main, so later resumes leave the current pane alone.
        if (state == State.init) {
            loadStartState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        videoBackground.pause();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the server picker, then let the signup fragment consume
        // the press, then slide a pane back to the main screen. Only from main does the activity
        // get the default back handling.
        if (selectServerView.getVisibility() != View.GONE) {
            onSelectServerCancel(null);
            return;
        }

        if (backPressedListener != null) {
            // A listener that declines the press is dropped, so it is not asked again.
            if (backPressedListener.onBackPressed()) {
                return;
            } else {
                backPressedListener = null;
            }
        }

        // Leaving a pane disconnects its fragment, so later errors become Toasts and onDoLogin and
        // onDoSignup return early.
        errorMessagePresenter = null;
        loginCredentialProvider = null;
        signupInfoProvider = null;

        if (state == State.main) {
            super.onBackPressed();
            return;
        }

        final View activeView;
        if (state == State.signup) {
            activeView = signupView;
        } else {
            activeView = loginView;
        }

        viewMainContent.setVisibility(View.VISIBLE);
        // This reverses the forward slide: the main content starts one pane width to the left and
        // moves to 0, while the pane moves off to the right and is hidden when its animation ends.
        viewMainContent.setTranslationX(-activeView.getWidth());
        viewMainContent.animate()
                .translationX(0)
                .setDuration(mediumAnimationDuration)
                .setListener(null);
        activeView.animate()
                .translationX(activeView.getWidth())
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeView.setVisibility(View.GONE);
                    }
                });

        state = State.main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers login results to the callback registered in onCreate only
        // through this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void loadStartState() {
        // Setting main first is needed because onShowLogin and showSignup act only from main or
        // the other pane; in init they would return.
        state = State.main;
        int startState = getIntent().getIntExtra(ARG_START_STATE, START_SESSION);
        // START_SESSION and unknown values keep the main screen.
        switch (startState) {
            case START_LOGIN:
                onShowLogin(null);
                break;
            case START_SIGNUP:
                onShowSignup(null);
                break;
            case START_FACEBOOK:
                onDoFacebookLogin(null);
            default:
        }
    }

    /**
     * Works from signup or main; in login or init it returns without changes.
     */
    public void onShowLogin(View view) {
        NomLog.d("SessionActivity", "onShowLogin");
        final View activeView;
        if (state == State.signup) {
            activeView = signupView;
        } else if (state == State.main) {
            activeView = viewMainContent;
        } else {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // A new fragment replaces whatever loginView held and becomes both error presenter and
        // credential provider.
        LoginFragment loginFragment = new LoginFragment();
        errorMessagePresenter = loginFragment;
        loginCredentialProvider = loginFragment;
        // The signup left behind hears no more.
        signupInfoProvider = null;
        // The login fragment is not a back listener, so back goes straight to the main screen.
        backPressedListener = null;
        fragmentManager.beginTransaction()
                .replace(R.id.loginView, loginFragment)
                .commit();

        loginView.setVisibility(View.VISIBLE);
        // Example: with a 1080-pixel-wide active view, login starts at x=1080 and slides to 0
        // while the active view slides to -1080 and is hidden at the end.
        loginView.setTranslationX(activeView.getWidth());
        loginView.animate()
                .translationX(0)
                .setDuration(mediumAnimationDuration)
                .setListener(null);
        activeView.animate()
                .translationX(-activeView.getWidth())
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeView.setVisibility(View.GONE);
                    }
                });

        state = State.login;
    }

    /**
     * The signup button calls this with false, and a Facebook session the server rejects calls it
     * with true. It works only from login or main; otherwise it returns.
     */
    public void showSignup(boolean useFacebook) {
        final View activeView;
        if (state == State.login) {
            activeView = loginView;
        } else if (state == State.main) {
            activeView = viewMainContent;
        } else {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        SignupFragment signupFragment = SignupFragment.newInstance(useFacebook);
        errorMessagePresenter = signupFragment;
        signupInfoProvider = signupFragment;
        // The login left behind hears no more.
        loginCredentialProvider = null;
        // The signup fragment gets the first say on back presses while it is shown.
        backPressedListener = signupFragment;
        fragmentManager.beginTransaction()
                .replace(R.id.signupView, signupFragment)
                .commit();

        signupView.setVisibility(View.VISIBLE);
        signupView.setTranslationX(activeView.getWidth());
        signupView.animate()
                .translationX(0)
                .setDuration(mediumAnimationDuration)
                .setListener(null);
        activeView.animate()
                .translationX(-activeView.getWidth())
                .setDuration(mediumAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeView.setVisibility(View.GONE);
                    }
                });

        state = State.signup;
    }

    public void onShowSignup(View view) {
        NomLog.d("SessionActivity", "onShowSignup");
        showSignup(false);
    }

    public void onTerms(View view) {
        NomLog.d("SessionActivity", "onTerms");
        openWebPage("/terms");
    }

    public void onPrivacy(View view) {
        NomLog.d("SessionActivity", "onPrivacy");
        openWebPage("/privacy");
    }

    /**
     * The pages are marked as opened from the Android app, as the settings screen's are.
     */
    private void openWebPage(String endpoint) {
        // Example: endpoint "/terms" yields getWebUrl("/terms") followed by the two query flags,
        // opened by whatever app handles ACTION_VIEW.
        String url = NomApi.getWebUrl(endpoint) + "?from_mobile=true&from_android=true";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void onJustBrowse(View view) {
        NomLog.d("SessionActivity", "onJustBrowse");
        // With no pane open, errorMessagePresenter is null, so no progress bar appears and
        // failures show as Toasts.
        showProgressBar(true);

        // A valid session finishes with RESULT_OK. The other outcomes hide progress and show a
        // fixed string; for an upgrade it is upgrade_required, not the passed message or link.
        getNomApplication().browse(new NomApplication.SessionListener() {
            @Override
            public void onValidSession() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onInvalidSession() {
                showProgressBar(false);
                showErrorMessage(R.string.session_invalid_browse);
            }

            @Override
            public void onNetworkError() {
                showProgressBar(false);
                showErrorMessage(R.string.error_connect);
            }

            @Override
            public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri) {
                showProgressBar(false);
                showErrorMessage(R.string.upgrade_required);
            }
        });
    }

    public void onDoLogin(View view) {
        NomLog.d("SessionActivity", "onDoLogin");
        // Without a login fragment attached, for example after back, the call does nothing.
        if (loginCredentialProvider == null) { return; }
        String username = loginCredentialProvider.getUsername();
        // Fields are checked in order, so only the first empty one is reported. Empty means zero
        // length, not blank.
        if (username.isEmpty()) {
            showErrorMessage(R.string.session_username_required);
            return;
        }
        String password = loginCredentialProvider.getPassword();
        if (password.isEmpty()) {
            showErrorMessage(R.string.session_password_required);
            return;
        }

        showProgressBar(true);
        getNomApplication().login(username, password, new NomApplication.SessionListener() {
            @Override
            public void onValidSession() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onInvalidSession() {
                showProgressBar(false);
                showErrorMessage(R.string.session_invalid_credentials);
            }

            @Override
            public void onNetworkError() {
                showProgressBar(false);
                showErrorMessage(R.string.error_connect);
            }

            @Override
            public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri) {
                showProgressBar(false);
                showErrorMessage(R.string.upgrade_required);
            }
        });
    }

    public void onDoFacebookLogin(View view) {
        // A token the SDK already holds is reused directly. Otherwise the SDK login starts, and
        // its result comes back through the onCreate callback into continueWithFacebook.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            continueWithFacebook(accessToken);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    public void onDoSignup(View view) {
        NomLog.d("SessionActivity", "onDoSignup");
        if (signupInfoProvider == null) { return; }
        SignupViewModel signupViewModel = signupInfoProvider.getSignupViewModel();
        // If any of the four checks is not None, the method stops without showing an error itself.
        if (signupViewModel.getEmailValid() != InputErrorCode.None ||
                signupViewModel.getPasswordValid() != InputErrorCode.None ||
                signupViewModel.getUsernameValid() != InputErrorCode.None ||
                signupViewModel.getNameValid() != InputErrorCode.None) {
            return;
        }

        showProgressBar(true);
        getNomApplication().signup(signupViewModel, new NomApplication.SessionListener() {
            @Override
            public void onValidSession() {
                NomLog.d("SessionActivity", "signup: SUCCESS");
                // Success doesn't finish here; completeAccountSetup may first upload a profile
                // photo.
                completeAccountSetup();
            }

            @Override
            public void onInvalidSession() {
                showProgressBar(false);
                showErrorMessage(R.string.session_signup_failed);
            }

            @Override
            public void onNetworkError() {
                showProgressBar(false);
                showErrorMessage(R.string.error_connect);
            }

            @Override
            public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri) {
                showProgressBar(false);
                showErrorMessage(R.string.upgrade_required);
            }
        });
    }

    private void completeAccountSetup() {
        // With no logged-in user it returns without finishing, leaving the activity open.
        if (getNomApplication().getLoggedInUser() == null) {
            return;
        }

        // Finishes at once when no signup fragment is attached or it supplies no photo.
        if (signupInfoProvider != null) {
            Uri photoUri = signupInfoProvider.getPhotoUri();
            if (photoUri != null) {
                saveProfilePhoto(photoUri);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void saveProfilePhoto(Uri photoUri) {
        if (photoUri == null) {
            return;
        }

        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser == null) {
            return;
        }

        mUploadViewModel = new MediaUploadViewModel();
        // ContentResolver.getType can return null for an unknown type; the value is passed on as
        // is.
        String mimeType = getContentResolver().getType(photoUri);
        // Upload failure still finishes with RESULT_OK after showing an error, so signup counts as
        // done even without the photo.
        mUploadViewModel.addImage(this, photoUri, mimeType, new MediaUploadViewModel.OnUiCreateAdapter(this) {
            @Override
            public void onUiCreateFailed() {
                NomLog.d("SessionActivity", "addImage: FAILED");
                showErrorMessage(R.string.error_profile_photo);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onUiCompleted(int mediaId, NomMediaType mediaType) {
                NomLog.d("SessionActivity", "addImage: SUCCESS");
                addProfilePhotoAndFinish(mediaId);
            }
        });
    }

    private void addProfilePhotoAndFinish(int mediaId) {
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        // A non-positive media id or a missing user returns without finishing.
        if (mediaId <= 0 || currentUser == null) {
            return;
        }

        // Builds an edit model from the current user and sets only the profile media id before
        // saving.
        EditUserViewModel editUser = new EditUserViewModel(currentUser);
        editUser.setProfileMediaId(mediaId);

        // Both outcomes finish with RESULT_OK; on failure an error message is shown first.
        editUser.edit(new EditUserViewModel.OnUiEditListener(this) {
            @Override
            public void onUiEdit(EditUserViewModel editUser) {
                NomLog.d("SessionActivity", "edit user: SUCCESS");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onUiEditFailed(EditUserViewModel editUser) {
                NomLog.d("SessionActivity", "edit user: FAILED");
                showErrorMessage(R.string.error_profile_photo);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Sends the message to the active fragment's error view, or to a short Toast when none is
     * attached.
     */
    public void showErrorMessage(@StringRes int resid) {
        if (errorMessagePresenter != null) {
            errorMessagePresenter.showErrorMessage(resid);
        } else {
            Toast toast = Toast.makeText(this, resid, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * There is no fallback: with no active fragment the call is dropped.
     */
    public void showProgressBar(boolean show) {
        if (errorMessagePresenter != null) {
            errorMessagePresenter.showProgressBar(show);
        }
    }

    public String getDefaultServer() {
        return getNomApplication().getCurrentServer();
    }

    /**
     * The server names are the map's keys; HashMap gives no fixed order, so the picker's order is
     * not sorted.
     */
    public String[] getServers() {
        HashMap<String, String> servers = NomApi.getServerMap();
        return servers.keySet().toArray(new String[0]);
    }

    /**
     * Saves the choice, refreshes the label, then notifies whichever fragment is active;
     * LoginFragment's handler takes no action.
     */
    public void onServerSelected(String serverName) {
        NomLog.d("SessionActivity", "Server Changed: " + serverName);
        getNomApplication().saveServerSetting(serverName);
        textServer.setText(getDefaultServer());
        if (loginCredentialProvider != null) {
            loginCredentialProvider.onServerChanged();
        }
        if (signupInfoProvider != null) {
            signupInfoProvider.onServerChanged();
        }
    }


    public void onShowSelectServers(View v) {
        String currentServer = getDefaultServer();
        String[] servers = getServers();

        // The list is rebuilt on each open so it reflects the current server, which is left out of
        // the grid.
        serverListView.removeAllViews();
        for (String serverName : servers) {
            if (!serverName.equals(currentServer)) {
                View server = getLayoutInflater().inflate(R.layout.fragment_session_server, serverListView, false);
                TextView serverView = (TextView)server.findViewById(R.id.textSelectServerName);
                serverView.setText(serverName);
                serverListView.addView(server);
            }
        }

        TextView cancelView = (TextView)selectServerView.findViewById(R.id.textSelectServerCancel);
        // The cancel entry carries the current server's name, since that server has no row in the
        // grid.
        cancelView.setText(currentServer);

        selectServerView.setVisibility(View.VISIBLE);
    }

    public void onSelectServer(View v) {
        // v is a row inflated in onShowSelectServers; its name text is read back as the chosen
        // server.
        TextView serverView = (TextView)v.findViewById(R.id.textSelectServerName);
        String serverName = serverView.getText().toString();
        NomLog.d("SessionActivity", "New server selected: " + serverName);
        onServerSelected(serverName);
        selectServerView.setVisibility(View.GONE);
    }

    public void onSelectServerCancel(View v) {
        selectServerView.setVisibility(View.GONE);
    }

    protected void continueWithFacebook(AccessToken accessToken) {
        // A null token, token string or user id returns quietly, with no message.
        if (accessToken == null) {
            return;
        }
        String fbAccessToken = accessToken.getToken();
        String fbUserId = accessToken.getUserId();
        if (fbAccessToken == null || fbUserId == null) {
            return;
        }

        getNomApplication().loginFacebook(fbUserId, fbAccessToken, new NomApplication.SessionListener() {
            @Override
            public void onValidSession() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onInvalidSession() {
                // When the server rejects the Facebook session, signup opens in Facebook mode;
                // showSignup does nothing if signup is already showing.
                showSignup(true);
            }

            @Override
            public void onNetworkError() {
                showErrorMessage(R.string.error_connect);
            }

            @Override
            public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri) {
                showProgressBar(false);
                showErrorMessage(R.string.upgrade_required);
            }
        });
    }
}
