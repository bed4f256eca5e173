/*
 * Web dialog with a title bar, a back button and a close button. newInstance stores the theme,
 * title and URL in the arguments; createView makes the first WebView before the base setup, and
 * initContent shows the title and places the WebView in its layout. getURL reads the URL from the
 * arguments, with an empty string as the default.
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
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

public class NPWebDialogTitleBar extends NPWebDialogBase {
    public static final String TAG = "NPWebDialogTitleBar";

    /**
     * Title and URL are read back from these arguments in initContent and getURL, so they must be
     * set before the dialog is shown.
     */
    public static NPWebDialogTitleBar newInstance(Activity activity, String title, String url) {
        NPWebDialogTitleBar fragment = new NPWebDialogTitleBar();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_TITLE, title);
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View createView() {

        // Created before the base createView, which adds it to the layout, configures it and loads
        // the URL into it.
        currentWebView = new WebView(getActivity());
        currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);

        return super.createView();
    }

    @Override
    public void initContent(Dialog dialog) {
        dialog.setContentView(R.layout.nxp_web);

        backButton = dialog.findViewById(R.id.backBtn);
        // Hidden at first; checkCanGoBack shows it once a page finishes and there is history or a
        // popup.
        backButton.setVisibility(View.INVISIBLE);

        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        // Shows an empty title when none was passed.
        titleView.setText(getArguments().getString(KEY_TITLE, ""));
        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeButton = dialog.findViewById(R.id.closeBtn);

        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);
    }

    @Override
    List<Integer> getManagedViewIdList() {
        // Every view initContent looks up, so the title and buttons keep their state across a
        // configuration change.
        return Arrays.asList(R.id.backBtn, R.id.title, R.id.webViewContainer, R.id.closeBtn, R.id.npcommon_progress_bar);
    }

    @Override
    protected String getURL() {
        Bundle bundle = getArguments();
        return bundle.getString(KEY_URL, "");
    }
}
