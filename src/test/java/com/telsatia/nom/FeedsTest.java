/*
 * Checks the trending feed and the actions on its rows against the test backend. Setup gives Ada a
 * story of four postcards and Bob a single postcard. Cyd, whose session the app keeps, hearts
 * Bob's postcard. Tests open the master screen through AppRun, take rows from the trending tab and
 * click their views, polling with AppHost.await for replies. Activities they start are either
 * built by the harness or answered by hand through Robolectric's shadows.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.row;
import static com.telsatia.nom.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.nom.session.SessionActivity;
import com.telsatia.nom.share.ShareActivity;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import backend.AppHost;

/**
 * The feeds and what a person does from a postcard's row, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private AppRun run;
    private JSONObject ada;
    private JSONObject cyd;
    private int soup;
    private int tea;

    /**
     * Ada's story of four photos and Bob's one; Cyd hearts Bob's, so it trends first.
     */
    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        run.post(ada, "Eggs", false);
        // Each continued post joins the open story, so Eggs through Tea form one story; only Tea's
        // id is kept, as the latest.
        run.post(ada, "Toast", true);
        run.post(ada, "Jam", true);
        tea = run.post(ada, "Tea", true);
        JSONObject bob = run.signUp("bob", "secret1", "bob@example.com", null, null);
        soup = run.post(bob, "Soup", false);
        cyd = run.signUp("cyd", "secret1", "cyd@example.com", null, null);
        // The wait confirms that the heart reached the backend before any test reads trending.
        new PostcardViewModel(soup).addHeart(null);
        AppHost.await(() -> new PostcardViewModel(soup).getHearts() == 1);
    }

    private MasterActivity master() throws Exception {
        return (MasterActivity) run.next(run.start());
    }

    /**
     * The trending tab's list.
     */
    private static RecyclerView trending(MasterActivity master) {
        // The pager tags each page fragment as android:switcher:<pager id>:<position>, and
        // position 0 is the trending tab.
        return master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView().findViewById(R.id.list);
    }

    @Test
    public void trendingRanksByHeartsAndPinsTheUsersNewPostcard() throws Exception {
        MasterActivity master = master();
        RecyclerView list = trending(master);
        // Soup leads with one heart, while Ada's story has none.
        assertEquals("Soup", text(row(list, 0), R.id.content));
        View story = row(list, 1);
        assertEquals("Tea", text(story, R.id.content));
        // The count and the label form a single text, split by a newline.
        assertEquals("+1\n" + master.getString(R.string.postcards_more), text(story, R.id.textMorePostcards));

        // A new postcard, then a pull after the refresh interval brings it.
        run.post(cyd, "Pie", false);
        // Advancing the looper's clock by 31 s moves simulated time past the refresh interval
        // without any real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        SwipeRefreshLayout refresh = master.findViewById(R.id.refresh);
        // The spinner is switched on by hand, as a pull gesture would do, and onRefresh is then
        // called directly on the trending fragment.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0")).onRefresh();
        // Three rows: Soup, Ada's story and Cyd's Pie.
        AppHost.await(() -> list.getAdapter().getItemCount() == 3);

        // Posted from the post screen, the user's own postcard is pinned with its add-post tile.
        master.findViewById(R.id.fab).performClick();
        // The post screen is never built; its intent is taken only so that a result can be
        // returned to the master screen.
        Intent post = shadowOf(master).getNextStartedActivity();
        int cake = run.post(cyd, "Cake", true);
        // The result names the new postcard through postcard_id, which the master screen uses to
        // pin it.
        shadowOf(master).receiveResult(post, Activity.RESULT_OK, new Intent().putExtra("postcard_id", cake));
        // Cake has no hearts yet still tops the list, with its add-post tile visible, because it
        // is pinned.
        AppHost.await(() -> "Cake".equals(text(row(list, 0), R.id.content))
                && row(list, 0).findViewById(R.id.viewAddPost).getVisibility() == View.VISIBLE);
    }

    private static android.support.v4.app.Fragment top(MasterActivity master) {
        return master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    @Test
    public void aRowsChannelLinkOpensTheChannelAndItsAvatarTheUsersStories() throws Exception {
        MasterActivity master = master();
        // Row 1 is Ada's story.
        View story = row(trending(master), 1);
        TextView description = story.findViewById(R.id.textDescription);
        Spanned text = (Spanned) description.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Only spans that begin after the text's first character are clicked.
            if (text.getSpanStart(span) > 0) {
                span.onClick(description);
            }
        }
        AppHost.await(() -> top(master) instanceof ChannelFeedFragment);
        // The channel feed opens with Ada's latest postcard first.
        assertEquals("Tea", text(row(list(top(master).getView()), 0), R.id.content));

        master.onBackPressed();
        // Back first closes the channel overlay, so the avatar click opens a fresh user overlay.
        story.findViewById(R.id.imageUser).performClick();
        AppHost.await(() -> top(master) instanceof UserFragment);
        RecyclerView recent = top(master).getView().findViewById(R.id.viewRecentStoriesFeed).findViewById(R.id.list);
        // Ada's recent stories hold one entry, because all four postcards belong to one story.
        AppHost.await(() -> recent.getAdapter().getItemCount() == 1);
        // Any of the four titles is accepted, because the test does not fix which postcard stands
        // for the story.
        assertTrue(java.util.Arrays.asList("Eggs", "Toast", "Jam", "Tea").contains(text(row(recent, 0), R.id.content)));
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.list);
    }

    @Test
    public void heartAndUnheartAPostcard() throws Exception {
        MasterActivity master = master();
        View story = row(trending(master), 1);
        PostcardViewModel tea = new PostcardViewModel(this.tea);
        // Cyd hearts Tea, which had no hearts, so the count goes from 0 to 1 and back.
        story.findViewById(R.id.viewHearted).performClick();
        AppHost.await(() -> "1".equals(text(story, R.id.textHeartsCount)));
        assertTrue(tea.hasHearted(run.app.getLoggedInUser(), null));

        story.findViewById(R.id.viewHearted).performClick();
        AppHost.await(() -> "0".equals(text(story, R.id.textHeartsCount)));
        assertFalse(tea.hasHearted(run.app.getLoggedInUser(), null));
    }

    @Test
    public void subscribeAndUnsubscribeAChannel() throws Exception {
        MasterActivity master = master();
        View story = row(trending(master), 1);
        ChannelViewModel channel = new ChannelViewModel(ada.getInt("default_channel_id"));
        ImageView subscribe = story.findViewById(R.id.imageSubscribe);
        // Cyd does not follow Ada's channel at first, so the unfollowed drawable shows.
        assertTrue(AppRun.shows(subscribe, R.drawable.button_unfollowed));
        subscribe.performClick();
        // The backend state and the icon are awaited separately, because the icon can change after
        // the reply arrives.
        AppHost.await(() -> channel.hasSubscribed(run.app.getLoggedInUser(), null));
        AppHost.await(() -> AppRun.shows(subscribe, R.drawable.button_followed));
        subscribe.performClick();
        AppHost.await(() -> !channel.hasSubscribed(run.app.getLoggedInUser(), null));
        AppHost.await(() -> AppRun.shows(subscribe, R.drawable.button_unfollowed));
    }

    @Test
    public void aPostcardInViewForFourSecondsIsViewed() throws Exception {
        master();
        // Opening the master screen and waiting is enough: Soup, shown in row 0, gets a view
        // counted once it has stayed visible long enough.
        AppHost.await(() -> new PostcardViewModel(soup).getViewCount() == 1);
    }

    @Test
    public void aGuestIsAskedToSignUp() throws Exception {
        run.leave();
        // Without a session, MainActivity opens the session screen, and browsing on leads to the
        // master screen as a guest.
        SessionActivity session = (SessionActivity) run.next(run.start());
        AppRun.click(session, R.string.session_just_browse);
        run.finish(session);
        MasterActivity master = (MasterActivity) run.next(run.main.get());
        View soupRow = row(trending(master), 0);

        // A guest's heart opens a sign-in prompt in the overlay, and continue dismisses it.
        soupRow.findViewById(R.id.viewHearted).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(master.getString(R.string.browse_heart_post_signin), text(top(master).getView(), R.id.textBrowseSignin));
        AppRun.click(master, R.string.browse_continue);
        assertEquals(null, top(master));

        // The post button prompts as well; choosing sign up finishes the master screen with
        // RESULT_SIGNUP.
        master.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(master.getString(R.string.browse_post_signin), text(top(master).getView(), R.id.textBrowseSignin));
        AppRun.withText(top(master).getView(), master.getString(R.string.session_signup)).performClick();
        assertEquals(MasterActivity.RESULT_SIGNUP, run.finish(master));
        SessionActivity signup = (SessionActivity) run.next(run.main.get());
        // MainActivity then opens the session screen with start_state 2; getIntExtra would give 0
        // if the extra were missing.
        assertEquals(2, signup.getIntent().getIntExtra("start_state", 0));
    }

    @Test
    public void shareAPostcardFromItsRow() throws Exception {
        MasterActivity master = master();
        row(trending(master), 0).findViewById(R.id.imageShare).performClick();
        // Share opens as its own activity, which the harness builds.
        ShareActivity share = (ShareActivity) run.next(master);
        // The link the share screen is expected to produce for Soup.
        String url = "https://localhost.dev-server.example:8443/post/" + soup;

        AppRun.click(share, R.string.share_copy_link);
        // The copy-link action must leave the postcard link as the clipboard's first item.
        AppHost.await(() -> {
            ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
            return clipboard.hasPrimaryClip() && url.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        });
        AppRun.click(share, R.string.share_message);
        AppHost.await(() -> shadowOf(share).peekNextStartedActivity() != null);
        // The message action puts the link in the sms_body extra.
        assertTrue(shadowOf(share).getNextStartedActivity().getStringExtra("sms_body").contains(url));
        AppRun.click(share, R.string.share_twitter);
        AppHost.await(() -> shadowOf(share).peekNextStartedActivity() != null);
        // Twitter and Facebook both receive the link URL-encoded inside their data string.
        assertTrue(shadowOf(share).getNextStartedActivity().getDataString().contains(android.net.Uri.encode(url)));
        AppRun.click(share, R.string.share_more);
        AppHost.await(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // More wraps an EXTRA_TEXT send intent in a chooser, which the test reaches through
        // EXTRA_INTENT.
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        AppRun.click(share, R.string.share_facebook);
        // Facebook is started for a result, and returning OK makes the share screen finish.
        ShadowActivity.IntentForResult facebook = shadowOf(share).getNextStartedActivityForResult();
        assertTrue(facebook.intent.getDataString().contains(android.net.Uri.encode(url)));
        shadowOf(share).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
    }
}
