/*
 * Tests profiles in the running app: another user's profile and following, and editing one's own
 * name, texts, images and location. Images are told apart by size. image writes a blank PNG of a
 * given size, upload sends one through MediaUploadViewModel, and awaitImage polls until a view
 * shows a bitmap of the expected width. ownProfile signs up Ada and opens her profile tab, edit
 * opens the edit screen in overlayFrame, and save clicks save and checks the newest toast. pick
 * and pickPlace answer the chooser activity the edit screen starts with a Robolectric result.
 */
package com.telsatia.nom;

import static com.telsatia.nom.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telsatia.service.NomCurrentUserApi;
import com.telsatia.service.NomMediaType;
import com.telsatia.viewmodel.MediaUploadViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.AppHost;

/**
 * Profiles, a person's own and others', following, and editing one's own, against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private AppRun run;
    /**
     * Set by each test, directly or through ownProfile.
     */
    private MasterActivity master;
    /**
     * Ada's own profile tab view, set by ownProfile.
     */
    private View profile;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    /**
     * A PNG of this size, which tells apart the images a view shows.
     */
    private Uri image(int width, int height) throws Exception {
        // The file is named after its size, so an 8x8 and a 12x6 image never overwrite each other.
        File file = new File(run.app.getCacheDir(), width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels stay blank because only the size matters; PNG is lossless, so the quality
            // of 100 has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private int upload(int width, int height) throws Exception {
        // Zero means no media id yet. If onCreateFailed is called, the id stays 0 and the wait
        // does not end.
        int[] media = new int[1];
        new MediaUploadViewModel().addImage(run.app, image(width, height), "image/png", new MediaUploadViewModel.OnCreateAdapter() {
            public void onCreateFailed() {}
            public void onCompleted(int mediaId, NomMediaType mediaType) {
                media[0] = mediaId;
            }
        });
        AppHost.await(() -> media[0] != 0);
        return media[0];
    }

    private static Bitmap shown(View root, int id) {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        // Null when the view holds no drawable or one that is not a bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void awaitImage(View root, int id, int width) {
        // Width alone identifies the image: 8 for the photo, 12 for the 12x6 background, 10 for
        // the camera photo.
        AppHost.await(() -> shown(root, id) != null && shown(root, id).getWidth() == width);
    }

    private Fragment top() {
        return master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    @Test
    public void anotherUsersProfileFromAPostcardsAvatarAndFollowingThem() throws Exception {
        JSONObject bob = run.signUp("bob", "secret1", "bob@example.com", null, null);
        // The uploads, edit and location update run before Ada signs up, and the assertions below
        // find them on Bob's profile.
        int photo = upload(8, 8);
        int background = upload(12, 6);
        // Counts replies of either outcome; the error callbacks ignore errors.
        int[] replies = new int[1];
        new NomCurrentUserApi().edit("Bob Baker", "Baker", "Bread every morning", photo, background,
                (success, user, body) -> replies[0]++, error -> { });
        new NomCurrentUserApi().updateLocation(45.76, 4.84, null, "Lyon", null, "G", "lyon-1",
                (success, user, body) -> replies[0]++, error -> { });
        AppHost.await(() -> replies[0] == 2);
        run.post(bob, "Bread", false);
        run.signUp("ada", "secret1", "ada@example.com", null, null);
        master = (MasterActivity) run.next(run.start());
        RecyclerView trending = master.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView().findViewById(R.id.list);
        AppHost.await(() -> trending.getLayoutManager().findViewByPosition(0) != null);
        // Row 0 is Bob's "Bread" postcard, and its avatar opens his UserFragment.
        trending.getLayoutManager().findViewByPosition(0).findViewById(R.id.imageUser).performClick();
        AppHost.await(() -> top() instanceof UserFragment);

        View bobs = top().getView();
        AppHost.await(() -> "Bob Baker".equals(text(bobs, R.id.textName)));
        assertEquals("@bob", text(bobs, R.id.textUsername));
        assertEquals("Baker", text(bobs, R.id.textTitle));
        assertEquals("Lyon", text(bobs, R.id.textLocation));
        assertEquals("Bread every morning", text(bobs, R.id.textDescription));
        awaitImage(bobs, R.id.imageUser, 8);
        awaitImage(bobs, R.id.imageUserBackground, 12);
        RecyclerView recent = bobs.findViewById(R.id.viewRecentStoriesFeed).findViewById(R.id.list);
        AppHost.await(() -> recent.getAdapter().getItemCount() == 1);
        // The action-profile view is hidden on another person's profile.
        assertEquals(View.GONE, bobs.findViewById(R.id.viewActionProfile).getVisibility());

        ImageView follow = bobs.findViewById(R.id.imageSubscribe);
        // Each click waits for the icon to flip, so following and unfollowing both round-trip to
        // the backend.
        assertTrue(AppRun.shows(follow, R.drawable.button_unfollowed));
        follow.performClick();
        AppHost.await(() -> AppRun.shows(follow, R.drawable.button_followed));
        follow.performClick();
        AppHost.await(() -> AppRun.shows(follow, R.drawable.button_unfollowed));
    }

    /**
     * Ada, signed up with these postcards, on her own profile tab.
     */
    private void ownProfile(String... postcards) throws Exception {
        JSONObject ada = run.signUp("ada", "secret1", "ada@example.com", null, null);
        for (String title : postcards) {
            run.post(ada, title, false);
        }
        master = (MasterActivity) run.next(run.start());
        ((TabLayout) master.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        profile = master.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        // Before any edit, the name field shows the username "ada".
        AppHost.await(() -> "ada".equals(text(profile, R.id.textName)));
    }

    private View edit() {
        // The edit button is found by its text, and the edit screen opens in overlayFrame.
        AppRun.withText(profile, master.getString(R.string.user_edit_profile)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return top().getView();
    }

    private static void type(View root, int id, String text) {
        EditText edit = root.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    private void save(View edit, int toast) {
        // The toast count is taken first so that the wait sees a new toast rather than an earlier
        // one.
        int shown = ShadowToast.shownToastCount();
        edit.findViewById(R.id.textSave).performClick();
        AppHost.await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(master.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOwnProfileTabAndItsNameTitleAndDescriptionEdited() throws Exception {
        ownProfile("Jam");
        assertEquals("@ada", text(profile, R.id.textUsername));
        // The title stays hidden while empty, and viewActionUser is hidden on one's own profile.
        assertEquals(View.GONE, profile.findViewById(R.id.textTitle).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.viewActionUser).getVisibility());

        View edit = edit();
        assertEquals("@ada", text(edit, R.id.textUsername));
        type(edit, R.id.editName, "Ada Lovelace");
        type(edit, R.id.editTitle, "Analyst");
        type(edit, R.id.editDescription, "Notes on engines");
        save(edit, R.string.edit_profile_success);
        // A successful save closes the edit overlay.
        assertEquals(null, top());
        assertEquals("Ada Lovelace", text(profile, R.id.textName));
        assertEquals("Analyst", text(profile, R.id.textTitle));
        assertEquals("Notes on engines", text(profile, R.id.textDescription));
        RecyclerView recent = profile.findViewById(R.id.viewRecentStoriesFeed).findViewById(R.id.list);
        // Ada's one postcard, "Jam", shows in her recent stories.
        AppHost.await(() -> recent.getAdapter().getItemCount() == 1);
    }

    /**
     * Picks the image in the chooser the button opens; its upload shows progress until it is set.
     */
    private void pick(View edit, int button, Uri image) {
        edit.findViewById(button).performClick();
        // Answers the chooser with the picked image. The progress view must show at once, then
        // hide when the upload ends with the bar at 100.
        shadowOf(master).receiveResult(shadowOf(master).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        View progress = edit.findViewById(R.id.viewUploadProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppHost.await(() -> progress.getVisibility() == View.GONE);
        assertEquals(100, ((ProgressBar) edit.findViewById(R.id.progressUpload)).getProgress());
    }

    @Test
    public void aProfilePhotoAndABackgroundPickedOnTheDeviceAreUploadedAndSet() throws Exception {
        ownProfile();
        View edit = edit();
        pick(edit, R.id.imageEditUser, image(8, 8));
        pick(edit, R.id.imageEditBackground, image(12, 6));
        awaitImage(edit, R.id.imageUser, 8);
        awaitImage(edit, R.id.imageUserBackground, 12);

        save(edit, R.string.edit_profile_success);
        awaitImage(profile, R.id.imageUser, 8);
        awaitImage(profile, R.id.imageUserBackground, 12);
    }

    @Test
    public void aProfilePhotoTakenWithTheCameraIsUploadedAndSet() throws Exception {
        ownProfile();
        View edit = edit();
        edit.findViewById(R.id.imageEditUser).performClick();
        // takePhoto answers the camera intent with a photo 10 wide, which the awaited width
        // confirms.
        AppRun.takePhoto(master, shadowOf(master).getNextStartedActivity(), 10);
        awaitImage(edit, R.id.imageUser, 10);
    }

    @Test
    public void aCancelledUploadLeavesTheBackgroundAsItWas() throws Exception {
        List<Runnable> uploads = new ArrayList<>();
        // AsyncTask work now goes into uploads instead of running, so the upload stays pending
        // until it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        ownProfile();
        View edit = edit();
        edit.findViewById(R.id.imageEditBackground).performClick();
        shadowOf(master).receiveResult(shadowOf(master).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(image(12, 6)));
        // Waits until the upload task is queued, so cancel comes mid-upload.
        AppHost.await(() -> !uploads.isEmpty());

        edit.findViewById(R.id.imageUploadCancel).performClick();
        AppHost.await(() -> edit.findViewById(R.id.viewUploadProgress).getVisibility() == View.GONE);
        save(edit, R.string.edit_profile_success);
        // After cancel and save, the profile shows no background bitmap.
        assertEquals(null, shown(profile, R.id.imageUserBackground));
    }

    /**
     * Picks the place in the picker the location button opens.
     */
    private void pickPlace(View edit, String name, double latitude, double longitude) {
        ((ViewGroup) edit.findViewById(R.id.viewLocation)).getChildAt(0).performClick();
        // The place id is the name in lower case, so "Lyon" gives "lyon". The shown name must
        // update as soon as the result arrives.
        shadowOf(master).receiveResult(shadowOf(master).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place_id", name.toLowerCase()).putExtra("place_name", name)
                .putExtra("place_latitude", latitude).putExtra("place_longitude", longitude));
        assertEquals(name, text(edit, R.id.textLocation));
    }

    @Test
    public void aPickedLocationIsSavedAndARemovedOneIsNot() throws Exception {
        ownProfile();
        View edit = edit();
        pickPlace(edit, "Lyon", 45.76, 4.84);
        // Removing the place resets the label to the edit_location text, and once saved the
        // profile hides viewLocation.
        edit.findViewById(R.id.imageRemoveLocation).performClick();
        assertEquals(master.getString(R.string.edit_location), text(edit, R.id.textLocation));
        save(edit, R.string.edit_profile_success);
        assertEquals(View.GONE, profile.findViewById(R.id.viewLocation).getVisibility());

        edit = edit();
        // A second edit picks Paris, which is saved and shown.
        pickPlace(edit, "Paris", 48.86, 2.35);
        save(edit, R.string.edit_profile_success);
        assertEquals("Paris", text(profile, R.id.textLocation));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.viewLocation).getVisibility());
        // The picker gives no altitude, so none is saved.
        assertTrue(Double.isNaN(run.app.getLoggedInUser().getLocation().altitude));
    }

    @Test
    public void aRefusedEditIsShownAndKeepsTheEditScreen() throws Exception {
        ownProfile();
        View edit = edit();
        // An empty name is refused: the failure toast shows, the edit screen stays, and the
        // profile keeps "ada".
        type(edit, R.id.editName, "");
        save(edit, R.string.edit_profile_failure);
        assertTrue(top() instanceof EditUserFragment);
        assertEquals("ada", text(profile, R.id.textName));
    }

    @Test
    public void cancelLeavesTheProfileAsItWas() throws Exception {
        ownProfile();
        View edit = edit();
        type(edit, R.id.editName, "Ada Lovelace");
        type(edit, R.id.editTitle, "Analyst");
        // Cancel closes the overlay unsaved. Reopening edit shows "ada", so the typed name was
        // dropped, not kept in the form.
        AppRun.withText(edit, master.getString(R.string.edit_cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, top());
        assertEquals("ada", text(profile, R.id.textName));
        assertEquals(View.GONE, profile.findViewById(R.id.textTitle).getVisibility());
        assertEquals("ada", text(edit(), R.id.editName));
    }
}
