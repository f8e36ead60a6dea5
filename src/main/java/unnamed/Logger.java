/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {

    private static final String TAG = "station";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
