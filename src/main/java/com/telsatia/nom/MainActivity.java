/*
 * Chooses, on each resume, whether the user sees the onboarding pages, the session screen, the
 * main MasterActivity screen or an upgrade notice, driven by the mActivityState value.
 * onActivityResult sets that value from what the session or master activity returns, and the
 * following onResume acts on it, so a child activity's result decides the next screen. The finish
 * state closes this activity with RESULT_OK. The state and the skip-onboarding flag survive in the
 * instance state bundle, and the flag's default comes from app-config shared preferences. A data
 * Uri from a VIEW intent is held and handed on to MasterActivity.
 */
package com.telsatia.nom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telsatia.nom.session.SessionActivity;
import com.telsatia.service.NomApi;
import com.telsatia.util.NomLog;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set when onboarding is first shown or restored from the fragment manager; onSelectPage
     * forwards page taps to it.
     */
    private OnboardingFragment mOnboardingFragment;
    /**
     * When true, the invalid-session and network-error paths go straight to the session screen
     * instead of onboarding; cleared when the session activity returns without RESULT_OK.
     */
    private boolean mSkipOnboarding = true;
    /**
     * Drives the dispatch in onResume and is persisted under ACTIVITY_STATE_KEY as its enum name.
     */
    private ActivityState mActivityState = ActivityState.start;
    /**
     * Kept, together with mUpgradeMessage, so a resume in the upgrade state can redraw the notice
     * and onUpgradeApp can open the link.
     */
    private Uri mUpgradeUri;
    private String mUpgradeMessage;
    /**
     * Data Uri of an ACTION_VIEW intent, passed to MasterActivity as its intent data; null when
     * there is none.
     */
    private Uri mDeepLink;

    private static final String ACTIVITY_STATE_KEY = "MainActivityState";
    private static final String SKIP_ONBOARDING_KEY = "SkipOnboarding";

    /**
     * The cast throws ClassCastException unless the application object is a NomApplication.
     */
    NomApplication getNomApplication() {
        NomApplication application = (NomApplication) getApplicationContext();
        return application;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout is inflated, so failures during
        // setContentView are also reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        // The stored preference serves as the fallback when a saved bundle lacks the flag.
        boolean skipOnboarding = getOnboardingSetting();
        if (savedInstanceState != null) {
            mSkipOnboarding = savedInstanceState.getBoolean(SKIP_ONBOARDING_KEY, skipOnboarding);
            // fromString falls back to start for a null or unknown name, so a bad bundle behaves
            // like a fresh launch.
            mActivityState = ActivityState.fromString(savedInstanceState.getString(ACTIVITY_STATE_KEY));
            // The fragment manager brings back an onboarding fragment that was shown.
            mOnboardingFragment = (OnboardingFragment) getSupportFragmentManager().findFragmentById(R.id.rootContainer);
        }
        else {
            mSkipOnboarding = skipOnboarding;
            mActivityState = ActivityState.start;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opens a Branch session every time the activity becomes visible, passing the current
        // intent's data Uri; a failure is only logged.
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, handleIntentDeepLink would keep reading the intent that first
        // launched the activity.
        setIntent(intent);
        // The link held from the earlier intent gives way to the new one's.
        mDeepLink = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Launch sources are checked in order: Branch auto deep link, then an ACTION_VIEW intent,
        // then the normal flow; only the middle case leaves mDeepLink set.
        if (Branch.isAutoDeepLinkLaunch(this)) {
            try {
                mDeepLink = null;
                // getString throws JSONException when the key is absent; the exception is printed
                // and the dispatch below still runs.
                String url = Branch.getInstance().getLatestReferringParams().getString("product_picture");
                NomLog.d("MainActivity", "Launched by Branch on auto deep linking!\n\n" + url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (handleIntentDeepLink()) {
            NomLog.d("MainActivity", "Launched by Intent with Uri: " + mDeepLink);
        }
        else {
            mDeepLink = null;
            NomLog.d("MainActivity", "Launched by normal application flow");
        }

        // Only the start state asks the application to check the session, and the listener picks
        // the next screen; every other state continues from where the last child activity's result
        // left it.
        if (mActivityState == ActivityState.start) {
            NomApplication application = getNomApplication();
            application.check(new NomApplication.SessionListener() {
                @Override
                public void onValidSession() {
                    NomLog.d("MainActivity", "Got valid session.");
                    startMasterActivity();
                }

                @Override
                public void onInvalidSession() {
                    if (mSkipOnboarding) {
                        startSessionActivity();
                    }
                    else {
                        showOnboarding();
                    }
                    NomLog.d("MainActivity", "No valid session.");
                }

                @Override
                public void onNetworkError() {
                    if (mSkipOnboarding) {
                        startSessionActivity();
                    }
                    else {
                        showOnboarding();
                    }
                    NomLog.d("MainActivity", "No network.");
                }

                @Override
                public void onUpgradeRequired(String message, Uri uri) {
                    showUpgrade(true, message, uri);
                }
            });
        }
        else if (mActivityState == ActivityState.onboarding) {
            showOnboarding();
        }
        else if (mActivityState == ActivityState.session) {
            startSessionActivity();
        }
        else if (mActivityState == ActivityState.login) {
            startSessionActivity();
        }
        else if (mActivityState == ActivityState.signup) {
            startSessionActivity();
        }
        else if (mActivityState == ActivityState.facebook) {
            startSessionActivity();
        }
        else if (mActivityState == ActivityState.master) {
            startMasterActivity();
        }
        else if (mActivityState == ActivityState.upgrade) {
            showUpgrade(true, mUpgradeMessage, mUpgradeUri);
        }
        else if (mActivityState == ActivityState.finish) {
            NomLog.d("MainActivity", "Finished");
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns true if a link is already held, or if the current intent is ACTION_VIEW with a
     * non-null data Uri; a plain launcher intent with the MAIN action gives false. A held link
     * stays until onNewIntent or a non-deep-link resume clears it.
     */
    protected boolean handleIntentDeepLink() {
        boolean handled = true;
        if (mDeepLink == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    mDeepLink = intent.getData();
                    if (mDeepLink == null) {
                        handled = false;
                    }
                }
                else {
                    handled = false;
                }
            }
            else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * With required true it switches to the upgrade state and replaces the root container's views
     * with the upgrade layout, using string resources for a null message or link. With false it
     * only shows a short toast. It returns true in both cases.
     */
    protected boolean showUpgrade(boolean required, String message, Uri uri) {
        if (required) {
            mActivityState = ActivityState.upgrade;

            if (message == null) {
                message = getString(R.string.upgrade_required);
            }
            if (uri == null) {
                uri = Uri.parse(getString(R.string.upgrade_url));
            }

            mUpgradeMessage = message;
            mUpgradeUri = uri;

            ViewGroup rootContainer = (ViewGroup) findViewById(R.id.rootContainer);
            // Each resume in the upgrade state shows the notice again, in place of the one shown.
            rootContainer.removeAllViews();
            View upgradeView = getLayoutInflater().inflate(R.layout.fragment_upgrade, rootContainer, true);
            TextView textMessage = (TextView) upgradeView.findViewById(R.id.textUpgradeMessage);
            textMessage.setText(mUpgradeMessage);
        }
        else {
            if (message == null) {
                message = getString(R.string.upgrade_recommended);
            }
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
        }
        return true;
    }

    /**
     * The state is set at once, but the fragment is added 500 ms later through the root
     * container's message queue, or via runOnUiThread when there is no container. A fragment that
     * already exists, for example one restored after recreation, is reused and not added again.
     */
    protected boolean showOnboarding() {
        boolean result = true;

        mActivityState = ActivityState.onboarding;

        final ViewGroup rootContainer = (ViewGroup) findViewById(R.id.rootContainer);
        Runnable showOnboardingRunnable = new Runnable() {
            @Override
            public void run() {
                if (mOnboardingFragment == null) {
                    if (rootContainer != null) {
                        rootContainer.removeAllViews();
                    }
                    NomLog.d("MainActivity", "showing onboarding");
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    mOnboardingFragment = new OnboardingFragment();
                    fragmentManager.beginTransaction().add(R.id.rootContainer, mOnboardingFragment).commit();
                }

                // With skip set, the session screen is started right after onboarding is put in
                // place.
                if (mSkipOnboarding) {
                    startSessionActivity();
                }
            }
        };

        if (rootContainer != null) {
            rootContainer.postDelayed(showOnboardingRunnable, 500);
        }
        else {
            runOnUiThread(showOnboardingRunnable);
        }

        return result;
    }

    /**
     * Reads the previous state before overwriting it with session: login, signup and facebook
     * choose that entry point of SessionActivity, and every other state gives START_SESSION.
     */
    protected void startSessionActivity() {
        int startState = SessionActivity.START_SESSION;
        switch (mActivityState) {
            case login:
                startState = SessionActivity.START_LOGIN;
                break;
            case signup:
                startState = SessionActivity.START_SIGNUP;
                break;
            case facebook:
                startState = SessionActivity.START_FACEBOOK;
                break;
            default:
                // default start state
                break;
        }

        mActivityState = ActivityState.session;
        NomLog.d("MainActivity", "Start Session Activity");
        Intent intent = new Intent(this, SessionActivity.class);
        intent.putExtra(SessionActivity.ARG_START_STATE, startState);
        startActivityForResult(intent, REQUEST_CODE_SESSION);
    }

    protected void startMasterActivity() {
        mActivityState = ActivityState.master;
        NomLog.d("MainActivity", "Start Master Activity");
        Intent intent = new Intent(this, MasterActivity.class);
        // The held deep link goes along, so MasterActivity receives it as its intent data.
        if (mDeepLink != null) {
            intent.setData(mDeepLink);
        }
        startActivityForResult(intent, REQUEST_CODE_MASTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the state is set here; the onResume that follows the return acts on it. For
        // example, the session activity returning RESULT_CANCELED leads to finish, and onResume
        // then calls finish().
        if (requestCode == REQUEST_CODE_SESSION) {
            if (resultCode == RESULT_OK) {
                mActivityState = ActivityState.master;
            } else {
                mActivityState = ActivityState.finish;
                // Clearing the flag is also saved in the instance state, so a later invalid
                // session in this activity shows onboarding instead of the session screen.
                mSkipOnboarding = false;
            }
        } else if (requestCode == REQUEST_CODE_MASTER) {
            // A result code other than these four, RESULT_OK included, ends in finish.
            if (resultCode == MasterActivity.RESULT_LOGOUT) {
                mActivityState = ActivityState.session;
            }
            else if (resultCode == MasterActivity.RESULT_LOGIN) {
                mActivityState = ActivityState.login;
            }
            else if (resultCode == MasterActivity.RESULT_SIGNUP) {
                mActivityState = ActivityState.signup;
            }
            else if (resultCode == MasterActivity.RESULT_FACEBOOK) {
                mActivityState = ActivityState.facebook;
            } else {
                mActivityState = ActivityState.finish;
            }
        }
    }

    /**
     * Defaults to true when the preference was never written, so onboarding is skipped unless
     * false has been stored.
     */
    public boolean getOnboardingSetting() {
        SharedPreferences sharedPref = getNomApplication().getAppConfigSharedPreferences();
        return sharedPref.getBoolean(SKIP_ONBOARDING_KEY, true);
    }

    public void saveOnboardingSetting(boolean skip) {
        SharedPreferences sharedPref = getNomApplication().getAppConfigSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SKIP_ONBOARDING_KEY, skip);
        // apply writes to disk asynchronously and does not report failure.
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SKIP_ONBOARDING_KEY, mSkipOnboarding);
        // Stored as the enum name so fromString can restore it through valueOf.
        outState.putString(ACTIVITY_STATE_KEY, mActivityState.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persist the cookie store so the session survives the activity being stopped
        NomApi.persistCookieStore();
    }

    /**
     * The lower-case constant names are the strings saved in the bundle, so renaming one stops
     * older saved states from restoring it.
     */
    private enum ActivityState {
        start, onboarding, session, login, signup, facebook, master, upgrade, finish;

        static ActivityState fromString(String s) {
            ActivityState result = start;
            try {
                // valueOf throws NullPointerException for null and IllegalArgumentException for an
                // unknown name.
                result = valueOf(s);
            }
            catch (Exception e) {
                // result is already set to start.
            }
            return result;
        }
    }

    /**
     * Forwards the clicked view to the onboarding fragment to change the page shown.
     */
    public void onSelectPage(View view) {
        mOnboardingFragment.scrollPage(view);
    }

    /**
     * Saves completion of onboarding, so getOnboardingSetting returns true on later launches, then
     * opens the session screen.
     */
    public void onDone(View view) {
        saveOnboardingSetting(true);
        startSessionActivity();
    }

    /**
     * Opens the stored upgrade link with ACTION_VIEW; does nothing until an upgrade notice has
     * been shown in this instance.
     */
    public void onUpgradeApp(View v) {
        if (mUpgradeUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, mUpgradeUri);
            startActivity(intent);
        }
    }

    /**
     * Tells onActivityResult which child activity a result comes from.
     */
    private static final int REQUEST_CODE_MASTER = 0;
    private static final int REQUEST_CODE_SESSION = 1;
}
