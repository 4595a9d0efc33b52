/*
 * Builds one-line descriptions such as "Ann posted in Cats", "Posted in Cats" or "Ann posted" for
 * postcards and stories, marking the name and title ranges with optional click spans and color
 * spans. Both public methods pull a display name and a title from their view model and hand them
 * to composeDescription, which picks the wording from whichever of the two is non-null. The two
 * color spans are built lazily and held in static fields, so every description built later reuses
 * the same span objects.
 */
package com.telsatia.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.telsatia.nom.R;
import com.telsatia.viewmodel.ChannelViewModel;
import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;
import com.telsatia.viewmodel.UserViewModel;

public class PostcardDisplay {
    /**
     * Created on first use from the Resources passed at that moment; later calls ignore their
     * Resources argument and return this same instance.
     */
    private static ForegroundColorSpan userSpan;
    private static ForegroundColorSpan channelSpan;

    /**
     * Lazily builds the azure span for user names; getChannelSpan below does the same with
     * dark_turquoise for channel and story titles.
     */
    private static ForegroundColorSpan getUserSpan(Resources resources) {
        if (PostcardDisplay.userSpan == null) {
            int color = resources.getColor(R.color.azure);
            PostcardDisplay.userSpan = new ForegroundColorSpan(color);
        }
        return PostcardDisplay.userSpan;
    }

    private static ForegroundColorSpan getChannelSpan(Resources resources) {
        if (PostcardDisplay.channelSpan == null) {
            int color = resources.getColor(R.color.dark_turquoise);
            PostcardDisplay.channelSpan = new ForegroundColorSpan(color);
        }
        return PostcardDisplay.channelSpan;
    }


    /**
     * Always asks for link coloring; the user name comes from the postcard's user, and the title
     * from its story or else its channel.
     */
    public static CharSequence composePostcardDescription(Context context, PostcardViewModel postcard, final ClickableSpan userClickableSpan, final ClickableSpan channelClickableSpan) {
        Resources resources = context.getResources();
        String username = null;
        String channelname = null;

        UserViewModel user = postcard.getUser();
        if (user != null) {
            username = user.getDisplayName();
        }

        ChannelViewModel channel = postcard.getChannel();
        StoryViewModel story = postcard.getStory();
        if (story != null) {
            channelname = story.getTitle();
        }
        // A story title wins over the channel title; the channel's display title is used only when
        // there is no story or the story's title is null.
        if (channelname == null && channel != null) {
            channelname = channel.getDisplayTitle();
        }

        return composeDescription(resources, username, channelname, true, userClickableSpan, channelClickableSpan);
    }

    /**
     * Chooses among three wordings by which strings are non-null and places spans by string
     * length. Example: "Ann" and "Cats" give "Ann posted in Cats"; the user span covers 0..3, and
     * because " posted in " is 11 characters the channel span covers 14..18.
     */
    private static CharSequence composeDescription(Resources resources, String username, String channelname, boolean addLinkColor, final ClickableSpan userClickableSpan, final ClickableSpan channelClickableSpan) {
        CharSequence message;
        if (username != null && channelname != null) {
            final String middle = " posted in ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(username + middle + channelname);
            message = ssb;

            ForegroundColorSpan usernameColor = addLinkColor ? getUserSpan(resources) : null;
            ForegroundColorSpan channelnameColor = addLinkColor ? getChannelSpan(resources) : null;
            int span_start = 0;
            int span_end = span_start + username.length();
            if (userClickableSpan != null) {
                ssb.setSpan(userClickableSpan, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ssb.setSpan(usernameColor, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            span_start = span_end + middle.length();
            span_end = span_start + channelname.length();
            if (channelClickableSpan != null) {
                ssb.setSpan(channelClickableSpan, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // SPAN_INCLUSIVE_INCLUSIVE lets the color grow over text inserted at either end of the
            // title, while the click span keeps an exclusive end.
            ssb.setSpan(channelnameColor, span_start, span_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        } else if (channelname != null) {
            final String prefix = "Posted in ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(prefix + channelname);
            message = ssb;

            ForegroundColorSpan channelnameColor = addLinkColor ? getChannelSpan(resources) : null;
            // "Posted in " is 10 characters, so a title "Cats" spans 10..14.
            int span_start = prefix.length();
            int span_end = span_start + channelname.length();
            if (channelClickableSpan != null) {
                ssb.setSpan(channelClickableSpan, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ssb.setSpan(channelnameColor, span_start, span_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        } else if (username != null) {
            final String postfix = " posted";
            SpannableStringBuilder ssb = new SpannableStringBuilder(username + postfix);
            message = ssb;

            ForegroundColorSpan usernameColor = addLinkColor ? getUserSpan(resources) : null;
            int span_start = 0;
            int span_end = span_start + username.length();
            if (userClickableSpan != null) {
                ssb.setSpan(userClickableSpan, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ssb.setSpan(usernameColor, span_start, span_end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        } else {
            // With neither a name nor a title, the result is an empty string with no spans.
            message = "";
        }

        return message;
    }

    /**
     * Reuses the postcard wording with the story title in the channel slot and the story click
     * span in place of the channel one, and with link coloring turned off.
     */
    public static CharSequence composeStoryDescription(Context context, StoryViewModel story, final ClickableSpan userClickableSpan, final ClickableSpan storyClickableSpan) {
        Resources resources = context.getResources();
        String username = null;
        UserViewModel user = story.getUser();
        if (user != null) {
            username = user.getDisplayName();
        }

        String storyTitle = story.getTitle();

        return composeDescription(resources, username, storyTitle, false, userClickableSpan, storyClickableSpan);
    }


}
