package kr.co.callalin.npaccount.push.interfaces;

import android.app.Activity;

import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.listener.NPListener;

/**
 * A push settings menu; the result of the menu goes to the listener.
 */
public interface NXPPushMenu {
    /**
     * pushSetting says which setting the menu is for; option gives its title and labels.
     */
    void showMenu(Activity activity, NXPPushSetting pushSetting, NXPPushMenuOption option, NPListener listener);
}
