/*
 * Passes connectivity-change broadcasts on to a download-service resume callback; every received
 * action is logged in debug mode, but only the connectivity change calls the callback.
 */
package com.callalin.pub.bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class ConnectivityReceiver extends BroadcastReceiver
{
    /**
     * Held weakly so that this receiver does not by itself keep the callback reachable.
     */
    private final WeakReference<NXPatcherDownloadService.ResumeCallback> callbackRef;
    
    public ConnectivityReceiver(final NXPatcherDownloadService.ResumeCallback callback) {
        this.callbackRef = new WeakReference<NXPatcherDownloadService.ResumeCallback>(callback);
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        PatchLogger.logInfo("NXBroadcastReceiver onReceive(" + action + ")");
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            try {
                // Once the callback has been collected, get() returns null; the resulting
                // NullPointerException is caught and logged as a warning instead of escaping
                // onReceive.
                this.callbackRef.get().onResume();
            }
            catch (NullPointerException ex) {
                PatchLogger.logWarning("NullPointerException: NXBroadcastReceiver Callback is null");
                ex.printStackTrace();
            }
        }
    }
}
