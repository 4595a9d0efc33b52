package com.telsatia.nom.session;

import android.support.annotation.StringRes;

/**
 * Interface to show errors and progress of login/signup operations.
 */
interface ErrorMessagePresenter {
    /**
     * Shown in place of the form's error text; an empty string clears it.
     */
    void showErrorMessage(String message);
    void showErrorMessage(@StringRes int resid);
    void showProgressBar(boolean show);
}
