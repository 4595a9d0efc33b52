/*
 * Implemented by screens that can show hints: it reports a PresenterType, answers presentHint for
 * a HintItem with a boolean, and exposes its postcards by position, their count and a main story.
 */
package com.telsatia.nom.hinting;

import com.telsatia.viewmodel.PostcardViewModel;
import com.telsatia.viewmodel.StoryViewModel;

public interface HintPresenter {

    enum PresenterType {
        feed,
        channel,
        user,
        profile,
        story,
        notifications,
        postcard_image,
        postcard_video,
        postcard_live,
        comments,
        postlistitem
    }

    PresenterType getType();

    boolean presentHint(HintItem hintItem);

    PostcardViewModel getMainPostcard();

    PostcardViewModel getPostcard(int position);

    int getPostcardCount();

    StoryViewModel getMainStory();

}
