/*
 * Builds a consent screen whose title and two switch labels come from the arguments set by
 * withArguments. Each switch shows and edits one bit of the stored push agree value. It writes the
 * new value on every change, so there is no separate save step. The close button goes through
 * onBackPressed, which reports SUCCESS to the result listener if one is set and then runs the base
 * class back handling.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Switches for push and SMS consent under the given labels. The consent is kept in
 * NXToyCommonPreferenceController's push agree value, one bit each (PUSH, SMS), and stored as a
 * switch changes; closing answers the listener with SUCCESS.
 */
public class NPPushSettingDialog extends NPDialogBase {

    /**
     * Bit masks within the push agree value: with both switches on the stored value is 3, and with
     * only SMS on it is 2.
     */
    public static final int PUSH = 1;
    public static final int SMS = 2;

    private static final String KEY_TITLE = "title";
    private static final String KEY_PUSH_LABEL = "pushLabel";
    private static final String KEY_SMS_LABEL = "smsLabel";

    private NPListener resultListener;

    public static NPPushSettingDialog newInstance(Activity activity, String title, String pushLabel, String smsLabel) {
        return withArguments(new NPPushSettingDialog(), activity, title, pushLabel, smsLabel);
    }

    /**
     * Shared by newInstance and subclasses such as NPAdInformationDialog. It fills the arguments
     * of an already created dialog of any subtype and returns that same dialog, so each factory
     * keeps its own return type.
     */
    static <T extends NPPushSettingDialog> T withArguments(T dialog, Activity activity, String title, String pushLabel, String smsLabel) {
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_TITLE, title);
        args.putString(KEY_PUSH_LABEL, pushLabel);
        args.putString(KEY_SMS_LABEL, smsLabel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView() {
        View view = View.inflate(applicationContext, R.layout.nxp_push_setting, null);
        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(KEY_TITLE));
        bindSwitch((CompoundButton) view.findViewById(R.id.pushSwitch), getArguments().getString(KEY_PUSH_LABEL), PUSH);
        bindSwitch((CompoundButton) view.findViewById(R.id.smsSwitch), getArguments().getString(KEY_SMS_LABEL), SMS);
        view.findViewById(R.id.btnClose).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // The close button takes the back key's path, so both report to the listener
                // before closing.
                onBackPressed();
            }
        });
        return view;
    }

    private void bindSwitch(CompoundButton consentSwitch, String label, final int bit) {
        final NXToyCommonPreferenceController preference = NXToyCommonPreferenceController.getInstance();
        consentSwitch.setText(label);
        // The switch starts from its stored bit. With a stored value of 2, the PUSH switch starts
        // off (2 & 1 = 0) and the SMS switch on (2 & 2 = 2). The checked state is set before the
        // listener is attached, so this initial state is not written back.
        consentSwitch.setChecked((preference.getPushAgree() & bit) != 0);
        consentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is read again on each change rather than captured once, so the other
                // switch's latest change is kept. For example, from 3, turning PUSH off stores 3 &
                // ~1 = 2.
                int agree = preference.getPushAgree();
                preference.setPushAgree(isChecked ? agree | bit : agree & ~bit);
            }
        });
    }

    public void setResultListener(NPListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The listener is optional; without one, closing only runs the base back handling. Every
        // close reports SUCCESS, whatever the switches were set to.
        if (resultListener != null) {
            resultListener.onResult(new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", ""));
        }
        super.onBackPressed();
    }
}
