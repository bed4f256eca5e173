package com.callalin.core.log;

import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The SDK's log. It writes to logcat once the SDK Application has set it up, and is silent
 * before that.
 */
public class ToyLog {

    private static final String TAG = "ToyLog";

    /**
     * Volatile, so logging threads see the setup made on the main thread.
     */
    private static volatile boolean logcatEnabled;

    /**
     * Sends the SDK's log to logcat. The package manager is the app's, once its base context is
     * attached.
     */
    public static void setupLogcatLogger(PackageManager packageManager) {
        // A null package manager keeps the log silent.
        logcatEnabled = packageManager != null;
    }

    /**
     * Logs the message, followed by each key and value given in pairs.
     */
    public static void d(String message, Object... keyValues) {
        if (!logcatEnabled) {
            return;
        }
        StringBuilder builder = new StringBuilder(String.valueOf(message));
        // Pairs are read while both halves exist, so a trailing odd key is dropped. For example,
        // d("x", "a", 1, "b") logs "x a=1".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            builder.append(i == 0 ? " " : ", ").append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.d(TAG, builder.toString());
    }

    /**
     * Developer detail, logged at verbose level.
     */
    public static void dd(String message) {
        if (logcatEnabled) {
            Log.v(TAG, message);
        }
    }
}
