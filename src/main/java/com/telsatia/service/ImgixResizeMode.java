/*
 * Turns a resize mode and a target width and height into fit and crop query parameters, with the
 * size parameters appended after them.
 */
package com.telsatia.service;

class ImgixResizeMode {
    private final NomRemoteMediaStore.ImageResizeMode resizeMode;
    private final ImgixSize size;

    ImgixResizeMode(NomRemoteMediaStore.ImageResizeMode resizeMode, int width, int height) {
        this.resizeMode = resizeMode;
        this.size = new ImgixSize(width, height);
    }

    /**
     * The size always gets '&' because the fit part has already started the string; AspectFit at
     * 100x50 gives '?fit=clip&w=100&h=50'. Modes other than the three listed fall back to plain
     * fit=crop.
     */
    String toQueryParam(boolean isQueryArg) {
        String qsprefix = "?";
        if (isQueryArg)
            qsprefix = "&";
        switch (resizeMode) {
            case NoCrop:
                return qsprefix + "fit=max" + size.toQueryParam(true);
            case AspectFit:
                return qsprefix + "fit=clip" + size.toQueryParam(true);
            case ZoomFaces:
                return qsprefix + "fit=crop&crop=faces" + size.toQueryParam(true);
            default:
                return qsprefix + "fit=crop" + size.toQueryParam(true);
        }
    }
}
