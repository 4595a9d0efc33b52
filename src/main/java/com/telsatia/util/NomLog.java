package com.telsatia.util;

import android.util.Log;

/**
 * The app's debug log. Nothing is printed unless LoggingEnabled is set, which NomApplication does
 * from the DebugLogging feature.
 */
public class NomLog {

    /**
     * volatile lets a change made on one thread reach logging on the others.
     */
    public static volatile boolean LoggingEnabled = false;

    public static void d(String tag, String msg) {
        if (LoggingEnabled) {
            Log.d(tag, msg);
        }
    }
}
