/*
 * Writes the SDK's debug, info and error messages to logcat, all under the one tag NxLog.
 */
package com.callalin.nexonanalyticssdk;

import android.util.Log;

/**
 * The analytics SDK's own logcat output.
 */
class NxLogcat {
    private static final String TAG = "NxLog";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
