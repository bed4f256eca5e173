/*
 * Full-screen web dialog for the customer center. It opens an auth URL carrying the session's npsn
 * and token, which redirects to /cc. After each page finishes loading, it injects a JavaScript
 * object npaInfo that exposes device/game meta info, language and the email address as JSON.
 * initContent fills the account, session, locale and country fields that getURL and these scripts
 * read. Reaching a report-writing page starts a flow that requests read access to external storage
 * and records the outcome in hasFilePermission.
 */
package kr.co.callalin.toy.android.ui.board;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.NXToyVersion;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 고객센터 다이얼로그
 */
public class NPCSDialog extends NPWebDialogFullScreen {

    public static final String TAG = "NPCSDialog";
    /**
     * Argument key for an optional game meta JSON string, which is embedded as gameMetaInfo.
     */
    private static final String KEY_META_DATA = "metaData";
    private NPAccount account;
    private String locale;
    private String country;
    private NXToySession session;

    public static NPCSDialog newInstance(Activity activity, String metaData) {

        NPCSDialog csDialog = new NPCSDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_META_DATA, metaData);
        csDialog.setArguments(args);

        return csDialog;
    }

    @Override
    public void initContent(Dialog dialog) {
        // These fields are assigned before the parent's initContent so that getURL and the page
        // scripts, which read them, see values.
        account = NPAccount.getInstance(getActivity());
        session = NXToySessionManager.getInstance().getSession();
        locale = account.getLocale().getLocaleCode();
        country = account.getCountry().getCountryCode();

        super.initContent(dialog);
    }

    @Override
    public String getURL() {
       
        // Gives "<page server>/auth?client_id=<client
        // id>&npsn=<npsn>&np_token=<token>&redirect_uri=/cc", with the session values inserted as
        // they are.
        String csUrl = String.format("%s/auth?client_id=%s&npsn=%s&np_token=%s&redirect_uri=/cc", getPageServerUrl(), NXToyCommonPreferenceController.getInstance().getServiceClientId(), session.getNpsn(),session.getNptoken() );
        return csUrl;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // JSON object text is also a valid JavaScript object literal, so each function
                // returns a ready object to the page. The script runs after every page load
                // because a new page starts without the previous page's globals.
                String setMetaScript = "javascript:npaInfo = { getInfoData: function() { return " + getMetaInfo() + "; }," +
                        "getAcceptLanguage: function() { return " + getLanguage() + "; }," +
                        "getEmailAddr: function() {return " + getEmailAddress() + "; } " +
                        "}";

                view.loadUrl(setMetaScript);

                // Only for OS release strings starting with "4.", such as "4.4.2", a popImage
                // helper is defined that forwards to window.Android.open.
                if (android.os.Build.VERSION.RELEASE.startsWith("4.")) {
                    String imagePop = "javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }";
                    view.loadUrl(imagePop);
                }

                ToyLog.d("url : " + url);
                // Reaching a report-writing page is what triggers the storage permission flow.
                if(url.contains("cc/report/write?")){
                    requestExternalStoragePermission();
                }

            }

            @Override
            public void checkCanGoBack(WebView view, String url) {
                ToyLog.d("url:" + url);

                // On the customer-center root page, history is cleared so back cannot leave it.
                // Elsewhere, the back button shows if more than one web view is stacked or the
                // current one can go back.
                if (url.equals(getPageServerUrl() + "/cc")) {
                    view.clearHistory();

                    if(backButton != null) {
                        backButton.setVisibility(View.INVISIBLE);
                    }

                } else {
                    if(backButton == null)
                        return;

                    if (webViewList.size() > 1) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        ToyLog.d("view.canGoBack:" + view.canGoBack());

                        if (view.canGoBack()) {
                            backButton.setVisibility(View.VISIBLE);
                        } else {
                            backButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }
        };
    }

    private String getMetaInfo() {
        JSONObject json = new JSONObject();
        // A missing or empty meta argument gives an empty gameMetaInfo object. Meta text that is
        // not valid JSON throws here; the exception is caught, so the earlier keys stay and
        // gameMetaInfo is left out.
        String metaData = getArguments().getString(KEY_META_DATA, "");
        try {
            json.put("language", locale);
            json.put("country", country);
            json.put("os", "Android " + Build.VERSION.RELEASE);
            json.put("device", Build.MODEL);
            json.put("sdk", NXToyVersion.VERSION);

            if (NXStringUtil.isNotNull(metaData)) {
                json.put("gameMetaInfo", new JSONObject(metaData));
            } else {
                json.put("gameMetaInfo", new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private String getEmailAddress() {
        JSONObject json = new JSONObject();
        try {
            // Only email logins expose the account id as emailAddr; every other login type gets an
            // empty string, e.g. {"emailAddr":""}.
            if (account.getLoginType() == NPAccount.LoginTypeEmail) {
                json.put("emailAddr", session.getAccountId());
            } else {
                json.put("emailAddr", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Produces, for example, {"language":"<locale code>","country":"<country code>"} from the
     * values captured in initContent.
     */
    private String getLanguage() {
        JSONObject json = new JSONObject();
        try {
            json.put("language", locale);
            json.put("country", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }


    private void requestExternalStoragePermission(){
        final Activity activity = getActivity();
        if(activity == null){
            ToyLog.d("activity is null!!");
            return;
        }
        final NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // If the permission is not declared in the manifest, the flag is false. If it is already
        // granted, the flag is true. Otherwise a confirm dialog is shown, and its callback
        // requests the permission with request code 100002 whatever the dialog's result was; the
        // grant outcome then sets the flag.
        if(permissionManager.isPermissionFromManifest(activity, permissions[0])){
            if(permissionManager.checkGrantedPermission(activity, permissions[0])){
                hasFilePermission = true;
                return;
            }
            NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity);
            String title = localeManager.getString(R.string.npres_runtime_permission_title);
            String message = localeManager.getString(R.string.npres_storage_permission_alert_message_for_cs);
            NXPPolicyManager.getInstance().showPermissionConfirmDialog(activity, title, message, "", new NPListener() {
                @Override
                public void onResult(NXToyResult nxToyResult) {
                    permissionManager.requestPermissionsWithoutExplanation(activity, permissions, 100002, new NXRuntimePermissionListener() {
                        @Override
                        public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                            if(NXRuntimePermissionManager.isGrantsAllPermission(grantResults)){
                                ToyLog.d("Has External Storage");
                                hasFilePermission = true;
                            }else{
                                hasFilePermission = false;
                            }
                        }
                    });
                }
            });
        }else{
            hasFilePermission = false;
        }

    }

    @Override
    public void loadURL(String url) {
        // Loads every URL with the shared toy headers from the parent class.
        currentWebView.loadUrl(url, getToyHeader());
    }
}
