/*
 * Shows a web page in a dialog that fills the window, and keeps a stack of WebViews so that pages
 * which open new windows can be shown and closed. createView has the subclass build its layout
 * around a first WebView in initContent, configures that view, then loads the URL from getURL as a
 * POST, a GET with extra headers or a plain GET. Each window a script opens gets a new WebView
 * that is pushed onto webViewList and shown alone in webViewContainer; back or a script close pops
 * it and shows the window below. File picks from the page, whether from a file input or from the
 * Android.open gallery bridge, come back through a result callback registered per request code,
 * which hands the chosen file to the page.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.util.NXPUIBackupUtil;

abstract public class NPWebDialogBase extends NPDialogBase {
    public static final String TAG = "NPWebDialogBase";

    /**
     * Argument keys that the subclasses' newInstance methods write and that their getURL and
     * initContent read back.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";

    /**
     * Client of the most recently initialised WebView. closeWindow casts it to NPWebViewClient, so
     * getWebViewClient overrides must return that type.
     */
    protected WebViewClient webViewClient;
    /**
     * The WebView on top of webViewList and the one shown. Subclasses must assign it before the
     * base createView runs, because initContent, initWebView and loadURL use it directly.
     */
    protected WebView currentWebView;
    protected FrameLayout webViewContainer;

    protected ProgressBar progressBar;
    protected View closeButton;
    protected NXToyLocaleManager localeManager;
    protected NXWebChromeClient webChromeClient;
    protected View backButton;
    /**
     * True by default; when false, every file or gallery request only shows the permission toast.
     */
    protected boolean hasFilePermission = true;
    /**
     * Window stack: index 0 is the first page and the last entry is currentWebView. It is created
     * in createView, so onDestroy checks it for null.
     */
    protected ArrayList<WebView> webViewList;

    /**
     * Set by onReceivedError; once set, onPageFinished no longer makes the finished page's view
     * visible.
     */
    private boolean webViewErrorFlag;
    private Map<String, String> extraHeader;
    /**
     * When present, loadURL sends it as a UTF-8 POST body and does not send extraHeader.
     */
    private String postData;
    /**
     * Filled in createView from getURL. The base getURL returns this field, so it is still null
     * there unless a subclass overrides getURL, as both subclasses do.
     */
    private String url;

    /**
     * 자식 클래스에서 반드시 구현해야하는 함수 <br>
     * 자식 클래스에서 보여지게 될 layout을 지정한다.
     *
     * @param dialog
     */

    abstract void initContent(Dialog dialog);

    /**
     * IDs of the views whose state onConfigurationChanged backs up before initContent rebuilds the
     * layout and restores afterwards; a null or empty list turns that rebuild off.
     */
    abstract List<Integer> getManagedViewIdList();


    @Override
    public View createView() {
        Dialog dialog = getDialog();

        // Created before initWebView runs, because initWebView pushes the first WebView onto this
        // list.
        webViewList = new ArrayList<>();

        localeManager = NXToyLocaleManager.getInstance();

        // initContent puts currentWebView into the new layout and finds the buttons; initWebView
        // then configures that same view and sets its clients before loadURL uses them.
        initContent(dialog);
        initWebView(currentWebView);

        url = getURL();
        loadURL(url);

        // Stretches the dialog to the full screen in both directions; this is skipped when the
        // dialog has no window.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Bound after initContent so the listeners attach to the buttons it just looked up.
        setHeaderButtonClickListener();
        return getView();
    }

    /**
     * Back goes to onBackPressed and close to onClose. This runs again after a configuration
     * change, because setContentView in initContent creates new button views.
     */
    protected void setHeaderButtonClickListener() {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }
    }

    /**
     * Reads the base URL of the Page server from the shared application config.
     */
    protected String getPageServerUrl() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
    }


    /**
     * Cases are tried in order: history in the current window goes back one page; otherwise an
     * open popup is closed, showing its opener; only the first window with no history lets the
     * dialog handle back. Example: after a popup navigates once, the first back stays in the
     * popup, the second closes it and the third reaches super.
     */
    @Override
    public void onBackPressed() {
        hideProgressbar();
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else if (webViewList.size() > 1) {
            closeWindow();
        } else {
            webViewList.clear();
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // createView may not have run; in that case only the parent teardown happens.
        if (webViewList == null) {
            super.onDestroy();
            return;
        }
        for (int i = 0; i < webViewList.size(); i++) {
            // Detaches the WebViews from the container before they are destroyed; repeating it on
            // later passes changes nothing.
            if (webViewContainer != null) {
                webViewContainer.removeAllViews();
            }
            WebView webView = webViewList.get(i);
            webView.stopLoading();
            // Each WebView in the stack is blanked, its cache cleared and the view destroyed, then
            // the list is emptied.
            webView.loadUrl("about:blank");
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.removeAllViews();
            webView.destroy();
        }
        webViewList.clear();
        super.onDestroy();
    }

    protected void hideProgressbar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void showProgressbar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setPostData(String data) {
        postData = data;
    }

    public void setExtraHeader(Map<String, String> extraHeader) {
        this.extraHeader = extraHeader;
    }

    /**
     * A POST body takes priority and is sent without extraHeader; without one, extraHeader is sent
     * when set, otherwise a plain GET. Only currentWebView loads.
     */
    protected void loadURL(String url) {
        if (NXStringUtil.isNotNull(postData)) {
            currentWebView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
        } else {
            if (extraHeader != null) {
                currentWebView.loadUrl(url, extraHeader);
            } else {
                currentWebView.loadUrl(url);
            }
        }
    }

    protected String getURL() {
        return url;
    }

    /**
     * Dismisses the whole dialog, however many windows are open.
     */
    protected void onClose() {
        ToyLog.d(getClass().getSimpleName() + " is dismiss");
        dismiss();
    }

    /**
     * Called by initWebView once per WebView, so each window gets its own client. Overrides must
     * return an NPWebViewClient, because closeWindow casts to it.
     */
    protected WebViewClient getWebViewClient() {
        return new NPWebViewClient();
    }

    /**
     * Locale code with underscores turned into hyphens, so ko_KR is sent as ko-KR, plus the stored
     * service client id.
     */
    protected Map<String, String> getToyHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("x-toy-locale", NXToyLocaleManager.getInstance().getLocale().getLocaleCode().replace("_", "-"));
        header.put("x-toy-client-id", NXToyCommonPreferenceController.getInstance().getServiceClientId());
        return header;
    }

    /**
     * Runs for the first WebView and for each popup. Every view gets its own chrome client and web
     * client, and the gallery bridge under the name Android, then becomes the new top of the
     * stack. The webChromeClient field then points to the newest window's client.
     */
    private void initWebView(WebView webView) {
        webChromeClient = new NPChromeClient(getActivity());
        // Caching is off. Script may open windows, and with multiple-window support on, window
        // opens go to onCreateWindow.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webViewClient = getWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.addJavascriptInterface(new NPWebViewJavaScriptInterface(), "Android");
        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        // Lays pages out at their declared viewport width and zooms out so the page fits the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webViewList.add(webView);
        currentWebView = webView;
    }


    /**
     * Pops the top WebView, tears it down and puts the window below back into the container.
     * onBackPressed calls it only when more than one window is open.
     */
    protected void closeWindow() {
        try {
            // currentWebView still refers to the removed view, so the teardown below acts on the
            // popup and not on its opener.
            webViewList.remove(webViewList.size() - 1);
            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            currentWebView.clearCache(true);
            currentWebView.destroyDrawingCache();
            currentWebView.removeAllViews();
            webViewContainer.removeView(currentWebView);
            currentWebView.destroy();
            // The opener was taken out of the container in onCreateWindow, so it is added again
            // here.
            currentWebView = webViewList.get(webViewList.size() - 1);
            webViewContainer.addView(currentWebView);
            ((NPWebViewClient) webViewClient).checkCanGoBack(currentWebView, "");
            hideProgressbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 오리엔테이션 변경시, 자식 클래스에서 기존 값을 유지하기 위해 ViewData정보를 유지시키고 init시 해당 값을 가져와서 반영한다.
     * 이를 통해, 자식 클래스에서 Configuration에 따른 layout전환시 generic code를 구현할 수 있다.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();

        if (null == dialog) {
            return;
        }
        List<Integer> viewGroupList = getManagedViewIdList();

        if (null == viewGroupList || 0 == viewGroupList.size()) {
            return;
        }

        // currentWebView must lose its old parent, because initContent adds it to the new layout
        // and a view can have only one parent.
        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
        }

        // State is read from the old views before initContent replaces the layout, then written
        // into the new views with the same IDs.
        List<NXPUIBackupUtil.ViewData> viewList = NXPUIBackupUtil.backupViewDataFromDialog(dialog, viewGroupList);

        initContent(dialog);

        NXPUIBackupUtil.restoreViewDataToDialog(dialog, viewList);
        setHeaderButtonClickListener();
    }


    /**
     * Stores the target element id for uploadImage and registers the result handler before opening
     * an image picker on the activity; the result comes back under REQUEST_GALLERY_CODE.
     */
    private void callGallery(String tagId) {
        if (hasFilePermission) {
            this.tagId = tagId;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_PICK);
            i.setType("image/*");
            registerFileInputResult(REQUEST_GALLERY_CODE);
            getActivity().startActivityForResult(Intent.createChooser(i, "Select Image"), REQUEST_GALLERY_CODE);
        } else {
            showPermissionDenyMsgToast();
        }
    }


    /**
     * Id of the page element that receives the picked image markup; set by callGallery and read by
     * uploadImage.
     */
    protected String tagId;
    /**
     * The two request codes tell gallery picks apart from page file-input picks in the shared
     * result callback.
     */
    private final static int REQUEST_GALLERY_CODE = 10002;
    private final static int REQUEST_FILE_CHOOSER_CODE = 1;


    /**
     * The toast reads "[storage group name] message", built from two localized strings.
     */
    private void showPermissionDenyMsgToast() {
        String format = String.format("[%s] %s", localeManager.getString(R.string.npres_runtime_permission_group_storage), localeManager.getString(R.string.npres_runtime_permission_message_after));
        Toast.makeText(getActivity(), format, Toast.LENGTH_SHORT).show();
    }

    /**
     * Page scripts reach this object as Android, so Android.open(id) starts a gallery pick for the
     * element with that id.
     */
    public class NPWebViewJavaScriptInterface {


        /**
         * Page script calls this on a WebView thread, not on the main thread.
         */
        @JavascriptInterface
        public void open(final String tagId) {
            callGallery(tagId);
        }
    }

    /**
     * Turns the content URI into a file, then reads it on a background thread with fileToString.
     * It builds a javascript: URL that fills the tagged element with two hidden inputs, one
     * holding the file contents and one the escaped file name, and then calls the page's addImage.
     */
    protected void uploadImage(Uri uri) {
        final File file = NXFileUtil.uriToFile(getActivity(), uri);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String image = NXFileUtil.fileToString(file);
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:$(\"#" + tagId + "\").html(\"<input id='image' name='image_base64' type='text' style='display:none !important;' value='" + image + "' /> " +
                        "<input id='image-name' name='image_name' type='text' style='display:none !important;' value='" + escapeHtmlText(file.getName()) + "' />\");");
                // Relies on the page defining the $ and addImage functions.
                sb.append("addImage($('#image-name'));");
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String js) {
                super.onPostExecute(js);
                // Runs on the main thread; loading a javascript: URL runs the script in the
                // current page.
                currentWebView.loadUrl(js);
            }
        }.execute();
    }

    /**
     * Replaces the five HTML special characters with entities, and turns control characters,
     * backslash, percent and U+2028/U+2029 into decimal entities so they cannot break the quoted
     * script or URL around them. Example: a'b\c.png becomes a&#39;b&#92;c.png.
     */
    protected static String escapeHtmlText(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:
                    if (c < 0x20 || c == '\\' || c == '%' || c == '\u2028' || c == '\u2029') {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the back button and progress bar in step with page loads in every window.
     */
    public class NPWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (backButton != null) {
                // Hidden while a page loads; onPageFinished decides its visibility again.
                backButton.setVisibility(View.INVISIBLE);
            }
            // The progress bar is shown only while the host activity is alive and not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                showProgressbar();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            checkCanGoBack(view, url);
            hideProgressbar();
            if (!webViewErrorFlag) view.setVisibility(View.VISIBLE);
        }


        /**
         * http and https URLs stay in the WebView. Any other scheme, such as tel:, is passed to
         * the system as ACTION_VIEW, and the load is cancelled even when no app takes it and the
         * exception is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http")) {
                return false;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            } catch (Exception e) {
                ToyLog.d("" + e.getMessage());
            }
            return true;
        }

        /**
         * Connect, host-lookup and unknown errors show the localized network toast; any other
         * error shows an alert with the description, and its confirm button dismisses the whole
         * dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("WebViewERROR", "errorCode " + errorCode + " description " + description + " url " + failingUrl);
            webViewErrorFlag = true;
            String errorText = getWebViewClientErrorText(errorCode);
            if (NXStringUtil.isNotNull(errorText)) {
                Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
            } else {
                new NXPAlertDialog.Builder(getActivity())
                        .setMessage(description)
                        .setPositiveButton(localeManager.getString(R.string.confirm), new NXClickListener() {
                            @Override
                            protected void onSwallowClick(View v) {
                                dismiss();
                            }
                        })
                        .create().show();
            }
        }

        /**
         * The button shows when a popup is open or the given view has history; url is not used.
         */
        public void checkCanGoBack(WebView view, String url) {
            if (backButton == null) {
                return;
            }

            if (webViewList.size() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else if (view.canGoBack()) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * An empty string for all other codes makes onReceivedError show an alert instead of a toast.
     */
    private String getWebViewClientErrorText(int errorCode) {

        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_UNKNOWN:
                return localeManager.getString(R.string.npres_check_network);
            default:
                return "";
        }
    }

    /**
     * One instance per WebView, created in initWebView.
     */
    public class NPChromeClient extends NXWebChromeClient {
        public NPChromeClient(Activity activity) {
            super(activity);
        }

        /**
         * Handles a window opened by script. The opener leaves the container but stays in
         * webViewList, and the new view becomes the top of the stack and currentWebView. It is
         * handed back through WebViewTransport, and sendToTarget completes the open. If any step
         * fails, returning false means the page gets no window.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            try {
                webViewContainer.removeAllViews();
                webViewContainer.setVisibility(View.VISIBLE);

                WebView newWebView = new WebView(NPWebDialogBase.this.getActivity());
                initWebView(newWebView);

                newWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webViewContainer.addView(newWebView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Pops the top of the stack, whichever window is passed in.
         */
        @Override
        public void onCloseWindow(WebView window) {
            ToyLog.d("============onCloseWindow================");
            closeWindow();
        }

        /**
         * Registered before the selector opens so that the activity result reaches
         * registerFileInputResult.
         */
        @Override
        protected void showFileSelector() {
            if (hasFilePermission) {
                // The answer goes to this client, whose page asked, and not to the newest window's.
                webChromeClient = this;
                registerFileInputResult(REQUEST_FILE_CHOOSER_CODE);
                super.showFileSelector();
            } else {
                showPermissionDenyMsgToast();
            }
        }

        /**
         * File input request on API 21 and later. When permission is denied, returning false
         * leaves the request unhandled.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (hasFilePermission) {
                registerFileInputResult(REQUEST_FILE_CHOOSER_CODE);
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            } else {
                showPermissionDenyMsgToast();
                return false;
            }
        }

        /**
         * On 4.x releases alerts use the app's own dialog; both the button and cancelling confirm
         * the result so the waiting page script resumes. Other versions use the parent handling.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (Build.VERSION.RELEASE.startsWith("4.")) {
                new NXPAlertDialog.Builder(NPWebDialogBase.this.getActivity())
                        .setMessage(message)
                        .setPositiveButton(localeManager.getString(R.string.yes), new NXClickListener() {
                            @Override
                            protected void onSwallowClick(View v) {
                                result.confirm();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.confirm();

                            }
                        })
                        .create()
                        .show();
                return true;
            } else {
                return super.onJsAlert(view, url, message, result);
            }
        }

        /**
         * Yes confirms the result (true in the page), while No or cancelling cancels it (false).
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (Build.VERSION.RELEASE.startsWith("4.")) {
                new NXPAlertDialog.Builder(NPWebDialogBase.this.getActivity())
                        .setMessage(message)
                        .setPositiveButton(localeManager.getString(R.string.yes), new NXClickListener() {
                            @Override
                            protected void onSwallowClick(View v) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(localeManager.getString(R.string.no), new NXClickListener() {
                            @Override
                            protected void onSwallowClick(View v) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            } else {
                return super.onJsConfirm(view, url, message, result);
            }
        }

    }


    /**
     * Registers one callback for the request code. On API 21 and later, file-chooser results go to
     * the Uri[] callback. Earlier file-chooser results, and gallery results on every version, are
     * handled only when the result is RESULT_OK.
     */
    private void registerFileInputResult(int requestCode) {
        NPActivityResultManager.getInstance().registerActivityResultCallback(requestCode, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Gallery results skip this branch on every version so they reach uploadImage
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode != REQUEST_GALLERY_CODE) {
                    if (requestCode == REQUEST_FILE_CHOOSER_CODE && webChromeClient.getFilePathCallback() != null) {
                        // Stays null on cancel or missing data, and null is still delivered so the
                        // page learns nothing was picked and its callback is cleared for the next
                        // file input.
                        Uri[] results = null;
                        // Check that the response is a good one
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                        if (webChromeClient.getFilePathCallback() == null) {
                            return;
                        }
                        webChromeClient.getFilePathCallback().onReceiveValue(results);
                        webChromeClient.setFilePathCallback(null);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == REQUEST_FILE_CHOOSER_CODE) {
                        if (webChromeClient.getUploadMessage() == null) return;
                        Uri resultData = null;
                        if (data != null && resultCode == Activity.RESULT_OK) {
                            resultData = data.getData();
                        }
                        webChromeClient.getUploadMessage().onReceiveValue(resultData);
                        webChromeClient.setUploadMessage(null);
                    } else if (requestCode == REQUEST_GALLERY_CODE) {
                        Uri uri = null;
                        if (data != null && resultCode == Activity.RESULT_OK) {
                            uri = data.getData();
                        }
                        if (uri == null) return;
                        uploadImage(uri);
                    } else {
                        if (webChromeClient.getUploadMessage() == null) return;
                        webChromeClient.getUploadMessage().onReceiveValue(null);
                        webChromeClient.setUploadMessage(null);
                    }
                }
            }
        });
    }


}
