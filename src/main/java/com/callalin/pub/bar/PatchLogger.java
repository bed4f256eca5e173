/*
 * Writes patch log messages under one fixed tag; debug and info lines appear only while the
 * patcher config is in debug mode, while warnings and errors are always logged.
 */
package com.callalin.pub.bar;

import android.util.Log;

class PatchLogger {
    private static final String LOG_TAG = "Pub.Bar";

    static void logDebug(String message) {
        if (NXPatcher.getConfig().isDebugMode()) {
            Log.d(LOG_TAG, message);
        }
    }

    static void logInfo(String message) {
        if (NXPatcher.getConfig().isDebugMode()) {
            Log.i(LOG_TAG, message);
        }
    }

    static void logWarning(String message) {
        Log.w(LOG_TAG, message);
    }

    static void logError(String message) {
        Log.e(LOG_TAG, message);
    }
}
