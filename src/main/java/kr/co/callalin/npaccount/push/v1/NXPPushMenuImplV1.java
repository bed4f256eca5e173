/*
 * Opens the advertising-consent settings dialog for a logged-in user, choosing between two dialogs
 * by the policy API version kept in common preferences. Without a login it answers the listener at
 * once with an auth-not-valid result and shows nothing. Labels come from the caller's option or,
 * without one, a localized default title with empty labels, and the chosen dialog receives the
 * listener so it can report its own result.
 */
package kr.co.callalin.npaccount.push.v1;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.toy.android.ui.baseplate.NPAdInformationDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPushMenuImplV1 implements NXPPushMenu {

    @Override
    public void showMenu(@NonNull Activity activity,
            @NonNull NXPPushSetting pushSetting,
            NXPPushMenuOption option ,
            NPListener listener )
    {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        // session type -1: no logged-in user
        if (session.getType() == -1) {
            // The result carries TOYSERVER_AUTH_NOT_VALID with an empty third field, and is only
            // delivered when a listener was given.
            NXToyResult result = new NXToyResult(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), "Not loggined user." ,"");
            if (listener != null) listener.onResult(result);

            return;
        }

        String title = "";
        String pushLabelName = "";
        String smsLabelName = "";

        // Option values are used as given, so a null label from the option reaches the dialog as
        // null.
        if( option != null){
            title = option.getTitle();
            pushLabelName = option.getPushLabelName();
            smsLabelName = option.getSmsLabelName();
            option.getEmailLabelName();
        } else {
            // set Default title
            NXToyLocaleManager manager = NXToyLocaleManager.getInstance(activity);
            title = manager.getString(R.string.npres_advertisement_receiption_setting_title);

            pushLabelName ="";
            smsLabelName ="";
        }

        // Version 1 gets the dialog that takes the three strings separately; any other version
        // gets the ad-information dialog, which takes them wrapped in a new option holding only
        // title, push label and SMS label.
        if( NXToyCommonPreferenceController.getInstance().getPolicyApiVer() == 1) {
            NPPushSettingDialog pushSettingDialog = NPPushSettingDialog.newInstance(activity,
                    title,
                    pushLabelName,
                    smsLabelName
            );
            pushSettingDialog.setResultListener(listener);
            pushSettingDialog.showDialog(activity , "NPPushSettingDialog");
        }else{
            NPAdInformationDialog pushSettingDialog = NPAdInformationDialog.newInstance(activity,
                    new NXPPushMenuOption(
                        title,
                        pushLabelName,
                        smsLabelName
                    )
            );
            pushSettingDialog.setResultListener(listener);
            pushSettingDialog.showDialog(activity, "NPAdInformationDialog");

        }

    }
}
