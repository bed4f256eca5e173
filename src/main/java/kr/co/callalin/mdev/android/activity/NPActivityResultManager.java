package kr.co.callalin.mdev.android.activity;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Hands an activity result to the callback registered for its request code, once. The host
 * activity passes its onActivityResult on to onActivityResult here.
 */
public class NPActivityResultManager {

    private static final NPActivityResultManager instance = new NPActivityResultManager();
    /**
     * One callback per request code. Registering the same code again replaces the earlier
     * callback.
     */
    private final SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();

    public static NPActivityResultManager getInstance() {
        return instance;
    }

    public void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            // Removed before the call, so the callback can register again for the same code. A
            // repeated result is dropped.
            callbacks.remove(requestCode);
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
