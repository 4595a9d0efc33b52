package com.telsatia.view;

/**
 *
 * Classes that wish to be notified when the user interacts with a view by double tapping to zoom in or out should implement this interface.
 */
public interface OnZoomListener {
    /**
     * Called when a view has been zoomed in.
     * @param scrollXRatio The horizontal scroll ratio.
     * @param isFromTap <c>true</c> if the zoom was selected from a tap on the view; <c>false</c> otherwise.
     */
     void onZoomIn(float scrollXRatio, boolean isFromTap);

    /**
     * Called when a view has been zoomed out.
     * @param scrollXRatio The horizontal scroll ratio.
     * @param isFromTap <c>true</c> if the zoom was selected from a tap on the view; <c>false</c> otherwise.
     */
     void onZoomOut(float scrollXRatio, boolean isFromTap);
}
