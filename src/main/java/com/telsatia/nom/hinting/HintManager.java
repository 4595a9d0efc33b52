/*
 * Routes hint events from the scroll helpers and other callers to a single registered listener
 * through one process-wide instance. Every static event method reads the listener at call time, so
 * setting or replacing it takes effect on the next event, and setting null silences them all. Each
 * method skips the call when either the listener or the presenter is null. All but the two
 * continuous scroll methods first write a debug line, and they write it even for a null presenter.
 */
package com.telsatia.nom.hinting;

import com.telsatia.util.NomLog;

public class HintManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static HintManager ourInstance = new HintManager();
    /**
     * Only one listener is kept; a second setHintEventListener call replaces the first rather than
     * adding to it.
     */
    private HintEventListener mHintEventListener;

    public static HintManager getInstance() {
        return ourInstance;
    }

    private HintManager() {
    }

    public void setHintEventListener(HintEventListener hintEventListener) {
        mHintEventListener = hintEventListener;
    }

    /**
     * Logs first, so a null presenter still shows up in the log as null before the event is
     * dropped.
     */
    public static void onAppear(HintPresenter presenter) {
        NomLog.d("HintManager", "onAppear: " + presenter);
        // Read into a local so the null check and the call use the same listener even if it is
        // replaced in between.
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onAppear(presenter);
        }
    }

    public static void onDisappear(HintPresenter presenter) {
        NomLog.d("HintManager", "onDisappear: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onDisappear(presenter);
        }
    }

    /**
     * position is passed through unchanged; the page helper supplies the page index the event
     * refers to.
     */
    public static void onPageAppear(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageAppear: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageAppear(presenter, position);
        }
    }

    public static void onPageDisappear(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageDisappear: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageDisappear(presenter, position);
        }
    }

    /**
     * The enter and leave phases below are raised by HintPageScrollHelper as a swipe starts,
     * changes direction and settles.
     */
    public static void onPageScrollEnterBegin(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollEnterBegin: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollEnterBegin(presenter, position);
        }
    }

    public static void onPageScrollEnterCompleted(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollEnterCompleted: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollEnterCompleted(presenter, position);
        }
    }

    /**
     * Sent when a neighbour stops being the swipe target mid-scroll, and also when the swipe
     * settles back on its starting page.
     */
    public static void onPageScrollEnterCancel(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollEnterCancel: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollEnterCancel(presenter, position);
        }
    }

    public static void onPageScrollLeaveBegin(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollLeaveBegin: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollLeaveBegin(presenter, position);
        }
    }

    /**
     * The page helper sends this for the page that was left, right before
     * onPageScrollEnterCompleted for the page that was entered.
     */
    public static void onPageScrollLeaveCompleted(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollLeaveCompleted: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollLeaveCompleted(presenter, position);
        }
    }

    public static void onPageScrollLeaveCancel(HintPresenter presenter, int position) {
        NomLog.d("HintManager", "onPageScrollLeaveCancel: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScrollLeaveCancel(presenter, position);
        }
    }

    /**
     * No debug log here, unlike the phase events; the page helper calls this on every offset
     * update and passes 0 as positionOffsetSpeed.
     */
    public static void onPageScroll(HintPresenter presenter, int position, float offset, float positionOffsetSpeed) {
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPageScroll(presenter, position, offset, positionOffsetSpeed);
        }
    }

    /**
     * The three positions come from HintScrollHelper: the visible range and the primary item at
     * the moment the scroll starts.
     */
    public static void onScrollBegin(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition) {
        NomLog.d("HintManager", "onScrollBegin: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onScrollBegin(presenter, firstVisible, lastVisible, primaryPosition);
        }
    }

    public static void onScrollEnd(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition) {
        NomLog.d("HintManager", "onScrollEnd: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onScrollEnd(presenter, firstVisible, lastVisible, primaryPosition);
        }
    }

    /**
     * Also unlogged; dx and dy are passed through from the list-scroll helper as given.
     */
    public static void onScroll(HintPresenter presenter, int firstVisible, int lastVisible, int primaryPosition, int dx, int dy) {
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onScroll(presenter, firstVisible, lastVisible, primaryPosition, dx, dy);
        }
    }

    public static void onTap(HintPresenter presenter) {
        NomLog.d("HintManager", "onTap: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onTap(presenter);
        }
    }

    public static void onDoubleTap(HintPresenter presenter) {
        NomLog.d("HintManager", "onDoubleTap: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onDoubleTap(presenter);
        }
    }

    /**
     * maxScale and minScale in the two zoom events are flags passed through untouched; nothing
     * here checks them against scale.
     */
    public static void onZoomIn(HintPresenter presenter, float scale, boolean maxScale) {
        NomLog.d("HintManager", "onZoomIn: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onZoomIn(presenter, scale, maxScale);
        }
    }

    public static void onZoomOut(HintPresenter presenter, float scale, boolean minScale) {
        NomLog.d("HintManager", "onZoomOut: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onZoomOut(presenter, scale, minScale);
        }
    }

    /**
     * The playback events also forward their positions without checking them, so a seekTo below
     * currentPosition reaches the listener as given.
     */
    public static void onPause(HintPresenter presenter, int currentPosition) {
        NomLog.d("HintManager", "onPause: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPause(presenter, currentPosition);
        }
    }

    public static void onPlay(HintPresenter presenter) {
        NomLog.d("HintManager", "onPlay: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onPlay(presenter);
        }
    }

    public static void onSeekTo(HintPresenter presenter, int currentPosition, int seekTo) {
        NomLog.d("HintManager", "onSeekTo: " + presenter);
        HintEventListener l = getInstance().mHintEventListener;
        if (l != null && presenter != null) {
            l.onSeekTo(presenter, currentPosition, seekTo);
        }
    }

}
