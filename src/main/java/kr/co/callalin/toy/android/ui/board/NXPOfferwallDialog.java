/*
 * Shows an offerwall web page inside a dialog WebView, along with a help page reached from a
 * header button. newInstance packs the offerwall JSON, theme, the caller's requested orientation
 * and the ad-tracking flag into the arguments. initContent reads the id and title from that JSON
 * and registers a script bridge. getURL builds an auth URL that carries session tokens and an
 * encoded redirect to the offerwall page. After each page loads, onPageFinished sets shownPage
 * from the URL, and shownPage decides what the back button, the header button and a configuration
 * change do. On dismiss, the saved orientation is restored and the close listener is notified.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.model.NXPToyOfferwall;
import kr.co.callalin.npaccount.listener.NPCloseListener;

public class NXPOfferwallDialog extends NPWebDialogBase {
    /**
     * Script bridge that page scripts reach as "Offerwall". Its methods are called on a WebView
     * thread, not on the UI thread.
     */
    public class NXPOfferwallJavaScriptInterface {
		@JavascriptInterface
		public void CallOnTargetGame(String serialCode, String packageName){
			Activity activity = getActivity();
			// Returns null when the package is not installed or has no launcher activity, which
			// sends the flow to the store branch.
			Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			if(appIntent == null) {
				// 설치 되지 않은 앱은 마켓으로!
				Uri marketUri = Uri.parse("market://details?id=" + packageName);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				activity.startActivity(marketIntent);
			}
			else {
				startActivity(appIntent);
			}
		}
	}

	/**
	 * Values of shownPage. The field starts at 0, so the dialog counts as being on the contents
	 * page until a page finishes loading.
	 */
	private static final int PAGE_OFFERWALL_CONTENTS = 0;
	private static final int PAGE_OFFERWALL_HELP = 1;
	
	private static final String KEY_SCREEN_ORIENTATION = "screenOrientation";
	private static final String KEY_OFFERWALL_INFO = "offerwallInfo";
	private static final String KEY_LIMIT_AD_TRACKING_ENABLED = "limitAdTrackingEnabled";
	public static final String TAG = "NXPOfferwallDialog";
	private int offerwallId;
	private String offerwallTitle;
	private TextView title;
    private NPCloseListener closeListener;
	
	/**
	 * Used both to load the help page and, by substring match, to tell whether a loaded URL is the
	 * help page.
	 */
	private String helpPageUrl;
	private int shownPage;

	/**
	 * The requested orientation is captured here so that onDismiss can put it back after the
	 * dialog has changed it.
	 */
	public static NXPOfferwallDialog newInstance(Activity activity, String offerwallInfo, boolean limitAdTrackingEnabled){
		NXPOfferwallDialog instance = new NXPOfferwallDialog();
		Bundle args = new Bundle();
		args.putString(KEY_OFFERWALL_INFO, offerwallInfo);
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putInt(KEY_SCREEN_ORIENTATION, activity.getRequestedOrientation());
		args.putBoolean(KEY_LIMIT_AD_TRACKING_ENABLED, limitAdTrackingEnabled);
		instance.setArguments(args);		
		return instance;
	}	

	@Override
	public View createView() {
		// The WebView must exist before initContent attaches it to the layout. Text zoom is pinned
		// at 100 percent.
		currentWebView = new WebView(getActivity());
		currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);
		currentWebView.getSettings().setTextZoom(100);
		return super.createView();
	}
	
	@Override
	void initContent(Dialog dialog) {
		ToyLog.d( "NXPOfferwallDialog initContent, " + "Dialog dialog : " + dialog);
		// The layout has to be set before the findViewById lookups below, or they return null.
		dialog.setContentView( R.layout.nxp_offerwall_web);

		webViewContainer = (FrameLayout)dialog.findViewById(R.id.webViewContainer);
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		title = (TextView)dialog.findViewById(R.id.title);
		closeButton = dialog.findViewById(R.id.closeBtn);
		backButton = dialog.findViewById(R.id.backBtn);
		progressBar = (ProgressBar)dialog.findViewById(R.id.npcommon_progress_bar);
		
		// Only the id and title are kept. The id goes into the redirect query in getURL, and the
		// title is shown for non-help pages.
		NXPToyOfferwall model = NXJsonUtil.fromObject(getArguments().getString(KEY_OFFERWALL_INFO), NXPToyOfferwall.class);
		offerwallId = model.id;
		offerwallTitle = model.title;
		((ImageButton)backButton).setImageResource(R.drawable.common_webview_question_btn_selector);
		helpPageUrl = getPageServerUrl() + "/offerwall/help";
		currentWebView.addJavascriptInterface(new NXPOfferwallJavaScriptInterface(), "Offerwall");
	}
	
	@Override
	public void onBackPressed(){
		// On contents the dialog closes. On help it reloads a freshly built auth URL instead of
		// going back in WebView history.
		hideProgressbar();
		if(shownPage == PAGE_OFFERWALL_CONTENTS)
			onClose();
		else if(shownPage == PAGE_OFFERWALL_HELP)
			loadURL(getURL());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {		
		// Restores the orientation saved by newInstance.
		getActivity().setRequestedOrientation(getArguments().getInt(KEY_SCREEN_ORIENTATION));
		if(closeListener != null) {
            NXToyCloseResult result = new NXToyCloseResult();
            result.screenName = "offerwall";
            result.requestTag = NXToyRequestTag.ShowOfferwall.getValue();
            closeListener.onClose(result);
        }
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ToyLog.d("NXPOfferwallDialog, onSaveInstanceState");
		// Copies the original orientation into the saved state.
		outState.putInt(KEY_SCREEN_ORIENTATION, getArguments().getInt(KEY_SCREEN_ORIENTATION));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setHeaderButtonClickListener() {
		if(backButton != null)
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button has two roles: from contents it opens help, and from help it
					// behaves like the back key.
					if(shownPage == PAGE_OFFERWALL_CONTENTS)
						loadURL(helpPageUrl);
					else if(shownPage == PAGE_OFFERWALL_HELP)
						onBackPressed();
				}
			});
		
		if(closeButton != null)
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClose();
				}
			});
	}

	@Override
	protected NPWebViewClient getWebViewClient() {
		return new NPWebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url,	Bitmap favicon) {
				// The title is chosen when loading starts, by substring. Any URL containing
				// "<server>/offerwall/help" gets the localized help title, and every other URL
				// gets the offerwall title.
				if(url.contains(helpPageUrl))
					setTitle(NXToyLocaleManager.getInstance().getString(R.string.npres_offerwall_help_view_title));
				else
					setTitle(offerwallTitle);
				
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgressbar();
            	// URLs containing redirect_uri, such as the auth URL from getURL, stop here after
            	// hiding the progress bar, so shownPage and the icon keep their previous values.
            	if(url.contains("redirect_uri")) {
            		return;
			    }
        		backButton.setVisibility(View.VISIBLE);

            	// This match sets the page state that onBackPressed, the header button and
            	// onConfigurationChanged rely on.
            	if(url.contains(helpPageUrl)) {
            		((ImageButton)backButton).setImageResource(R.drawable.common_titlebar_back_btn_selector);
            		shownPage = PAGE_OFFERWALL_HELP;
            	}
            	else {
            		((ImageButton)backButton).setImageResource(R.drawable.common_webview_question_btn_selector);
            		shownPage = PAGE_OFFERWALL_CONTENTS;
            	}
			};
		};
	}

	@Override
	List<Integer> getManagedViewIdList() {
		return Arrays.asList(R.id.closeBtn, R.id.backBtn, R.id.npcommon_progress_bar, R.id.webViewContainer, R.id.title);
	}

	@Override
	protected String getURL() {
		// Builds "<server>/auth?client_id=C&npsn=N&np_token=T&redirect_uri=R". R is the encoded
		// offerwall path with its query, so the redirect target is formed on every call from the
		// current session and preferences.
		NXToyCommonPreferenceController controller = NXToyCommonPreferenceController.getInstance();
		NXToySession session = NXToySessionManager.getInstance().getSession();
        StringBuilder url = new StringBuilder();
        url.append(getPageServerUrl()).append("/auth?");
        url.append("client_id").append("=").append(controller.getServiceClientId()).append("&");
        url.append("npsn").append("=").append(session.getNpsn()).append("&");
        url.append("np_token").append("=").append(session.getNptoken());

        StringBuilder redirectUri = new StringBuilder();
        redirectUri.append("/");
        redirectUri.append("offerwall").append("?");

        redirectUri.append("offerwall_id").append("=").append(offerwallId).append("&");
        // When ad tracking is limited, "0" is sent in place of the advertising id.
        redirectUri.append("adid").append("=").append(getArguments().getBoolean(KEY_LIMIT_AD_TRACKING_ENABLED) ? "0" : controller.getAdvertisingId()).append("&");
        redirectUri.append("language").append("=").append(controller.getLocale()).append("&");
        redirectUri.append("country").append("=").append(controller.getCountry()).append("&");
        redirectUri.append("uuid").append("=").append(controller.getUUID()).append("&");
        redirectUri.append("uuid2").append("=").append(controller.getUUID2());
        
        // Uri.encode turns "/offerwall?offerwall_id=7&adid=..." into
        // "%2Fofferwall%3Fofferwall_id%3D7%26adid%3D...". Its ? & = therefore stay inside one
        // redirect_uri value instead of becoming parameters of the outer URL.
        url.append("&").append("redirect_uri=").append(Uri.encode(redirectUri.toString()));
		// Each call resets the extra header, so every load of this URL carries the current header.
		setExtraHeader(getToyHeader());
		return url.toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reloads whichever page was last recorded, so a rotation keeps the user on help or on
		// contents.
		if(shownPage == PAGE_OFFERWALL_CONTENTS)
			loadURL(getURL());
		else if(shownPage == PAGE_OFFERWALL_HELP)
			loadURL(helpPageUrl);
	}

	public void setCloseListener(NPCloseListener listener) {
        this.closeListener = listener;
    }
	
	private void setTitle(String title){
		// The title view is assigned only in initContent, so a page event before that updates
		// nothing.
		if(this.title != null)
			this.title.setText(title);
	}
}
