/*
 * Stand-in for the HTML5 runtime's logger, which no registry serves: it writes to the Android log.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
