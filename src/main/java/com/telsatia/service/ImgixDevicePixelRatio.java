/*
 * Builds an image-URL query parameter named dpr from a device pixel ratio, given directly or read
 * from the display density, and clamps it to the range 0.5 to 8.
 */
package com.telsatia.service;

import android.content.Context;

class ImgixDevicePixelRatio {
    private final double ratio;

    ImgixDevicePixelRatio(double ratio) {
        if (ratio < 0.5)
            ratio = 0.5;
        else if (ratio > 8)
            ratio = 8;
        this.ratio = ratio;
    }

    ImgixDevicePixelRatio(Context context) {
        double ratio = context.getResources().getDisplayMetrics().density;
        if (ratio < 0.5)
            ratio = 0.5;
        else if (ratio > 8)
            ratio = 8;
        this.ratio = ratio;
    }

    /**
     * isQueryArg true means a query string has already started, so '&' is used; ratio 2 gives
     * '&dpr=2.0'.
     */
    String toQueryParam(boolean isQueryArg) {
        String qsprefix = "?";
        if (isQueryArg)
            qsprefix = "&";
        return qsprefix + "dpr=" + ratio;
    }

}
