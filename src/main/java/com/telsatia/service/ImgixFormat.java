/*
 * Holds an output image format, using jpg when given null, and renders it as an fm query
 * parameter.
 */
package com.telsatia.service;

class ImgixFormat {
    private final NomRemoteMediaStore.ImageFormat imageFormat;

    ImgixFormat(NomRemoteMediaStore.ImageFormat imageFormat) {
        if (imageFormat != null)
        this.imageFormat = imageFormat;
        else
            this.imageFormat = NomRemoteMediaStore.ImageFormat.jpg;
    }

    String toQueryParam(boolean isQueryArg) {
        String qsprefix = "?";
        if (isQueryArg)
            qsprefix = "&";
        // GIF gets only fm, and every other format also gets auto=compress; jpg without isQueryArg
        // gives '?auto=compress&fm=' followed by the format's toString().
        return (imageFormat == NomRemoteMediaStore.ImageFormat.gif)?
                qsprefix + "fm=" + imageFormat.toString() : qsprefix + "auto=compress&fm=" + imageFormat.toString();
    }
}
