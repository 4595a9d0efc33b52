/*
 * Builds the settings screen and routes each row to its action. The notifications toggle is saved
 * through the application. Change password and feature overrides open as child fragments in the
 * overlay container on the child back stack, while about, help, terms and privacy open web pages
 * through ACTION_VIEW intents. The overrides row shows only when that feature flag is enabled, the
 * profile section only when a user is logged in, and a footer shows the server and app version.
 */
package com.telsatia.nom.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telsatia.nom.NomApplication;
import com.telsatia.nom.OnBackPressedListener;
import com.telsatia.nom.R;
import com.telsatia.service.NomApi;
import com.telsatia.util.FeaturesConfig;
import com.telsatia.util.NomLog;

/**
 * onBackPressed returns true only when popBackStackImmediate removed a child entry, so an open
 * overlay closes first and back is otherwise left to the caller.
 */
public class SettingsFragment extends Fragment implements OnBackPressedListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Endpoint paths passed to getUriForEndpoint.
     */
    private static final String ABOUT_URL = "/about";
    private static final String HELP_URL = "/support";
    private static final String TERMS_URL = "/terms";
    private static final String PRIVACY_URL = "/privacy";


    private ToggleButton mNotificationsToggleButton;
    private View mNotificationsView;
    private View mEditProfileView;
    private View mChangePasswordView;
    private View mAboutNomView;
    private View mHelpView;
    private View mTermsView;
    private View mPrivacyView;
    private TextView mAppVersionView;
    private View mFeatureOverridesView;
    private View mSettingsProfileView;

    // Use this factory method to create a new instance of
    // this fragment.
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Casts the activity's application context, so the fragment must be attached.
     */
    NomApplication getNomApplication()
    {
        NomApplication app = (NomApplication)getActivity().getApplicationContext();
        return app;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mNotificationsToggleButton = (ToggleButton)view.findViewById(R.id.toggleNotificationsButton);

        // The saved value is applied before the listener is attached, so setting it here does not
        // save it again.
        boolean notificationEnabled = getNomApplication().isPushNotificationEnabled();
        mNotificationsToggleButton.setChecked(notificationEnabled);

        mNotificationsToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUpdateNotifications(isChecked);
            }
        });

        mNotificationsView = view.findViewById(R.id.viewEditNotifications);

        mEditProfileView = view.findViewById(R.id.viewEditProfile);

        mChangePasswordView = view.findViewById(R.id.viewChangePassword);
        mChangePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePassword(v);
            }
        });

        mAboutNomView = view.findViewById(R.id.viewAboutNom);
        mAboutNomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAboutNom(v);
            }
        });


        mHelpView = view.findViewById(R.id.viewHelp);
        mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHelp(v);
            }
        });

        mTermsView = view.findViewById(R.id.viewTerms);
        mTermsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTerms(v);
            }
        });

        mPrivacyView = view.findViewById(R.id.viewPrivacy);
        mPrivacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivacy(v);
            }
        });

        mAppVersionView = (TextView)view.findViewById(R.id.textAppVersion);


        mFeatureOverridesView = view.findViewById(R.id.viewFeatureOverrides);
        mFeatureOverridesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeatureOverrides(v);
            }
        });

        if (FeaturesConfig.FeatureOverride.isEnabled()) {
            mFeatureOverridesView.setVisibility(View.VISIBLE);
        } else {
            // Hide section that allows one to override feature flags
            mFeatureOverridesView.setVisibility(View.GONE);
        }

        mSettingsProfileView = view.findViewById(R.id.viewSettingsProfile);

        if (getNomApplication().getLoggedInUser() == null)
        {
            // Remove section that indicates logged in user information
            mSettingsProfileView.setVisibility(View.GONE);
        } else {
            mSettingsProfileView.setVisibility(View.VISIBLE);
        }

        // The footer joins server, version name and version code: server staging, versionName
        // 2.3.1 and versionCode 45 give "staging, v2.3.1 build 45". If the package lookup fails,
        // it shows only the server followed by unknown version.
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            String appVersion = getCurrentServer() + ", v" + info.versionName + " build " + info.versionCode;
            mAppVersionView.setText(appVersion);
        }
        catch (PackageManager.NameNotFoundException e) {
            mAppVersionView.setText(getCurrentServer() + ", unknown version");
        }



        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Appends the mobile and Android flags as a new query string, so the address from getWebUrl is
     * expected to carry no query of its own; for /terms the result is that address followed by
     * ?from_mobile=true&from_android=true.
     */
    private Uri getUriForEndpoint(String endpoint)
    {
        String url = NomApi.getWebUrl(endpoint) + "?from_mobile=true&from_android=true";
        return Uri.parse(url);
    }

    /**
     * Server name from the application, used only in the version footer.
     */
    public String getCurrentServer()
    {
        return getNomApplication().getCurrentServer();
    }

    public void onUpdateNotifications(boolean enabled)
    {
        NomLog.d(TAG, "onToggleNotifications");
        getNomApplication().savePushNotificationsSettings(enabled);

    }


    /**
     * Each tap replaces what is in the overlay container and adds one back stack entry, so two
     * taps need two back presses to clear it.
     */
    public void onChangePassword(View v)
    {
        NomLog.d(TAG, "onChangePassword");
        // Show the change password modal view
        ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
        if (fragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.viewSettingOverlay, fragment, "ChangePassword")
                    .addToBackStack("ChangePassword")
                    .commit();
        }
    }

    /**
     * Opens the page in whichever activity handles ACTION_VIEW for the address; startActivity
     * throws ActivityNotFoundException if none does, and help, terms and privacy follow the same
     * pattern.
     */
    public void onAboutNom(View v)
    {
        NomLog.d(TAG, "onAboutNom");

        //
        // Show the user an about view
        //
        Uri uri = getUriForEndpoint(ABOUT_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onHelp(View v)
    {
        NomLog.d(TAG, "onHelp");

        //
        // Show the user a "Help" view
        //
        Uri uri = getUriForEndpoint(HELP_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onTerms(View v)
    {
        NomLog.d(TAG, "onTerms");

        //
        // Show the user a "Terms" view
        //
        Uri uri = getUriForEndpoint(TERMS_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onPrivacy(View v)
    {
        NomLog.d(TAG, "onPrivacy");

        //
        // Show the user a "Privacy" view
        //
        Uri uri = getUriForEndpoint(PRIVACY_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens the overrides screen in the overlay the same way as onChangePassword, under its own
     * tag and back stack name.
     */
    public void onFeatureOverrides(View v)
    {
        NomLog.d(TAG, "onFeatureOverrides");

        // Show the feature overrides modal view
        FeatureOverridesFragment fragment = FeatureOverridesFragment.newInstance();
        if (fragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.viewSettingOverlay, fragment, "FeatureOverrides")
                    .addToBackStack("FeatureOverrides")
                    .commit();
        }
    }


    //
    // OnBackPressedListener
    //

    @Override
    public boolean onBackPressed() {
        // Give children first 'dibs' to consume
        return getChildFragmentManager().popBackStackImmediate();
    }
}
