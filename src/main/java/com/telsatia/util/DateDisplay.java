package com.telsatia.util;

/**
 * Short "time ago" labels for rows: now, 5m, 3h, 2d, 3w, 1y.
 */
public class DateDisplay {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * A time of 0 or less is unknown and gives an empty label; a time in the future (clock skew)
     * reads as now.
     */
    public static String getTimeAgo(long timeMillis, long nowMillis) {
        if (timeMillis <= 0) {
            return "";
        }
        // A time in the future makes elapsed negative, so it falls into "now".
        long elapsed = nowMillis - timeMillis;
        if (elapsed < MINUTE) {
            return "now";
        } else if (elapsed < HOUR) {
            // Each unit rounds down. For example, 119 seconds reads 1m and 13 days reads 1w.
            return (elapsed / MINUTE) + "m";
        } else if (elapsed < DAY) {
            return (elapsed / HOUR) + "h";
        } else if (elapsed < WEEK) {
            return (elapsed / DAY) + "d";
        } else if (elapsed < YEAR) {
            return (elapsed / WEEK) + "w";
        }
        return (elapsed / YEAR) + "y";
    }
}
