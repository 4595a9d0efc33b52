package com.telsatia.nom.session;

/**
 * Interface to get credentials from login view.
 */
interface LoginCredentialProvider {
    /**
     * Returns the raw field text, never trimmed; empty when the field is blank.
     */
    String getUsername();
    String getPassword();
    void onServerChanged();
}
