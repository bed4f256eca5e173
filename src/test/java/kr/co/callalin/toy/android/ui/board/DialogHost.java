package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.Intent;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;

/**
 * The app's activity that shows the SDK dialogs: it hands its activity and permission results on
 * to the SDK, as README asks of a host.
 */
public class DialogHost extends Activity {
    /**
     * Without these hand-offs, gallery, file-chooser and permission answers to dialogs shown here
     * never reach the SDK, and those dialogs wait forever.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
