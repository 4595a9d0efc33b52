/*
 * Debug screen for feature-flag overrides: three tri-state buttons each read and write one
 * FeaturesConfig override, and a separate row clears the saved onboarding state. A change is
 * written as soon as a button changes state, with no separate save step.
 */
package com.telsatia.nom.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telsatia.nom.NomApplication;
import com.telsatia.nom.R;
import com.telsatia.util.FeaturesConfig;
import com.telsatia.util.NomLog;
import com.telsatia.view.TriStateButton;

public class FeatureOverridesFragment extends Fragment {

    private TriStateButton mDebugLoggingButton;
    private TriStateButton mAndroidHighResButton;
    private TriStateButton mOnboardingButton;
    private View mResetOnboardingView;

    /**
     * Reaches the application through getActivity(), so the fragment must be attached when this is
     * called.
     */
    NomApplication getNomApplication()
    {
        NomApplication app = (NomApplication)getActivity().getApplicationContext();
        return app;
    }

    // Use this factory method to create a new instance of
    // this fragment.
    public static FeatureOverridesFragment newInstance() {
        FeatureOverridesFragment fragment = new FeatureOverridesFragment();
        return fragment;
    }

    public FeatureOverridesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feature_overrides, container, false);

        mDebugLoggingButton = (TriStateButton)view.findViewById(R.id.buttonDebugLogging);
        // The stored override is shown before the listener is set, so this initial state is not
        // written back as a change.
        mDebugLoggingButton.setBooleanState(FeaturesConfig.DebugLogging.getOverrideValue());
        mDebugLoggingButton.setOnStateChangedListener(new TriStateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(TriStateButton button, Boolean state) {
                // The boxed Boolean from the button is stored exactly as received.
                FeaturesConfig.DebugLogging.setOverrideValue(state);
            }
        });

        mAndroidHighResButton = (TriStateButton)view.findViewById(R.id.buttonAndroidHighRes);
        // The other two buttons follow the same show-then-listen order.
        mAndroidHighResButton.setBooleanState(FeaturesConfig.AndroidHighRes.getOverrideValue());
        mAndroidHighResButton.setOnStateChangedListener(new TriStateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(TriStateButton button, Boolean state) {
                FeaturesConfig.AndroidHighRes.setOverrideValue(state);
            }
        });

        mOnboardingButton = (TriStateButton)view.findViewById(R.id.buttonOnboarding);
        mOnboardingButton.setBooleanState(FeaturesConfig.Onboarding.getOverrideValue());
        mOnboardingButton.setOnStateChangedListener(new TriStateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(TriStateButton button, Boolean state) {
                FeaturesConfig.Onboarding.setOverrideValue(state);
            }
        });

        mResetOnboardingView = view.findViewById(R.id.viewResetOnboarding);
        mResetOnboardingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOnboarding();
            }
        });

        return view;
    }

    /**
     * Saves a null onboarding state through the application and reports by toast whether that save
     * returned true.
     */
    void resetOnboarding()
    {
        NomLog.d("FeatureOverrides", "resetOnboarding");
        if (getNomApplication().saveOnboardingState(null))
        {
            Toast toast = Toast.makeText(getActivity(), R.string.overrides_onboarding_reset, Toast.LENGTH_SHORT);
            toast.show();
        }
        else
        {
            Toast toast = Toast.makeText(getActivity(), R.string.overrides_onboarding_reset_failed, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}
