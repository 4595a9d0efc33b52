/*
 * Drives Ada's notifications tab end to end. setUp creates every notification on the backend
 * before the app starts, and each test then opens the second pager tab and reads or taps its rows.
 * Bob's actions go straight to the backend under his own login session through the bob helper,
 * while the subscription to Bob's channel goes through the app's ChannelViewModel. The four setup
 * actions produce the four rows that notifications waits for, listed newest first: Bob's post, his
 * subscription, his comment, then his heart.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.row;
import static com.telsatia.nom.AppRun.text;
import static com.telsatia.nom.AppRun.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telsatia.viewmodel.ChannelViewModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.AppHost;
import backend.Backend;

/**
 * Ada's notifications tab, against the backend stand-in: Bob hearts and comments on her
 * postcard and subscribes to her channel through the stand-in's own session.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private AppRun run;
    /**
     * Ada's signup response, read later for her id and her default channel id.
     */
    private JSONObject ada;
    /**
     * Id of Ada's "Eggs" postcard, the target of Bob's heart and comments.
     */
    private int eggs;
    /**
     * Bob's own backend session, used for everything Bob does, so his requests never pass through
     * the app.
     */
    private Backend.Session bob;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        run.signUp("bob", "secret1", "bob@example.com", null, null);
        // A fresh session is logged in as Bob, and the response's started session is kept, so his
        // requests do not depend on which user the app is signed in as.
        bob = run.server.backend.handle(run.server.backend.session(null), "/session/login",
                new JSONObject().put("username", "bob").put("password", "secret1")).started;
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        eggs = run.post(ada, "Eggs", false);
        // Each of these three requests gives Ada one notification: a heart, a comment and a
        // subscription to her default channel.
        bob("/postcard/" + eggs + "/add_heart", new JSONObject());
        bob("/postcard/" + eggs + "/comment", new JSONObject().put("comment", "Yum"));
        bob("/channel/" + ada.getInt("default_channel_id") + "/add_subscriber", new JSONObject());

        // Ada subscribes to Bob's channel, where Bob then posts.
        int channel = run.server.backend.handle(bob, "/session/check", new JSONObject()).body
                .getJSONArray("users").getJSONObject(0).getInt("default_channel_id");
        // A one-element array lets the anonymous listener write a result that the await lambda can
        // poll; onSubscriberFailed leaves it false.
        boolean[] subscribed = new boolean[1];
        new ChannelViewModel(channel).addSubscriber(new ChannelViewModel.OnSubscriberListener() {
            public void onSubscriber(boolean added, ChannelViewModel subscription) {
                subscribed[0] = added;
            }
            public void onSubscriberFailed(ChannelViewModel subscription) {}
        });
        AppHost.await(() -> subscribed[0]);
        // Bob's post needs a media item. addimage returns a signature, and the part after its last
        // slash is the key that backend.upload takes, so "a/b/key" gives "key". The three bytes
        // complete the upload before addpost refers to the media id.
        JSONObject image = bob("/media/addimage", new JSONObject().put("mime_type", "image/png"));
        String signature = image.getString("signature");
        run.server.backend.upload(signature.substring(signature.lastIndexOf('/') + 1), new byte[] {1, 2, 3});
        bob("/channel/" + channel + "/addpost", new JSONObject()
                .put("media_id", image.getJSONArray("media").getJSONObject(0).getInt("id")).put("msg", "Soup"));
    }

    private JSONObject bob(String path, JSONObject params) {
        // Runs one request as Bob and keeps only the response body.
        return run.server.backend.handle(bob, path, params).body;
    }

    private RecyclerView notifications(MasterActivity master) {
        ((ViewPager) master.findViewById(R.id.container)).setCurrentItem(1);
        Fragment tab = master.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        RecyclerView list = tab.getView().findViewById(R.id.listNotifications);
        // Waits for all four setup notifications so that rows 0 to 3 exist for the callers.
        AppHost.await(() -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    @Test
    public void theListShowsEachNotificationAndANewOneArrives() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        RecyclerView list = notifications(master);
        View post = row(list, 0);
        // Row contents load after the row is bound, so the test awaits them; the quotes are part
        // of the shown text.
        AppHost.await(() -> "\"Soup\"".equals(text(post, R.id.content)));
        assertEquals("bob posted in bob.", text(post, R.id.textDescription));
        assertEquals("bob subscribed to your channel.", text(row(list, 1), R.id.textDescription));
        View comment = row(list, 2);
        AppHost.await(() -> "\"Yum\"".equals(text(comment, R.id.content)));
        assertEquals("bob commented on your postcard.", text(comment, R.id.textDescription));
        View heart = row(list, 3);
        AppHost.await(() -> "\"Eggs\"".equals(text(heart, R.id.content)));
        // Every notification was created moments before, so the heart's time reads "now".
        assertEquals("now", text(heart, R.id.textTime));

        // A second comment from Bob adds a fifth row while the tab is open.
        bob("/postcard/" + eggs + "/comment", new JSONObject().put("comment", "Again"));
        AppHost.await(() -> list.getAdapter().getItemCount() == 5);
        // Following Ada from her profile subscribes to her channel, and she hears of it alike.
        bob("/u/" + ada.getInt("id") + "/follow", new JSONObject());
        // The follow adds a sixth row, and it appears at position 0, which shows new arrivals go
        // to the top.
        AppHost.await(() -> list.getAdapter().getItemCount() == 6
                && "bob subscribed to your channel.".equals(text(row(list, 0), R.id.textDescription)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The list's parent is the SwipeRefreshLayout. Calling the tab fragment's onRefresh stands
        // for a pull, so the spinner must show at once and clear once the reload ends.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1")).onRefresh();
        assertTrue(refresh.isRefreshing());
        AppHost.await(() -> !refresh.isRefreshing());
    }

    @Test
    public void shownNotificationsAreMarkedViewed() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        // Fetching row 3 binds the last of the four rows, so every notification has been shown.
        row(notifications(master), 3);
        // A second login as Ada reads her notifications directly, outside the app, so the check
        // sees only what the app reported back.
        Backend.Session elsewhere = run.server.backend.handle(run.server.backend.session(null), "/session/login",
                new JSONObject().put("username", "ada").put("password", "secret1")).started;
        // Passes once every returned notification has status "V". A single one still unviewed
        // returns false and the wait goes on.
        AppHost.await(() -> {
            JSONArray sent = run.server.backend.handle(elsewhere, "/user/notifications", new JSONObject())
                    .body.optJSONArray("notifications");
            for (int i = 0; i < sent.length(); i++) {
                if (!"V".equals(sent.optJSONObject(i).optString("status"))) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void tappingOpensTheCommentThePostcardOrTheChannel() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        RecyclerView list = notifications(master);
        // Row 2 is Bob's comment and opens the comment list. Two back presses return to the tab,
        // and idling runs the pops before the next tap.
        row(list, 2).performClick();
        AppHost.await(() -> top(master) instanceof CommentListFragment);
        master.onBackPressed();
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0, Bob's post, opens a story, and row 1, his subscription, opens a channel feed.
        row(list, 0).performClick();
        AppHost.await(() -> top(master) instanceof StoryFragment);
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        row(list, 1).performClick();
        AppHost.await(() -> top(master) instanceof ChannelFeedFragment);
    }
}
