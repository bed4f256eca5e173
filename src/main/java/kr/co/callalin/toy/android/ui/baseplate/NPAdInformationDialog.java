package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;

import kr.co.callalin.npaccount.push.NXPPushMenuOption;

/**
 * The push settings dialog of the policy API versions after 1, given its title and labels as an
 * NXPPushMenuOption; its switches and consent are NPPushSettingDialog's.
 */
public class NPAdInformationDialog extends NPPushSettingDialog {

    /**
     * The title and labels are read from option once, here. Later changes to option do not reach
     * the dialog.
     */
    public static NPAdInformationDialog newInstance(Activity activity, NXPPushMenuOption option) {
        return withArguments(new NPAdInformationDialog(), activity, option.getTitle(), option.getPushLabelName(), option.getSmsLabelName());
    }
}
