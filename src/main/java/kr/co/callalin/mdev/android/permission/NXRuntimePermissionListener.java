/*
 * Gets the answer to a permission request under its request code.
 */
package kr.co.callalin.mdev.android.permission;

public interface NXRuntimePermissionListener {
    void onResult(int requestCode, String[] permissions, int[] grantResults);
}
