package com.telsatia.nom.session;

import android.net.Uri;

import com.telsatia.viewmodel.SignupViewModel;

/**
 * Interface to get credentials and profile from signup view.
 */
interface SignupInfoProvider {
    /**
     * Validity getters on this model gate onDoSignup.
     */
    SignupViewModel getSignupViewModel();
    String getEmail();
    String getUsername();
    String getPassword();
    String getName();
    /**
     * May be null; null skips the profile photo upload after signup.
     */
    Uri getPhotoUri();
    void onServerChanged();
}
