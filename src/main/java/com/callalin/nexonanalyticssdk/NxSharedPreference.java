package com.callalin.nexonanalyticssdk;

import android.content.Context;

/**
 * The SDK's own preferences, where the device's mid is kept across launches.
 */
class NxSharedPreference {
    private static final String NAME = "NxPreference";

    /**
     * The stored mid, or "isNotExist" when none is stored yet.
     */
    String getUuidInNxPreference(Context context) {
        // "isNotExist" is the value for none stored, so a mid stored with that text also reads as
        // none.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(NxLogInfo.KEY_MID, "isNotExist");
    }

    void setDataInNxPreference(Context context, String key, String value) {
        // apply writes to disk in the background. A read straight after already sees the new
        // value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
