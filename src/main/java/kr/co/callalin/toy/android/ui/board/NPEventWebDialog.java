/*
 * Full-screen web dialog that loads an event page URL passed in at creation, adding extra x-toy
 * HTTP headers taken from the current session and locale.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPEventWebDialog extends NPWebDialogFullScreen {

	public final static String TAG = "NPEventWebDialog";

    /**
     * DialogFragment 생성하는 메서드<br/>
     *
     * @param activity  현재 액티비티
     * @param url
     * @return NPEventWebDialog 생성한 WebDialog Object
     */
    public static NPEventWebDialog newInstance(Activity activity, String url) {

        NPEventWebDialog eventWebDialog = new NPEventWebDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString("url", url);
        eventWebDialog.setArguments(args);

        return eventWebDialog;
    }

    /**
     * The header map is rebuilt on every load, so it reflects the session and locale current at
     * the time of the request.
     */
    private Map<String, String> getEventToyExtraHeader() {

    	Map<String, String> toyExtraHeader = new HashMap<String, String>();

        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getActivity());
        final NXToySession session = NXToySessionManager.getInstance().getSession();

    	toyExtraHeader.put("x-toy-npsn", String.valueOf(session.getNpsn()));
		toyExtraHeader.put("x-toy-nptoken", session.getNptoken());
		toyExtraHeader.put("x-toy-npacode", session.getNpaCode());
        toyExtraHeader.put("x-toy-country", localeManager.getCountry().getCountryCode());
        toyExtraHeader.put("x-toy-language", localeManager.getLocale().getLocaleCode());
		// For example "Android_13" on a device whose release string is "13".
		toyExtraHeader.put("x-toy-os", "Android_" + Build.VERSION.RELEASE);

        return toyExtraHeader;
    }

    @Override
    protected void loadURL(String url) {
        // 추가HTTP Header 항목을 설정하여 주소 요청
        currentWebView.loadUrl(url, getEventToyExtraHeader());
    }
}
