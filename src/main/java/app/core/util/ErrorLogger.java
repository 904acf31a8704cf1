/*
 * Sends errors and debug text to the Android log under one tag.
 */
package app.core.util;

import android.util.Log;

/** Writes caught errors and debug lines to the log. */
public class ErrorLogger {
    private static final String TAG = "App";

    public static void logError(Throwable e) {
        // String.valueOf also gives "null" for a null throwable.
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
