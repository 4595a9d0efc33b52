/*
 * Tests going live from PostActivity under Robolectric. setUp grants camera and audio permissions,
 * gives the device a back camera, signs Bob and then Ada up, opens the post screen from
 * MasterActivity, and makes its preview surface available, all through PostTest's helpers. goLive
 * switches to live mode, captures, titles and posts, then waits for the fragment tagged LiveStream
 * and returns its postcard id. Bob's backend session then reads and acts on the live postcard,
 * while the tests watch the host screen or stop the stream into ShareActivity.
 */
package com.telsatia.nom.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telsatia.nom.AppRun;
import com.telsatia.nom.MasterActivity;
import com.telsatia.nom.R;
import com.telsatia.nom.share.ShareActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AppHost;
import backend.Backend;
import backend.Ingest;

/**
 * Going live from PostActivity's live mode, against the backend stand-in and its nginx ingest.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    private AppRun run;
    private JSONObject ada;
    /**
     * Bob's session, signed up directly on the backend, used to view and act on Ada's live
     * postcard.
     */
    private Backend.Session bob;
    private MasterActivity master;
    private PostActivity post;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        org.robolectric.Shadows.shadowOf(run.app).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // The back camera must be registered before the post screen opens.
        PostTest.camera(run.app);
        bob = PostTest.bob(run);
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        master = (MasterActivity) run.next(run.start());
        post = PostTest.postScreen(run, master);
        // Done in setUp so every test starts with the preview surface available.
        PostTest.preview(post);
    }

    /**
     * Live mode, a title, post: the stream starts and the live host screen shows.
     */
    private int goLive() {
        post.findViewById(R.id.imageLiveButton).performClick();
        AppRun.click(post, R.string.post_capture);
        // The post button is enabled only after the capture is ready.
        AppHost.await(() -> post.findViewById(R.id.buttonPost).isEnabled());
        ((EditText) post.findViewById(R.id.editStoryTitle)).setText("Live from the kitchen");
        post.findViewById(R.id.buttonPost).performClick();
        AppHost.await(() -> host() != null && host().getView() != null);
        // The host fragment's arguments carry the live postcard's id.
        return host().getArguments().getInt("postcard_id");
    }

    private Fragment host() {
        return post.getSupportFragmentManager().findFragmentByTag("LiveStream");
    }

    private JSONObject bob(String path) {
        // Calls a path as Bob with an empty body and returns only the reply body.
        return run.server.backend.handle(bob, path, new JSONObject()).body;
    }

    @Test
    public void aStreamReachesTheIngestIsLiveForOthersAndFinishesIntoSharing() throws Exception {
        int live = goLive();
        JSONObject video = bob("/postcard/" + live + "/info").getJSONArray("postcards").getJSONObject(0)
                .getJSONObject("media").getJSONObject("video");
        // time_completed stays 0 while the stream is running.
        assertEquals(0, video.getLong("time_completed"));
        // Bob joining Ada's channel reports the live postcard's story as the channel's current
        // story.
        JSONObject active = bob("/channel/" + ada.getInt("default_channel_id") + "/addviewer")
                .getJSONArray("active_channels").getJSONObject(0);
        assertEquals(bob("/postcard/" + live + "/info").getJSONArray("postcards").getJSONObject(0).getInt("story_id"),
                active.getInt("current_story_id"));
        // nginx records a stream from the moment it is published.
        String key = Uri.parse(video.getString("url")).getLastPathSegment();
        // The stream key is the last path segment of the video URL, and the ingest's recording
        // named by it appears once the app publishes.
        AppHost.await(() -> Ingest.recording(key).exists());

        AppRun.click(post, R.string.post_stop);
        ShareActivity share = (ShareActivity) run.next(post);
        // Stopping leads to ShareActivity flagged as a new post, and the video then has a non-zero
        // completion time.
        assertTrue(share.getIntent().getBooleanExtra("new_post", false));
        assertTrue(bob("/postcard/" + live + "/info").getJSONArray("postcards").getJSONObject(0)
                .getJSONObject("media").getJSONObject("video").getLong("time_completed") > 0);
    }

    @Test
    public void theHostSeesViewersLovesAndCommentsComeIn() throws Exception {
        int live = goLive();
        TextView viewers = host().getView().findViewById(R.id.textLiveViewersCount);
        ViewGroup emotes = host().getView().findViewById(R.id.viewEmoteAnimator);
        RecyclerView comments = host().getView().findViewById(R.id.listComments);

        bob("/postcard/" + live + "/view_card");
        // A view by Bob raises the viewer count shown to the host to 1.
        AppHost.await(() -> "1".equals(viewers.getText().toString()));
        // Under Robolectric the toss runs its two seconds within one turn of the looper, so what
        // shows is the emote image being added to the view.
        final int[] tossed = {0};
        // Counts children added to the emote container, so one toss counts once, whatever happens
        // to the view afterwards.
        emotes.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                tossed[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        bob("/postcard/" + live + "/emote_love");
        AppHost.await(() -> tossed[0] == 1);
        // Bob's comment is sent with a body, so it is handled here rather than through the bob
        // helper.
        run.server.backend.handle(bob, "/postcard/" + live + "/comment", new JSONObject().put("comment", "Smells good"));
        AppHost.await(() -> comments.getLayoutManager().findViewByPosition(0) != null
                && AppRun.withText(comments, "Smells good") != null);
        // The live stream view is still showing after all three events.
        assertEquals(View.VISIBLE, post.findViewById(R.id.viewLiveStream).getVisibility());
    }
}
