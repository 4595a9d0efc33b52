/*
 * Runs a two-page sign-up form: page one collects name, email and an optional password, and page
 * two collects a username, with page two sliding in over page one. Each field's text is pushed
 * into a SignupViewModel, either after a 500 ms typing delay or at once when the field loses
 * focus. Every listener registered on the model, and this fragment's own onChange, ends in
 * refreshInputChecks on the UI thread. That method redraws each field's status from the model and
 * enables the continue and sign-up buttons. In Facebook mode, Graph API replies fill the name,
 * email, photo and auth token, and hide the password. A profile photo can also come from a content
 * picker or the camera.
 */
package com.telsatia.nom.session;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.telsatia.nom.OnBackPressedListener;
import com.telsatia.nom.R;
import com.telsatia.service.NomDownloader;
import com.telsatia.util.ContentBitmapFactory;
import com.telsatia.util.NomLog;
import com.telsatia.viewmodel.InputErrorCode;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.NomViewModel.OnChangeListener;
import com.telsatia.viewmodel.SignupViewModel;

import org.json.JSONObject;

/**
 * Fragment supporting sign-up of a new user, optionally prefilled from Facebook.
 */
public class SignupFragment extends Fragment
        implements SignupInfoProvider, ErrorMessagePresenter, OnBackPressedListener,
        View.OnFocusChangeListener, TextWatcher, NomViewModel.OnChangeListener {

    /**
     * Key under which newInstance stores the Facebook flag in the arguments bundle; onCreate reads
     * it back.
     */
    private static final String USE_FACEBOOK_ARG = "use_facebook";

    // Sign-up flow "pages"
    private enum Page {one, two};

    // Activity request IDs
    private static final int REQUEST_CODE_PHOTO = 1;

    /**
     * Page-one title, replaced with the Facebook sign-up title once a Graph profile reply arrives.
     */
    private TextView textTitleOne;
    private ImageView imageProfilePhoto;
    private View viewProfilePhoto;
    /**
     * General error line set by showErrorMessage; afterTextChanged clears it on any edit.
     */
    private TextView textErrorMessage;
    private EditText editName;
    private TextView textNameError;
    private ImageView imageNameStatus;
    private EditText editEmail;
    private ImageView imageEmailStatus;
    private TextView textEmailError;
    private TextView textPassword;
    private EditText editPassword;
    private ImageView imagePasswordStatus;
    private TextView textPasswordError;
    private EditText editUsername;
    private ImageView imageUsernameStatus;
    private TextView textUsernameError;
    /**
     * Made visible or invisible only through showProgressBar.
     */
    private ProgressBar progressBar;
    /**
     * Enabled by refreshInputChecks only when all four fields check out, username included.
     */
    private View buttonSignup;
    /**
     * Enabled by refreshInputChecks when name, email and password check out; its click moves to
     * page two.
     */
    private View buttonContinue;
    /**
     * Page one's horizontal offset and visibility are driven only by showSignupPageOne and
     * showSignupPageTwo.
     */
    private View viewPageOne;
    private View viewPageTwo;
    /**
     * Current page; both page-switch methods act only when it differs from their target, so
     * repeated calls do not restart the slide.
     */
    private Page signupPage;

    // support for animating page transition
    private long mediumAnimationDuration;

    /**
     * Created anew in each onCreateView. Holds the last value pushed for each field plus the
     * validity and availability results for it; the refresh methods compare field text against
     * these values.
     */
    private SignupViewModel signupViewModel;

    /**
     * Taken from the arguments in onCreate; when true, configureView starts the Facebook prefill.
     */
    private boolean useFacebook;
    /**
     * Set by hideInputPassword after Facebook auth. While true, getPassword returns null and
     * refreshInputChecks counts the password as acceptable without checking it.
     */
    private boolean ignorePassword;
    /**
     * The edited flags mark a field as focused by the user or filled by code. Until its flag is
     * set, a field shows no status icon or error, so an untouched form opens without warnings.
     */
    private boolean editedUsername;
    private boolean editedName;
    private boolean editedEmail;
    private boolean editedPassword;
    /**
     * The pending flags are true while a delayed push of that field into the model is posted.
     * While set, further keystrokes post nothing, so a burst of typing produces one push.
     */
    private boolean pendingUsernameCheck;
    private boolean pendingNameCheck;
    private boolean pendingEmailCheck;
    private boolean pendingPasswordCheck;
    /**
     * Null until a photo is picked, captured or downloaded from Facebook; returned by getPhotoUri.
     */
    private Uri selectedPhotoUri;

    /**
     * Create instance of SignupFragment
     * @param useFacebook true to prefill the sign-up from the current Facebook session
     * @return new fragment instance
     */
    public static SignupFragment newInstance(boolean useFacebook) {
        // The flag goes into the arguments bundle, which the platform keeps when it re-creates the
        // fragment, rather than into a field that would be lost.
        SignupFragment fragment = new SignupFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_FACEBOOK_ARG, useFacebook);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The platform re-instantiates fragments through a public no-argument constructor, so this
     * must stay.
     */
    public SignupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for arguments
        Bundle args = getArguments();
        // A fragment built without newInstance has no arguments and never prefills from Facebook.
        if (args != null) {
            useFacebook = args.getBoolean(USE_FACEBOOK_ARG);
        } else {
            useFacebook = false;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = layoutInflater.inflate(R.layout.fragment_signup, viewGroup, false);

        // get references to UI components
        textTitleOne = (TextView)view.findViewById(R.id.textSignupTitleOne);
        textErrorMessage = (TextView)view.findViewById(R.id.textErrorMessage);

        // The fragment is focus listener and text watcher for all four fields. onFocusChange
        // records the focused field, and afterTextChanged uses that record because the Editable it
        // receives does not say which field it belongs to.
        editName = (EditText)view.findViewById(R.id.editName);
        editName.setOnFocusChangeListener(this);
        editName.addTextChangedListener(this);
        imageNameStatus = (ImageView)view.findViewById(R.id.imageNameStatus);
        imageNameStatus.setVisibility(View.GONE);
        textNameError = (TextView)view.findViewById(R.id.textNameError);
        textNameError.setText("");
        // Each field starts with a hidden icon, empty error text, no pending push and not edited;
        // the other three fields get the same reset below.
        pendingNameCheck = false;
        editedName = false;

        editEmail = (EditText)view.findViewById(R.id.editSignupEmail);
        editEmail.setOnFocusChangeListener(this);
        editEmail.addTextChangedListener(this);
        imageEmailStatus = (ImageView)view.findViewById(R.id.imageEmailStatus);
        imageEmailStatus.setVisibility(View.GONE);
        textEmailError = (TextView)view.findViewById(R.id.textEmailError);
        textEmailError.setText("");
        pendingEmailCheck = false;
        editedEmail = false;

        textPassword = (TextView)view.findViewById(R.id.textPassword);
        editPassword = (EditText)view.findViewById(R.id.editPassword);
        editPassword.setOnFocusChangeListener(this);
        editPassword.addTextChangedListener(this);
        imagePasswordStatus = (ImageView)view.findViewById(R.id.imagePasswordStatus);
        imagePasswordStatus.setVisibility(View.GONE);
        textPasswordError = (TextView)view.findViewById(R.id.textPasswordError);
        textPasswordError.setText("");
        pendingPasswordCheck = false;
        editedPassword = false;
        // Cleared here for a fresh view; updateFromFacebook sets it again only when the Graph
        // profile reply comes back.
        ignorePassword = false;

        editUsername = (EditText)view.findViewById(R.id.editUsername);
        editUsername.setOnFocusChangeListener(this);
        editUsername.addTextChangedListener(this);
        imageUsernameStatus = (ImageView)view.findViewById(R.id.imageUsernameStatus);
        imageUsernameStatus.setVisibility(View.GONE);
        textUsernameError = (TextView)view.findViewById(R.id.textUsernameError);
        textUsernameError.setText("");
        pendingUsernameCheck = false;
        editedUsername = false;

        // profile photo button
        viewProfilePhoto = view.findViewById(R.id.viewProfilePhoto);
        imageProfilePhoto = (ImageView)view.findViewById(R.id.imagePhoto);
        // Clips the picked photo to the view's outline shape instead of its rectangular bounds.
        imageProfilePhoto.setClipToOutline(true);
        viewProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickPhotoActivity();
            }
        });

        // signup and continue buttons
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarSignup);
        buttonSignup = view.findViewById(R.id.buttonSignup); // complete signup
        buttonContinue = view.findViewById(R.id.buttonSignupContinue); // page 1 -> 2
        // Stays disabled until a refresh finds name, email and password acceptable.
        buttonContinue.setEnabled(false);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NomLog.d("SignupFragment", "OnClick Continue.");
                // The username is derived from the email before page two slides in, and the
                // refresh that follows shows its status. If a field has become invalid by then,
                // the refresh slides straight back to page one.
                createDefaultUsername();
                showSignupPageTwo();
                refreshInputChecks();
            }
        });

        // layout pages
        viewPageOne = view.findViewById(R.id.viewSignupOne);
        viewPageTwo = view.findViewById(R.id.viewSignupTwo);
        // Page two is parked one display width to the right and hidden; the page-switch animations
        // slide both pages between these offsets.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        viewPageOne.setTranslationX(0);
        viewPageTwo.setTranslationX(displayWidth);
        viewPageTwo.setVisibility(View.GONE);
        signupPage = Page.one;
        // The platform's standard medium animation time, used for both page slides.
        mediumAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // A fresh model means no old values or results carry over into a re-created view;
        // configureView registers the listeners on it.
        signupViewModel = new SignupViewModel();
        selectedPhotoUri = null;

        configureView();

        return view;
    }

    /**
     * Resets the change handlers for this fragment before registering new ones, the same call
     * onDetach makes. It then registers one listener per checked property, and each listener
     * triggers a full refresh, not only the field that changed.
     */
    private void configureView()
    {
        signupViewModel.resetChangeHandlers(this);
        signupViewModel.onEmailAvailabilityChange(this, new OnChangeListener() {
            @Override
            public void onChange() {
                // View model callbacks may arrive off the main thread, so UI refreshes are
                // marshalled onto it. The handlers are reset at detach, when getActivity() becomes
                // null.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshInputChecks();
                    }
                });
            }
        }, false);
        // Username availability results follow the same UI-thread refresh path as email.
        signupViewModel.onUsernameAvailabilityChange(this, new OnChangeListener() {
            @Override
            public void onChange() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshInputChecks();
                    }
                });
            }
        }, false);
        // Password validity changes refresh all fields, not only the password row.
        signupViewModel.onPasswordValidChange(this, new OnChangeListener() {
            @Override
            public void onChange() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshInputChecks();
                    }
                });
            }
        }, false);
        // Name validity changes refresh the form the same way.
        signupViewModel.onNameValidChange(this, new OnChangeListener() {
            @Override
            public void onChange() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshInputChecks();
                    }
                });
            }
        }, false);
        // Input errors from the server mark the rejected fields and notify this fragment's
        // onChange, whose refresh shows their errors.
        signupViewModel.onSignupFailure(this, this, false);

        // The prefill starts after the listeners are in place, so the model changes made by
        // setName and setEmail during the prefill reach a refresh.
        if (useFacebook) {
            updateFromFacebook();
        }
    }

    /**
     * Listener passed to onSignupFailure; like the property listeners, it posts the refresh to the
     * UI thread.
     */
    public void onChange() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshInputChecks();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting here keeps model callbacks from reaching this fragment once it has no activity
        // to post to.
        signupViewModel.resetChangeHandlers(this);
    }

    /**
     * Handle back button.
     * @return true if page two was showing and page one is shown again.
     */
    public boolean onBackPressed() {
        // Back is consumed only on page two, which slides back to page one. On page one it returns
        // false so the caller handles back normally.
        if (signupPage == Page.two) {
            showSignupPageOne();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing without a current access token. Otherwise it sends two independent async Graph
     * requests, one for the profile and one for the picture. They may complete in either order,
     * and each fills its own part of the form.
     */
    protected void updateFromFacebook()
    {
        // check if we already have an access to Facebook
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {

            // make a graph request against Facebook me
            GraphRequest graphUserRequest = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject me, GraphResponse response)
                        {
                            // Fields are filled only when the reply has no error and a non-null
                            // object; any other outcome is only logged.
                            if ((response.getError() == null) && (me != null)) {
                                NomLog.d("SignupFragment", "facebook user: " + me.toString());
                                updateFromFacebook(accessToken, me);
                            } else {
                                NomLog.d("SignupFragment", "facebook user lookup ERROR: " + response.getError());
                            }
                        }
                    });
            Bundle graphParameters = new Bundle();
            // Limits the profile reply to id, name and email. The email is absent when the account
            // gives none, and the copy step then skips it.
            graphParameters.putString("fields", "id,name,email");
            graphUserRequest.setParameters(graphParameters);
            graphUserRequest.executeAsync();

            // make a graph photo request
            Bundle pictureParameters = new Bundle();
            // With redirect false, the picture endpoint answers with JSON carrying data.url
            // instead of the image bytes, so the URL can be read and downloaded separately.
            pictureParameters.putString("type", "large");
            pictureParameters.putString("redirect", "false");
            GraphRequest graphPictureRequest =
                    new GraphRequest(
                            accessToken,
                            "/me/picture",
                            pictureParameters,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse pictureResponse) {
                                    JSONObject picture = pictureResponse.getJSONObject();
                                    if ((pictureResponse.getError() == null) && (picture != null)) {
                                        NomLog.d("SignupFragment", "facebook picture: " + picture.toString());
                                        JSONObject data = picture.optJSONObject("data");
                                        if (data != null) {
                                            String photoUrl = data.optString("url");
                                            if (photoUrl != null) {
                                                saveRemotePhotoUrl(photoUrl);
                                            }
                                        }
                                    } else {
                                        NomLog.d("SignupFragment", "facebook picture lookup ERROR: " + pictureResponse.getError());
                                    }
                                }
                            });
            graphPictureRequest.executeAsync();
        }
    }
    
    /**
     * Applies a Graph profile reply. It passes the token and user id to the model as auth and
     * hides the password, which Facebook sign-up does not need. It then copies name and email only
     * into fields that are still empty, so text the user typed before the reply arrived is kept.
     */
    protected void updateFromFacebook(AccessToken accessToken, JSONObject me)
    {
        textTitleOne.setText(R.string.session_signup_facebook);

        // update authentication information
        String token = accessToken.getToken();
        String uid = accessToken.getUserId();
        signupViewModel.setFacebookAuth(token, uid);

        // since we don't need the password, hide it
        hideInputPassword();

        // copy name
        String name = me.optString("name");
        // For example, if the user had typed a name before the reply arrived, getName is not empty
        // and the Facebook name is dropped. The model's name is also left as it was.
        if (getName().isEmpty() && (name != null) && !name.isEmpty()) {
            editName.setText(name);
            // Marking the field edited and setting the model directly, with no typing delay, lets
            // the next refresh show its status at once.
            editedName = true;
            signupViewModel.setName(name);
        }

        // copy email
        String email = me.optString("email");
        if (getEmail().isEmpty() && (email != null) && !email.isEmpty()) {
            editEmail.setText(email);
            editedEmail = true;
            signupViewModel.setEmail(email);
        }
    }

    /**
     * Downloads the Facebook picture into a content URI, which becomes the selected photo. Success
     * and failure arrive through the listener's onUi callbacks. A failed download, or a bitmap
     * that will not decode, leaves the previous image in place.
     */
    protected void saveRemotePhotoUrl(String photoUrl)
    {
        // queue up download
        NomDownloader.download(getActivity(), photoUrl, new NomDownloader.OnUiDownloadListener(getActivity()) {
            @Override
            public void onUiDownload(String url, Uri contentUri) {
                NomLog.d("SignupFragment", "saveRemotePhotoUrl Photo: " + url + " -> " + contentUri);
                selectedPhotoUri = contentUri;
                Matrix bitmapMatrix = new Matrix();
                // Decodes the image at the view's current size. The Matrix passed in is then used
                // as the view's image matrix under MATRIX scale type.
                Bitmap imageBitmap = ContentBitmapFactory.decodeBitmap(getActivity(), selectedPhotoUri, imageProfilePhoto.getWidth(), imageProfilePhoto.getHeight(), bitmapMatrix);
                if (imageBitmap != null) {
                    imageProfilePhoto.setImageBitmap(imageBitmap);
                    imageProfilePhoto.setScaleType(ImageView.ScaleType.MATRIX);
                    imageProfilePhoto.setImageMatrix(bitmapMatrix);
                }
            }

            @Override
            public void onUiDownloadFailed(String url) {
                NomLog.d("SignupFragment", "saveRemotePhotoUrl download remote photo FAILED.");
            }
        });
    }

    /**
     * Page one is made visible before it slides in from the left, and page two is hidden only when
     * its slide ends. The null listener matters because a view's animator keeps its last listener.
     * Without it, the hiding listener set in showSignupPageTwo would fire again and hide page one.
     */
    protected void showSignupPageOne()
    {
        if (signupPage == Page.two) {
            signupPage = Page.one;
            viewPageOne.setVisibility(View.VISIBLE);

            // slide view
            viewPageOne.animate().translationX(0)
                    .setDuration(mediumAnimationDuration)
                    .setListener(null);
            viewPageTwo.animate().translationX(viewPageTwo.getWidth())
                    .setDuration(mediumAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewPageTwo.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Mirror of showSignupPageOne: page one slides left by its own width and is hidden at the end,
     * while page two slides to zero offset. Page two's listener is cleared so the earlier
     * hide-on-end listener does not fire again.
     */
    protected void showSignupPageTwo()
    {
        if (signupPage == Page.one) {
            signupPage = Page.two;
            viewPageTwo.setVisibility(View.VISIBLE);
            viewPageOne.animate().translationX(-viewPageOne.getWidth())
                    .setDuration(mediumAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewPageOne.setVisibility(View.GONE);
                        }
                    });
            viewPageTwo.animate().translationX(0)
                    .setDuration(mediumAnimationDuration)
                    .setListener(null);
        }
    }

    /**
     * Offers the part of the email before the first @ as the username, for example the first four
     * characters when @ sits at index 4. An offset of zero or -1, meaning the email starts with @
     * or has none, leaves the username alone. Setting editedUsername means later continue taps
     * never overwrite the user's choice.
     */
    protected void createDefaultUsername()
    {
        if (!editedUsername) {
            String email = getEmail();
            int offset = email.indexOf("@");
            if (offset > 0) {
                String username = email.substring(0, offset);
                editUsername.setText(username);
                editedUsername = true;
                signupViewModel.setUsername(username);
            }
        }
    }

    /**
     * Continue needs name, password and email; sign-up also needs the username. If any of the
     * first three fails while page two is showing, the form slides back to page one, where those
     * fields are. This can happen when a server check or a failed sign-up rejects one of them.
     */
    protected void refreshInputChecks()
    {
        // A refresh posted just before the fragment was let go finds it detached.
        if (!isAdded()) {
            return;
        }
        boolean nameOk = refreshInputName();
        boolean usernameOk = refreshInputUsername();
        // With ignorePassword true, the short-circuit skips refreshInputPassword, so the hidden
        // password row is not redrawn.
        boolean passwordOk = ignorePassword || refreshInputPassword();
        boolean emailOk = refreshInputEmail();
        if (nameOk && passwordOk && emailOk) {
            // continue ready to proceed to page 2
            buttonContinue.setEnabled(true);
            buttonContinue.setBackgroundResource(R.drawable.button_action_rounded_rect);
        } else {
            buttonContinue.setEnabled(false);
            buttonContinue.setBackgroundResource(R.drawable.button_inactive_rounded_rect);
            if (signupPage == Page.two) {
                showSignupPageOne();
            }
        }
        if (nameOk && usernameOk && passwordOk && emailOk) {
            // signup ready to complete
            buttonSignup.setEnabled(true);
            buttonSignup.setBackgroundResource(R.drawable.button_action_rounded_rect);
        } else {
            buttonSignup.setEnabled(false);
            buttonSignup.setBackgroundResource(R.drawable.button_inactive_rounded_rect);
        }
    }

    /**
     * Shows a status only when the field was edited and its text equals the value the model last
     * received. Otherwise the model's result refers to older text, so the row is shown neutral and
     * returns false. For example, after typing one more letter, the row stays neutral until the
     * delayed push updates the model.
     */
    protected boolean refreshInputName()
    {
        boolean success = false;
        int colorDefault = getResources().getColor(R.color.white);
        int colorError = getResources().getColor(R.color.ucla_gold);
        int colorSuccess = getResources().getColor(R.color.white);

        String currentName = getName();

        // name
        if (editedName && currentName.equals(signupViewModel.getName())) {
            // Any code other than None is reported as a missing name.
            InputErrorCode validName = signupViewModel.getNameValid();
            if (validName == InputErrorCode.None) {
                editName.setTextColor(colorSuccess);
                imageNameStatus.setVisibility(View.VISIBLE);
                imageNameStatus.setImageResource(R.drawable.icon_input_valid);
                textNameError.setText("");
                success = true;
            } else {
                imageNameStatus.setVisibility(View.VISIBLE);
                imageNameStatus.setImageResource(R.drawable.icon_input_invalid);
                textNameError.setText(R.string.session_name_required);
            }
        } else {
            editName.setTextColor(colorDefault);
            imageNameStatus.setVisibility(View.GONE);
            imageNameStatus.setImageResource(R.drawable.icon_input_invalid);
            textNameError.setText("");
        }

        return success;
    }

    /**
     * Checks validity first and availability second. A valid username whose availability is
     * neither available nor unavailable is shown neutral and returns false, so sign-up stays
     * disabled until an availability answer arrives.
     */
    protected boolean refreshInputUsername()
    {
        boolean success = false;
        int colorDefault = getResources().getColor(R.color.white);
        int colorError = getResources().getColor(R.color.ucla_gold);
        int colorSuccess = getResources().getColor(R.color.white);

        String currentUsername = getUsername();

        // username
        if (editedUsername && currentUsername.equals(signupViewModel.getUsername())) {
            SignupViewModel.Availability usernameAvail = signupViewModel.getUsernameAvailability();
            InputErrorCode validUsername = signupViewModel.getUsernameValid();
            if (validUsername == InputErrorCode.None) {
                if (usernameAvail == SignupViewModel.Availability.available) {
                    editUsername.setTextColor(colorSuccess);
                    imageUsernameStatus.setVisibility(View.VISIBLE);
                    imageUsernameStatus.setImageResource(R.drawable.icon_input_valid);
                    textUsernameError.setText("");
                    success = true;
                } else if (usernameAvail == SignupViewModel.Availability.unavailable) {
                    editUsername.setTextColor(colorError);
                    imageUsernameStatus.setVisibility(View.VISIBLE);
                    imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                    textUsernameError.setText(R.string.error_username_unavailable);
                } else {
                    editUsername.setTextColor(colorDefault);
                    imageUsernameStatus.setVisibility(View.GONE);
                    imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                    textUsernameError.setText("");
                }
            } else if (validUsername == InputErrorCode.MissingRequired) {
                editUsername.setTextColor(colorError);
                imageUsernameStatus.setVisibility(View.VISIBLE);
                imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                textUsernameError.setText(R.string.session_username_required);
            } else if (validUsername == InputErrorCode.TooShort) {
                editUsername.setTextColor(colorError);
                imageUsernameStatus.setVisibility(View.VISIBLE);
                imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                textUsernameError.setText(R.string.session_username_tooshort);
            } else if (validUsername == InputErrorCode.ValidationError) {
                editUsername.setTextColor(colorError);
                imageUsernameStatus.setVisibility(View.VISIBLE);
                imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                textUsernameError.setText(R.string.error_username_unavailable);
            } else {
                editUsername.setTextColor(colorError);
                imageUsernameStatus.setVisibility(View.VISIBLE);
                imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
                textUsernameError.setText(R.string.session_username_invalid);
            }
        } else {
            editUsername.setTextColor(colorDefault);
            imageUsernameStatus.setVisibility(View.GONE);
            imageUsernameStatus.setImageResource(R.drawable.icon_input_invalid);
            textUsernameError.setText("");
        }

        return success;
    }

    /**
     * Besides hiding the four password views, this sets ignorePassword, which makes getPassword
     * return null and lets refreshInputChecks count the password as acceptable.
     */
    protected void hideInputPassword()
    {
        ignorePassword = true;
        textPassword.setVisibility(View.GONE);
        editPassword.setVisibility(View.GONE);
        imagePasswordStatus.setVisibility(View.GONE);
        textPasswordError.setVisibility(View.GONE);
    }

    /**
     * Reverses hideInputPassword. The status icon stays hidden with the invalid image until the
     * next refresh decides it.
     */
    protected void showInputPassword()
    {
        ignorePassword = false;
        textPassword.setVisibility(View.VISIBLE);
        editPassword.setVisibility(View.VISIBLE);
        imagePasswordStatus.setVisibility(View.GONE);
        imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
        textPasswordError.setVisibility(View.VISIBLE);
        textPasswordError.setText("");
    }

    /**
     * Same rule as the name row, plus the ignorePassword test. That test comes first because
     * getPassword returns null while the password is ignored, and equals would then be called on
     * null.
     */
    protected boolean refreshInputPassword()
    {
        boolean success = false;
        int colorDefault = getResources().getColor(R.color.white);
        int colorError = getResources().getColor(R.color.ucla_gold);
        int colorSuccess = getResources().getColor(R.color.white);

        String currentPassword = getPassword();

        // password
        if (!ignorePassword && editedPassword && currentPassword.equals(signupViewModel.getPassword())) {
            InputErrorCode validPassword = signupViewModel.getPasswordValid();
            if (validPassword == InputErrorCode.None) {
                editPassword.setTextColor(colorSuccess);
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_valid);
                textPasswordError.setText("");
                success = true;
            } else if (validPassword == InputErrorCode.MissingRequired) {
                editPassword.setTextColor(colorError);
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
                textPasswordError.setText(R.string.session_password_required);
            } else if (validPassword == InputErrorCode.TooShort) {
                editPassword.setTextColor(colorError);
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
                textPasswordError.setText(R.string.session_password_tooshort);
            } else {
                editPassword.setTextColor(colorError);
                imagePasswordStatus.setVisibility(View.VISIBLE);
                imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
                textPasswordError.setText(R.string.session_password_invalid);
            }
        } else {
            editPassword.setTextColor(colorDefault);
            imagePasswordStatus.setVisibility(View.GONE);
            imagePasswordStatus.setImageResource(R.drawable.icon_input_invalid);
            textPasswordError.setText("");
        }

        return success;
    }

    /**
     * Same structure as the username row: validity first, then availability. A ValidationError
     * shows the unavailable message, and any other availability value shows neutral and returns
     * false.
     */
    protected boolean refreshInputEmail()
    {
        boolean success = false;
        int colorDefault = getResources().getColor(R.color.white);
        int colorError = getResources().getColor(R.color.ucla_gold);
        int colorSuccess = getResources().getColor(R.color.white);

        String currentEmail = getEmail();

        // email
        if (editedEmail && currentEmail.equals(signupViewModel.getEmail())) {
            SignupViewModel.Availability emailAvail = signupViewModel.getEmailAvailability();
            InputErrorCode validEmail = signupViewModel.getEmailValid();
            if (validEmail == InputErrorCode.None) {
                if (emailAvail == SignupViewModel.Availability.available) {
                    editEmail.setTextColor(colorSuccess);
                    imageEmailStatus.setVisibility(View.VISIBLE);
                    imageEmailStatus.setImageResource(R.drawable.icon_input_valid);
                    textEmailError.setText("");
                    success = true;
                } else if (emailAvail == SignupViewModel.Availability.unavailable) {
                    editEmail.setTextColor(colorError);
                    imageEmailStatus.setVisibility(View.VISIBLE);
                    imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
                    textEmailError.setText(R.string.error_email_unavailable);
                } else {
                    editEmail.setTextColor(colorDefault);
                    imageEmailStatus.setVisibility(View.GONE);
                    imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
                    textEmailError.setText("");
                }
            } else if (validEmail == InputErrorCode.MissingRequired) {
                editEmail.setTextColor(colorError);
                imageEmailStatus.setVisibility(View.VISIBLE);
                imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
                textEmailError.setText(R.string.session_email_required);
            } else if (validEmail == InputErrorCode.ValidationError) {
                editEmail.setTextColor(colorError);
                imageEmailStatus.setVisibility(View.VISIBLE);
                imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
                textEmailError.setText(R.string.error_email_unavailable);
            } else {
                editEmail.setTextColor(colorError);
                imageEmailStatus.setVisibility(View.VISIBLE);
                imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
                textEmailError.setText(R.string.session_email_invalid);
            }
        } else {
            editEmail.setTextColor(colorDefault);
            imageEmailStatus.setVisibility(View.GONE);
            imageEmailStatus.setImageResource(R.drawable.icon_input_invalid);
            textEmailError.setText("");
        }

        return success;
    }

    /**
     * Handle server change.
     */
    public void onServerChanged()
    {
        pendingEmailCheck = false;
        pendingUsernameCheck = false;
        pendingPasswordCheck = false;
        pendingNameCheck = false;
        signupViewModel.reconnectServer();
    }

    /* ======== ErrorMessagePresenter interface ======== */

    /**
     * Show error message.
     * @param error error to show.
     */
    public void showErrorMessage(String error)
    {
        // Stays until the next text edit, which clears it in afterTextChanged.
        textErrorMessage.setText(error);
    }

    /**
     * Show resource error message.
     * @param resid ID of resource containing error message
     */
    public void showErrorMessage(@StringRes int resid)
    {
        textErrorMessage.setText(resid);
    }

    /**
     * Show or hide progress bar.
     * @param visible true to show progress, false to hide progress.
     */
    public void showProgressBar(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
        // shift the views around it.
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /* ======== SignupInfoProvider interface ======== */

    /**
     * Return current username.
     * @return current username
     */
    public String getUsername()
    {
        return editUsername.getText().toString();
    }

    /**
     * Return current password, or null when the password is not used.
     * @return current password
     */
    @Nullable
    public String getPassword()
    {
        // Null signals to the model and sign-up code that no password is used, which is the
        // Facebook case.
        return ignorePassword ? null : editPassword.getText().toString();
    }

    /**
     * Return current email.
     * @return current email
     */
    public String getEmail()
    {
        return editEmail.getText().toString();
    }


    /**
     * Return current name
     * @return current name
     */
    public String getName()
    {
        return editName.getText().toString();
    }

    /**
     * Return current photo URI.
     * @return photo URI
     */
    public Uri getPhotoUri()
    {
        // Null when no photo was picked or downloaded.
        return selectedPhotoUri;
    }

    /**
     * Return the signup view model
     * @return signup view model
     */
    public SignupViewModel getSignupViewModel() {
        // update any data that hasn't change handlers
        signupViewModel.setUsername(getUsername());
        signupViewModel.setEmail(getEmail());
        signupViewModel.setPassword(getPassword());
        signupViewModel.setName(getName());
        // Pushing all four current values first means a sign-up uses exactly what is on screen,
        // even while a delayed push is still waiting to run.
        return signupViewModel;
    }

    /* ======== TextWatcher interface ======== */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Debounces typing. The first change posts a runnable for 500 ms, and later changes see the
     * pending flag and post nothing. The runnable then reads the field's text at run time, so
     * typing three letters quickly yields one push containing all three. The field acted on is
     * editCurrent, the field that last gained focus, which is also the one that handles text set
     * by code.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // A detached fragment has no resources or views to update, so changes are ignored then.
        if (isAdded() && (getActivity() != null)) {
            // Any edit clears a general error message from a previous sign-up attempt.
            if (textErrorMessage.getText().length() > 0) {
                textErrorMessage.setText("");
            }
            // Text is shown in the neutral color while typing; the next refresh recolors it from
            // the model's result.
            int colorDefault = getResources().getColor(R.color.white);
            if (editCurrent == editUsername) {
                editUsername.setTextColor(colorDefault);
                if (!pendingUsernameCheck) {
                    NomLog.d("SignupFragment", "Checking username");
                    pendingUsernameCheck = true;
                    editUsername.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NomLog.d("SignupFragment", "Setting username");
                            pendingUsernameCheck = false;
                            signupViewModel.setUsername(getUsername());
                        }
                    }, 500);
                }
            } else if (editCurrent == editEmail) {
                editEmail.setTextColor(colorDefault);
                if (!pendingEmailCheck) {
                    NomLog.d("SignupFragment", "Checking email");
                    pendingEmailCheck = true;
                    editEmail.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NomLog.d("SignupFragment", "Setting email");
                            pendingEmailCheck = false;
                            signupViewModel.setEmail(getEmail());
                        }
                    }, 500);
                }
            } else if (editCurrent == editPassword) {
                editPassword.setTextColor(colorDefault);
                if (!pendingPasswordCheck) {
                    NomLog.d("SignupFragment", "Checking password");
                    pendingPasswordCheck = true;
                    editEmail.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NomLog.d("SignupFragment", "Setting password");
                            pendingPasswordCheck = false;
                            signupViewModel.setPassword(getPassword());
                        }
                    }, 500);
                }
            } else if (editCurrent == editName) {
                editName.setTextColor(colorDefault);
                if (!pendingNameCheck) {
                    NomLog.d("SignupFragment", "Checking name");
                    pendingNameCheck = true;
                    editEmail.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NomLog.d("SignupFragment", "Setting name");
                            pendingNameCheck = false;
                            signupViewModel.setName(getName());
                        }
                    }, 500);
                }
            }
        }
    }

    // field that most recently gained focus
    private EditText editCurrent;

    /**
     * Handle focus changing.
     */
    public void onFocusChange(View v, boolean focused)
    {
        // Gaining focus only marks the field edited and records it as current. Losing focus pushes
        // the field's text at once, with no delay, and refreshes every row. A field the user
        // merely tabbed through therefore shows its status, such as a required-field error, as
        // soon as focus leaves it.
        if (isAdded() && (getActivity() != null)) {
            if (focused) {
                if (v instanceof EditText) {
                    editCurrent = (EditText) v;
                }
                if (v == editUsername) {
                    editedUsername = true;
                } else if (v == editEmail) {
                    editedEmail = true;
                } else if (v == editPassword) {
                    editedPassword = true;
                } else if (v == editName) {
                    editedName = true;
                }
            } else {
                if (v == editUsername) {
                    signupViewModel.setUsername(getUsername());
                } else if (v == editEmail) {
                    signupViewModel.setEmail(getEmail());
                } else if (v == editPassword) {
                    signupViewModel.setPassword(getPassword());
                } else if (v == editName) {
                    signupViewModel.setName(getName());
                }
                refreshInputChecks();
            }
        }
    }

    /**
     * Pick a profile photo.
     */
    public void startPickPhotoActivity() {
        // Offers a chooser whose main target is any app that returns image content, with the
        // camera added as an extra choice.
        Intent photoIntent = new Intent();
        photoIntent.setType("image/*");
        photoIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The camera is offered as an extra option next to the content picker. It gives no URI for
        // a photo, so it is told where to write it.
        Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, ContentBitmapFactory.captureUri(getActivity()))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The chooser title is a literal string, not a resource.
        String chooserTitle = "Take or select a photo";
        Intent chooser = Intent.createChooser(photoIntent, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
        // The result returns to onActivityResult under REQUEST_CODE_PHOTO.
        startActivityForResult(chooser, REQUEST_CODE_PHOTO);
    }

    /**
     * Called when pick activity completes.
     * @param requestCode request code the activity was started with.
     * @param resultCode will be OK if the activity completed successfully.
     * @param data result intent carrying the photo, either from the camera or
     *             user selection from a photo app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are passed to the superclass and otherwise ignored.
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                NomLog.d("SignupFragment", "onActivityResult Photo: " + resultCode + " - " + (data != null ? data.getData() + " - " + data.getType() : "no data"));
                // A photo from the camera comes back without a URI, in the file it was given.
                selectedPhotoUri = data != null && data.getData() != null ? data.getData() : ContentBitmapFactory.captureUri(getActivity());
                if (selectedPhotoUri != null) {
                    NomLog.d("SignupFragment", "onActivityResult: SELECTED PHOTO");
                    // If the result carries a bitmap in its data extra, it is shown directly with
                    // center crop. Otherwise the image is decoded from the URI at the view's size,
                    // with a matrix applied under MATRIX scale type.
                    Bitmap imageBitmap = data != null ? (Bitmap)data.getParcelableExtra("data") : null;
                    Matrix bitmapMatrix = null;
                    if (imageBitmap == null) {
                        bitmapMatrix = new Matrix();
                        imageBitmap = ContentBitmapFactory.decodeBitmap(getActivity(), selectedPhotoUri, imageProfilePhoto.getWidth(), imageProfilePhoto.getHeight(), bitmapMatrix);
                    }
                    if (imageBitmap != null) {
                        imageProfilePhoto.setImageBitmap(imageBitmap);
                        if (bitmapMatrix == null) {
                            imageProfilePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            imageProfilePhoto.setScaleType(ImageView.ScaleType.MATRIX);
                        }
                        imageProfilePhoto.setImageMatrix(bitmapMatrix);
                    }
                } else {
                    // Logged only; the previously selected photo, if any, is kept.
                    NomLog.d("SignupFragment", "onActivityResult: FAILED");
                }
            } else {
                NomLog.d("SignupFragment", "onActivityResult: CANCELLED");
            }
        }
    }
}
