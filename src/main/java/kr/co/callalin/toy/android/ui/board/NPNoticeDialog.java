/*
 * Shows the notice page in a web dialog and reports its closing to an optional listener.
 * newInstance sets only the theme. createView creates currentWebView so that initContent can place
 * it in the nxp_common_web layout and look up the base class's buttons and progress bar. getURL
 * builds the notice address from the service client id, and loadURL sends it with the toy header.
 * Both the back key at the root page and onClose send the listener a result tagged "notice" /
 * ShowNotice.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;

/**
 * Notice Dialog
 */
public class NPNoticeDialog extends NPWebDialogBase {
	public static final String TAG = NPNoticeDialog.class.getSimpleName();

    /** Notice 화면이 닫힐 때 전달되는 Listener */
    private NPCloseListener closeListener;
	private TextView titleTextView;
	public static NPNoticeDialog newInstance(Activity context) {
		NPNoticeDialog noticeDialog = new NPNoticeDialog();

		Bundle params = new Bundle();
		params.putInt("android:theme", getToyDefaultTheme(context));
		noticeDialog.setArguments(params);
		return noticeDialog;
	}

	@Override
	public void onBackPressed() {
		hideProgressbar();
		// history가 있으면,
		if(currentWebView.canGoBack()) {
			currentWebView.goBack();
		} else {
			// webView가 여러개면 popup을 닫고, 아니면 닫기 버튼을 눌러준다.(하드웨어 backKey)
			if(webViewList.size() > 1) {
				closeWindow();
			} else {
				if(closeListener != null) {
					NXToyCloseResult result = new NXToyCloseResult();
					result.screenName = "notice";
					result.requestTag = NXToyRequestTag.ShowNotice.getValue();
					closeListener.onClose(result);
				}
				super.onBackPressed();
			}
		}
	}

	@Override
	public View createView() {
		// Created before super.createView, so the view already exists when initContent attaches it
		// to the container.
		currentWebView = new WebView(getActivity());
		currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);

		return super.createView();
	}

	@Override
	public void initContent(Dialog dialog) {
		dialog.setContentView(R.layout.nxp_common_web);

		webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// These base-class fields are filled from this dialog's own layout.
		closeButton = dialog.findViewById(R.id.btnClose);
		backButton = dialog.findViewById(R.id.btnBack);
		progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);
	}

	@Override
	List<Integer> getManagedViewIdList(){
		// These are the same four ids that initContent looks up in nxp_common_web.
		return Arrays.asList(R.id.btnClose,
			R.id.btnBack, R.id.npcommon_progress_bar, R.id.webViewContainer);
	}

	@Override
	public String getURL() {
		NXToyCommonPreferenceController prefConfig = NXToyCommonPreferenceController.getInstance();

		// Example: client id "abc" gives "<page server>/notice?client_id=abc".
		return getPageServerUrl() + "/notice?client_id=" + prefConfig.getServiceClientId();
	}

	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}

	@Override
    public void onClose() {
        // The listener is told before the parent's close runs.
        if(closeListener != null) {
			NXToyCloseResult result = new NXToyCloseResult();
			result.screenName = "notice";
			result.requestTag = NXToyRequestTag.ShowNotice.getValue();
            closeListener.onClose(result);
        }
        super.onClose();
    }

    public void setCloseListener(NPCloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
