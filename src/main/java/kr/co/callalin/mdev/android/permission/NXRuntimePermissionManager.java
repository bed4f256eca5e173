/*
 * Keeps one shared manager that checks declared and granted permissions and routes request answers
 * to listeners stored by request code: a request stores its listener, the system is asked, and the
 * forwarded result removes and calls it.
 */
package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Runtime permissions: what the app's manifest asks for, what is granted, and requests whose
 * answer goes to a listener. The host activity passes its onRequestPermissionsResult on to
 * onRequestPermissionsResult here.
 */
public class NXRuntimePermissionManager {

    private static final NXRuntimePermissionManager instance = new NXRuntimePermissionManager();
    /**
     * One listener per request code; a second request with the same code replaces the first
     * listener.
     */
    private final SparseArray<NXRuntimePermissionListener> listeners = new SparseArray<>();

    public static NXRuntimePermissionManager getInstance() {
        return instance;
    }

    public boolean isPermissionFromManifest(Context context, String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which stays null when the manifest
            // declares none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean checkGrantedPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks at once, with no explanation first. Before Android 6 permissions are granted at install,
     * so the listener hears their current state straight away.
     */
    public void requestPermissionsWithoutExplanation(Activity activity, String[] permissions, int requestCode, NXRuntimePermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = checkGrantedPermission(activity, permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Called synchronously and never stored, so onRequestPermissionsResult has nothing to
            // find for this code.
            listener.onResult(requestCode, permissions, grantResults);
            return;
        }
        // Stored before asking, so the listener is in place whenever the result is forwarded.
        listeners.put(requestCode, listener);
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NXRuntimePermissionListener listener = listeners.get(requestCode);
        if (listener != null) {
            // Removed before the call, so each listener is answered once and a repeated result for
            // its code is ignored.
            listeners.remove(requestCode);
            listener.onResult(requestCode, permissions, grantResults);
        }
    }

    public static boolean isGrantsAllPermission(int[] grantResults) {
        // Empty results, as when the request is interrupted, count as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // One denial decides: results GRANTED, DENIED give false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
