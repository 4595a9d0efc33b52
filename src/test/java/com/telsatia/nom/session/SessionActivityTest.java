package com.telsatia.nom.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.telsatia.nom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private static void click(SessionActivity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.findViewById(R.id.viewMainContent)
                .findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnItsMainPaneAndShowsLoginAndSignup() {
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewMainContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loginView).getVisibility());

        click(activity, R.string.session_login);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginView).getVisibility());
        assertNotNull(activity.findViewById(R.id.loginView).findViewById(R.id.editUsername));

        activity = Robolectric.buildActivity(SessionActivity.class).setup().get();
        click(activity, R.string.session_signup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signupView).getVisibility());
        assertNotNull(activity.findViewById(R.id.signupView).findViewById(R.id.editSignupEmail));
    }
}
