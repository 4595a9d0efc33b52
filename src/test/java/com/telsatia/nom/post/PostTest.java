/*
 * Tests PostActivity's posting flows under Robolectric: picking photos and videos, camera capture,
 * places, continuing an open story, failures with retry, and posting alerts to channel viewers.
 * setUp registers Gallery, grants camera and audio permissions and signs Ada up. file writes a
 * small PNG into the cache folder that Gallery serves, so a picked uri resolves to a real file.
 * Tests go from master to PostActivity with postScreen, pick with pick, upload with use, and post
 * with postAndView or postAgain, which follow the share screen back; LiveTest reuses bob,
 * postScreen, camera and preview.
 */
package com.telsatia.nom.post;

import static com.telsatia.nom.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.telsatia.nom.AppRun;
import com.telsatia.nom.MasterActivity;
import com.telsatia.nom.R;
import com.telsatia.nom.StoryFragment;
import com.telsatia.nom.share.ShareActivity;
import com.telsatia.viewmodel.MediaViewModel;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;

import backend.AppHost;
import backend.Backend;

/**
 * Posting from MasterActivity's post button, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    /**
     * Stands in for the device's gallery the picker returns from: the app's cache folder.
     */
    public static class Gallery extends ContentProvider {
        /**
         * The authority under which setUp registers the provider and that every gallery uri uses.
         */
        static final String AUTHORITY = "com.telsatia.nom.test.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type follows the file name alone: names ending in .mp4 are reported as
            // video/mp4, and every other name as image/png.
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the cache file named by the uri's last segment, read-only; a missing file
            // makes open throw FileNotFoundException, as happens when a test deletes the file.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor; this provider only opens files.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppRun run;
    private JSONObject ada;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        shadowOf(run.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
    }

    private File file(String name) throws Exception {
        File file = new File(run.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 6 by 4 PNG under the given name, overwriting any earlier file; .mp4 names
            // get the same PNG content.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Uri gallery(String name) {
        return Uri.parse("content://" + Gallery.AUTHORITY + "/" + name);
    }

    /**
     * A second user, signed up on the stand-in as another device would.
     */
    static Backend.Session bob(AppRun run) throws Exception {
        // Signs Bob up by calling the backend directly from a fresh session, not through the app,
        // and returns the session the sign-up started.
        return run.server.backend.handle(run.server.backend.session(null), "/session/signup",
                new JSONObject().put("username", "bob").put("password", "secret1").put("email", "bob@example.com")
                        .put("name", "Bob")).started;
    }

    static PostActivity postScreen(AppRun run, MasterActivity master) throws Exception {
        master.findViewById(R.id.fab).performClick();
        // The fab starts PostActivity, and run.next returns the activity that master started.
        return (PostActivity) run.next(master);
    }

    private static void pick(PostActivity post, String name) {
        AppRun.click(post, R.string.post_pick);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        // Answers the chooser intent the pick button started with the gallery uri, as if the user
        // had chosen that file.
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gallery(name)));
    }

    /**
     * Uses the picked media and waits for its upload.
     */
    private static void use(PostActivity post) {
        post.findViewById(R.id.buttonUse).performClick();
        AppHost.await(() -> post.findViewById(R.id.buttonPost).isEnabled());
    }

    /**
     * Posts, and comes back from the share screen with the view-post choice.
     */
    private int postAndView(MasterActivity master, PostActivity post) throws Exception {
        post.findViewById(R.id.buttonPost).performClick();
        ShareActivity share = (ShareActivity) run.next(post);
        // The share screen is told this is a fresh post.
        assertTrue(share.getIntent().getBooleanExtra("new_post", false));
        AppRun.click(share, R.string.share_view_post);
        run.finish(share, post);
        // Finishing share and then post returns to master, and post's result intent carries the
        // posted postcard's id.
        assertEquals(Activity.RESULT_OK, run.finish(post, master));
        return shadowOf(post).getResultIntent().getIntExtra("postcard_id", 0);
    }

    /**
     * Posts, and comes back from the share screen to post again.
     */
    private int postAgain(PostActivity post) throws Exception {
        post.findViewById(R.id.buttonPost).performClick();
        ShareActivity share = (ShareActivity) run.next(post);
        AppRun.click(share, R.string.share_post_again);
        run.finish(share, post);
        // The id comes from the intent ShareActivity was started with, because post stays open for
        // another post.
        return share.getIntent().getIntExtra("postcard_id", 0);
    }

    @Test
    public void aPickedPhotoIsPostedIntoANewStoryThenAnotherIntoItAndViewed() throws Exception {
        // The file must exist before the pick, since Gallery only serves what is in the cache
        // folder.
        file("eggs.png");
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "eggs.png");
        assertEquals(post.getString(R.string.post_use_photo), text(post, R.id.buttonUse));
        assertEquals(post.getString(R.string.post_pick_another), text(post, R.id.buttonRetake));
        post.findViewById(R.id.buttonRetake).performClick();
        // After a pick the buttons offer the photo and another pick, and retake returns to the
        // capture view.
        assertEquals(View.VISIBLE, post.findViewById(R.id.viewCapture).getVisibility());
        pick(post, "eggs.png");
        use(post);

        // Ada has no open story yet, so this post starts one with the title set below.
        assertEquals(post.getString(R.string.post_start_story), text(post, R.id.textPostStory));
        ((EditText) post.findViewById(R.id.editStoryTitle)).setText("Brunch in Lyon");
        ((EditText) post.findViewById(R.id.editPostMessage)).setText("Toast");
        int toast = postAgain(post);

        // The picker and the share screen stopped the post screen; the story is still open.
        file("eggs.png");
        pick(post, "eggs.png");
        use(post);
        // The story is now open, so the screen offers to continue it and locks the title.
        AppHost.await(() -> text(post, R.id.textPostStory).equals(post.getString(R.string.post_continue_story)));
        assertFalse(post.findViewById(R.id.editStoryTitle).isEnabled());
        ((EditText) post.findViewById(R.id.editPostMessage)).setText("Eggs");
        int eggs = postAndView(master, post);
        // Both postcards belong to the same story.
        assertEquals(new PostcardViewModel(toast).getStory().getId(), new PostcardViewModel(eggs).getStory().getId());

        RecyclerView trending = master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView().findViewById(R.id.list);
        // The trending feed's first row shows the latest caption, and the view-post choice opened
        // that postcard in master's overlay.
        AppHost.await(() -> trending.getLayoutManager().findViewByPosition(0) != null
                && "Eggs".equals(((TextView) trending.getLayoutManager().findViewByPosition(0).findViewById(R.id.content)).getText().toString()));
        AppHost.await(() -> master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame) instanceof StoryFragment);
        assertEquals(eggs, master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame).getArguments().getInt("postcard_id"));
    }

    @Test
    public void aPhotoTakenWithTheCameraFromThePickerIsUploaded() throws Exception {
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        AppRun.click(post, R.string.post_pick);
        // AppRun.takePhoto answers the chooser that the pick started with a camera photo instead
        // of a file.
        AppRun.takePhoto(post, shadowOf(post).getNextStartedActivity(), 6);
        assertEquals(post.getString(R.string.post_use_photo), text(post, R.id.buttonUse));
        use(post);
    }

    @Test
    public void aPickedVideoUploadsWithItsFirstFrameAsThumbnail() throws Exception {
        file("clip.mp4");
        // Gives the metadata retriever a frame for the clip's uri, so a frame can be read even
        // though the file holds PNG bytes.
        ShadowMediaMetadataRetriever.addFrame(run.app, gallery("clip.mp4"), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "clip.mp4");
        assertEquals(post.getString(R.string.post_use_video), text(post, R.id.buttonUse));
        use(post);
        ((EditText) post.findViewById(R.id.editStoryTitle)).setText("Cooking");
        int clip = postAndView(master, post);

        MediaViewModel video = new PostcardViewModel(clip).getMedia();
        assertTrue(video.isVideo());
        // The thumbnail URL is set after posting, so a fresh view model is polled until it has
        // one.
        AppHost.await(() -> new MediaViewModel(video.getId()).getThumbnailUrl() != null);
    }

    @Test
    public void aPickedFileThatIsNoVideoOffersToRetry() throws Exception {
        file("broken.mp4");
        // Makes the metadata retriever throw for this uri, so reading the picked file as a video
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(run.app, gallery("broken.mp4")),
                new IllegalArgumentException("not a video"));
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "broken.mp4");
        post.findViewById(R.id.buttonUse).performClick();
        // Use then shows an alert dialog instead of moving on to the details.
        AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * Gives the device a back camera through Robolectric's camera stand-in.
     */
    static void camera(Context app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        // Reports a camera feature and registers camera 0 as back-facing at 90 degrees, with a
        // 1920 by 1080 active array and a single 1280 by 720 output size.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /**
     * The preview surface appears, as the device's compositor would make it.
     */
    static void preview(PostActivity post) {
        TextureView preview = post.findViewById(R.id.surfacePreviewView);
        // Calls the listener that the activity set on the preview view directly, with a 720 by
        // 1280 surface.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    @Test
    public void aVideoRecordedWithTheCameraIsPosted() throws Exception {
        camera(run.app);
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        preview(post);
        post.findViewById(R.id.imageVideoButton).performClick();
        AppRun.click(post, R.string.post_capture);
        AppHost.await(() -> post.findViewById(R.id.viewRecordingView).getVisibility() == View.VISIBLE);
        AppRun.click(post, R.string.post_stop);
        // Video mode, capture, a visible recording view, and then stop; the screen then offers the
        // recording as a video.
        assertEquals(post.getString(R.string.post_use_video), text(post, R.id.buttonUse));

        // The recorder stand-in writes no file: the test writes what the device's encoder would.
        Uri recorded = Uri.parse(shadowOf((VideoView) post.findViewById(R.id.videoPreview)).getVideoURIString());
        // The recorder targets a nom_video_ file in the cache folder, which the test fills before
        // use.
        assertTrue(recorded.getPath().startsWith(post.getCacheDir() + "/nom_video_"));
        try (FileOutputStream out = new FileOutputStream(recorded.getPath())) {
            // Writes a few bytes so that a file exists at the recorded path before use uploads it.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        use(post);
        ((EditText) post.findViewById(R.id.editStoryTitle)).setText("Live cooking");
        assertTrue(new PostcardViewModel(postAndView(master, post)).getMedia().isVideo());
    }

    @Test
    public void theOpenStoryIsContinuedWithAPlaceFromThePicker() throws Exception {
        // Ada already has an open story before the app starts, so the first post continues it.
        int eggs = run.post(ada, "Eggs", false);
        file("toast.png");
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "toast.png");
        use(post);
        AppHost.await(() -> text(post, R.id.textPostStory).equals(post.getString(R.string.post_continue_story)));
        assertFalse(post.findViewById(R.id.editStoryTitle).isEnabled());

        ((android.view.ViewGroup) post.findViewById(R.id.viewLocation)).getChildAt(0).performClick();
        // Tapping the location row's first child starts the place picker, identified by its
        // action; the reply carries the place's id, name and coordinates as extras.
        Intent picker = shadowOf(post).getNextStartedActivity();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        shadowOf(post).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("place_id", "p1")
                .putExtra("place_name", "Lyon").putExtra("place_latitude", 45.76).putExtra("place_longitude", 4.84));
        AppHost.await(() -> "Lyon".equals(text(post, R.id.textLocation)));
        ((EditText) post.findViewById(R.id.editPostMessage)).setText("Toast");
        int toast = postAndView(master, post);

        PostcardViewModel posted = new PostcardViewModel(toast);
        assertEquals(new PostcardViewModel(eggs).getStory().getId(), posted.getStory().getId());
        // The place chosen in the picker is stored on the posted postcard.
        assertEquals("Lyon", posted.getLocation().location_name);
    }

    @Test
    public void viewersOfTheChannelSeeTheUserPostingWhileTheyAre() throws Exception {
        Backend.Session bob = bob(run);
        String viewer = "/channel/" + ada.getInt("default_channel_id") + "/addviewer";
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        // Bob views Ada's default channel: while the post screen is open, his view lists Ada with
        // a posting action, and once the screen is backed out of and finished, the action is gone.
        AppHost.await(() -> posting(bob, viewer));
        post.onBackPressed();
        run.finish(post, master);
        AppHost.await(() -> !posting(bob, viewer));
    }

    /**
     * Whether Bob, viewing Ada's channel, is told she is posting.
     */
    private boolean posting(Backend.Session bob, String viewer) {
        // Joins as a viewer again on each call and reads the first active channel's users, keyed
        // by user id.
        JSONObject users = run.server.backend.handle(bob, viewer, new JSONObject()).body
                .optJSONArray("active_channels").optJSONObject(0).optJSONObject("users");
        JSONObject user = users.optJSONObject(ada.optString("id"));
        return user != null && user.optJSONObject("actions").has("posting");
    }

    @Test
    public void aChannelDroppedWhileAwayIsTakenUpAgain() throws Exception {
        file("soup.png");
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "soup.png");
        // Goes away and comes back while the picked media is showing, before any upload.
        run.leaveAndReturn(post);
        use(post);
        // Away again from the details, where nothing takes the channel up but the return.
        run.leaveAndReturn(post);
        ((EditText) post.findViewById(R.id.editStoryTitle)).setText("Soup");
        int soup = postAndView(master, post);
        // The post still lands in Ada's default channel after both returns.
        assertEquals(ada.getInt("default_channel_id"), new PostcardViewModel(soup).getStory().getChannel().getId());
    }

    @Test
    public void aFailedUploadOffersToRetry() throws Exception {
        File photo = file("jam.png");
        MasterActivity master = (MasterActivity) run.next(run.start());
        PostActivity post = postScreen(run, master);
        pick(post, "jam.png");
        // Deleting the picked file makes the upload fail.
        assertTrue(photo.delete());
        post.findViewById(R.id.buttonUse).performClick();
        AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(post.getString(R.string.post_retry_title),
                ((TextView) retry.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        file("jam.png");
        // With the file written again, the retry's positive button uploads it, and the post button
        // becomes enabled.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> post.findViewById(R.id.buttonPost).isEnabled());
    }
}
