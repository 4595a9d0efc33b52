package com.telsatia.nom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telsatia.service.NomApi;
import com.telsatia.service.NomSessionApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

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

    public MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * The activity that from started next, built and shown.
     */
    public Activity next(Activity from) throws Exception {
        AppHost.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Waits for a child of MainActivity to finish, then returns its result to MainActivity, which
     * resumes and moves on.
     */
    public int finish(Activity child) {
        AppHost.await(child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        main.pause();
        shadowOf(main.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        main.resume();
        return shadow.getResultCode();
    }

    /**
     * A user made through the app's own sign-up call, on another device: its session is not kept.
     */
    public void signUp(String username, String password, String email, String service, String serviceKey) {
        boolean[] done = new boolean[1];
        new NomSessionApi().signup(username, password, email, username, service, serviceKey, null,
                (success, user, features, response) -> done[0] = success, error -> { });
        AppHost.await(() -> done[0]);
        NomApi.getCookieManager().getCookieStore().removeAll();
    }

    /**
     * The one shown view whose text is exactly this.
     */
    public static View withText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        assertEquals(text, 1, views.size());
        return views.get(0);
    }

    public static void click(Activity activity, int textId) {
        withText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
