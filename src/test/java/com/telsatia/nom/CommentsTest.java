/*
 * Exercises a postcard's comment overlay through the AppRun harness against the test backend. In
 * setup, Ada posts Eggs, Bob logs into a session the backend holds and writes the first comment,
 * and Cyd signs up last, so the app keeps her session. Each test opens the master screen and
 * reaches the comment list from the first trending row. It then acts through views and fragments,
 * while Bob's later comments arrive as direct backend calls. Checks poll with AppHost.await,
 * because replies land asynchronously.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.row;
import static com.telsatia.nom.AppRun.text;
import static com.telsatia.nom.AppRun.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.telsatia.nom.session.SessionActivity;
import com.telsatia.viewmodel.CommentViewModel;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import backend.AppHost;
import backend.Backend;

/**
 * A postcard's comments against the backend stand-in. Bob writes through the stand-in's own
 * session while Cyd uses the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private AppRun run;
    private JSONObject ada;
    private int eggs;
    private int yum;
    /**
     * A backend-side session, so Bob's writes leave the app's cookie store, which holds Cyd's
     * session, untouched.
     */
    private Backend.Session bob;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        eggs = run.post(ada, "Eggs", false);
        run.signUp("bob", "secret1", "bob@example.com", null, null);
        // Logging in on a fresh backend session gives Bob's started session. The comment call's
        // body then carries a comments array, and its first entry's id becomes yum.
        bob = run.server.backend.handle(run.server.backend.session(null), "/session/login",
                new JSONObject().put("username", "bob").put("password", "secret1")).started;
        yum = comment("Yum").getJSONArray("comments").getJSONObject(0).getInt("id");
        // Cyd signs up after Bob logs in, so hers is the session the app keeps.
        run.signUp("cyd", "secret1", "cyd@example.com", null, null);
    }

    private JSONObject comment(String text) throws Exception {
        // Returns the raw response body, from which setUp reads the new comment's id.
        return run.server.backend.handle(bob, "/postcard/" + eggs + "/comment", new JSONObject().put("comment", text)).body;
    }

    private MasterActivity master() throws Exception {
        // run.start builds MainActivity, and next builds whatever activity it starts, which these
        // tests expect to be the master screen.
        return (MasterActivity) run.next(run.start());
    }

    /**
     * The comments of Eggs, opened from its trending row.
     */
    private RecyclerView openComments(MasterActivity master) {
        // The pager tags each page fragment as android:switcher:<pager id>:<position>, and
        // position 0 is the trending tab.
        RecyclerView trending = master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView().findViewById(R.id.list);
        // Waits until the first row is laid out; with only Eggs posted in setup, that row is Eggs.
        AppHost.await(() -> trending.getLayoutManager().findViewByPosition(0) != null);
        trending.getLayoutManager().findViewByPosition(0).findViewById(R.id.viewComment).performClick();
        // The overlay appears only once the fragment transaction has run, so the test waits for it
        // before reading its list.
        AppHost.await(() -> top(master) instanceof CommentListFragment);
        return top(master).getView().findViewById(R.id.listComments);
    }

    private static void send(MasterActivity master, String text) {
        ((EditText) top(master).getView().findViewById(R.id.editComment)).setText(text);
        top(master).getView().findViewById(R.id.buttonCommentSend).performClick();
    }

    @Test
    public void commentsListInOrderAndANotificationsCommentIsSelected() throws Exception {
        // A second comment from Bob, so the list should show Yum and then Nice, in the order they
        // were written.
        comment("Nice");
        MasterActivity master = master();
        RecyclerView list = openComments(master);
        AppHost.await(() -> list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        // The writer's name can fill in after the row first binds, so the row is polled until it
        // shows bob.
        AppHost.await(() -> "bob".equals(text(first, R.id.textName)));
        assertEquals("Yum", text(first, R.id.textComment));
        // A comment written moments ago shows its time as now.
        assertEquals("now", text(first, R.id.textTime));
        assertEquals("Nice", text(row(list, 1), R.id.textComment));

        // Back closes the overlay, so showComments can open a new list with Yum passed as the
        // comment to select.
        master.onBackPressed();
        master.showComments(new PostcardViewModel(eggs), yum);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView selected = top(master).getView().findViewById(R.id.listComments);
        int accent = master.getResources().getColor(R.color.colorAccent);
        // Only the selected row takes the accent color; the cast relies on that row's background
        // being a ColorDrawable.
        AppHost.await(() -> ((ColorDrawable) row(selected, 0).getBackground()).getColor() == accent);
    }

    @Test
    public void aTextCommentShowsForItsWriterAndReachesOthersInTheChannel() throws Exception {
        MasterActivity master = master();
        RecyclerView list = openComments(master);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        // Text that is only spaces must add no row; otherwise the count would pass 2 and the wait
        // below would never see exactly 2.
        send(master, "   ");
        send(master, "Lovely");
        AppHost.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Lovely", text(row(list, 1), R.id.textComment));

        // Cyd is in the channel while its story is open: Bob's new comment is pushed to her.
        master.onBackPressed();
        // Opening the postcard should make Ada's channel the app's active channel, and the wait
        // below confirms it before the list reopens.
        master.showPostcard(new PostcardViewModel(eggs), false);
        AppHost.await(() -> run.app.getActiveChannel() != null);
        // 0 stands in the place where the first test passed a comment id to select.
        master.showComments(new PostcardViewModel(eggs), 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView again = top(master).getView().findViewById(R.id.listComments);
        comment("Seconded");
        // Three rows: Yum, Lovely and the pushed Seconded. The test never reloads the list, so the
        // new row can only arrive by push.
        AppHost.await(() -> again.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aCommentWithAPhoto() throws Exception {
        MasterActivity master = master();
        RecyclerView list = openComments(master);
        // The media button starts a picker, which the test answers by hand with a chosen photo
        // file.
        top(master).getView().findViewById(R.id.buttonCommentMedia).performClick();
        File photo = new File(run.app.getCacheDir(), "comment.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent chooser = shadowOf(master).getNextStartedActivity();
        // The result carries the file's URI as its data, and the overlay loads it into the preview
        // checked next.
        shadowOf(master).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        View preview = top(master).getView().findViewById(R.id.imageCommentMedia);
        AppHost.await(() -> preview.getVisibility() == View.VISIBLE);
        send(master, "Look");
        // The new row counts only once its media view is visible, so a text-only row would not end
        // the wait.
        AppHost.await(() -> list.getAdapter().getItemCount() == 2
                && row(list, 1).findViewById(R.id.imageMedia).getVisibility() == View.VISIBLE);
    }

    @Test
    public void heartAndUnheartAComment() throws Exception {
        MasterActivity master = master();
        View row = row(openComments(master), 0);
        // Each click toggles Cyd's heart on Yum; both the row's count and the backend's heart
        // record are checked after each click.
        row.findViewById(R.id.viewHearted).performClick();
        AppHost.await(() -> "1".equals(text(row, R.id.textHeartsCount)));
        assertTrue(new CommentViewModel(yum).hasHearted(run.app.getLoggedInUser(), null));
        row.findViewById(R.id.viewHearted).performClick();
        AppHost.await(() -> "0".equals(text(row, R.id.textHeartsCount)));
        assertFalse(new CommentViewModel(yum).hasHearted(run.app.getLoggedInUser(), null));
    }

    @Test
    public void backDeselectsBeforeItClosesTheComments() throws Exception {
        MasterActivity master = master();
        RecyclerView list = openComments(master);
        Fragment comments = top(master);
        // Clicking a row selects it, so the first back only clears the selection and leaves the
        // same overlay on top.
        row(list, 0).performClick();
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(comments, top(master));
        master.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The second back removes the overlay, leaving the overlay frame empty.
        assertEquals(null, top(master));
    }

    /**
     * Cyd's actions as Bob, in the channel, is told of them.
     */
    private JSONObject cydsActions() {
        int channel = ada.optInt("default_channel_id");
        // Adding Bob as a viewer returns the active channel, with its users keyed by id; Cyd's
        // entry, if present, holds her current actions.
        JSONObject users = run.server.backend.handle(bob, "/channel/" + channel + "/addviewer", new JSONObject())
                .body.optJSONArray("active_channels").optJSONObject(0).optJSONObject("users");
        JSONObject cyd = users.optJSONObject(Integer.toString(run.app.getCurrentUserId()));
        // An empty object when Cyd is absent, so has("typing") is simply false and no null
        // dereference occurs.
        return cyd != null ? cyd.optJSONObject("actions") : new JSONObject();
    }

    @Test
    public void composingIsTypingPresence() throws Exception {
        MasterActivity master = master();
        openComments(master);
        EditText edit = top(master).getView().findViewById(R.id.editComment);
        // Non-empty text should report typing for Cyd, and clearing the field should withdraw it.
        edit.setText("Hm");
        AppHost.await(() -> cydsActions().has("typing"));
        edit.setText("");
        AppHost.await(() -> !cydsActions().has("typing"));
    }

    @Test
    public void aGuestIsAskedToSignUpToComment() throws Exception {
        // Forgetting Cyd's session makes MainActivity open the session screen instead of the
        // master screen.
        run.leave();
        SessionActivity session = (SessionActivity) run.next(run.start());
        // Choosing to just browse finishes the session screen. finish returns its result to
        // MainActivity, which then opens the master screen as a guest.
        AppRun.click(session, R.string.session_just_browse);
        run.finish(session);
        MasterActivity master = (MasterActivity) run.next(run.main.get());
        openComments(master);
        send(master, "Hi");
        shadowOf(Looper.getMainLooper()).idle();
        // A guest's send shows a sign-in prompt in the overlay instead of posting the comment.
        assertEquals(master.getString(R.string.browse_comment_signin), text(top(master).getView(), R.id.textBrowseSignin));
    }
}
