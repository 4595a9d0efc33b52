/*
 * Drives MasterActivity's search action under Robolectric against the backend seeded in setUp.
 * Each test starts the app through AppRun, expands the toolbar's search action, and submits a
 * query with search. It then reads one ViewPager tab's list with list and compares the joined row
 * texts from rows once the list has settled. The data from setUp fixes every expected result: four
 * accounts, three posts, and the toast id that the story check compares against.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telsatia.service.NomSessionApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AppHost;

/**
 * Searching postcards and users from the search action, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private AppRun run;
    /**
     * Ada's sign-up reply, kept so the users test can compare her id with the profile it opens.
     */
    private JSONObject ada;
    /**
     * Id of Ada's Toast postcard as returned by run.post; the first postcards row must open it.
     */
    private int toast;

    /**
     * Ada Lovelace's story "Eggs" goes on with "Toast"; Bob posts "Soup"; Cyd, username lovejoy,
     * searches.
     */
    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        ada = signUp("ada", "Ada Lovelace");
        run.post(ada, "Eggs", false);
        toast = run.post(ada, "Toast", true);
        run.post(signUp("bob", "Bob"), "Soup", false);
        signUp("lovejoy", "Cyd");
    }

    private JSONObject signUp(String username, String name) {
        // A one-element array lets the success callback hand the user back, since a lambda cannot
        // assign a local; the error callback ignores failures, so a failed sign-up leaves made[0]
        // null for the wait below.
        JSONObject[] made = new JSONObject[1];
        new NomSessionApi().signup(username, "secret1", username + "@example.com", name, null, null, null,
                (success, user, features, response) -> made[0] = user, error -> { });
        AppHost.await(() -> made[0] != null);
        return made[0];
    }

    private MenuItem searchAction(MasterActivity master) {
        return ((Toolbar) master.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /**
     * The search opened from the action and the query submitted.
     */
    private SearchFragment search(MasterActivity master, String query) {
        searchAction(master).expandActionView();
        // Runs the main looper's queued work so the expansion takes effect before the query is set
        // on the action view.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) searchAction(master).getActionView()).setQuery(query, true);
        // The query is submitted with true, as if the user pressed search, and top returns the
        // fragment that this put on top.
        return (SearchFragment) top(master);
    }

    /**
     * Finds a tab's page by the tag a FragmentPagerAdapter gives its fragments,
     * android:switcher:<container id>:<position>: tab 0 holds postcards and tab 1 users. The page
     * must already exist, or the lookup returns null.
     */
    private static RecyclerView list(SearchFragment search, int tab) {
        return search.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.search_container + ":" + tab).getView().findViewById(R.id.list);
    }

    /**
     * The texts of the list's rows under the given id, once it shows that many rows.
     */
    private static String rows(RecyclerView list, int count, int id) {
        // Waits until the adapter count and the laid-out children both equal count and the last
        // row's text is filled, so rows bound before their data arrived are not read; count must
        // be at least one, because the last row is read.
        AppHost.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count
                && !((TextView) list.getChildAt(count - 1).findViewById(id)).getText().toString().isEmpty());
        StringBuilder texts = new StringBuilder();
        // Joins the texts with commas in row order; for example, rows Toast and Eggs give
        // "Toast,Eggs".
        for (int i = 0; i < count; i++) {
            texts.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
        }
        return texts.toString();
    }

    @Test
    public void postcardsMatchByCaptionOrStoryTitleAndOpenTheStory() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        SearchFragment search = search(master, "EGGS");
        RecyclerView postcards = list(search, 0);
        // The upper-case query still matches, so matching ignores case: Eggs matches by its
        // caption and Toast by its story's title, and Toast is listed first.
        assertEquals("Toast,Eggs", rows(postcards, 2, R.id.content));

        postcards.getChildAt(0).performClick();
        AppHost.await(() -> top(master) instanceof StoryFragment);
        // The first row opened the Toast postcard, the id kept in setUp.
        assertEquals(toast, top(master).getArguments().getInt("postcard_id"));
    }

    @Test
    public void usersMatchByNameOrUsernameWhenTheTabIsSwitchedAndOpenTheProfile() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        SearchFragment search = search(master, "love");
        ((ViewPager) search.getView().findViewById(R.id.search_container)).setCurrentItem(1);
        // Tab 1's list is read only after the pager has moved to it.
        RecyclerView users = list(search, 1);
        // "love" matches Cyd by the username lovejoy and Ada by the name Lovelace; Bob matches
        // neither.
        assertEquals("Cyd,Ada Lovelace", rows(users, 2, R.id.textName));
        assertEquals("@lovejoy", ((TextView) users.getChildAt(0).findViewById(R.id.textUsername)).getText().toString());

        users.getChildAt(1).performClick();
        AppHost.await(() -> top(master) instanceof UserFragment);
        // The second row was Ada, so her id is the one the opened profile carries.
        assertEquals(ada.getInt("id"), top(master).getArguments().getInt("user_id"));
    }

    @Test
    public void aQueryMatchingNothingEmptiesTheListAndCollapsingClosesTheSearch() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        SearchFragment search = search(master, "soup");
        RecyclerView postcards = list(search, 0);
        // Only Bob's postcard matches "soup".
        assertEquals("Soup", rows(postcards, 1, R.id.content));

        ((SearchView) searchAction(master).getActionView()).setQuery("pancakes", true);
        // Resubmitting on the same action view reuses the same list, whose adapter drops to zero
        // rows for a query that matches nothing.
        AppHost.await(() -> postcards.getAdapter().getItemCount() == 0);

        searchAction(master).collapseActionView();
        // Runs the queued work of collapsing before checking that no fragment is on top and that
        // the main tabs show again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(top(master));
        assertEquals(View.VISIBLE, master.findViewById(R.id.tabs).getVisibility());
    }
}
