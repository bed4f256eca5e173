/*
 * Shows the closing banner as a dialog. newInstance stores the theme and the banner JSON in the
 * arguments, and createView parses that JSON, loads the image and wires four views to click types.
 * The back key and all four views lead to click. click closes the dialog for the exit and dismiss
 * types, then passes the parsed banner and the type to the banner manager. The banner field is set
 * only in createView, so click depends on createView having run first.
 */
package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * The ending banner, read from its JSON: its image, its button, exit and dismiss all go to
 * NXBannerManager.clickClosingBanner. Exit, dismiss and the back key close the dialog first.
 */
public class NXPClosingBannerDialog extends NPDialogBase {
    private static final String KEY_ENDING_BANNER = "endingBanner";

    /**
     * Parsed from the arguments in createView and null until then; it is handed to the banner
     * manager on every click.
     */
    private NXToyBanner banner;

    public static NXPClosingBannerDialog newInstance(Activity activity, String endingBannerJson) {
        NXPClosingBannerDialog dialog = new NXPClosingBannerDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_ENDING_BANNER, endingBannerJson);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView() {
        Dialog dialog = getDialog();
        dialog.setContentView(R.layout.nxp_closing_banner);
        // The banner is parsed here from the JSON that newInstance put in the arguments under
        // KEY_ENDING_BANNER.
        banner = NXJsonUtil.fromObject(getArguments().getString(KEY_ENDING_BANNER), NXToyBanner.class);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.bannerImage);
        NPFullBannerDialog.loadImage(imageView, banner.imgURL);
        setClickType(imageView, NXBannerManager.REQ_ENDINGBANNER_CLICK_IMG);
        setClickType(dialog.findViewById(R.id.bannerButton), NXBannerManager.REQ_ENDINGBANNER_CLICK_BTN);
        setClickType(dialog.findViewById(R.id.btnExit), NXBannerManager.REQ_ENDINGBANNER_CLICK_END);
        setClickType(dialog.findViewById(R.id.btnDismiss), NXBannerManager.REQ_ENDINGBANNER_DISMISS);
        // The content was set on the dialog itself above, and the method returns getView() rather
        // than a view it built.
        return getView();
    }

    @Override
    public void onBackPressed() {
        // The back key counts as a dismiss, so it closes the dialog and reports
        // REQ_ENDINGBANNER_DISMISS just as the dismiss button does.
        click(NXBannerManager.REQ_ENDINGBANNER_DISMISS);
    }

    private void setClickType(View view, final int clickType) {
        view.setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                click(clickType);
            }
        });
    }

    private void click(int clickType) {
        // The activity is taken before any dismiss below and passed on with the click.
        Activity activity = getActivity();
        // Only the exit and dismiss types close the dialog here. Image and button clicks leave it
        // open, and the manager receives the dialog itself to act on.
        if (clickType == NXBannerManager.REQ_ENDINGBANNER_CLICK_END || clickType == NXBannerManager.REQ_ENDINGBANNER_DISMISS) {
            dismiss();
        }
        NXBannerManager.getInstance(applicationContext).clickClosingBanner(activity, this, banner, clickType);
    }
}
