/*
 * Full-screen web dialog for a group's "today" page that can offer a "don't show today" toggle.
 * newInstance stores the group code and whether to offer the toggle. When enabled, initContent
 * wires the toggle layout: a tap saves today's date, or clears it, in preferences for that group
 * and then closes the dialog. The toggle shows only on the root page: it is hidden when any page
 * starts loading, and displayDontShowToday re-evaluates it after a page finishes and after back
 * navigation. Closing sends a ShowToday result to resultListener.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * 오늘하루 그만보기
 */
public class NPShowTodayDialog extends NPWebDialogFullScreen {
	/**
	 * Two placeholders: the client id (%s), then the group code (%d).
	 */
	private static final String urlPath = "/today?client_id=%s&gruopCode=%d";
	private static final String KEY_GROUP_CODE = "groupCode";
	private static final String KEY_USE_DONTSHOWTODAY = "useDontShowToday";
	/**
	 * Stored date pattern: year, month and day as eight digits.
	 */
	public static final String KEY_DATE_FORMAT = "yyyyMMdd";
	public static final String TAG = NPShowTodayDialog.class.getSimpleName();


	/** '오늘은 그만보기' Checkbox */
	private CheckBox dontShowTodayCheckBox;
	/** 오늘은 그만보기 Layout */
	private LinearLayout dontShowTodayLayout;
	/** ShowToday 화면이 닫힐 때 전달되는 Listener */
	private NPListener resultListener;

	public static NPShowTodayDialog newInstance(Activity context, int groupCode, boolean useDontShowToday) {
		NPShowTodayDialog dialog = new NPShowTodayDialog();

		Bundle params = new Bundle();
		params.putInt("android:theme", getToyDefaultTheme(context));
		params.putInt(KEY_GROUP_CODE, groupCode);
		params.putBoolean(KEY_USE_DONTSHOWTODAY, useDontShowToday);

		dialog.setArguments(params);
		return dialog;
	}

	@Override
	public void initContent(Dialog dialog) {
		
		dialog.setContentView(R.layout.nxp_showtoday_web);
		webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		backButton = dialog.findViewById(R.id.btnBack);
		closeButton = dialog.findViewById(R.id.btnClose);
		progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);

		boolean useDontShowToday = getArguments().getBoolean(KEY_USE_DONTSHOWTODAY);
		// Returning here leaves dontShowTodayLayout null, so onPageStarted and
		// displayDontShowToday leave the toggle alone.
		if(!useDontShowToday){
			ToyLog.d("\"Don't Show Today\" is not Displayed. useDontShowToday : " + useDontShowToday);
			return;
		}

		// 오늘은 그만보기.
		dontShowTodayCheckBox = (CheckBox) dialog.findViewById(R.id.dontShowTodayCheckBox);
		TextView dontShowTodayText = (TextView) dialog.findViewById(R.id.dontShowTodayText);
		dontShowTodayText.setText(localeManager.getString(R.string.dont_show_today));
		dontShowTodayLayout = (LinearLayout) dialog.findViewById(R.id.dontShowTodayLayout);
		dontShowTodayLayout.setVisibility(View.VISIBLE);
		// The whole layout takes the tap; the checkbox state is flipped by hand here.
		dontShowTodayLayout.setOnClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {

				// A missing group code falls back to 0.
				int groupCode = getArguments().getInt(KEY_GROUP_CODE, 0);

				NXToyCommonPreferenceController prefConfig = NXToyCommonPreferenceController.getInstance();

				// Checked stores today's date for the group and unchecked stores "". The dialog
				// closes in both cases.
				boolean checkBoxSelected = !dontShowTodayCheckBox.isChecked();
				dontShowTodayCheckBox.setChecked(checkBoxSelected);

				if (checkBoxSelected) {
					// 체크 박스 체크. 오늘날짜로 세팅.
					String today = NXDateUtil.getCurrentTimeFormat(KEY_DATE_FORMAT);
					prefConfig.setNotShowDateForShowToday(groupCode, today);
				} else {
					// 세팅된 날짜 클리어.
					prefConfig.setNotShowDateForShowToday(groupCode, "");
				}

				onClose();
			}
		});
	}

	@Override
	public String getURL() {
		// Example: client id "abc" and group 3 give "<page
		// server>/today?client_id=abc&gruopCode=3". A null client id is treated as "", and the
		// method returns "" when no client id passes isNotNull.
		int groupCode = getArguments().getInt(KEY_GROUP_CODE, 0);

		String clientId = "";
		if(NXToyCommonPreferenceController.getInstance().getServiceClientId() == null){
			clientId = "";
		}else {
			clientId = NXToyCommonPreferenceController.getInstance().getServiceClientId();
		}

		String urlString = "";
		if (NXStringUtil.isNotNull(clientId)) {
			urlString = String.format(getPageServerUrl() + urlPath, clientId, groupCode);
		}
		return urlString;
	}

	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}

    @Override
	public WebViewClient getWebViewClient() {
		return new NPWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Hidden while any page loads; onPageFinished decides whether it comes back.
				if (dontShowTodayLayout != null)
					dontShowTodayLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				displayDontShowToday();
				
			}

		};
	}

	@Override
	public void onBackPressed() {
        hideProgressbar();
		// Same order as the notice dialog, but after going back or closing a popup, the toggle's
		// visibility is recomputed. At the root, the web view list is cleared before onClose
		// notifies the listener.
		if(currentWebView.canGoBack()) {
			currentWebView.goBack();
			displayDontShowToday();
		} else {
			// webView가 여러개면 popup을 닫고, 아니면 닫기 버튼을 눌러준다.(하드웨어 backKey)
			if(webViewList.size() > 1) {
				closeWindow();
				displayDontShowToday();
			} else {
				webViewList.clear();
				onClose();
			}
		}
	}

	private void displayDontShowToday(){

		if(dontShowTodayLayout == null) return;

		// Visible only for a single web view with no history, that is, the first page.
		if (webViewList.size() == 1 && !currentWebView.canGoBack()) {
			dontShowTodayLayout.setVisibility(View.VISIBLE);
		} else {
			dontShowTodayLayout.setVisibility(View.INVISIBLE);
		}
	}

    @Override
    public void onClose() {
		// The listener gets the result before the parent's close runs.
		if(resultListener != null) {
			resultListener.onResult(newCloseResult());
		}
		super.onClose();
	}

	/** The result the listener gets when the dialog closes. */
	public static NXToyCloseResult newCloseResult() {
		NXToyCloseResult result = new NXToyCloseResult();
		result.requestTag = NXToyRequestTag.ShowToday.getValue();
		return result;
	}

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }
}
