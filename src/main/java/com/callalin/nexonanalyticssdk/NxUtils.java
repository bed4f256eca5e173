/*
 * Static helpers for the log header: UTC timestamps, the device's Android id, a local IPv4 address
 * and random UUIDs.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

class NxUtils {

    /**
     * Formats the time as NxLogInfo.VALUE_DEFAULT_CREATE_DATE shows, in UTC.
     */
    static String convertToStringTime(long time) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; time 0 gives
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String loadMachineId(Context context) {
        // Settings.Secure.ANDROID_ID, read through the given context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address that is not a loopback one, or null when the device has none.
     */
    static String loadLocalIpV4Address() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, and
            // the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            NxLogcat.e("loadLocalIpV4Address : " + e.getMessage());
        }
        return null;
    }

    static String generateUUID() {
        // A random version-4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
