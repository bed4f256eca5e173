/*
 * Full-screen web dialog with back and close buttons and no title. newInstance stores the theme
 * and URL in the arguments, createView makes the first WebView before the base setup runs, and
 * initContent places it in the common web layout. getURL reads the URL back from the arguments and
 * returns an empty string when it is absent.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

public class NPWebDialogFullScreen extends NPWebDialogBase {
    public static final String TAG = "NPWebDialogFullScreen";

    /**
     * Arguments must be set before the dialog is shown, because getURL and the base setup read
     * them.
     */
    public static NPWebDialogFullScreen newInstance(Activity activity, String url) {
        NPWebDialogFullScreen fragment = new NPWebDialogFullScreen();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View createView() {
        // Must exist before the base createView, which adds it to the layout, configures it and
        // loads the URL into it.
        currentWebView = new WebView(getActivity());
        currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);
        return super.createView();
    }

    @Override
    public void initContent(Dialog dialog) {
        dialog.setContentView(R.layout.nxp_common_web);

        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backButton = dialog.findViewById(R.id.btnBack);
        closeButton = dialog.findViewById(R.id.btnClose);

        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);
    }

    /**
     * The same views initContent looks up, so their state survives a configuration change.
     */
    @Override
    protected List<Integer> getManagedViewIdList() {
        return Arrays.asList(R.id.btnClose, R.id.btnBack, R.id.npcommon_progress_bar, R.id.webViewContainer);
    }

    @Override
    protected String getURL() {
        Bundle bundle = getArguments();
        return bundle.getString(KEY_URL, "");
    }
}
