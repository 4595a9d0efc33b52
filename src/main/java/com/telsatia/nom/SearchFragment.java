/*
 * Shows a two-tab search screen, postcards at position 0 and users at position 1, in a ViewPager
 * whose tabs come from SearchPagerAdapter. The outer fragment keeps the query and forwards it only
 * to the list fragment of the selected tab, which it finds in the child fragment manager by the
 * tag FragmentPagerAdapter gives each page. Each SearchListFragment owns a SearchViewModel, binds
 * its result list to a RecyclerView adapter and redraws that list when the model changes. Results
 * and item taps go to the hosting activity through OnInteractionListener. A list fragment created
 * after a query was set reads that query from its parent when its view is built.
 */
package com.telsatia.nom;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsatia.service.NomApi;
import com.telsatia.util.DateDisplay;
import com.telsatia.util.NomLog;
import com.telsatia.util.PostcardDisplay;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.JSONListViewModel;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.NomViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.SearchViewModel;
import com.telsatia.viewmodel.UserViewModel;

/**
 * Fragment implementing OnBackPressedListener and ViewPager.OnPageChangeListener.
 * Hosts a ViewPager search_container with a SearchPagerAdapter and a TabLayout search_tabs.
 * mCurrentTab denotes the tab currently displayed; searches are passed to the
 * SearchListFragment child of that tab.
 *
 * The hosting context must implement OnInteractionListener.
 */
public class SearchFragment extends Fragment implements OnBackPressedListener, ViewPager.OnPageChangeListener {

    /**
     * Constants.
     */

    private static final String ARG_SEARCH_QUERY = "search_query";

    /**
     * These indexes are at once ViewPager positions, FragmentPagerAdapter item positions and the
     * section number stored in each SearchListFragment's arguments.
     */
    private static final int POSTCARDS_TAB = 0;
    private static final int USERS_TAB = 1;

    /**
     * Listener for hosting activity.
     */

    private OnInteractionListener mListener;

    /**
     * The hosting activity implements this; both this fragment and every SearchListFragment cast
     * their context to it in onAttach and throw if the cast is not possible.
     */
    public interface OnInteractionListener {
        /**
         * Code here always passes true for hideKeyboard, and it calls hideSoftInputFromWindow
         * before making the call.
         */
        void onSearchShowPostcard(PostcardViewModel postcard, boolean hideKeyboard);
        void onSearchShowUser(UserViewModel user, boolean hideKeyboard);
        /**
         * Called with the updated model after each successful search; a failed search calls
         * nothing.
         */
        void onSearchResultChanged(SearchViewModel search);
    }

    /**
     * Fields.
     */

    private String mSearchQuery;
    /**
     * Holds only POSTCARDS_TAB or USERS_TAB, because onPageSelected maps any position other than
     * USERS_TAB to POSTCARDS_TAB.
     */
    private int mCurrentTab;

    /**
     * Set in onCreateView; search and onBackPressed dereference it, so neither may be called
     * before the view has been created.
     */
    private SearchPagerAdapter mSearchPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    /**
     * Factory method.
     */
    public static SearchFragment newInstance(String searchQuery) {
        // The query goes into the arguments so that a fragment the framework recreates through the
        // empty constructor still gets it in onCreate.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_QUERY, searchQuery);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Mandatory empty constructor.
     */
    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bundle and a missing key both leave mSearchQuery null.
        if (getArguments() != null) {
            mSearchQuery = getArguments().getString(ARG_SEARCH_QUERY);
        }
        if (mSearchQuery == null) {
            // Replaced by the empty string so search can call isEmpty safely; an empty query runs
            // no search.
            mSearchQuery = "";
        }
    }

    /**
     * Initialize ViewPager content for field reference.
     * Set mCurrentTab to POSTCARDS_TAB and search(mSearchQuery) for query term.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_pager, container, false);

        // Child manager, so the pages belong to this fragment; getSearchListFragment looks them up
        // in the same manager.
        mSearchPagerAdapter = new SearchPagerAdapter(getChildFragmentManager());

        // Setup ViewPager with swipeable tab pages
        mViewPager = (ViewPager) view.findViewById(R.id.search_container);
        mViewPager.setAdapter(mSearchPagerAdapter);
        // With this fragment registered, swipes and tab taps both reach onPageSelected, which
        // updates mCurrentTab.
        mViewPager.addOnPageChangeListener(this);

        mTabLayout = (TabLayout) view.findViewById(R.id.search_tabs);
        // setupWithViewPager builds the tabs from getCount and getPageTitle, so the adapter
        // decides the tab count and labels.
        mTabLayout.setupWithViewPager(mViewPager);

        // Initialize current tab
        mCurrentTab = POSTCARDS_TAB;

        NomLog.d("SearchFragment", "onCreateView: " + mSearchPagerAdapter.toString());

        // On first creation the pager has not yet added its pages, so this call usually finds no
        // child and only records the query; each SearchListFragment then takes this query when it
        // has none of its own and starts the search itself once its view exists.
        search(mSearchQuery);

        return view;
    }

    /**
     * SearchListFragment.onCreateView reads this when it has no query of its own yet.
     */
    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Search mSearchQuery query search for mCurrentTab search fragment.
     * @param query search keywords
     */
    public void search(String query) {
        // Stored even when empty, so a later tab switch reruns whatever was set last; search("")
        // after "pizza" means the next switch searches nothing.
        mSearchQuery = query;

        // An empty query leaves the children's current results on screen.
        if (!mSearchQuery.isEmpty()) {
            // Only the current tab receives the query now; the other tab gets it from
            // onPageSelected once the user switches to it.
            SearchListFragment searchListFragment =
                    mSearchPagerAdapter.getSearchListFragment(mCurrentTab);

            // Null when the page has not been created yet or is not in the child manager.
            if (searchListFragment != null) {
                NomLog.d("SearchFragment", "Search: " + query + " - " + searchListFragment.toString());
                searchListFragment.search(query);
            }
        }
    }

    /**
     * Pass through back into child fragment, SearchListFragment instance of the
     * current tab, to process the user return.
     *
     * @return true if back handled by SearchListFragment instance.
     */
    @Override
    public boolean onBackPressed() {
        // Stays false when there is no child page, so the host handles back itself.
        boolean handled = false;
        SearchListFragment searchListFragment =
                mSearchPagerAdapter.getSearchListFragment(mCurrentTab);

        if (searchListFragment != null) {
            NomLog.d("SearchFragment", "canGoBack: " + searchListFragment.toString());
            // The child pops its fragment manager's back stack and returns true only when an entry
            // was popped.
            handled = searchListFragment.onBackPressed();
        }

        return handled;
    }

    @Override
    public void onAttach(Context context) {
        NomLog.d("SearchFragment", "onAttach");
        super.onAttach(context);

        // Throwing here means mListener is never null while the fragment is attached.
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        NomLog.d("SearchFragment", "onDetach");
        super.onDetach();
        // Cleared so that no callback reaches an activity this fragment has left.
        mListener = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the current tab in sync with the ViewPager and searches in it.
     * @param position page position onPageSelected into ViewPager.
     */
    @Override
    public void onPageSelected(int position) {
        NomLog.d("SearchFragment", "onPageSelected: " + position);

        // Any position other than USERS_TAB, including an unexpected one, falls back to
        // POSTCARDS_TAB.
        if (position == USERS_TAB){
            mCurrentTab = USERS_TAB;
        }
        else{
            mCurrentTab = POSTCARDS_TAB;
        }

        // Reruns the stored query on every page change, so the tab now shown matches the query:
        // type "cat" on postcards, swipe to users, and users are searched for "cat". A tab visited
        // again searches again.
        search(mSearchQuery);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}


    /**
     * Composes pager model with getItem returning SearchListFragment for POSTCARDS_TAB or USERS_TAB.
     * getCount returns number of pages - size 2,
     * with tab titles getPageTitle from R.string.
     */
    public class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter creates each page once through getItem and keeps it, tagging it
         * with the pager id and position.
         */
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            NomLog.d("SearchFragment", "StoryPagerAdapter getItem: " + position);

            Fragment fragment = null;

            // Both tabs use the same class; the section number argument picks the results it
            // shows. Positions other than 0 and 1 give null.
            if (position == POSTCARDS_TAB) {
                fragment = SearchListFragment.newInstance(position);
            } else if (position == USERS_TAB) {
                fragment = SearchListFragment.newInstance(position);
            }

            return fragment;
        }

        public SearchListFragment getSearchListFragment(int position) {

            NomLog.d("SearchFragment", "StoryPagerAdapter getSearchListFragment: " + position);

            // Tag format used by FragmentPagerAdapter
            Fragment page =
                    getChildFragmentManager().findFragmentByTag(
                            "android:switcher:" + R.id.search_container + ":" + position);

            // Casting a fragment of another type throws ClassCastException, which is turned into
            // null here; a null page casts without error and is returned as null.
            try {
                page = (SearchFragment.SearchListFragment) page;
            }
            catch(ClassCastException e){
                page = null;
            }

            return (SearchListFragment) page;
        }

        // Show 2 total pages.
        @Override
        public int getCount() {
            // Must match the two tab constants, since getItem and getPageTitle handle only
            // positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getString needs this fragment to be attached to a context.
            if (position == POSTCARDS_TAB)
                return getString(R.string.search_postcards);
            else if (position == USERS_TAB)
                return getString(R.string.search_users);
            return null;
        }
    }

    /**
     * Fragment with view fragment_search_list, showing search results in a RecyclerView.
     *
     * onCreateView creates the search model and the adapter for the section, and
     * refreshes the list on model changes.
     *
     * <br></br>hideSoftInputFromWindow dismisses the keyboard;
     * search(query) updates the search model.
     * <br></br>onBackPressed pops the fragment manager's back stack.<br></br>
     *
     * <br></br>UserSearchRecyclerViewAdapter displays searched users;
     * its ViewHolder shows the user when clicked.
     *
     * <br></br>PostcardSearchRecyclerViewAdapter displays searched postcards;
     * its ViewHolder shows the postcard when clicked.
     */
    public static class SearchListFragment extends Fragment implements OnBackPressedListener {

        // Each instance of this fragment
        // represents one tab in the top tab panel.

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The same activity, taken again in this fragment's own onAttach.
         */
        private OnInteractionListener mListener;

        /**
         * Null until search is first called or onCreateView copies the parent's query.
         */
        private String mQuery;
        private int mSection;
        /**
         * Created in onCreateView and set back to null in onDetach; search does nothing while it
         * is null.
         */
        private SearchViewModel mSearch;

        private View mView;
        private RecyclerView mRecyclerView;

        /**
         * The section number is POSTCARDS_TAB or USERS_TAB and chooses both the adapter and the
         * kind of search.
         */
        public static SearchListFragment newInstance(int sectionNumber) {
            SearchListFragment fragment = new SearchListFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_search_list, container, false);

            // Retrieve configured section.
            mSection = getArguments().getInt(ARG_SECTION_NUMBER);

            NomLog.d("SearchFragment",
                    "SearchListFragment onCreateView: " + mSection);

            // A new model is built each time the view is created, and the adapter below reads its
            // result list from this model.
            mSearch = new SearchViewModel();

            mRecyclerView = (RecyclerView) mView.findViewById(R.id.list);

            final Context context = getContext();

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            mRecyclerView.setLayoutManager(layoutManager);

            // A section number that is neither tab leaves the RecyclerView without an adapter, and
            // search then runs nothing.
            if (mSection == POSTCARDS_TAB) {

                mRecyclerView.setAdapter(new PostcardSearchRecyclerViewAdapter(
                        mSearch.getPostcardResults()));

            } else if (mSection == USERS_TAB) {

                mRecyclerView.setAdapter(new UserSearchRecyclerViewAdapter(
                        mSearch.getUserResults()));
            }

            // Every change of the model redraws the whole list, not single rows.
            mSearch.onChange(this, new NomViewModel.OnUiChangeListener(
                    getActivity()) {
                @Override
                public void onUiChange() {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });

            // search may be called before this view exists, when mSearch is still null; the query
            // saved then, or else the one the search fragment holds, is applied here once the model
            // and adapter are ready.
            if (mQuery == null) {
                // The parent must be a SearchFragment; the cast throws otherwise.
                mQuery = ((SearchFragment) getParentFragment()).getSearchQuery();
            }
            if (mQuery != null) {
                search(mQuery);
            }

            return mView;
        }

        @Override
        public void onAttach(Context context) {
            NomLog.d("SearchFragment", "SearchListFragment onAttach: " + mSection);
            super.onAttach(context);

            // Same contract as the outer fragment: it throws at attach time, not later at a
            // callback.
            if (context instanceof OnInteractionListener) {
                mListener = (OnInteractionListener) context;
            } else {
                throw new RuntimeException(
                        context.toString() + " must implement OnInteractionListener");
            }
        }

        @Override
        public void onDetach() {
            NomLog.d("SearchFragment", "SearchListFragment onDetach: " + mSection);
            super.onDetach();
            mListener = null;

            // Null when the fragment was detached before its view was created. The handlers on the
            // model, including the one set in onCreateView, are reset before it is dropped, and
            // the next onCreateView builds a fresh one.
            if (mSearch != null) {
                mSearch.resetAllChangeHandlers();
                mSearch = null;
            }
        }

        /**
         * Both adapters call this before they report a tap; it uses the window token of mView, so
         * the view must already be inflated.
         */
        void hideSoftInputFromWindow() {
            // Dismiss soft keyboard
            InputMethodManager inputMethod =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, and then the keyboard is left as it is.
            if (inputMethod != null) {
                inputMethod.hideSoftInputFromWindow(mView.getWindowToken(), 0);
            }
        }

        /**
         * Search query for SearchViewModel impl corresponding to search section.
         * Set mQuery as user query, but do not search with empty query.
         * On a search result, onSearchResultChanged is called if mListener is not null.
         * @param query search keywords
         */
        public void search(String query) {
            // Saved before the checks, so a query that arrives before onCreateView is applied
            // there later.
            mQuery = query;

            // The query must not be null because isEmpty is called on it; an empty query leaves
            // the current results as they are.
            if (!mQuery.isEmpty()) {
                if (mSearch != null) {

                    NomLog.d("SearchFragment", "Search Section: " + mSection + " - " + query);

                    if (mSection == POSTCARDS_TAB) {

                        // The result listener only passes the updated model to the activity;
                        // redrawing the list is left to the change listener from onCreateView.
                        mSearch.searchPostcards(query,
                                new SearchViewModel.OnUiSearchResultListener(getActivity()) {
                                    @Override
                                    public void onUiSearchResult(SearchViewModel search) {
                                        if (mListener != null) {
                                            mListener.onSearchResultChanged(search);
                                        }
                                    }
                                    // A failure is ignored: the list and the activity are not
                                    // told.
                                    @Override
                                    public void onUiSearchFailed() {}
                                });
                    } else if (mSection == USERS_TAB) {

                        // Same flow as the postcard branch, run through the user search.
                        mSearch.searchUsers(query,
                                new SearchViewModel.OnUiSearchResultListener(getActivity()) {
                                    @Override
                                    public void onUiSearchResult(SearchViewModel search) {
                                        if (mListener != null) {
                                            mListener.onSearchResultChanged(search);
                                        }
                                    }
                                    @Override
                                    public void onUiSearchFailed() {}
                                });
                    }
                }
            }
        }

        /**
         * Pops the back stack of the fragment manager.
         *
         * @return true if a back stack entry was popped.
         */
        @Override
        public boolean onBackPressed() {
            // For a child fragment this is the parent's child manager, so back pops entries inside
            // the search screen; popBackStackImmediate returns false when that stack is empty.
            FragmentManager fragmentManager = getFragmentManager();
            return fragmentManager.popBackStackImmediate();
        }

        public class UserSearchRecyclerViewAdapter
                extends RecyclerView.Adapter<UserSearchRecyclerViewAdapter.ViewHolder> {

            /**
             * Keeps the reference to the model's list that it was given, so getItemCount follows
             * that list's size.
             */
            private final JSONListViewModel<UserViewModel> mUsers;

            public UserSearchRecyclerViewAdapter(JSONListViewModel<UserViewModel> users) {
                mUsers = users;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_search_user, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {

                // Holders are recycled; the user stored on the holder lets configureUser check
                // later that the row is still bound to it.
                final UserViewModel user = mUsers.get(position);

                holder.mUser = user;

                // The listener passes the user captured at bind time, so a late call for a holder
                // already rebound to someone else fails the check in configureUser and draws
                // nothing.
                holder.mUser.onFirstLoad(UserSearchRecyclerViewAdapter.this, new NomViewModel.OnUiChangeListener(getActivity()) {
                    @Override
                    public void onUiChange() {
                        configureUser(holder, user);
                    }
                });
            }

            protected void configureUser(final UserSearchRecyclerViewAdapter.ViewHolder holder, UserViewModel user) {

                // getContext returns null once the fragment is detached; then nothing is drawn.
                final Context context = getContext();

                // Only configure if the holder is still bound to this user.
                if (context != null && holder.mUser == user && holder.mUser.isLoaded()) {

                    String profilePicUrl = holder.mUser.getProfilePicUrl(context);
                    if (profilePicUrl != null) {
                        holder.mPhotoView.setImageUrl(profilePicUrl, NomApi.getImageLoader());
                    } else {
                        // An empty URL makes the NetworkImageView show its default image,
                        // profile_photo_empty, and also clears a photo left by the row's earlier
                        // binding.
                        holder.mPhotoView.setImageUrl("", NomApi.getImageLoader());
                    }

                    holder.mDisplayNameView.setText(holder.mUser.getDisplayName());

                    String title = holder.mUser.getTitle();
                    String description = holder.mUser.getDescription();
                    String desc = null;
                    // Title "Chef" with description "Loves soup" gives "Chef: Loves soup"; a title
                    // alone gives "Chef"; a description alone gives that; null or empty in both
                    // hides the view.
                    if (title != null && !title.isEmpty() && description != null &&
                            !description.isEmpty()) {
                        // Both present
                        desc = title + ": " + description;
                    } else if (title != null && !title.isEmpty()) {
                        // Title only
                        desc = title;
                    } else if (description != null && !description.isEmpty()) {
                        // Description only
                        desc = description;
                    }
                    if (desc != null) {
                        holder.mDescriptionView.setText(desc);
                        holder.mDescriptionView.setVisibility(View.VISIBLE);
                    } else {
                        // Cleared as well as hidden, so a recycled row shows no old text.
                        holder.mDescriptionView.setText("");
                        holder.mDescriptionView.setVisibility(View.GONE);
                    }

                    // The username gets an "@" in front: "ana" shows as "@ana".
                    holder.mUsernameView.setText("@" + holder.mUser.getUsername());
                    holder.mLastActiveView.setText(computeTimeAgo(holder.mUser));
                }
            }

            /**
             * Measured against the clock when the row is drawn; the text stays the same until the
             * row is drawn again.
             */
            String computeTimeAgo(final UserViewModel user) {
                long lastAccessed = user.getLastAccessedMillis();
                long now = System.currentTimeMillis();
                return DateDisplay.getTimeAgo(lastAccessed, now);
            }

            /**
             * The keyboard is hidden first, and the activity is then told with hideKeyboard set to
             * true.
             */
            void showUser(final UserViewModel user) {
                hideSoftInputFromWindow();
                if (mListener != null) {
                    mListener.onSearchShowUser(user, true);
                }
            }

            @Override
            public int getItemCount() {
                // Read from the model's list on every call.
                return mUsers.size();
            }

            public class ViewHolder extends RecyclerView.ViewHolder {

                public final View mView;
                public final NetworkImageView mPhotoView;
                public final TextView mDisplayNameView;
                public final TextView mDescriptionView;
                public final TextView mUsernameView;
                public final TextView mLastActiveView;
                /**
                 * Not final because each bind reassigns it; the click listener reads it at click
                 * time, so a tap opens whichever user is bound now.
                 */
                public UserViewModel mUser;

                public ViewHolder(View view) {
                    super(view);
                    mView = view;
                    mPhotoView = (NetworkImageView) view.findViewById(R.id.imageUser);
                    // Clip photo to its outline.
                    mPhotoView.setClipToOutline(true);
                    mPhotoView.setDefaultImageResId(R.drawable.profile_photo_empty);
                    mDisplayNameView = (TextView) view.findViewById(R.id.textName);
                    mDescriptionView = (TextView) view.findViewById(R.id.textDescription);
                    mUsernameView = (TextView) view.findViewById(R.id.textUsername);

                    mLastActiveView = (TextView) view.findViewById(R.id.textTime);

                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showUser(mUser);
                        }
                    });
                }

                @Override
                public String toString() {
                    // Adds the shown display name to make log output readable.
                    return super.toString() + " '" + mDisplayNameView.getText() + "'";
                }
            }
        }

        /**
         * {@link RecyclerView.Adapter} that can display a {@link PostcardViewModel} .
         */
        public class PostcardSearchRecyclerViewAdapter
                extends RecyclerView.Adapter<PostcardSearchRecyclerViewAdapter.ViewHolder> {

            /**
             * Keeps the reference to the model's postcard list that it was given, so getItemCount
             * follows that list's size.
             */
            private final JSONListViewModel<PostcardViewModel> mPostcards;

            public PostcardSearchRecyclerViewAdapter(JSONListViewModel<PostcardViewModel> postcards) {
                mPostcards = postcards;
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_search_postcard, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {

                // Stored on the holder for the same check as in the user adapter:
                // configurePostcard draws only if the holder still holds this postcard.
                final PostcardViewModel postcard = mPostcards.get(position);

                holder.mPostcard = postcard;

                // Passes the postcard captured at bind time, so a late call for a rebound holder
                // draws nothing.
                holder.mPostcard.onFirstLoad(PostcardSearchRecyclerViewAdapter.this, new NomViewModel.OnUiChangeListener(getActivity()) {
                    @Override
                    public void onUiChange() {
                        configurePostcard(holder, postcard);
                    }
                });
            }

            public void configurePostcard(final PostcardSearchRecyclerViewAdapter.ViewHolder holder, PostcardViewModel postcard) {

                // Null after detach, and then nothing is drawn.
                final Context context = getContext();

                // Only configure if the holder is still bound to this postcard.
                if (context != null && holder.mPostcard == postcard && holder.mPostcard.isLoaded()) {

                    // Stays null when the postcard has no user, which leads to the default profile
                    // image below.
                    String profilePicUrl = null;

                    UserViewModel user = holder.mPostcard.getUser();

                    if (user != null) {
                        profilePicUrl = user.getProfilePicUrl(context);
                    }

                    if (profilePicUrl != null) {
                        holder.mPhotoView.setImageUrl(profilePicUrl, NomApi.getImageLoader());
                    } else {
                        holder.mPhotoView.setImageUrl("", NomApi.getImageLoader());
                    }

                    CharSequence desc = PostcardDisplay.composePostcardDescription(
                            context, holder.mPostcard, null, null);
                    holder.mDescriptionView.setText(desc);

                    String content = holder.mPostcard.getTitle();

                    String thumbnailUrl = null;

                    if (holder.mPostcard != null) {
                        // The thumbnail comes from the media first, then from the channel banner;
                        // with neither, the empty URL below shows media_placeholder.
                        MediaViewModel media = holder.mPostcard.getMedia();
                        if (media != null) {
                            thumbnailUrl = media.resizeThumbnailUrl(context, 50, 50);
                        }
                    }

                    // Fall back to the channel banner when there is no media thumbnail.
                    if (thumbnailUrl == null) {
                        ChannelViewModel channel = holder.mPostcard.getChannel();
                        if (channel != null) {
                            thumbnailUrl = channel.resizedBannerUrl(context, 60, 60);
                        }
                    }

                    // A null or empty title hides the content line, and the text is cleared so a
                    // recycled row keeps no old title.
                    if (content != null && !content.isEmpty()) {
                        holder.mContentView.setText(content);
                        holder.mContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.mContentView.setText("");
                        holder.mContentView.setVisibility(View.GONE);
                    }

                    if (thumbnailUrl != null) {
                        holder.mContentPhotoView.setImageUrl(thumbnailUrl, NomApi.getImageLoader());
                    } else {
                        // An empty URL shows the media_placeholder default and clears the image
                        // from an earlier binding.
                        holder.mContentPhotoView.setImageUrl("", NomApi.getImageLoader());
                    }

                    // Counted from the creation time, using the clock when the row is drawn.
                    holder.mTimeView.setText(computeTimeAgo(holder.mPostcard));
                }
            }

            /**
             * Same reckoning as the user adapter, but from creation time rather than last access.
             */
            String computeTimeAgo(final PostcardViewModel postcard) {
                long timeCreated = postcard.getTimeCreatedMillis();
                long now = System.currentTimeMillis();
                return DateDisplay.getTimeAgo(timeCreated, now);
            }

            /**
             * The keyboard is hidden before the activity is asked to show the postcard.
             */
            void showPostcard(final PostcardViewModel postcard) {
                hideSoftInputFromWindow();
                if (mListener != null) {
                    mListener.onSearchShowPostcard(postcard, true);
                }
            }

            @Override
            public int getItemCount() {
                // Read from the model's list on every call.
                return mPostcards.size();
            }

            public class ViewHolder extends RecyclerView.ViewHolder {

                public final View mView;
                public final View mPhotoBorderView;
                public final NetworkImageView mPhotoView;
                public final NetworkImageView mContentPhotoView;
                public final TextView mDescriptionView;
                public final TextView mContentView;
                public final TextView mTimeView;
                /**
                 * Reassigned on every bind; the click listener reads it at click time.
                 */
                public PostcardViewModel mPostcard;

                public ViewHolder(View view) {
                    super(view);
                    mView = view;
                    mPhotoBorderView = view.findViewById(R.id.viewUserBorder);
                    mPhotoView = (NetworkImageView) view.findViewById(R.id.imageUser);
                    // Clip photo to its outline.
                    mPhotoView.setClipToOutline(true);
                    mPhotoView.setDefaultImageResId(R.drawable.profile_photo_empty);
                    mContentPhotoView = (NetworkImageView) view.findViewById(R.id.imageContent);
                    // Clip content photo to its outline.
                    mContentPhotoView.setClipToOutline(true);
                    // This default appears whenever setImageUrl gets an empty URL or the load has
                    // not finished.
                    mContentPhotoView.setDefaultImageResId(R.drawable.media_placeholder);
                    mDescriptionView = (TextView) view.findViewById(R.id.textDescription);
                    mContentView = (TextView) view.findViewById(R.id.content);
                    mTimeView = (TextView) view.findViewById(R.id.textTime);

                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showPostcard(mPostcard);
                        }
                    });
                }

                @Override
                public String toString() {
                    // Adds the shown title to make log output readable.
                    return super.toString() + " '" + mContentView.getText() + "'";
                }
            }
        }

    }

}
