/*
 * Seeds NomDataStore with one user, one channel and one postcard, then builds MasterActivity
 * without signing anyone in. The details test shows the postcard alone in overlayFrame and follows
 * its share, tap and comments actions. The profile test reads the guest profile tab at pager
 * position 1.
 */
package com.telsatia.nom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telsatia.nom.share.ShareActivity;
import com.telsatia.service.NomDataStore;
import com.telsatia.viewmodel.PostcardViewModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A postcard's details shown alone, and the guest's profile tab, open in MasterActivity, a
 * guest's, on data put in the store, and their buttons reach the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayFragmentsTest {

    private MasterActivity activity;

    @Before
    public void setUp() throws Exception {
        // The JSON takes the shape of an API response body, linked by ids: postcard 2000 has
        // owner_id 1 and channel_id 10.
        NomDataStore.processApiResponse(new JSONObject("{"
                + "\"users\": [{\"id\": 1, \"username\": \"ada\", \"display_name\": \"Ada\", \"has_profile_photo\": false}],"
                + "\"channels\": [{\"id\": 10, \"name\": \"adas-kitchen\", \"title\": \"Ada's Kitchen\"}],"
                + "\"postcards\": [{\"id\": 2000, \"type\": \"P\", \"title\": \"Soup\", \"owner_id\": 1, \"channel_id\": 10}]"
                + "}"));
        // setup runs create, start and resume, and visible attaches the window so that clicks
        // reach the views.
        activity = Robolectric.buildActivity(MasterActivity.class).setup().visible().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // Overlay screens replace each other in overlayFrame; this returns the current one, or
        // null when the frame is empty.
        return activity.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    private static View withText(View root, String text) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first match; with no match, get(0) throws and fails the test.
        return views.get(0);
    }

    @Test
    public void detailsShowTheirPostcardAndOpenCommentsAndSharing() {
        activity.showPostcard(new PostcardViewModel(2000), false);
        idle();
        DetailsFragment details = (DetailsFragment) top();
        View view = details.getView();
        assertEquals("Soup", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());

        view.findViewById(R.id.textShare).performClick();
        // Share starts ShareActivity with the postcard's id in "postcard_id".
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2000, share.getIntExtra("postcard_id", 0));

        // Shown alone, a tap is the fragment's own: it hides the caption and counts.
        view.performClick();
        assertEquals(View.GONE, view.findViewById(R.id.viewDetailsInfo).getVisibility());

        // The comments count replaces the details in overlayFrame with the comment list.
        view.findViewById(R.id.textCommentsCount).performClick();
        idle();
        assertTrue(top() instanceof CommentListFragment);
    }

    @Test
    public void guestProfileTabOffersSignUp() {
        BrowseProfileFragment profile = (BrowseProfileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1");
        assertNotNull(profile);
        withText(profile.getView(), activity.getString(R.string.session_signup)).performClick();
        // Sign up on a guest's profile tab sets the activity result to RESULT_SIGNUP.
        assertEquals(MasterActivity.RESULT_SIGNUP, shadowOf(activity).getResultCode());
    }
}
