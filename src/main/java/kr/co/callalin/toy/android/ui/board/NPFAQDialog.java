/*
 * Web dialog for the FAQ page. It creates its WebView in createView, before the parent's view
 * creation. initContent then places that WebView inside the nxp_common_web layout and binds the
 * close and back buttons and the progress bar. The page is requested with the service client id
 * and the shared toy headers, without session credentials.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

public class NPFAQDialog extends NPWebDialogBase {

    public final static String TAG = "NPFAQDialog";

    /**
     * DialogFragment 생성하는 메서드<br/>
     *
     * @param activity 현재 액티비티
     * @return NPFAQDialog 생성한 WebDialog Object
     */
    public static NPFAQDialog newInstance(Activity activity) {

        NPFAQDialog faqDialog = new NPFAQDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        faqDialog.setArguments(args);

        return faqDialog;
    }

    /*
     * WebView를 미리 생성하고 Background 색상을 지정한다.
     */

    @Override
    public View createView() {

        // The WebView has to exist before initContent, which adds this same instance to the
        // container.
        currentWebView = new WebView(getActivity());
        currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);

        return super.createView();
    }

    @Override
    public void initContent(Dialog dialog) {

        // The parent's initContent is not called; this layout supplies every view the dialog
        // binds.
        dialog.setContentView(R.layout.nxp_common_web);

        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        closeButton = dialog.findViewById(R.id.btnClose);
        backButton = dialog.findViewById(R.id.btnBack);
        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);
    }

    @Override
    public List<Integer> getManagedViewIdList() {

        // The view ids that nxp_common_web provides and that initContent binds.
        return Arrays.asList(R.id.btnClose, R.id.btnBack, R.id.npcommon_progress_bar,
                R.id.webViewContainer);
    }

    @Override
    protected String getURL() {
        // Gives "<page server>/faq?client_id=<client id>"; unlike the customer-center and forum
        // dialogs, no npsn or token is sent.
        return getPageServerUrl() + "/faq?client_id=" + NXToyCommonPreferenceController.getInstance().getServiceClientId();
    }

    @Override
    public void loadURL(String url) {
        currentWebView.loadUrl(url, getToyHeader());
    }

}
