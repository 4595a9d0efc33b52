package com.telsatia.nom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomMediaType;
import com.telsatia.service.NomSessionApi;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.MediaUploadViewModel;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.AppHost;
import backend.StandInServer;

/**
 * Runs the app as a person would, against the backend stand-in: MainActivity starts, each
 * activity it opens is built in turn, and results go back to the activity that asked.
 */
public class AppRun {

    public final NomApplication app = (NomApplication) RuntimeEnvironment.getApplication();
    public final StandInServer server;
    public ActivityController<MainActivity> main;

    public AppRun() throws Exception {
        server = AppHost.useStandIn(app);
    }

    /**
     * Every activity this run built, keyed by instance, so finish, rotate and leaveAndReturn can
     * drive its lifecycle.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    public MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.put(main.get(), main);
        return main.get();
    }

    /**
     * The activity that from started next, built and shown.
     */
    public Activity next(Activity from) throws Exception {
        // Peeking leaves the intent in place until it has arrived; the get below consumes it, so a
        // later call sees the one after.
        AppHost.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Made visible so its views are attached and can be found and clicked.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Waits for a child of MainActivity to finish, then returns its result to MainActivity, which
     * resumes and moves on.
     */
    public int finish(Activity child) {
        return finish(child, main.get());
    }

    /**
     * The user leaves the app while the activity shows, and comes back to it.
     */
    public void leaveAndReturn(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    /**
     * The same for any activity this run built, back from a child it started. The child covered
     * it, so it was stopped, and it starts again before it takes the result.
     */
    public int finish(Activity child, Activity parent) {
        AppHost.await(child::isFinishing);
        // Taken before the child is destroyed, so its result code and intent can still be read.
        ShadowActivity shadow = shadowOf(child);
        // An activity this run did not build has no controller to wind down.
        if (controllers.containsKey(child)) {
            controllers.remove(child).pause().stop().destroy();
        }
        // The parent must have been built by this run, or it has no controller here.
        ActivityController<? extends Activity> controller = controllers.get(parent);
        // The result is delivered after the parent starts again and before it resumes, the order
        // Android uses.
        controller.pause().stop().restart().start();
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        controller.resume();
        return shadow.getResultCode();
    }

    /**
     * The device turns while the activity shows: it is made again from the state it saved.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T rotate(T activity) {
        // recreate makes a new instance, so the old key is dropped and the new instance entered.
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        return (T) controller.get();
    }

    /**
     * The person picks the camera in the chooser and takes a photo this wide: the camera writes
     * it where the intent tells it to, and comes back with no data.
     */
    public static void takePhoto(Activity activity, Intent chooser, int width) throws Exception {
        // The chooser must carry initial intents; only the image-capture ones are written to, each
        // getting a width x 4 JPEG at quality 90.
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent camera = (Intent) initial;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
                Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                    Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
        // No data, as a camera that was given an output uri answers.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /**
     * A user made through the app's own sign-up call; its session stays until leave().
     */
    public JSONObject signUp(String username, String password, String email, String service, String serviceKey) {
        // An array, because the lambda can assign only through an effectively final reference.
        JSONObject[] made = new JSONObject[1];
        new NomSessionApi().signup(username, password, email, username, service, serviceKey, null,
                (success, user, features, response) -> made[0] = user, error -> { });
        AppHost.await(() -> made[0] != null);
        return made[0];
    }

    /**
     * Forgets the session, as another device would not have it.
     */
    public void leave() {
        // Clears every cookie of the API's cookie manager, so later calls go out without a
        // session.
        NomApi.getCookieManager().getCookieStore().removeAll();
    }

    /**
     * A photo postcard the signed-up user posts through the app's own upload and post calls, in
     * the channel's open story or a new one.
     */
    public int post(JSONObject user, String title, boolean continueStory) throws Exception {
        // The same 4x4 PNG file each call, overwritten.
        File file = new File(app.getCacheDir(), "post.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] media = new int[1];
        new MediaUploadViewModel().addImage(app, Uri.fromFile(file), "image/png", new MediaUploadViewModel.OnCreateListener() {
            public void onFileNotFound() {}
            public void onAdded(int mediaId, NomMediaType mediaType) {}
            public void onAddFailed() {}
            public void onUploadProgress(int mediaId, long uploaded, long expected) {}
            public void onUploaded(int mediaId, long uploaded) {}
            public void onUploadFailed(int mediaId) {}
            public void onThumbnailAvailable(int mediaId) {}
            public void onThumbnailCreateFailed(int mediaId) {}
            public void onCompleted(int mediaId, NomMediaType mediaType) {
                media[0] = mediaId;
            }
            public void onCompleteFailed(int mediaId) {}
        });
        // A media id of 0 means not completed yet, so real ids are taken to be non-zero.
        AppHost.await(() -> media[0] != 0);
        int[] postcard = new int[1];
        new ChannelViewModel(user.getInt("default_channel_id")).addPost(media[0], title, continueStory, title,
                new ChannelViewModel.OnPostListener() {
                    public void onPost(ChannelViewModel channel, PostcardViewModel made) {
                        postcard[0] = made.getId();
                    }
                    public void onPostFailed(ChannelViewModel channel) {}
                });
        // Likewise a postcard id of 0 means not posted yet.
        AppHost.await(() -> postcard[0] != 0);
        return postcard[0];
    }

    /**
     * The one shown view whose text is exactly this.
     */
    public static View withText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        // This search also matches text that only contains the string, ignoring case, so exact
        // matches are kept below; every match is taken to be a TextView.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        // Exactly one; otherwise the message names the text.
        assertEquals(text, 1, views.size());
        return views.get(0);
    }

    /**
     * The overlay on top of the master screen, if any.
     */
    public static Fragment top(MasterActivity master) {
        return master.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The list's row at this position, once the list holds it and has laid it out.
     */
    public static View row(RecyclerView list, int position) {
        // The row must be in the adapter before scrolling to it, and laid out before it is
        // returned.
        AppHost.await(() -> list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        AppHost.await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    public static boolean shows(ImageView view, int drawable) {
        // Drawables from the same resource share a constant state, so that is what is compared.
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    public static void click(Activity activity, int textId) {
        withText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        // Runs the work the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
