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
 * The story, details, comments and guest profile fragments open in MasterActivity, a guest's,
 * on data put in the store, and their buttons reach the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayFragmentsTest {

    private MasterActivity activity;

    @Before
    public void setUp() throws Exception {
        NomDataStore.processApiResponse(new JSONObject("{"
                + "\"users\": [{\"id\": 1, \"username\": \"ada\", \"display_name\": \"Ada\", \"has_profile_photo\": false,"
                + " \"default_channel_id\": 10}],"
                + "\"channels\": [{\"id\": 10, \"name\": \"adas-kitchen\", \"title\": \"Ada's Kitchen\"}],"
                + "\"stories\": [{\"id\": 100, \"title\": \"Brunch\", \"owner_id\": 1, \"channel_id\": 10},"
                + " {\"id\": 101, \"title\": \"Dinner\", \"owner_id\": 1, \"channel_id\": 10}],"
                + "\"postcards\": ["
                + " {\"id\": 1000, \"type\": \"P\", \"title\": \"Eggs\", \"owner_id\": 1, \"channel_id\": 10, \"story_id\": 100, \"hearts\": 3},"
                + " {\"id\": 1001, \"type\": \"P\", \"title\": \"Toast\", \"owner_id\": 1, \"channel_id\": 10, \"story_id\": 100, \"hearts\": 1},"
                + " {\"id\": 2000, \"type\": \"P\", \"title\": \"Soup\", \"owner_id\": 1, \"channel_id\": 10, \"hearts\": 0}],"
                + "\"comments\": [{\"id\": 5000, \"activity_id\": 1000, \"owner_id\": 1, \"comment\": \"Looks great\", \"hearts\": 2}],"
                + "\"related_stories_by_owner\": [{\"story_id\": 100, \"stories\": [101]}]"
                + "}"));
        activity = Robolectric.buildActivity(MasterActivity.class).setup().visible().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.overlayFrame);
    }

    private static View withText(View root, String text) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    @Test
    public void storyPagesThroughItsPostcardsAndOpensUserChannelAndRelated() {
        activity.showPostcard(new PostcardViewModel(1000), false);
        idle();
        StoryFragment story = (StoryFragment) top();
        View view = story.getView();
        assertEquals("Brunch", ((TextView) view.findViewById(R.id.textStoryTitle)).getText().toString());
        android.support.v4.view.ViewPager pager = view.findViewById(R.id.pagerStory);
        assertEquals(2, pager.getAdapter().getCount());
        // Newest first, opened at the postcard asked for: the last page, which offers the related story.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewRelatedStories).getVisibility());

        withText(view, "Dinner").performClick();
        idle();
        assertEquals(101, ((StoryFragment) top()).getArguments().getInt("story_id"));

        activity.onBackPressed();
        idle();
        story.getView().findViewById(R.id.textStoryUser).performClick();
        idle();
        assertTrue(top() instanceof UserFragment);

        activity.onBackPressed();
        idle();
        story.getView().findViewById(R.id.textStoryChannel).performClick();
        idle();
        assertTrue(top() instanceof ChannelFeedFragment);
    }

    @Test
    public void detailsShowTheirPostcardAndOpenCommentsAndSharing() {
        activity.showPostcard(new PostcardViewModel(2000), false);
        idle();
        DetailsFragment details = (DetailsFragment) top();
        View view = details.getView();
        assertEquals("Soup", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());

        view.findViewById(R.id.textShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2000, share.getIntExtra("postcard_id", 0));

        // Shown alone, a tap is the fragment's own: it hides the caption and counts.
        view.performClick();
        assertEquals(View.GONE, view.findViewById(R.id.viewDetailsInfo).getVisibility());

        view.findViewById(R.id.textCommentsCount).performClick();
        idle();
        assertTrue(top() instanceof CommentListFragment);
    }

    @Test
    public void commentsListTheirCommentsAndAskAGuestToSignUp() {
        activity.showComments(new PostcardViewModel(1000), 5000);
        idle();
        CommentListFragment comments = (CommentListFragment) top();
        RecyclerView list = comments.getView().findViewById(R.id.listComments);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Looks great", ((TextView) row.findViewById(R.id.textComment)).getText().toString());

        // The selected comment is deselected by the first back; the second closes the list.
        row.performClick();
        activity.onBackPressed();
        idle();
        assertEquals(comments, top());
        activity.onBackPressed();
        idle();
        assertTrue(top() == null);

        activity.showComments(new PostcardViewModel(1000), 0);
        idle();
        top().getView().findViewById(R.id.buttonCommentSend).performClick();
        idle();
        assertTrue(top() instanceof BrowseSignupFragment);
        assertEquals(activity.getString(R.string.browse_comment_signin),
                ((TextView) top().getView().findViewById(R.id.textBrowseSignin)).getText().toString());
    }

    @Test
    public void guestProfileTabOffersSignUp() {
        BrowseProfileFragment profile = (BrowseProfileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1");
        assertNotNull(profile);
        withText(profile.getView(), activity.getString(R.string.session_signup)).performClick();
        assertEquals(MasterActivity.RESULT_SIGNUP, shadowOf(activity).getResultCode());
    }
}
