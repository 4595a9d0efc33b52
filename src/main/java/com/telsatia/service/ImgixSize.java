/*
 * Renders a width and height as w and h query parameters, or as an empty string when either one is
 * 0.
 */
package com.telsatia.service;

class ImgixSize {
    private final int width;
    private final int height;

    ImgixSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    String toQueryParam(boolean isQueryArg) {
        String qsprefix = "?";
        if (isQueryArg)
            qsprefix = "&";
        return ((width == 0) || (height == 0))?
                "" : qsprefix + "w=" + width + "&h=" + height;
    }


}
