/*
 * Shows a one-button alert before a permission request, using a single instance made eagerly. The
 * alert's text joins the title, the message and an optional caution, with a blank line between
 * each. Whichever way the alert ends, the listener gets the same success result.
 */
package kr.co.callalin.npaccount.policy;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPolicyManager {

    private static final NXPPolicyManager instance = new NXPPolicyManager();

    public static NXPPolicyManager getInstance() {
        return instance;
    }

    /**
     * Tells the user why a permission is about to be asked for: the title, the message and, when
     * given, a caution line. Confirming or cancelling both answer the listener, since the notice
     * only precedes the request.
     */
    public void showPermissionConfirmDialog(Activity activity, String title, String message, String cautionText, final NPListener listener) {
        // Example: title T, message M and caution C give T, a blank line, M, a blank line, C. When
        // NXStringUtil.isNotNull rejects the caution, the text ends after M.
        String text = title + "\n\n" + message + (NXStringUtil.isNotNull(cautionText) ? "\n\n" + cautionText : "");
        // One result object is built before the dialog and shared by both the confirm path and the
        // cancel path.
        final NXToyResult confirmed = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
        new NXPAlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(NXToyLocaleManager.getInstance(activity).getString(R.string.confirm), new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        listener.onResult(confirmed);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onResult(confirmed);
                    }
                })
                .show();
    }
}
