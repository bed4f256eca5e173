/*
 * Opens the push settings menu by giving a new NXPPushMenuImplV1 the shared setting, the caller's
 * option and the listener.
 */
package kr.co.callalin.npaccount.push;

import android.app.Activity;

import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.v1.NXPPushMenuImplV1;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK's push settings.
 */
public class NXPPush {

    /**
     * An empty implementation, since the interface declares nothing; every call shares this one
     * instance.
     */
    private static final NXPPushSetting pushSetting = new NXPPushSetting() {
    };

    public static void showPushSettingDialog(Activity activity, NXPPushMenuOption option, NPListener listener) {
        new NXPPushMenuImplV1().showMenu(activity, pushSetting, option, listener);
    }
}
