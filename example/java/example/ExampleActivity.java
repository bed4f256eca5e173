package example;

import android.app.Activity;
import android.content.Intent;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;

/**
 * The example app's one activity: it shows the SDK's dialogs and hands its results on to the SDK,
 * as README asks of a host.
 */
public class ExampleActivity extends Activity {
    /**
     * The SDK starts its screens from this activity, so their results come back here and must be
     * passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission prompts the SDK raises answer here, and only this call lets
     * NXRuntimePermissionManager see the user's choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
