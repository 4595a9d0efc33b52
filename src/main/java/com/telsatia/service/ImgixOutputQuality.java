/*
 * Holds an output quality, 100 by default and clamped to 1 to 100, rendered as a q parameter; 150
 * gives '?q=100'.
 */
package com.telsatia.service;

class ImgixOutputQuality {
    private final int quality;

    ImgixOutputQuality() {
        this.quality = 100;
    }

    ImgixOutputQuality(int quality) {
        if (quality < 1)
            quality = 1;
        else if (quality > 100)
            quality = 100;
        this.quality = quality;
    }

    String toQueryParam(boolean isQueryArg) {
        String qsprefix = "?";
        if (isQueryArg)
            qsprefix = "&";
        return qsprefix + "q=" + quality;
    }
}
