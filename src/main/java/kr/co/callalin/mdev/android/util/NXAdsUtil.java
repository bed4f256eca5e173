package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import kr.co.callalin.toy.listener.NPListener;

public class NXAdsUtil {

    /**
     * Reads the advertising id on a background thread, as Play services requires, keeps it with
     * NXToyCommonPreferenceController.setAdvertisingId, and answers the listener on the main
     * thread: SUCCESS, or -1 with the reason when the id can't be read.
     */
    public static void getAdvertisingIdAfterCaching(final Context context, final NPListener listener) {
        // Each call starts its own thread.
        new Thread(() -> {
            NXToyResult result;
            try {
                String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                NXToyCommonPreferenceController.getInstance().setAdvertisingId(advertisingId);
                result = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
            } catch (Exception e) {
                result = new NXToyResult(-1, e.getMessage(), "");
            }
            // An effectively final copy, so the lambda below can capture the result.
            NXToyResult answer = result;
            // The listener is always answered on the main thread and must not be null.
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(answer));
        }).start();
    }
}
