/*
 * Declares the callbacks through which hint events reach one listener. HintManager forwards each
 * of its static event calls to the matching method here, always with a non-null presenter. The two
 * scroll helpers drive those calls from page swipes and list scrolling. Events fall into
 * appear/disappear, per-page enter and leave phases, continuous scroll, touch, zoom and playback
 * groups.
 */
package com.telsatia.nom.hinting;

public interface HintEventListener {

    void onAppear(HintPresenter presenter);

    void onDisappear(HintPresenter presenter);

    void onPageAppear(HintPresenter presenter, int position);

    void onPageDisappear(HintPresenter presenter, int position);

    void onPageScrollEnterBegin(HintPresenter presenter, int position);

    void onPageScrollEnterCompleted(HintPresenter presenter, int position);

    void onPageScrollEnterCancel(HintPresenter presenter, int position);

    void onPageScrollLeaveBegin(HintPresenter presenter, int position);

    void onPageScrollLeaveCompleted(HintPresenter presenter, int position);

    void onPageScrollLeaveCancel(HintPresenter presenter, int position);

    /**
     * From the page scroll helper, positionOffsetSpeed is always 0, and an offset below zero means
     * the swipe is moving toward the lower page.
     */
    void onPageScroll(HintPresenter presenter, int position, float offset, float positionOffsetSpeed);

    void onScrollBegin(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition);

    void onScrollEnd(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition);

    void onScroll(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition, int dx, int dy);

    void onTap(HintPresenter presenter);

    void onDoubleTap(HintPresenter presenter);

    void onZoomIn(HintPresenter presenter, float scale, boolean maxScale);

    void onZoomOut(HintPresenter presenter, float scale, boolean minScale);

    void onPause(HintPresenter presenter, int currentPosition);

    void onPlay(HintPresenter presenter);

    void onSeekTo(HintPresenter presenter, int currentPosition, int seekTo);

}
