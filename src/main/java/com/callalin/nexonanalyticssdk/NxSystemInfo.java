/*
 * Puts the package name, app version, OS, OS version, model and locale into a caller's map, and
 * returns the same map so calls can chain.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.Map;

/**
 * Adds the app and the device to a funnel log's body.
 */
class NxSystemInfo {
    private static final NxSystemInfo instance = new NxSystemInfo();

    static NxSystemInfo getInstance() {
        return instance;
    }

    Map<String, Object> fillAppInfo(Map<String, Object> map) {
        // Needs NxDatabase.create to have run, since the context comes from that database.
        Context context = NxDatabase.getInstance().getContext();
        map.put("packagename", context.getPackageName());
        try {
            // If the package lookup fails, appversion is left out and the map is still returned.
            map.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e("fillAppInfo : " + e.getMessage());
        }
        return map;
    }

    Map<String, Object> fillDeviceInfo(Map<String, Object> map) {
        map.put("os", "Android");
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("model", Build.MODEL);
        map.put("language", Locale.getDefault().toString());
        return map;
    }
}
