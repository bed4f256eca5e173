package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXStringUtil;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyWebShopResult;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * WebShop Dialog
 */
public class NPShopDialog extends NPWebDialogFullScreen {
	
	public static final String TAG = NPShopDialog.class.getSimpleName();

	public static final String KEY_SHOP_ID = "shopid";//shop id
	public static final String KEY_LOCALE_CODE = "nxpLocaleCode";//locale코드.
	public static final String KEY_COUNTRY_CODE = "nxpCountryCode";//국가코드.
	/**
	 * Only URLs that begin with exactly this prefix are intercepted.
	 */
	private static final String NP_COMMON_PREFIX = "webshop://shop.mp.example?";
	private static final String NP_LINKTYPE_URL_SCHEME = "URL_SCHEME";
	private static final String NP_LINKTYPE_META = "META";
	private static final String NP_QUERY_PARAMETER_LINKTYPE = "linktype";
	private static final String NP_QUERY_PARAMETER_LINK = "link";

	private NPListener resultListener;

	private int shopId;
	private String localeCode;
	private String countryCode;

	public static NPShopDialog newInstance(Activity context, int shopid, String localeCode, String countryCode) {
		NPShopDialog dialog = new NPShopDialog();

		Bundle params = new Bundle();
		params.putInt("android:theme", getToyDefaultTheme(context));
		params.putInt(KEY_SHOP_ID, shopid);
		params.putString(KEY_LOCALE_CODE, localeCode);
		params.putString(KEY_COUNTRY_CODE, countryCode);
		dialog.setArguments(params);
		return dialog;
	}

	@Override
	public View createView() {
		Bundle bundle = getArguments();

		// Read before super.createView so that getURL sees them; missing arguments become 0 and
		// "".
		shopId = bundle.getInt(KEY_SHOP_ID, 0);//shopid
		localeCode = bundle.getString(KEY_LOCALE_CODE, "");//locale코드
		countryCode = bundle.getString(KEY_COUNTRY_CODE, "");//국가코드

		return super.createView();
	}


	@Override
	public String getURL() {
		// Besides returning the address, this turns off the wide view port and registers the extra
		// headers: country, locale, session npsn as a decimal string, and service id. Example:
		// shopId 7 gives serverUrl + "?shopId=7&market=GOOGLE".
		currentWebView.getSettings().setUseWideViewPort(false);
        NXPApplicationConfigManager nxpApplicationConfig = NXPApplicationConfigManager.getInstance();
		String serverUrl = nxpApplicationConfig.getServerURL(NXPApplicationConfigInterface.ServerType.WebShop).getUrl();

		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("country", countryCode);//국가코드
		headerMap.put("locale", localeCode);//locale코드
		headerMap.put("npsn", String.valueOf(NXToySessionManager.getInstance().getSession().getNpsn()));
		headerMap.put("svcId", NXToySessionManager.getInstance().getSession().getServiceId());
		setExtraHeader(headerMap);

		return serverUrl + "?shopId=" + shopId + "&market=GOOGLE";
	}

	private void showAlert(String message) {
		new NXPAlertDialog.Builder(getActivity())
				.setMessage(message)
				.show();
	}

	public void setResultListener(NPListener listener) {
		resultListener = listener;
	}
	
	@Override
	public void onDestroy() {
		
		// Empties the container, then stops, blanks, clears the cache of and destroys each web
		// view, and finally clears the list and drops the listener. When the list is null, only
		// the parent's teardown runs.
		if(webViewList != null)
		{
			for (int i = 0; i < webViewList.size(); i++) 
			{
				if(webViewContainer != null) {
					webViewContainer.removeAllViews();
				}
				WebView webView = webViewList.get(i);
	            webView.stopLoading();
	            webView.loadUrl("about:blank");
	            webView.clearCache(true);
	            webView.destroyDrawingCache();
	            webView.removeAllViews();
	            webView.destroy();
			}
			webViewList.clear();
		}
		else {
			super.onDestroy();
			return;
        }
		if(resultListener != null) {
			resultListener = null;
		}
		super.onDestroy();
	}

	@Override
	public WebViewClient getWebViewClient() {

		return new NPWebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ToyLog.d("webshop url:" + url);

				//webshop:// 체크
				if(!url.startsWith(NP_COMMON_PREFIX)){
					return super.shouldOverrideUrlLoading(view, url);
				}

				String linkType = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINKTYPE);
				// Without a linktype, the dialog shows an alert and closes; returning true keeps
				// the WebView from loading the URL.
				if(NXStringUtil.isNull(linkType)) {
					showAlert("Linktype is empty.");
					dismiss();
					return true;
				}

				String link = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINK);

				// The link is opened with a single-top ACTION_VIEW intent, and the dialog is
				// dismissed only if startActivity succeeds. On failure, for example when no
				// activity handles the link, an alert appears and the dialog stays open.
				if(linkType.equals(NP_LINKTYPE_URL_SCHEME)) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						dismiss();
					} catch (Exception e) {
						showAlert("The scheme cannot be called.");
						return true;
					}
				} else if(linkType.equals(NP_LINKTYPE_META)) {
					// The link goes to the listener as result.meta, tagged WebShop, and the dialog
					// closes. Without a listener only an alert is shown. Either way the URL is
					// consumed.
					if(resultListener != null) {
						NXToyWebShopResult result = new NXToyWebShopResult();
						result.result.meta = link;
						result.requestTag = NXToyRequestTag.WebShop.getValue();

						resultListener.onResult(result);
						dismiss();
					} else {
						showAlert("The listener is not registered.");
					}
					return true;
				}
				// Reached by unknown linktype values and by a successful URL_SCHEME launch.
				return super.shouldOverrideUrlLoading(view, url);
			}

		};
	}
}
