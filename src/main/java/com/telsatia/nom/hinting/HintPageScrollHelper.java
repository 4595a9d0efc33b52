/*
 * Turns one page swipe into per-page enter and leave events sent through HintManager.
 * hintScrollBegin records the start page and announces that it is being left. Each hintScroll
 * reads the offset's sign to pick the neighbour being entered, and cancels the old neighbour when
 * the direction changes. hintScrollEnd uses the landing page and that neighbour to decide whether
 * both moves completed or were cancelled, then resets the state. Calls made while no swipe is
 * active are ignored, and subclasses map positions to presenters.
 */
package com.telsatia.nom.hinting;

public abstract class HintPageScrollHelper {

    protected boolean isScrolling = false;
    protected int currentPosition = -1;
    /**
     * -1 means no neighbour is being entered. Swiping backwards from page 0 also yields -1 and is
     * treated the same way.
     */
    protected int nextScrollPosition = -1;

    public void hintAppear(int newPosition) {
        HintPresenter newPresenter = getPresenter(newPosition);
        if (newPresenter != null) {
            HintManager.onPageAppear(newPresenter, newPosition);
        }
    }

    public void hintDisappear(int oldPosition) {
        HintPresenter oldPresenter = getPresenter(oldPosition);
        if (oldPresenter != null) {
            HintManager.onPageDisappear(oldPresenter, oldPosition);
        }
    }

    public void hintScrollBegin(int currentPosition) {
        this.currentPosition = currentPosition;
        HintPresenter currentPresenter = getPresenter(currentPosition);
        if (currentPresenter != null) {
            HintManager.onPageScrollLeaveBegin(currentPresenter, currentPosition);
        }
        nextScrollPosition = -1;
        isScrolling = true;
    }

    public void hintScrollEnd(int newPosition) {
        if (isScrolling) {
            // Landing back on the start page counts as cancelled, and a neighbour that had been
            // entered gets its enter cancelled.
            if (newPosition == currentPosition) {
                HintPresenter currentPresenter = getPresenter(currentPosition);
                if (currentPresenter != null) {
                    HintManager.onPageScrollLeaveCancel(currentPresenter, currentPosition);
                }
                HintPresenter nextPresenter = nextScrollPosition >= 0 ? getPresenter(nextScrollPosition) : null;
                if (nextPresenter != null) {
                    HintManager.onPageScrollEnterCancel(nextPresenter, nextScrollPosition);
                }
                nextScrollPosition = -1;
            } else if (nextScrollPosition < 0 || nextScrollPosition == currentPosition) {
                HintPresenter currentPresenter = getPresenter(currentPosition);
                if (currentPresenter != null) {
                    HintManager.onPageScrollLeaveCancel(currentPresenter, currentPosition);
                }
                nextScrollPosition = -1;
            } else {
                HintPresenter currentPresenter = getPresenter(currentPosition);
                if (currentPresenter != null) {
                    HintManager.onPageScrollLeaveCompleted(currentPresenter, currentPosition);
                }
                HintPresenter nextPresenter = getPresenter(nextScrollPosition);
                if (nextPresenter != null) {
                    HintManager.onPageScrollEnterCompleted(nextPresenter, nextScrollPosition);
                }
                nextScrollPosition = -1;
            }
            isScrolling = false;
            currentPosition = -1;
        }
    }

    public void hintScroll(int position, float positionOffset) {
        if (isScrolling) {
            // Rebases the pager's offset to the start page. Starting at 3, a report of position 2
            // with offset 0.7 becomes -0.3, a move toward page 2.
            float offset = position < currentPosition? positionOffset - 1 : positionOffset;
            hintScroll(offset);
        }
    }

    public void hintScroll(float scrollOffset) {
        if (isScrolling) {
            HintPresenter currentPresenter = getPresenter(currentPosition);
            if (currentPresenter != null) {
                HintManager.onPageScroll(currentPresenter, currentPosition, scrollOffset, 0);
            }

            int nextPosition = -1;
            // An offset of exactly 0 picks no neighbour, which cancels any neighbour entered
            // before.
            if (scrollOffset > 0) {
                nextPosition = currentPosition + 1;
            } else if (scrollOffset < 0) {
                nextPosition = currentPosition - 1;
            }

            // On a direction change, say from 4 to 2, page 4 gets enter cancel before page 2 gets
            // enter begin.
            if (nextScrollPosition != nextPosition) {
                if (nextScrollPosition >= 0) {
                    HintPresenter oldNextPresenter = getPresenter(nextScrollPosition);
                    if (oldNextPresenter != null) {
                        HintManager.onPageScrollEnterCancel(oldNextPresenter, nextScrollPosition);
                    }
                }

                nextScrollPosition = nextPosition;

                if (nextScrollPosition >= 0) {
                    HintPresenter newNextPresenter = getPresenter(nextScrollPosition);
                    if (newNextPresenter != null) {
                        HintManager.onPageScrollEnterBegin(newNextPresenter, nextScrollPosition);
                    }
                }
            } else if (nextScrollPosition >= 0) {
                HintPresenter nextPresenter = getPresenter(nextScrollPosition);
                if (nextPresenter != null) {
                    HintManager.onPageScroll(nextPresenter, nextScrollPosition, scrollOffset, 0);
                }
            }
        }

    }

    protected abstract HintPresenter getPresenter(int position);

}
