/*
 * Full-screen web dialog for the forum. It opens an auth URL with the session's npsn and token
 * that redirects to a given forum, or to the forum root when no id was passed. Each loaded page
 * gets an npaInfo script exposing OS, device and SDK info. The back button is managed against the
 * landing address that initContent computes.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.NXToyVersion;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import org.json.JSONException;
import org.json.JSONObject;

public class NPForumDialog extends NPWebDialogFullScreen {

    public final static String TAG = "NPForumDialog";
    /**
     * -1 is the value meaning "no specific forum"; both newInstance callers and initContent use
     * it.
     */
    private final static String KEY_FORUM_ID = "forumId";
    private int forumId;
    private String forumURLPrefix;

    /**
     * DialogFragment 생성하는 메서드<br/>
     *
     * @param activity  현재 액티비티
     * @param forumId
     * @return NPForumDialog 생성한 WebDialog Object
     */
    public static NPForumDialog newInstance(Activity activity, int forumId) {

        NPForumDialog forumDialog = new NPForumDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putInt(KEY_FORUM_ID, forumId);
        forumDialog.setArguments(args);

        return forumDialog;
    }

    /**
     * 웹뷰 초기 작업을 수행하는 메서드
     *
     * @param dialog 현재 다이얼로그
     */
    @Override
    public void initContent(Dialog dialog) {

        // The id is read before the parent's initContent, and the landing address is computed
        // after it.
        forumId = getArguments().getInt(KEY_FORUM_ID, -1);

        super.initContent(dialog);


        if (forumId != -1) {
            // Example: id 7 gives "<page server>/forum/7"; with -1 the landing page is "<page
            // server>/forum".
            forumURLPrefix = getPageServerUrl() + "/forum/" + forumId;
        } else {
            forumURLPrefix = getPageServerUrl() + "/forum";
        }
    }

    @Override
    protected String getURL() {
        final NXToySession session = NXToySessionManager.getInstance().getSession();
        StringBuilder builder = new StringBuilder();
        builder.append(getPageServerUrl());
        builder.append("/auth?");
        builder.append("client_id=");
        builder.append(NXToyCommonPreferenceController.getInstance().getServiceClientId());
        builder.append("&npsn=");
        builder.append(session.getNpsn());
        builder.append("&np_token=");
        builder.append(session.getNptoken());
        builder.append("&redirect_uri=/forum");

        // Example: id 7 makes the redirect "/forum/7"; with -1 it stays "/forum".
        if (forumId != -1) {
            builder.append("/");
            builder.append(forumId);
        }

        return builder.toString();
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Unlike the customer-center dialog, only getInfoData is defined, with no language
                // or email functions.
                String setMetaScript = "javascript:npaInfo = { getInfoData: function() { return " + getMetaInfo() + "; } }";
                view.loadUrl(setMetaScript);
            }

            @Override
            public void checkCanGoBack(WebView view, String url) {

                // The exact landing address clears the history and hides back. On other pages the
                // button is made visible when the view can go back; otherwise its visibility is
                // left as it was.
                if (url.equals(forumURLPrefix)) {
                    // 포럼 첫 페이지에서는 히스토리를 지우고 뒤로가기 버튼을 감춘다.
                    view.clearHistory();

                    if(backButton != null) {
                        backButton.setVisibility(View.INVISIBLE);
                    }

                } else {
                    //뒤로 갈수 있을 경우
                    if (view.canGoBack() && backButton != null) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Carries only OS release, device model and SDK version, with no locale or game meta.
     */
    private String getMetaInfo() {
        JSONObject json = new JSONObject();

        try {
            json.put("os", "Android " + android.os.Build.VERSION.RELEASE);
            json.put("device", Build.MODEL);
            json.put("sdk", NXToyVersion.VERSION);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public void loadURL(String url) {
        // Loads every URL with the shared toy headers from the parent class.
        currentWebView.loadUrl(url, getToyHeader());
    }
}
