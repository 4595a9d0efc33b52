/*
 * Hosts the app's main screen: a swipeable tab pager whose sections depend on whether a user was
 * logged in when the screen was created, plus an overlay frame on which detail, story, comment,
 * user, channel, search, settings and signup screens are stacked through the fragment back stack.
 * Child fragments call back into it through the listener interfaces it implements, and it turns
 * those calls into overlay transactions, signup prompts or toggles on view models. Opening any
 * overlay goes through showOverlay, and closing ends in hideOverlayIfNeeded, which restores the
 * tabs only once the back stack is empty. It also starts the post, share, media picker and place
 * search screens and routes their results back to the listener each request registered. Deep links
 * in the launch intent are handled once per intent, after the session check in onResume.
 */
package com.telsatia.nom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.telsatia.nom.hinting.HintManager;
import com.telsatia.nom.hinting.HintPageScrollHelper;
import com.telsatia.nom.hinting.HintPresenter;
import com.telsatia.nom.hinting.OnboardingHintCoordinator;
import com.telsatia.nom.location.LocationAddFragment;
import com.telsatia.nom.location.OnLocationListener;
import com.telsatia.nom.location.OnLocationSearchListener;
import com.telsatia.nom.post.PostActivity;
import com.telsatia.nom.settings.SettingsFragment;
import com.telsatia.nom.share.ShareActivity;
import com.telsatia.service.NomMediaType;
import com.telsatia.util.ContentBitmapFactory;
import com.telsatia.util.LocationName;
import com.telsatia.util.NomLog;
import com.telsatia.util.NomUrl;
import com.telsatia.view.LockableViewPager;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.CurrentUserViewModel;
import com.telsatia.viewmodel.Location;
import com.telsatia.viewmodel.MediaUploadViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.NotificationViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.SearchViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserViewModel;

import java.util.ArrayDeque;

/**
 * The main tabbed screen; it acts as the single callback target for its pager pages and overlay
 * fragments and as the media and location provider they request through.
 */
public class MasterActivity extends AppCompatActivity
    implements ViewPager.OnPageChangeListener,
        MediaProvider,
        PostcardListFragment.OnInteractionListener,
        CommentListFragment.OnInteractionListener,
        UserFragment.OnInteractionListener,
        NotificationListFragment.OnInteractionListener,
        DetailsFragment.OnInteractionListener,
        SearchFragment.OnInteractionListener,
        StoryFragment.OnInteractionListener,
        LocationAddFragment.OnLocationInteractionListener,
        LocationProvider, AutoPlayable
{
    private static final String TAG = "MasterActivity";

    /**
     * Result codes handed back to the launching activity. They start at 1, which keeps them apart
     * from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_LOGOUT = 1;
    public static final int RESULT_LOGIN = 2;
    public static final int RESULT_SIGNUP = 3;
    public static final int RESULT_FACEBOOK = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so each must
     * stay distinct.
     */
    private static final int REQUEST_CODE_MEDIA = 1;
    private static final int REQUEST_CODE_POST = 2;
    private static final int REQUEST_CODE_LOCATION = 3;

    /* all sections */
    private static int BrowseSectionCount = 2;
    /**
     * Tab layout used in browse mode (no logged-in user). The title and icon arrays are indexed by
     * these positions, so entry i must match position i and the array lengths must equal
     * BrowseSectionCount.
     */
    private static int BROWSE_SECTION_HOME_POSITION = 0;
    private static int BROWSE_SECTION_SIGNUP_POSITION = 1;
    private static int [] BrowseSectionTitles = new int [] {
            R.string.section_home,
            R.string.section_signup
    };
    private static int [] BrowseSectionInactiveIcons = new int [] {
            R.drawable.icon_nav_home_inactive,
            R.drawable.icon_nav_user_inactive
    };
    private static int [] BrowseSectionActiveIcons = new int [] {
            R.drawable.icon_nav_home,
            R.drawable.icon_nav_user
    };


    /**
     * Tab layout used when a user is logged in. Position 0 is also used for the home tab after a
     * post is created, so it must stay the home feed.
     */
    private static int UserSectionCount = 3;
    private static int USER_SECTION_HOME_POSITION = 0;
    private static int USER_SECTION_NOTIFICATIONS_POSITION = 1;
    private static int USER_SECTION_PROFILE_POSITION = 2;
    private static int [] UserSectionTitles = new int [] {
            R.string.section_home,
            R.string.section_notifications,
            R.string.section_profile
    };
    private static int [] UserSectionInactiveIcons = new int [] {
            R.drawable.icon_nav_home_inactive,
            R.drawable.icon_nav_notification_inactive,
            R.drawable.icon_nav_user_inactive
    };
    private static int [] UserSectionActiveIcons = new int [] {
            R.drawable.icon_nav_home,
            R.drawable.icon_nav_notification,
            R.drawable.icon_nav_user
    };

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private LockableViewPager mViewPager;
    /**
     * The tabs are hidden while an overlay is shown and restored when the back stack empties.
     */
    private TabLayout mTabLayout;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private FloatingActionButton mFab;
    /**
     * Container for all overlay fragments; it is visible only while the fragment back stack has
     * entries.
     */
    private FrameLayout mOverlayFrame;
    /**
     * Index of the selected pager page. It still holds the old page while onPageSelected stops
     * autoplay and hides hints, and is updated only afterwards.
     */
    private int currentPagePosition;
    /**
     * Set once in onCreate from the logged-in user; it fixes the menu, the tab count and which
     * fragment each tab holds for this activity instance.
     */
    private boolean browseMode;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private SearchView mSearchView;
    /**
     * Non-null only while the search overlay is open; onBackPressed and clearBackStackImmediate
     * use it to decide whether search needs its own teardown.
     */
    private SearchFragment mSearchFragment;
    private EditUserFragment mEditUserFragment;

    /**
     * Forwards pager scroll and selection events to the hint presenter of the matching page, if
     * that page exists and presents hints.
     */
    private HintPageScrollHelper hintPageScrollHelper;

    /**
     * Postcard id returned by the post screen, wrapped in a view model; also served to fragments
     * through getLastCreatedPostcard.
     */
    private PostcardViewModel mNewPostcard;
    /**
     * Set from the post screen's result; handleTransition opens mNewPostcard once and then clears
     * this flag.
     */
    private boolean mViewNewPostcard;
    /**
     * False until the current intent's data URI has been processed; reset by onNewIntent so a new
     * deep link is handled on the next resume.
     */
    private boolean handledIntentUri;

    /**
     * Stack of back-press handlers pushed by overlay content such as a selected comment. The head
     * is asked first, and the stack is cleared each time a new overlay opens.
     */
    private ArrayDeque<OnBackPressedListener> mOnBackPressedListeners;

    /**
     * Set while a story fragment is attached; details clicks and love emotes are forwarded to it.
     */
    private OnPostcardInteractionListener mOnPostcardInteractionListener;
    private OnLocationListener mOnLocationListener;
    private OnLocationSearchListener mOnLocationSearchListener;

    public interface BackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Casts the application context; the application class must be NomApplication or this throws
     * ClassCastException.
     */
    NomApplication getNomApplication() {
        NomApplication app = (NomApplication) getApplicationContext();
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master);

        // A null logged-in user means guest browsing, which selects the two-tab layout and the
        // browse menu.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        browseMode = currentUser == null;

        // Created before any overlay or menu callback can run, since those clear or push onto it.
        mOnBackPressedListeners = new ArrayDeque<>();
        mOnPostcardInteractionListener = null;

        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (LockableViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page; their icons are set right after
        // because the adapter gives no titles.
        mTabLayout.setupWithViewPager(mViewPager);

        // The pager starts on page 0, so the home tab gets the active icon first.
        currentPagePosition = 0;
        updateTabIcons(currentPagePosition);

        // Resolves a page position to its hint presenter, returning null when the page has not
        // been created yet or does not present hints.
        hintPageScrollHelper = new HintPageScrollHelper() {
            @Override
            protected HintPresenter getPresenter(int position)
            {
                HintPresenter presenter;

                Fragment fragment = mSectionsPagerAdapter.getFragment(position);
                if ((fragment != null) && (fragment instanceof HintPresenter)) {
                    presenter = (HintPresenter) fragment;
                } else {
                    presenter = null;
                }

                return presenter;
            }
        };

        // Shows the first page's hint a second after creation, but only if the user has not moved
        // to another page in the meantime.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (currentPagePosition == 0) {
                    hintPageScrollHelper.hintAppear(currentPagePosition);
                }
            }
        }, 1000L);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The login state is read again at click time rather than taken from browseMode.
                CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
                if (currentUser != null) {
                    startPostActivity();
                } else {
                    // Guests get the signup prompt instead of the post screen.
                    showBrowseSignup(BrowseSignupFragment.TYPE_CREATE_POST);
                }
            }
        });

        // Overlay fragments are added to this frame; fragments reach it through
        // getPresentingFrame.
        mOverlayFrame = (FrameLayout) findViewById(R.id.overlayFrame);

        handledIntentUri = false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Cleared before setIntent so handleTransition treats the new intent's URI as not yet
        // handled when onResume follows.
        handledIntentUri = false;
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent in handleTransition returns the one just
        // delivered.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        NomApplication app = getNomApplication();
        // If the application context is null the activity finishes.
        if (app == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // With no logged-in user, the session is checked first. A valid or an invalid session
            // both continue to handleTransition, so a guest can still follow a deep link, while a
            // network error or a required upgrade shows a message and finishes with RESULT_LOGOUT.
            CurrentUserViewModel currentUser = app.getLoggedInUser();
            if (currentUser == null) {
                app.check(new NomApplication.SessionListener() {
                    @Override
                    public void onValidSession()
                    {
                        handleTransition();
                    }

                    @Override
                    public void onInvalidSession()
                    {
                        handleTransition();
                    }

                    @Override
                    public void onNetworkError()
                    {
                        setResult(RESULT_LOGOUT);
                        showErrorMessage(R.string.error_connect);
                        finish();
                    }

                    @Override
                    public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri)
                    {
                        setResult(RESULT_LOGOUT);
                        showErrorMessage(R.string.upgrade_required);
                        finish();
                    }
                });

            } else {
                // A logged-in user skips the session check and the pending transition runs at
                // once.
                handleTransition();
            }
        }

        // keep the overlay visible while fragments remain on the back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If overlays survived a restart or a pause, the overlay state (hidden tabs and FAB,
        // stopped autoplay) is applied again.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            showOverlay(false);
        }

        // The onboarding coordinator receives hint events only while the activity is resumed;
        // onPause removes it again.
        if (app.shouldShowOnboarding()) {
            OnboardingHintCoordinator onboardingHintCoordinator =
                    new OnboardingHintCoordinator(this, app.getOnboardingState());
            HintManager.getInstance().setHintEventListener(onboardingHintCoordinator);

        } else {
            HintManager.getInstance().setHintEventListener(null);
        }
    }

    /**
     * Runs after each session check. The first run for an intent handles its data URI and marks it
     * handled; later runs open a postcard just created by the post screen when its result asked
     * for it. A resume that still has an unhandled intent skips the new-postcard branch until the
     * next resume.
     */
    private void handleTransition()
    {
        if (!handledIntentUri) {
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    transitionToUri(uri);

                }
            }
            handledIntentUri = true;
        } else if ((mViewNewPostcard) && (mNewPostcard != null)) {
            showPostcard(mNewPostcard, false);
            mViewNewPostcard = false;
        }
    }

    /**
     * Parses the URI into a NomUrl. Only PostByID and PostByIDReplyTo links act (both open the
     * post); other types are logged and ignored, and an unparsable URI (null NomUrl) does nothing.
     */
    private void transitionToUri(Uri uri)
    {
        NomLog.d("MasterActivity", "transitionToUri: " + uri.toString());

        NomUrl url = NomUrl.parse(uri.toString());
        if (url != null) {
            switch (url.type) {
                case PostByIDReplyTo:
                case PostByID: {
                    try {
                        // The id must parse as a positive int: "42" opens postcard 42, "0" or "-5"
                        // are skipped silently, and a non-numeric or null id throws
                        // NumberFormatException and is only logged.
                        int postcardId = Integer.valueOf(url.postId);
                        if (postcardId > 0) {
                            PostcardViewModel postcard = new PostcardViewModel(postcardId);
                            // The postcard is opened after its first load reports a UI change, not
                            // immediately.
                            postcard.onFirstLoad(
                                    this,
                                    new NomViewModel.OnUiChangeListener(this) {
                                        @Override
                                        public void onUiChange()
                                        {
                                            // Change handlers are reset before the overlay opens,
                                            // so this listener acts on the first load's change
                                            // only.
                                            postcard.resetAllChangeHandlers();
                                            showPostcard(postcard, false);
                                        }
                                    });
                        }
                    } catch (NumberFormatException e) {
                        NomLog.d("MasterActivity", "transitionToUri invalid postcard id: " + url.postId);
                    }
                    break;
                }
                default:
                    NomLog.d("MasterActivity", "transitionToUri ignored: " + url.type);
                    break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pairs with onResume, which installs the listener again when onboarding is still due.
        HintManager.getInstance().setHintEventListener(null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Drops the change handlers registered on the shared current-user model while the activity
        // is not visible.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            currentUser.resetAllChangeHandlers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Guests and logged-in users get different menus; both must contain action_search, because
        // the search item is looked up in either case.
        if (browseMode) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_master_browse, menu);
        } else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_master, menu);
        }

        final MenuItem searchMenu = menu.findItem(R.id.action_search);
        // The search item's action view is a support SearchView; this cast fails if the menu
        // declares another view.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenu);

        MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                NomLog.d(TAG, "menu item expanded: " + item.toString());

                // Expanding the search item opens the search overlay.
                showSearch(true);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                NomLog.d(TAG, "menu item collapsed: " + item.toString());

                // Collapsing goes through normal back handling; with search on top, that ends in
                // showSearch(false).
                onBackPressed();

                return true;
            }
        };

        MenuItemCompat.setOnActionExpandListener(searchMenu, onActionExpandListener);

        SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                NomLog.d(TAG, "Search query submit: " + query);

                if (mSearchFragment != null) {
                    // A submit before the search overlay exists is dropped.
                    mSearchFragment.search(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                NomLog.d(TAG, "Search query change: " + newText);
                // Each keystroke is only logged; searching happens on submit.
                return true;
            }
        };

        mSearchView.setOnQueryTextListener(textListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        // Handle item selection
        int id = item.getItemId();
        // Settings and About open the same screen.
        if ((id == R.id.action_settings) || (id == R.id.action_about)) {
            showSettings();

        } else if (id == R.id.action_signup) {
            // Signup and login have no view to pass; their handlers finish the activity with the
            // matching result code.
            onBrowseSignup(null);

        } else if (id == R.id.action_login) {
            onBrowseLogin(null);

        } else if (id == R.id.action_logout) {
            logout();

        } else {
            // Items not handled here fall back to the framework, and its return value is passed
            // on.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    int getSectionsCount()
    {
        // Depends on browseMode, so the adapter count and the tab loop agree for the whole life of
        // the activity.
        int count = browseMode ? BrowseSectionCount : UserSectionCount;
        return count;
    }

    int getSectionsActiveIcon(int position)
    {
        // Callers must pass a position below getSectionsCount, or the array lookup throws.
        int activeIcon = browseMode ? BrowseSectionActiveIcons[position] : UserSectionActiveIcons[position];
        return activeIcon;
    }

    int getSectionsInactiveIcon(int position)
    {
        int inactiveIcon = browseMode ? BrowseSectionInactiveIcons[position] : UserSectionInactiveIcons[position];
        return inactiveIcon;
    }

    /**
     * Gives the selected tab its active icon and every other tab its inactive one. For example,
     * logged in with selected = 1: tab 0 gets the inactive home icon, tab 1 the active
     * notification icon and tab 2 the inactive user icon.
     */
    void updateTabIcons(int selected)
    {
        int sectionsCount = getSectionsCount();
        for (int ndx = 0; ndx < sectionsCount; ndx++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(ndx);
            // getTabAt can return null if the tabs are not built yet; such tabs are skipped.
            if (tab != null) {
                if (ndx == selected) {
                    tab.setIcon(getSectionsActiveIcon(ndx));
                } else {
                    tab.setIcon(getSectionsInactiveIcon(ndx));
                }
            }
        }
    }

    private void logout()
    {
        // Only an invalid session after logout finishes normally. A network error or a required
        // upgrade also finishes with RESULT_LOGOUT, while a still-valid session only logs and
        // keeps the screen open.
        getNomApplication().logout(new NomApplication.SessionListener() {
            @Override
            public void onValidSession()
            {
                NomLog.d("MasterActivity", "Failed to logout.  Still valid session.");
            }

            @Override
            public void onInvalidSession()
            {
                setResult(RESULT_LOGOUT);
                finish();
            }

            @Override
            public void onNetworkError()
            {
                NomLog.d("MasterActivity", "Failed to logout.  Network Error.");
                setResult(RESULT_LOGOUT);
                finish();
            }

            @Override
            public void onUpgradeRequired(String upgradeMessage, Uri upgradeUri)
            {
                NomLog.d("MasterActivity", "Upgrade Required.");
                setResult(RESULT_LOGOUT);
                finish();
            }
        });
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment manager is the activity's own, which getFragment also searches.
         */
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Builds a page the first time the pager needs it. In browse mode position 0 is the
         * trending feed and 1 the browse profile; when logged in they are 0 trending, 1 the
         * current user's notifications and 2 UserFragment.newInstance(0). Positions outside these
         * return null.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            if (browseMode) {
                if (position == BROWSE_SECTION_HOME_POSITION) {
                    fragment = TrendingFeedFragment.newInstance();
                } else if (position == BROWSE_SECTION_SIGNUP_POSITION) {
                    fragment = BrowseProfileFragment.newInstance();
                }

            } else {
                if (position == USER_SECTION_HOME_POSITION) {
                    fragment = TrendingFeedFragment.newInstance();
                } else if (position == USER_SECTION_NOTIFICATIONS_POSITION) {
                    // The notification list is built for the user id known at page creation.
                    int currentUserId = getNomApplication().getCurrentUserId();
                    fragment = NotificationListFragment.newInstance(currentUserId);
                } else if (position == USER_SECTION_PROFILE_POSITION) {
                    fragment = UserFragment.newInstance(0);
                }
            }

            return fragment;
        }

        /**
         * Looks up an already-created page by the tag FragmentPagerAdapter assigns:
         * "android:switcher:" + pager id + ":" + position. It returns null before the page is
         * created and never instantiates it.
         */
        public Fragment getFragment(int position) {
            NomLog.d("MasterActivity", "SectionsPagerAdapter getFragment: " + position);
            Fragment fragment = null;

            // FragmentPagerAdapter tags its pages with the container id and position
            int containerId = mViewPager.getId();
            // Example: a pager whose id is 100 finds page 2 under "android:switcher:100:2". This
            // works only while getItemId returns the position, which this adapter does not
            // override.
            String fragTag = "android:switcher:" + containerId + ":" + position;
            Fragment lookupFragment = getSupportFragmentManager().findFragmentByTag(fragTag);
            if (lookupFragment != null) {
                fragment = lookupFragment;
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // The page count comes from the activity, so it follows the same mode as the icon
            // arrays.
            return getSectionsCount();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // No titles are given; the tabs show only the icons set in updateTabIcons.
            return null;
        }
    }

    /**
     * Takes a string resource id and shows it as a short toast.
     */
    public void showErrorMessage(@StringRes int string)
    {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Called before a new overlay is committed, so the "top" entry found here is the previous
     * overlay. That previous overlay, or the current pager page if none is open, has its autoplay
     * stopped, and the tab UI is hidden beneath the overlay. showAppBar chooses whether the app
     * bar is expanded (true for search) or collapsed.
     */
    void showOverlay(boolean showAppBar)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            String fragmentTag = null;
            if (topEntry != null) {
                // Entry names double as fragment tags, because every overlay is added with the
                // same string for both; that is what lets the tag lookup below find the fragment.
                fragmentTag = topEntry.getName();
            }

            Fragment topFragment = null;
            if (fragmentTag != null) {
                topFragment = fragmentManager.findFragmentByTag(fragmentTag);
            }
            if ((topFragment != null) && (topFragment instanceof AutoPlayable)) {
                AutoPlayable autoPlayableFragment = (AutoPlayable) topFragment;
                autoPlayableFragment.stopAutoPlay();
            }
        } else {
            stopAutoPlay();
        }

        mOverlayFrame.setVisibility(View.VISIBLE);
        mFab.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);

        mAppBarLayout.setExpanded(showAppBar);

        // The hint on the current page is hidden while it is covered.
        hintPageScrollHelper.hintDisappear(currentPagePosition);
    }

    /**
     * Does nothing while any overlay entry remains. When the stack is empty it removes leftover
     * views from the frame, brings back the FAB, tabs and expanded app bar, resumes autoplay on
     * the current page and shows its hint again.
     */
    void hideOverlayIfNeeded()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int backStackCount = fragmentManager.getBackStackEntryCount();

        if (backStackCount == 0) {
            mOverlayFrame.removeAllViews();
            mOverlayFrame.setVisibility(View.GONE);
            mFab.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.VISIBLE);
            mAppBarLayout.setExpanded(true);

            startAutoPlay();

            hintPageScrollHelper.hintAppear(currentPagePosition);
        }
    }

    /**
     * Appends the current back stack depth to baseName. With two entries already on the stack,
     * "Story" becomes "Story_2", so stacked screens of the same kind get distinct tags.
     */
    String generateBackStackTag(FragmentManager fragmentManager, String baseName)
    {
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        String backStackTag = baseName + "_" + backStackCount;

        return backStackTag;
    }

    /**
     * Search uses replace with the fixed name "Search", so it swaps out whatever is in the overlay
     * frame. Closing pops everything up to and including that entry, then restores the tabs if
     * nothing else is left.
     */
    void showSearch(boolean show)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (show) {
            mSearchFragment = SearchFragment.newInstance("");
            if (mSearchFragment != null) {
                showOverlay(true);

                // Back-press handlers belong to the overlay being covered, so they are dropped
                // before the new screen appears.
                mOnBackPressedListeners.clear();
                fragmentManager.beginTransaction()
                        .replace(R.id.overlayFrame, mSearchFragment, "Search")
                        .addToBackStack("Search")
                        .commit();
            }
        } else {
            mOnBackPressedListeners.clear();

            if (mSearchFragment != null) {
                // Inclusive pop by name also removes any overlays opened on top of search.
                fragmentManager.popBackStackImmediate("Search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mSearchFragment = null;
            }

            hideOverlayIfNeeded();
        }
    }

    /**
     * Same pattern as showSearch, with the app bar collapsed. Closing it also tells the profile
     * tab's UserFragment, if created, to reload, so edits show on return.
     */
    void showEditProfile(boolean show)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (show) {
            mEditUserFragment = EditUserFragment.newInstance();
            if (mEditUserFragment != null) {
                showOverlay(false);

                mOnBackPressedListeners.clear();
                fragmentManager.beginTransaction()
                        .replace(R.id.overlayFrame, mEditUserFragment, "EditUser")
                        .addToBackStack("EditUser")
                        .commit();
            }
        } else {
            mOnBackPressedListeners.clear();

            if (mEditUserFragment != null) {
                fragmentManager.popBackStackImmediate("EditUser", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mEditUserFragment = null;

                // The profile page is looked up at the user-mode position; in browse mode that
                // position holds no page, so the lookup returns null and nothing reloads.
                Fragment fragment = mSectionsPagerAdapter.getFragment(USER_SECTION_PROFILE_POSITION);
                if ((fragment != null) && (fragment instanceof UserFragment)) {
                    UserFragment userFragment = (UserFragment) fragment;
                    userFragment.reloadUser();
                }
            }

            hideOverlayIfNeeded();
        }
    }

    /**
     * A postcard that belongs to a story opens the story screen positioned on that postcard; any
     * other postcard opens the details screen.
     */
    void showPostcard(PostcardViewModel postcard, boolean withAnimation)
    {
        StoryViewModel story = postcard.getStory();
        if (story != null) {
            showStory(story, postcard, withAnimation);
        } else {
            showPostcardDetails(postcard, withAnimation);
        }
    }

    /**
     * Adds, rather than replaces, a details screen on top of the current overlays, under a
     * depth-numbered tag.
     */
    void showPostcardDetails(PostcardViewModel postcard, boolean withAnimation)
    {
        int postcardId = postcard.getId();
        DetailsFragment detailsFragment = DetailsFragment.newInstance(postcardId);
        if (detailsFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            mOnBackPressedListeners.clear();
            String backStackTag = generateBackStackTag(fragmentManager, "PostcardDetails");
            fragmentManager.beginTransaction()
                    .add(R.id.overlayFrame, detailsFragment, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();

            if (withAnimation) {
                // Pending transactions run now so the fragment's view exists and can be hidden
                // before its entry animation.
                fragmentManager.executePendingTransactions();
                View view = detailsFragment.getView();
                if (view != null) {
                    // hide view until the animation begins so the fragment doesn't "snap" visible"
                    view.setVisibility(View.INVISIBLE);
                }
            }

            // Called right after the commit whether or not the animation path ran.
            detailsFragment.onAppear();
        }
    }

    /**
     * A null postcard opens the story with postcard id 0, as onStoryShowStory does.
     */
    void showStory(StoryViewModel story, PostcardViewModel postcard, boolean withAnimation)
    {
        int storyId = story.getId();
        int postcardId = 0;
        if (postcard != null) {
            postcardId = postcard.getId();
        }
        StoryFragment storyFragment = StoryFragment.newInstance(storyId, postcardId);
        if (storyFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            mOnBackPressedListeners.clear();
            String backStackTag = generateBackStackTag(fragmentManager, "Story");
            fragmentManager.beginTransaction()
                    .add(R.id.overlayFrame, storyFragment, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();

            if (withAnimation) {
                fragmentManager.executePendingTransactions();
                View view = storyFragment.getView();
                if (view != null) {
                    // hide view until the animation begins so the fragment doesn't "snap" visible"
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Closes every overlay at once. Search and edit-profile get their own teardown first, then the
     * remaining entries are popped one by one.
     */
    void clearBackStackImmediate()
    {
        if (mSearchFragment != null) {
            // The search action view is collapsed before search is torn down.
            mToolbar.collapseActionView();
            showSearch(false);
        }

        // Safe to call when edit-profile is not open: it then only clears handlers and checks the
        // overlay.
        showEditProfile(false);

        mOnBackPressedListeners.clear();
        FragmentManager fragmentManager = getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 0) {
            // Stops if a pop reports nothing popped, so the loop cannot spin when the count does
            // not drop.
            boolean popped = fragmentManager.popBackStackImmediate();
            if (!popped) {
                NomLog.d("MasterActivity", "clearBackStackImmediate FAILED.");
                break;
            }
        }

        hideOverlayIfNeeded();
    }

    /**
     * selectedCommentId is passed through to the comment list; other callers here pass 0.
     */
    void showComments(PostcardViewModel postcard, int selectedCommentId)
    {
        int postcardId = postcard.getId();
        CommentListFragment commentListFragment = CommentListFragment.newInstance(postcardId, selectedCommentId);
        if (commentListFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            mOnBackPressedListeners.clear();
            String backStackTag = generateBackStackTag(fragmentManager, "Comments");
            fragmentManager.beginTransaction()
                    .add(R.id.overlayFrame, commentListFragment, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();
        }
    }

    /**
     * Opens a profile overlay for the given user on top of any existing overlays.
     */
    void showUser(UserViewModel user)
    {
        int userId = user.getId();
        UserFragment userFragment = UserFragment.newInstance(userId);
        if (userFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            mOnBackPressedListeners.clear();
            String backStackTag = generateBackStackTag(fragmentManager, "User");
            fragmentManager.beginTransaction()
                    .add(R.id.overlayFrame, userFragment, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();
        }
    }

    /**
     * The two selection ids are passed through to the channel feed; every caller here passes 0 for
     * both.
     */
    void showChannel(ChannelViewModel channel, int selectedPostcardId, int selectedCommentId)
    {
        int channelId = channel.getId();
        ChannelFeedFragment channelFeedFragment = ChannelFeedFragment.newInstance(channelId, selectedPostcardId, selectedCommentId);
        if (channelFeedFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            mOnBackPressedListeners.clear();
            String backStackTag = generateBackStackTag(fragmentManager, "Channel");
            fragmentManager.beginTransaction()
                    .add(R.id.overlayFrame, channelFeedFragment, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();
        }
    }

    void sharePostcard(PostcardViewModel postcard, PostcardViewModel.ViewSource viewSource)
    {
        // The view source enum is sent as its name string, such as "feed" or "details".
        shareLink(postcard.getId(), viewSource.toString());
    }

    /**
     * Opens the share screen for an existing postcard (NEW_POST false). Any exception while
     * starting it is printed and the tap has no effect.
     */
    void shareLink(int postcardId, String viewSource)
    {
        try {
            Intent shareIntent = new Intent(MasterActivity.this, ShareActivity.class);
            shareIntent.putExtra(ShareActivity.POSTCARD_ID, postcardId);
            shareIntent.putExtra(ShareActivity.NEW_POST, false);
            shareIntent.putExtra(ShareActivity.VIEW_SOURCE, viewSource);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPostActivity()
    {
        NomLog.d("MasterActivity", "Start Post Activity");

        Intent intent = new Intent(MasterActivity.this, PostActivity.class);
        // The result arrives in onActivityResult under REQUEST_CODE_POST.
        startActivityForResult(intent, REQUEST_CODE_POST);
    }

    /**
     * signupType selects the prompt's wording for the action the guest tried. The prompt replaces
     * the overlay frame's content under the fixed name "BrowseSignup", which hideBrowseSignup
     * pops.
     */
    void showBrowseSignup(int signupType)
    {
        BrowseSignupFragment browseSignupFragment = BrowseSignupFragment.newInstance(signupType);
        if (browseSignupFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.overlayFrame, browseSignupFragment, "BrowseSignup")
                    .addToBackStack("BrowseSignup")
                    .commit();
        }
    }

    void hideBrowseSignup()
    {
        // The inclusive pop removes the prompt and anything opened above it.
        getSupportFragmentManager().popBackStackImmediate("BrowseSignup",FragmentManager.POP_BACK_STACK_INCLUSIVE);
        hideOverlayIfNeeded();
    }

    /**
     * Settings replaces the overlay content under the fixed name "Settings", so back returns to
     * what was underneath.
     */
    void showSettings()
    {
        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        if (settingsFragment != null) {
            showOverlay(false);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.overlayFrame, settingsFragment, "Settings")
                    .addToBackStack("Settings")
                    .commit();
        }
    }

    /**
     * Opens the place autocomplete overlay; the result arrives under REQUEST_CODE_LOCATION. If
     * Play services are missing or need repair, the error is printed and no result ever reaches
     * the search listener.
     */
    void searchLocation(Double latitude, Double longitude)
    {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(this);
            startActivityForResult(intent, REQUEST_CODE_LOCATION);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        boolean handled = false;
        // ArrayDeque push, peek and pop all work on the head, so the most recently pushed handler
        // is asked first. A handler that declines is popped and the next one is asked; the first
        // that accepts stops the loop and stays on the stack.
        while (mOnBackPressedListeners.peek() != null) {
            OnBackPressedListener backPressedListener = mOnBackPressedListeners.peek();
            if (backPressedListener.onBackPressed()) {
                handled = true;
                break;
            }
            mOnBackPressedListeners.pop();
        }

        if (!handled) {
            /* user will pop the overlay fragment */
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment topFragment = null;
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0) {
                FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
                String fragmentTag = null;
                if (topEntry != null) {
                    fragmentTag = topEntry.getName();
                }
                if (fragmentTag != null) {
                    topFragment = fragmentManager.findFragmentByTag(fragmentTag);
                }
            }

            if ((topFragment != null) && (topFragment instanceof OnBackPressedListener)) {
                OnBackPressedListener backPressedListener = (OnBackPressedListener) topFragment;
                if (backPressedListener.onBackPressed()) {
                    handled = true;
                }
            }

            if (!handled) {
                // Search and edit-profile need extra cleanup (field reset, profile reload) beyond
                // a plain pop.
                if ((mEditUserFragment != null) && (topFragment == mEditUserFragment)) {
                    /* clean up edit user */
                    showEditProfile(false);
                } else if ((mSearchFragment != null) && (topFragment == mSearchFragment)) {
                    /* clean up search */
                    showSearch(false);
                } else {
                    // The default pops the top back stack entry, or finishes the activity when the
                    // stack is empty; the overlay then closes if nothing is left.
                    super.onBackPressed();
                    hideOverlayIfNeeded();
                }
            }
        }
    }

    /* buttons handled */
    public void onBrowseSignupFacebook(View view) {
        // The launching activity receives a distinct result code for each signup or login choice
        // and continues that flow itself.
        setResult(RESULT_FACEBOOK);
        finish();
    }

    public void onBrowseSignup(View view) {
        setResult(RESULT_SIGNUP);
        finish();
    }

    public void onBrowseLogin(View view) {
        setResult(RESULT_LOGIN);
        finish();
    }

    public void onBrowseContinue(View view) {
        // Continuing as a guest only closes the prompt.
        hideBrowseSignup();
    }

    public void onShowSettings(View v) {
        showSettings();
    }

    public void onEditProfile(View v) {
        showEditProfile(true);
    }

    /* ViewPager.OnPageChangeListener */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // The scroll offset, between 0 and 1 toward the next page, drives hint movement.
        hintPageScrollHelper.hintScroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position)
    {
        // Order matters: autoplay is stopped and the hint hidden on the old page while
        // currentPagePosition still names it, and only then is the new page made current.
        hintPageScrollHelper.hintScrollEnd(position);

        stopAutoPlay();

        hintPageScrollHelper.hintDisappear(currentPagePosition);

        currentPagePosition = position;
        updateTabIcons(currentPagePosition);

        hintPageScrollHelper.hintAppear(currentPagePosition);

        // Posted so autoplay starts after the pager has finished handling the selection.
        mViewPager.post(new Runnable() {
            @Override
            public void run()
            {
                startAutoPlay();
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // A drag begins from the current page; settling to idle ends the hint scroll there.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            /* user started the drag, let the fragment hints know */
            hintPageScrollHelper.hintScrollBegin(currentPagePosition);

        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            hintPageScrollHelper.hintScrollEnd(currentPagePosition);
        }
    }

    @Override
    public void onLockHorizontalScroll(boolean lock)
    {
        // Passes the lock straight to the pager so a child can stop horizontal swipes between
        // tabs.
        mViewPager.setSwipeLocked(lock);
    }


    /* AutoPlayable interface */
    @Override
    public void startAutoPlay()
    {

        // Only the current pager page is affected; nothing happens if that page is not created or
        // cannot autoplay.
        Fragment currentFragment = mSectionsPagerAdapter.getFragment(currentPagePosition);
        if ((currentFragment != null) && (currentFragment instanceof AutoPlayable)) {
            AutoPlayable autoPlayableFragment = (AutoPlayable) currentFragment;
            autoPlayableFragment.startAutoPlay();
        }
    }

    @Override
    public void stopAutoPlay()
    {
        Fragment currentFragment = mSectionsPagerAdapter.getFragment(currentPagePosition);
        if ((currentFragment != null) && (currentFragment instanceof AutoPlayable)) {
            AutoPlayable autoPlayableFragment = (AutoPlayable) currentFragment;
            autoPlayableFragment.stopAutoPlay();
        }
    }


    /* PostcardListFragment.OnInteractionListener */
    @Override
    public void onPostcardShowDetails(PostcardViewModel postcard)
    {
        NomLog.d("PostcardListFragment", "Postcard Selected: " + postcard.getId() + " - " + postcard.getTitle());
        // Feed taps open with the entry animation; deep links and notifications open without it.
        showPostcard(postcard, true);
    }

    @Override
    public void onPostcardShowComment(PostcardViewModel postcard, int selectedCommentId)
    {
        NomLog.d("PostcardListFragment", "Postcard Show Comment: " + postcard.getId() + " - " + " commentId: " + selectedCommentId);
        showComments(postcard, selectedCommentId);
    }

    @Override
    public void onPostcardShowUser(PostcardViewModel postcard)
    {
        UserViewModel user = postcard.getUser();
        if (user != null) {

            // Guarded by the null check above, so a postcard without a user opens nothing.
            NomLog.d("PostcardListFragment", "Postcard show user: " + postcard.getId() + " - " + " user: " + postcard.getUser().getUsername());
            showUser(user);
        }
    }

    @Override
    public void onPostcardShowChannel(PostcardViewModel postcard)
    {
        ChannelViewModel channel = postcard.getChannel();
        if (channel != null) {
            NomLog.d("PostcardListFragment", "Postcard show channel: " + postcard.getId() + " - channel: " + postcard.getChannel().getName());
            // A postcard without a channel is ignored.
            showChannel(channel, 0, 0);
        }

    }

    @Override
    public void onPostcardShare(PostcardViewModel postcard)
    {
        // Shares from a feed are tagged with the feed view source.
        sharePostcard(postcard, PostcardViewModel.ViewSource.feed);
    }

    @Override
    public FrameLayout getPresentingFrame()
    {
        // Overlay content is presented in the same frame that holds the stacked fragments.
        return mOverlayFrame;
    }

    @Override
    public void onPostcardClickedHeart(PostcardViewModel postcard)
    {
        // Guests get the signup prompt; a logged-in user toggles the heart based on whether they
        // have already hearted the postcard.
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            if (postcard.hasHearted(currentUser, null)) {
                NomLog.d("PostcardListFragment", "Remove heart: " + postcard.getId() + " - " + postcard.getTitle());
                postcard.removeHeart(null);
            } else {
                NomLog.d("PostcardListFragment", "Add heart: " + postcard.getId() + " - " + postcard.getTitle());
                postcard.addHeart(null);
            }
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_POSTCARD_HEART);
        }
    }

    @Override
    public void onPostcardClickedSubscribe(PostcardViewModel postcard)
    {
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            ChannelViewModel channel = postcard.getChannel();
            if (channel != null) {
                // The subscription toggle acts on the postcard's channel; a postcard with no
                // channel does nothing.
                if (channel.hasSubscribed(getNomApplication().getLoggedInUser(), null)) {
                    NomLog.d("PostcardListFragment", "Remove subscriber: " + channel.getId() + " - " + channel.getTitle());
                    channel.removeSubscriber(null);
                } else {
                    NomLog.d("PostcardListFragment", "Add subscriber: " + channel.getId() + " - " + channel.getTitle());
                    channel.addSubscriber(null);
                }
            }
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_POSTCARD_SUBSCRIBE);
        }
    }

    @Override
    public PostcardViewModel getLastCreatedPostcard()
    {
        // Null until the post screen has returned a postcard.
        return mNewPostcard;
    }

    @Override
    public void onPostcardContinueStory(PostcardViewModel postcard)
    {
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            // The postcard argument does not change the outcome; this opens the post screen, as
            // the FAB does.
            startPostActivity();
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_CREATE_POST);
        }
    }

    /* CommentListFragment.OnInteractionListener */
    @Override
    public void onCommentSelected(CommentViewModel comment, OnBackPressedListener onBackPressedListener)
    {
        NomLog.d("CommentListFragment", "Comment Selected: " + comment.getId() + " - " + comment.getComment());
        // The comment's back handler goes on top of the stack so the next back press reaches it
        // before any overlay is popped.
        mOnBackPressedListeners.push(onBackPressedListener);
    }

    @Override
    public void onCommentPickMedia(MediaProvider.OnMediaRequestListener listener)
    {
        // The media result and upload progress are reported to this listener.
        mMediaRequestListener = listener;
        startPickMediaActivity(true);
    }

    @Override
    public void onCommentClickedHeart(CommentViewModel comment)
    {
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            // Same toggle rule as postcard hearts, applied to a comment.
            if (comment.hasHearted(getNomApplication().getLoggedInUser(), null)) {
                NomLog.d("CommentListFragment", "Remove heart: " + comment.getId() + " - " + comment.getComment());
                comment.removeHeart(null);
            } else {
                NomLog.d("CommentListFragment", "Add heart: " + comment.getId() + " - " + comment.getComment());
                comment.addHeart(null);
            }
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_COMMENT_HEART);
        }
    }

    @Override
    public void onCommentSendNeedSignedIn(boolean isLive)
    {
        // Live comments and ordinary comments get different signup prompts.
        if (isLive) {
            showBrowseSignup(BrowseSignupFragment.TYPE_LIVE_COMMENT);
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_POSTCARD_COMMENT);
        }
    }

    @Override
    public void onEmoteLove(PostcardViewModel postcard)
    {
        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            NomLog.d("CommentListFragment", "Emote heart: " + postcard.getId() + " - " + postcard.getTitle());

            // The attached story, if any, is told about the emote before the postcard model
            // records it.
            if (mOnPostcardInteractionListener != null) {
                mOnPostcardInteractionListener.onPostcardEmoteLove(postcard.getId());
            }
            postcard.emoteLove(null);
        } else {
            showBrowseSignup(BrowseSignupFragment.TYPE_LIVE_EMOTE);
        }
    }

    @Override
    public void onUserFollow(UserViewModel user)
    {
        NomLog.d("UserFragment", "onUserFollow: " + user.getUsername());

        CurrentUserViewModel currentUser = getNomApplication().getLoggedInUser();
        if (currentUser != null) {
            // Following is judged by subscription to the user's default channel; a user with no
            // default channel counts as not followed, so the tap follows.
            ChannelViewModel channel = user.getDefaultChannel();
            if ((channel != null) && channel.hasSubscribed(currentUser, null)) {
                NomLog.d("UserFragment", "Remove follower: " + user.getId() + " - " + user.getUsername());
                user.unfollow(null);
            } else {
                NomLog.d("UserFragment", "Add follower: " + user.getId() + " - " + user.getUsername());
                user.follow(null);
            }
        } else {
            // Guests get the same prompt as for subscribing.
            showBrowseSignup(BrowseSignupFragment.TYPE_POSTCARD_SUBSCRIBE);
        }
    }


    /* LocationProvider */
    @Override
    public void registerLocationListener(OnLocationListener listener)
    {
        // Holds one listener; registering again replaces the previous one.
        mOnLocationListener = listener;
    }

    @Override
    public void unregisterLocationListener(OnLocationListener listener)
    {
       // Cleared only if the caller is still the registered listener, so a late unregister from a
       // replaced listener leaves the newer one in place.
       if (mOnLocationListener == listener) {
           mOnLocationListener = null;
       }
    }

    /* NotificationListFragment.OnInteractionListener */
    @Override
    public void onNotificationShowPostcard(NotificationViewModel notification, PostcardViewModel postcard)
    {
        NomLog.d("NotificationListFrag", "Notification: " + notification.getId() + " - " + notification.getMessage() + " - postcard: " + postcard.getId());
        // Postcards from notifications open without animation.
        showPostcard(postcard, false);
    }

    @Override
    public void onNotificationShowComment(NotificationViewModel notification, PostcardViewModel postcard, int selectedCommentId)
    {
        NomLog.d("NotificationListFrag", "Notification: " + notification.getId() + " - " + notification.getMessage() + " - postcard: " + postcard.getId() + " comment: " + selectedCommentId);
        showComments(postcard, selectedCommentId);
    }

    @Override
    public void onNotificationShowChannel(NotificationViewModel notification, ChannelViewModel channel)
    {
        NomLog.d("NotificationListFrag", "Notification: " + notification.getId() + " - " + notification.getMessage() + " - channel: " + channel.getName());
        showChannel(channel, 0, 0);
    }


    /* DetailsFragment.OnInteractionListener */
    @Override
    public boolean onDetailsClicked(DetailsFragment fragment, PostcardViewModel postcard)
    {
        boolean handled = false;

        // The click is handled only while a story is attached; otherwise false lets the details
        // fragment handle it itself.
        OnPostcardInteractionListener detailsInteractionListener = mOnPostcardInteractionListener;
        if (detailsInteractionListener != null) {
            detailsInteractionListener.onPostcardClicked(postcard.getId(), fragment);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onDetailsShowComments(DetailsFragment fragment, PostcardViewModel postcard)
    {
        NomLog.d("DetailsFragment", "Details show comment: " + postcard.getId() + " - " + postcard.getTitle());
        // Comment id 0 opens the list with no comment selected.
        showComments(postcard, 0);
        return true;
    }

    @Override
    public void onDetailsShare(PostcardViewModel postcard)
    {
        sharePostcard(postcard, PostcardViewModel.ViewSource.details);
    }


    /* SearchFragment.OnInteractionListener */
    @Override
    public void onSearchResultChanged(SearchViewModel search)
    {
        // The activity only logs result counts; the search fragment shows the results.
        NomLog.d("SearchFragment", "onSearchResultChanged - postcards: " + search.getPostcardResults().size() + " users: " + search.getUserResults().size());
    }

    @Override
    public void onSearchShowPostcard(PostcardViewModel postcard, boolean showing)
    {
        NomLog.d("SearchFragment", "onSearchShowPostcard: " + postcard.getTitle() + " - " + showing);
        // The showing flag is only logged; the postcard opens either way.
        showPostcard(postcard, false);
    }

    @Override
    public void onSearchShowUser(UserViewModel user, boolean showing)
    {
        NomLog.d("SearchFragment", "onSearchShowUser: " + user.getDisplayName() + " - " + showing);
        showUser(user);
    }


    /* StoryFragment.OnInteractionListener */
    @Override
    public void onStoryAttach(StoryViewModel story, OnPostcardInteractionListener onPostcardInteractionListener)
    {
        // The story's postcard listener and channel become the active ones until onStoryDetach
        // clears both.
        mOnPostcardInteractionListener = onPostcardInteractionListener;
        if (story != null) {
            getNomApplication().setActiveChannel(story.getChannel());
        }
    }

    @Override
    public void onStoryShowStory(StoryViewModel story)
    {
        NomLog.d("StoryFragment", "Story show story: " + story.getId() + " - " + " story: " + story.getTitle());
        // Opens a further story on top, with no postcard selected.
        showStory(story, null, false);
    }

    @Override
    public void onStoryShowUser(StoryViewModel story)
    {
        UserViewModel user = story.getUser();
        if (user != null) {
            NomLog.d("StoryFragment", "Story show user: " + story.getId() + " - " + " user: " + user.getUsername());
            showUser(user);
        }
    }

    @Override
    public void onStoryShowChannel(StoryViewModel story)
    {
        ChannelViewModel channel = story.getChannel();
        if (channel != null) {
            NomLog.d("StoryFragment", "Story show channel: " + channel.getId()+ " - " + "channel: " + channel.getName());
            showChannel(channel, 0, 0);
        }
    }

    @Override
    public void onStoryDetach(StoryViewModel story)
    {
        // Cleared whichever story detaches, so a detach after a newer attach also drops the newer
        // listener.
        mOnPostcardInteractionListener = null;
        getNomApplication().setActiveChannel(null);
    }



    public void startPickMediaActivity(boolean includeVideo)
    {
        String pickTitle;
        Intent pickIntent = new Intent();
        if (includeVideo) {
            pickIntent.setType("*/*");
        } else {
            pickIntent.setType("image/*");
        }
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gives no URI for a photo, so it is told where to write it.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, ContentBitmapFactory.captureUri(this))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Used only when includeVideo is true.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        Intent chooserIntent;
        if (includeVideo) {
            pickTitle = "Take or select a photo or video";
            chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent, takeVideoIntent});
        } else {
            pickTitle = "Take or select a photo";
            chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        }

        // The pick result, including a camera capture, arrives under REQUEST_CODE_MEDIA.
        startActivityForResult(chooserIntent, REQUEST_CODE_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_MEDIA) {
            if (resultCode == RESULT_OK) {
                // Any result code other than RESULT_OK counts as a cancel and is reported through
                // onMediaCancelled.
                NomLog.d("MasterActivity", "onActivityResult Media: " + resultCode + " - " + (data != null ? data.getData() + " - " + data.getType() : "no data"));

                // A photo from the camera comes back without a URI, in the file it was given.
                Uri uri = data != null && data.getData() != null ? data.getData() : ContentBitmapFactory.captureUri(this);
                if (uri != null) {
                    // A new upload model replaces the reference each time; requestMedia and
                    // cancelUpload cancel the one held here.
                    mUploadViewModel = new MediaUploadViewModel();

                    // The type comes from the content resolver. Any type containing "video", such
                    // as "video/mp4", takes the video path; everything else, including a null
                    // type, is uploaded as an image.
                    String mimeType = getContentResolver().getType(uri);

                    if ((mimeType != null) && mimeType.contains("video")) {
                        if (mMediaRequestListener != null) {
                            // The listener learns of the local file before the upload begins, so
                            // it can show it right away.
                            mMediaRequestListener.onLocalMediaSelected(true, uri);
                        }
                        mUploadViewModel.addVideo(this, uri, mimeType, new OnMediaCreateListener(this));
                    } else {
                        if (mMediaRequestListener != null) {
                            mMediaRequestListener.onLocalMediaSelected(false, uri);
                        }
                        mUploadViewModel.addImage(this, uri, mimeType, new OnMediaCreateListener(this));
                    }

                } else {
                    // Without a usable URI the request fails through onMediaCreateFailed.
                    NomLog.d("MasterActivity", "onActivityResult: FAILED");
                    if (mMediaRequestListener != null) {
                        mMediaRequestListener.onMediaCreateFailed();
                    }
                }
            } else {
                NomLog.d("MasterActivity", "onActivityResult: CANCELLED");
                if (mMediaRequestListener != null) {
                    mMediaRequestListener.onMediaCancelled();
                }
            }
        } else if (requestCode == REQUEST_CODE_POST) {
            if (resultCode == RESULT_OK) {
                int postcardId = data.getIntExtra(PostActivity.POSTCARD_ID, 0);
                boolean viewPost = data.getBooleanExtra(PostActivity.VIEW_POST, false);
                NomLog.d("MasterActivity", "onActivityResult Post: " + resultCode + " postcard_id: " + Integer.toString(postcardId) + " view: " + Boolean.toString(viewPost) + " - " + data.getData());

                // After a successful post the home feed is refreshed and selected, and the new
                // postcard is remembered for handleTransition, which opens it on the next resume
                // when VIEW_POST was true.
                Fragment fragment = mSectionsPagerAdapter.getFragment(USER_SECTION_HOME_POSITION);
                if ((fragment != null) && (fragment instanceof PostcardListFragment)) {
                    PostcardListFragment trendingFeedFragment = (PostcardListFragment) fragment;
                    trendingFeedFragment.refreshPostcardList(true);
                }
                mViewPager.setCurrentItem(USER_SECTION_HOME_POSITION);

                mNewPostcard = new PostcardViewModel(postcardId);
                mViewNewPostcard = viewPost;
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            if (resultCode == RESULT_OK) {
                // Only a place with coordinates becomes a Location; it carries the built display
                // name and the place id, tagged as a google place.
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng latLng = place.getLatLng();
                if (latLng != null) {
                    String locationName = LocationName.buildName(this, place);
                    NomLog.d("MasterActivity", "Place: " + place.getId() + " - " + locationName);

                    Location location = new Location(
                            latLng.latitude,
                            latLng.longitude,
                            null,
                            locationName,
                            Location.LocationService.google,
                            place.getId());

                    // Sent to the listener stored by onLocationSearch; with none stored, the
                    // choice is dropped.
                    if (mOnLocationSearchListener != null) {
                        mOnLocationSearchListener.onLocationSelected(location);
                    }
                }
            }
        }
    }

    /**
     * Passes upload callbacks on to whichever media request listener is current when each callback
     * fires, not the one present when the upload started.
     */
    class OnMediaCreateListener extends MediaUploadViewModel.OnUiCreateAdapter {
        protected OnMediaCreateListener(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onUploadProgress(int mediaId, long uploaded, long expected)
        {
            NomLog.d("MasterActivity", "Media onUploadProgress: " + mediaId + " - " + uploaded + " / " + expected);
            if (mMediaRequestListener != null) {
                mMediaRequestListener.onMediaUploadProgress(uploaded, expected);
            }
        }

        @Override
        public void onUploaded(int mediaId, long totalUploaded)
        {
            NomLog.d("MasterActivity", "Media onUploaded: " + mediaId + " - " + totalUploaded);
            if (mMediaRequestListener != null) {
                // Completion is reported as progress with both values equal, meaning fully
                // uploaded.
                mMediaRequestListener.onMediaUploadProgress(totalUploaded, totalUploaded);
            }
        }

        @Override
        public void onUiCreateFailed()
        {
            if (mMediaRequestListener != null) {
                mMediaRequestListener.onMediaCreateFailed();
            }
        }

        @Override
        public void onUiCompleted(int mediaId, NomMediaType mediaType)
        {
            if (mMediaRequestListener != null) {
                // The finished upload is handed over as a media view model built from its id.
                MediaViewModel media = new MediaViewModel(mediaId);
                mMediaRequestListener.onMediaSelected(media);
            }
        }
    }

    /**
     * Set by requestMedia or onCommentPickMedia and read when the picker returns and during the
     * upload.
     */
    private MediaProvider.OnMediaRequestListener mMediaRequestListener;
    /**
     * The upload in progress, if any; null before the first pick and after cancelUpload.
     */
    private MediaUploadViewModel mUploadViewModel;

    @Override
    public void requestMedia(boolean includeVideo, MediaProvider.OnMediaRequestListener listener)
    {
        // A new request cancels the upload still tracked, so only one is followed at a time.
        if (mUploadViewModel != null) {
            mUploadViewModel.cancelUpload();
            mUploadViewModel = null;
        }
        mMediaRequestListener = listener;
        startPickMediaActivity(includeVideo);
    }

    @Override
    public void cancelUpload()
    {
        if (mUploadViewModel != null) {
            mUploadViewModel.cancelUpload();
            mUploadViewModel = null;
        }
    }

    @Override
    public void onLocationSearch(OnLocationSearchListener listener)
    {
        // The listener is stored before the search screen opens, so the result in onActivityResult
        // can reach it.
        mOnLocationSearchListener = listener;
        searchLocation(null, null);
    }

    @Override
    public void onLocationSelected(Location location)
    {
        // Passes a location choice on to the listener registered through registerLocationListener,
        // if any.
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocationSelected(location);
        }
    }

    @Override
    public void onLocationRemoved()
    {
        // A removal is passed on the same way; with no registered listener it is dropped.
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocationRemoved();
        }
    }
}
