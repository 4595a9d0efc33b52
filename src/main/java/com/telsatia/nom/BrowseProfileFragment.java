package com.telsatia.nom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The guest's profile tab. Its buttons reach the host activity through android:onClick:
 * onBrowseSignupFacebook, onBrowseSignup, onBrowseLogin and onShowSettings.
 */
public class BrowseProfileFragment extends Fragment {

    public static BrowseProfileFragment newInstance() {
        return new BrowseProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_browse_profile, container, false);
    }
}
