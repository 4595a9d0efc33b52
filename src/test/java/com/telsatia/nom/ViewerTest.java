/*
 * Exercises StoryFragment and its postcard pages inside MasterActivity, and post links opened
 * through MainActivity, under Robolectric. setUp signs Ada, Bob and Cyd up through AppRun and
 * posts four postcards by Ada, keeping the ids of Eggs and Jam. Bob's separate backend session
 * drives the other side through run.server.backend.handle. openStory taps the first trending row,
 * and title reads the current pager page's title. The tests wait on these titles before touching
 * pages and check paging, navigation, live alerts, hearts, emotes, rotation and links.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsatia.nom.share.ShareActivity;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.AppHost;
import backend.Backend;

/**
 * The story and postcard viewer, presence and alerts, emotes and post links, against the backend
 * stand-in. A second person acts through the stand-in's own session.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private AppRun run;
    private JSONObject ada;
    /**
     * Id of Ada's Eggs postcard, the third page of the opened story and the target of the link
     * tests.
     */
    private int eggs;
    /**
     * Id of Ada's newest postcard, page 0 of the story openStory opens.
     */
    private int jam;
    /**
     * Bob's own backend session, so the actions taken under it reach the app as another user's.
     */
    private Backend.Session bob;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.post(ada, "Lunch", false);
        eggs = run.post(ada, "Eggs", false);
        run.post(ada, "Toast", true);
        jam = run.post(ada, "Jam", true);
        run.signUp("bob", "secret1", "bob@example.com", null, null);
        // Logs Bob in directly on the backend from a fresh session; started is the session that
        // this login created.
        bob = run.server.backend.handle(run.server.backend.session(null), "/session/login",
                new JSONObject().put("username", "bob").put("password", "secret1")).started;
        run.signUp("cyd", "secret1", "cyd@example.com", null, null);
    }

    /**
     * Cyd taps the trending row of Ada's newest story.
     */
    private StoryFragment openStory(MasterActivity master) {
        RecyclerView list = master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView().findViewById(R.id.list);
        // The feed loads asynchronously, so the test waits until the first row is laid out before
        // tapping it.
        AppHost.await(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.getLayoutManager().findViewByPosition(0).performClick();
        AppHost.await(() -> top(master) instanceof StoryFragment);
        return (StoryFragment) top(master);
    }

    private static String title(StoryFragment story) {
        ViewPager pager = story.getView().findViewById(R.id.pagerStory);
        // instantiateItem returns the current page's fragment, creating it if needed, and
        // finishUpdate commits that, so the page's view exists before it is read.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return ((TextView) page.getView().findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void aStoryPagesThroughItsPostcardsAndLeadsToItsPeopleAndRelatedStories() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        StoryFragment story = openStory(master);
        AppHost.await(() -> "Jam".equals(title(story)));
        ViewPager pager = story.getView().findViewById(R.id.pagerStory);
        // Pages run newest first, Jam at 0, Toast at 1 and Eggs at 2; Lunch is not a page here but
        // appears under related stories.
        pager.setCurrentItem(2);
        AppHost.await(() -> "Eggs".equals(title(story)));

        // Each tap pushes a screen over the story, and back pops it, so the next tap reaches the
        // story again.
        story.getView().findViewById(R.id.textStoryUser).performClick();
        AppHost.await(() -> top(master) instanceof UserFragment);
        master.onBackPressed();
        story.getView().findViewById(R.id.textStoryChannel).performClick();
        AppHost.await(() -> top(master) instanceof ChannelFeedFragment);
        master.onBackPressed();

        View related = story.getView().findViewById(R.id.viewRelatedStories);
        // The related stories view shows only once they have loaded.
        AppHost.await(() -> related.getVisibility() == View.VISIBLE);
        AppRun.withText(related, "Lunch").performClick();
        // The related story is a new StoryFragment pushed over this one, so the wait is for the
        // top to change.
        AppHost.await(() -> top(master) != story);
        StoryFragment lunch = (StoryFragment) top(master);
        AppHost.await(() -> "Lunch".equals(((TextView) lunch.getView().findViewById(R.id.textStoryTitle)).getText().toString()));

        // Back from the related story, the story underneath takes the taps and presence again.
        master.onBackPressed();
        AppHost.await(() -> top(master) == story);
        // Returning makes the story's channel, Ada's default, the active one again.
        assertEquals(ada.getInt("default_channel_id"), run.app.getActiveChannel().getId());
        View header = story.getView().findViewById(R.id.viewStoryHeader);
        int shown = header.getVisibility();
        ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().performClick();
        // A tap on the current page toggles the header, which shows that the page under the
        // related story takes taps again.
        assertTrue(header.getVisibility() != shown);
    }

    @Test
    public void anotherViewersActionsShowAsAlertsAndTheOpenStoryIsLive() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        StoryFragment story = openStory(master);
        int channel = ada.getInt("default_channel_id");
        // Waits until the app has an active channel, so Bob's actions below are pushed to it.
        AppHost.await(() -> run.app.getActiveChannel() != null);

        // Bob joins the channel as a viewer and starts typing on Jam; the story shows that as a
        // message naming him.
        run.server.backend.handle(bob, "/channel/" + channel + "/addviewer", new JSONObject());
        run.server.backend.handle(bob, "/postcard/" + jam + "/start_typing", new JSONObject());
        AppHost.await(() -> story.getView().findViewById(R.id.textMessage) != null
                && "bob is commenting.".equals(((TextView) story.getView().findViewById(R.id.textMessage)).getText().toString()));
        AppHost.await(() -> "Jam".equals(title(story)));
        ViewPager pager = story.getView().findViewById(R.id.pagerStory);
        // Page 0 is Jam, so its heart count is the one Bob's heart should move.
        TextView hearts = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.textHeartsCount);
        // Once Cyd's view of the page has been counted, only the heart's push can move its count.
        AppHost.await(() -> new PostcardViewModel(jam).getViewCount() == 1);
        run.server.backend.handle(bob, "/postcard/" + jam + "/add_heart", new JSONObject());
        // The pushed heart takes the count from 0 to 1.
        AppHost.await(() -> "1".equals(hearts.getText().toString()));

        // The open story is the channel's current one, so it shows live whether or not Ada posts,
        // and her posting shows as an alert. A view model reads the store when made, so each look
        // takes a new one.
        AppHost.await(() -> new PostcardViewModel(jam).getStory().isLive());
        // Ada logs in on the backend as a second device, so her posting action comes from a
        // session other than the app's.
        Backend.Session owner = run.server.backend.handle(run.server.backend.session(null), "/session/login",
                new JSONObject().put("username", "ada").put("password", "secret1")).started;
        run.server.backend.handle(owner, "/channel/" + channel + "/start_posting", new JSONObject());
        AppHost.await(() -> "ada is creating a new post.".equals(((TextView) story.getView().findViewById(R.id.textMessage)).getText().toString()));
    }

    @Test
    public void aLoveEmoteReachesTheStandInAndIsTossed() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        StoryFragment story = openStory(master);
        ViewGroup emotes = story.getView().findViewById(R.id.viewEmoteAnimator);
        PostcardViewModel postcard = new PostcardViewModel(jam);
        // onEmoteLove adds one emote view synchronously, while the love count reaches the backend
        // later, which a fresh view model shows.
        master.onEmoteLove(postcard);
        assertEquals(1, emotes.getChildCount());
        AppHost.await(() -> new PostcardViewModel(jam).getEmoteLoves() == 1);
    }

    @Test
    public void aStoryOpenFromTheFeedShowsAgainWhenTheDeviceTurns() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        // Keeps the opened postcard's id to compare with after the rotation.
        int shown = openStory(master).getArguments().getInt("postcard_id");
        MasterActivity turned = run.rotate(master);
        // run.rotate returns the recreated activity, whose overlay must show the same postcard
        // again.
        AppHost.await(() -> turned.findViewById(R.id.overlayFrame).getVisibility() == View.VISIBLE);
        assertEquals(shown, top(turned).getArguments().getInt("postcard_id"));
    }

    @Test
    public void detailsOpenCommentsAndSharing() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        StoryFragment story = openStory(master);
        ViewPager pager = story.getView().findViewById(R.id.pagerStory);
        AppHost.await(() -> "Jam".equals(title(story)));
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();

        page.findViewById(R.id.textShare).performClick();
        // The share tap started ShareActivity with the postcard's id; getNextStartedActivity takes
        // that intent from the queue.
        Intent share = shadowOf(master).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(jam, share.getIntExtra("postcard_id", 0));

        page.findViewById(R.id.textCommentsCount).performClick();
        // Runs the queued main-looper work so the comment list's transaction completes before the
        // top is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(master) instanceof CommentListFragment);
    }

    @Test
    public void aPostLinkOpensItsPostcardAfterTheSessionCheck() throws Exception {
        // A view intent for the Eggs postcard's post link, as another app would send it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost.dev-server.example:8443/post/" + eggs));
        run.main = Robolectric.buildActivity(MainActivity.class, link).setup();
        // MainActivity checks the session and then starts MasterActivity, which opens the linked
        // postcard.
        MasterActivity master = (MasterActivity) run.next(run.main.get());
        AppHost.await(() -> top(master) instanceof StoryFragment);
        assertEquals(eggs, top(master).getArguments().getInt("postcard_id"));
    }

    @Test
    public void aNewerLinkIsTheOneOpened() throws Exception {
        run.main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost.dev-server.example:8443/post/" + eggs))).setup();
        String newer = "https://localhost.dev-server.example:8443/post/" + jam;
        // Pausing, delivering a second link and resuming lets a newer link arrive while the first
        // is pending; each poll takes one started intent, so intents that carry the older link are
        // consumed and skipped until one with the newer link appears.
        run.main.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(newer))).resume();
        AppHost.await(() -> {
            Intent master = shadowOf(run.main.get()).getNextStartedActivity();
            return master != null && newer.equals(master.getDataString());
        });
    }
}
