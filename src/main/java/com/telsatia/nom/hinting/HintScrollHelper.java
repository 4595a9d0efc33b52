/*
 * Reports scrolling of one list as a single begin, scroll and end sequence for the presenter that
 * getPresenter returns, through HintManager. hintScrollBegin must come first: it stores the
 * visible range and sets the scrolling flag. hintScroll and hintScrollEnd do nothing until that
 * flag is set, and hintScrollEnd clears it.
 */
package com.telsatia.nom.hinting;

public abstract class HintScrollHelper {

    protected boolean isScrolling = false;
    protected int primaryPosition = -1;
    protected int firstVisible = -1;
    protected int lastVisible = -1;

    public void hintAppear() {
        HintPresenter newPresenter = getPresenter();
        if (newPresenter != null) {
            HintManager.onAppear(newPresenter);
        }
    }

    public void hintDisappear() {
        HintPresenter oldPresenter = getPresenter();
        if (oldPresenter != null) {
            HintManager.onDisappear(oldPresenter);
        }
    }

    public void hintScrollBegin(int firstVisible, int lastVisible, int primaryPosition) {
        // These stored values are set only here; later scroll and end calls pass their own
        // arguments instead.
        this.firstVisible = firstVisible;
        this.lastVisible = lastVisible;
        this.primaryPosition = primaryPosition;

        HintPresenter currentPresenter = getPresenter();
        if (currentPresenter != null) {
            HintManager.onScrollBegin(currentPresenter, firstVisible, lastVisible, primaryPosition);
        }
        isScrolling = true;
    }

    public void hintScrollEnd(int firstVisible, int lastVisible, int primaryPosition) {
        if (isScrolling) {
            HintPresenter currentPresenter = getPresenter();
            if (currentPresenter != null) {
                HintManager.onScrollEnd(currentPresenter, firstVisible, lastVisible, primaryPosition);
            }
            isScrolling = false;
        }
    }

    public void hintScroll(int firstVisible, int lastVisible, int primaryPosition, int dx, int dy) {
        if (isScrolling) {
            HintPresenter currentPresenter = getPresenter();
            if (currentPresenter != null) {
                HintManager.onScroll(currentPresenter, firstVisible, lastVisible, primaryPosition, dx, dy);
            }
        }
    }

    /**
     * May return null, in which case events are dropped but the scrolling flag still changes.
     */
    protected abstract HintPresenter getPresenter();

}
