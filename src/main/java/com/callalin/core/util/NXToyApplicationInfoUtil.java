/*
 * Each getter reads one com.callalin.toy key from the app's manifest meta-data through getString,
 * which never returns null: a missing key, a missing bundle or an unknown package all give an
 * empty string. The typed getters parse that text, so an absent push version reads as 0 and an
 * absent switch reads as false.
 */
package com.callalin.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the SDK's settings from the app's manifest {@code <meta-data>}. aapt stores a value that
 * looks like a number or a boolean as one, so every value is read back through its text.
 */
public class NXToyApplicationInfoUtil {

    /**
     * The meta-data names a host app declares in its manifest.
     */
    private static final String KEY_SERVICE_ID = "com.callalin.toy.ServiceId";
    private static final String KEY_CLIENT_ID = "com.callalin.toy.ClientId";
    private static final String KEY_PUSH_VERSION = "com.callalin.toy.PushVersion";
    private static final String KEY_GUEST_LOGIN_ALERT = "com.callalin.toy.GuestLoginAlert";
    private static final String KEY_SNS_CONNECT_WITH_GUEST = "com.callalin.toy.SnsConnectWithGuest";
    private static final String KEY_GAME_ID = "com.callalin.toy.GameId";
    private static final String KEY_ANALYTICS_SERVICE_ID = "com.callalin.toy.AnalyticsServiceId";
    private static final String KEY_ANALYTICS_REGION_HOST = "com.callalin.toy.AnalyticsRegionHost";
    private static final String KEY_GOOGLE_WEB_CLIENT_ID = "com.callalin.toy.GoogleWebClientId";
    private static final String KEY_GOOGLE_GAME_APP_ID = "com.callalin.toy.GoogleGameAppId";

    public static String getServiceID(Context context) {
        return getString(context, KEY_SERVICE_ID);
    }

    public static String getClientID(Context context) {
        return getString(context, KEY_CLIENT_ID);
    }

    /**
     * 0 when the app names no push version.
     */
    public static int getPushVersion(Context context) {
        String value = getString(context, KEY_PUSH_VERSION);
        // "3" gives 3 and an empty value gives 0; text that is not a number, such as "two", makes
        // parseInt throw NumberFormatException.
        return NXStringUtil.isNull(value) ? 0 : Integer.parseInt(value);
    }

    public static boolean useGuestLoginAlert(Context context) {
        // parseBoolean is true only for "true" in any letter case, so "yes", "1" or an empty value
        // give false.
        return Boolean.parseBoolean(getString(context, KEY_GUEST_LOGIN_ALERT));
    }

    public static boolean canSnsConnectWithGuest(Context context) {
        return Boolean.parseBoolean(getString(context, KEY_SNS_CONNECT_WITH_GUEST));
    }

    public static String getGameID(Context context) {
        return getString(context, KEY_GAME_ID);
    }

    public static String getAnalyticsServiceID(Context context) {
        return getString(context, KEY_ANALYTICS_SERVICE_ID);
    }

    public static String getAnalyticsRegionHost(Context context) {
        return getString(context, KEY_ANALYTICS_REGION_HOST);
    }

    public static String getGoogleWebClientId(Context context) {
        return getString(context, KEY_GOOGLE_WEB_CLIENT_ID);
    }

    public static String getGoogleGameAppId(Context context) {
        return getString(context, KEY_GOOGLE_GAME_APP_ID);
    }

    /**
     * The value's text, or an empty string when the app does not name it.
     */
    private static String getString(Context context, String key) {
        try {
            // Each call queries the package manager again; nothing is cached between getters.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the app declares no meta-data at all.
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf turns an aapt Integer 5 into "5" and a Boolean into "true" or
            // "false", the text the typed getters parse.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
