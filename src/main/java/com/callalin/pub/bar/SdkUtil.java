/*
 * Static helpers that gather device, app, locale and store facts for request bodies and that open
 * the app's store page. Most of them query system services or package data on every call; only the
 * manifest metadata bundle is cached, in a static field filled on first use. The store choice
 * comes from manifest metadata and decides both the market code sent to the server and the store
 * link that is opened.
 */
package com.callalin.pub.bar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.lang.reflect.Method;
import java.util.Locale;

class SdkUtil {
    /**
     * Returns level divided by scale as a fraction; for example, 45 over 100 gives 0.45. It
     * returns -1 when there is no intent, and also when the level extra is missing, since that
     * gives -1 over the default scale 1.
     */
    static float getBatteryLevel(Intent intent) {
        float batteryLevel = -1;
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

            batteryLevel = (float) level / (float) scale;
        }
        return batteryLevel;
    }

    /**
     * Reads the stored version for the given key; VersionRequest passes default.
     */
    static int getPatchVersion(Context context, String key) {
        return PatchStorage.findVersion(context, key);
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * This lookup blocks while it queries Play services, so it belongs off the main thread. Every
     * failure ends in a null ID.
     */
    static String getAdvertisingId(Context context) {
        String advertisingId = null;
        String notFound = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
        } catch (NoClassDefFoundError error) {
            PatchLogger.logWarning("Can not find Google Play ads library");
        } catch (GooglePlayServicesNotAvailableException exception) {
            //there was a permanent error connecting to Google Play Services
            notFound += "Google Play is not installed on this device";
            PatchLogger.logInfo(notFound);
        } catch (GooglePlayServicesRepairableException recoverableException) {
            //there was a repairable error connecting to Google Play Services
            notFound += "there was a recoverable error connecting to Google Play Services";
            PatchLogger.logInfo(notFound);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return advertisingId;
    }

    /**
     * The result is in bytes, as reported by ActivityManager.
     */
    static long getAvailableMemory(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }

    /**
     * A null receiver registers nothing and simply returns the last sticky battery broadcast, or
     * null if there is none.
     */
    static Intent getBatteryIntent(Context context) {

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        return context.registerReceiver(null, batteryFilter);

    }

    static String getCarrierName(Context context) {
        TelephonyManager m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = m_telephonyManager.getSimOperatorName();

        return carrierName;
    }

    /**
     * Returns the SIM operator's MCC and MNC joined as one string.
     */
    static String getCarrierCode(Context context) {
        TelephonyManager m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierCode = m_telephonyManager.getSimOperator();

        return carrierCode;
    }

    /**
     * Returns -1 when there is no active network, and otherwise the platform network type listed
     * in ApiRequest.
     */
    static int getConnectionType(Context context) {
        ConnectivityManager m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = m_connectivityManager.getActiveNetworkInfo();
        int connection_type = -1;

        if (activeNetwork != null) {        // connected to the internet
            connection_type = activeNetwork.getType();
        }

        return connection_type;
    }

    /**
     * Maps platform states to report codes: discharging 1, charging 2, full 3, not charging 4, any
     * other state 0, and -1 when there is no intent.
     */
    static int getBatteryStatus(Intent intent) {
        int batteryStatus = -1;
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryStatus = 2;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    batteryStatus = 1;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    batteryStatus = 3;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    batteryStatus = 4;
                    break;
                default:
                    batteryStatus = 0;
                    break;
            }
        }
        return batteryStatus;
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Uses the application context so the preferences are not tied to a short-lived component.
     */
    static SharedPreferences getPrefs(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns null when package info cannot be read.
     */
    static String getVersionName(Context context) {
        PackageInfo i = getPackageInfo(context);
        if (i != null) {
            return i.versionName;
        }
        return null;
    }

    /**
     * -1 signals that package info could not be read.
     */
    static int getVersionCode(Context context) {
        PackageInfo i = getPackageInfo(context);
        if (i != null) {
            return i.versionCode;
        }
        return -1;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getMetaString(Context context, String key) {
        return getMetaData(context, key, null);
    }

    /**
     * Fixed value sent as sdk_version in every request body.
     */
    static String getSdkVersion() {
        return "92";
    }

    /**
     * apply writes in the background, so the cleared state shows in memory at once but may reach
     * disk later.
     */
    static void clearPrefs(Context context) {
        SharedPreferences prefs = getPrefs(context, "nxpub_dm");
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.apply();
    }

    /**
     * Returns false without starting anything when no store link can be built, which happens only
     * for One Store without an app ID.
     */
    static boolean openStore(Context context) {
        Uri uri = getStoreUri(context);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Required because the context passed in may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    static Bundle metaData;

    /**
     * The bundle is cached after the first read; if the app declares no metadata it stays null and
     * is fetched again on the next call. A missing key or any exception returns defaultStr.
     */
    private static String getMetaData(Context context, String key, String defaultStr) {
        String value = defaultStr;
        try {
            if (metaData == null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = appInfo.metaData;
            }
            if (metaData != null) {
                value = metaData.getString(key);
                if (value == null) {
                    PatchLogger.logInfo("Could not find value of " + key + ". instead return default. (" + defaultStr + ")");
                    value = defaultStr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    static boolean savePatchVersion(Context context, int value, String tag) {
        return PatchStorage.saveVersion(context, value, tag);

    }

    static int getDownloadingPatchVersion(Context context, String tag) {
        return PatchStorage.getTempVersion(context, tag);
    }

    private static Uri getStoreUri(Context context) {
        String uriString = null;

        String appId;
        // Any store other than One Store falls through to the Play Store link.
        switch (getStore(context)) {
            case onestore:
                // The One Store link needs the configured app ID.
                appId = NXPatcher.getConfig().getAppId();

                if (appId != null) {
                    uriString = "onestore://common/product/" + appId;
                } else {
                    PatchLogger.logError("Could not find onestore appId.");
                }

                break;
            case playstore:
            default:
                // The Play link only needs the package name, so it works without configuration.
                uriString = "market://details?id=" + getAppPackageName(context);
                break;
        }

        return uriString == null ? null : Uri.parse(uriString);
    }

    enum Store {
        playstore, onestore,
    }

    /**
     * Checks the SDK's own key first and then another SDK's key. No key, or an unrecognised value,
     * means Play Store. Matching ignores case, so for example Google and ONE are both accepted.
     */
    private static Store getStore(Context context) {
        String storeKey = getMetaString(context, "com.callalin.pub.store");
        if (storeKey == null) {
            storeKey = getMetaString(context, "com.tapjoy.appstore");
            if (storeKey != null) {
                PatchLogger.logInfo("Could not find store key. instead use other sdk's store key.");
            }
        }

        Store store;

        if (storeKey == null || storeKey.equalsIgnoreCase("playstore") || storeKey.equalsIgnoreCase("google") || storeKey.equalsIgnoreCase("googleplaystore")) {
            store = Store.playstore;
        } else if (storeKey.equalsIgnoreCase("onestore") || storeKey.equalsIgnoreCase("one")) {
            store = Store.onestore;
        } else {
            PatchLogger.logWarning("Could not find proper store value. use the default value (" + Store.playstore + ")");
            store = Store.playstore;
        }

        return store;
    }

    /**
     * Sends the enum name, so the server only ever sees playstore or onestore.
     */
    static String getMarketCode(Context context) {
        return getStore(context).toString();
    }

    static String getAppLabel(Context context) {
        // Reads a label given as a resource or as plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String getLauncherActivityName(Context context) {
        // Takes the class name of the component that the launcher intent for this package opens.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
    }

    /**
     * Reads a platform system property through reflection because the class is hidden; any
     * failure, including a missing class, returns an empty string.
     */
    static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getDeclaredMethod("get", String.class);
            String value = (String) getMethod.invoke(null, key);
            return value;
        } catch (Exception error) {
            return "";
        }
    }
}
