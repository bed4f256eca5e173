/*
 * Keeps the WebView's file callback between the chooser request and its result. onShowFileChooser
 * stores the callback and starts the chooser from the activity given at construction. The
 * activity's result comes back through that activity, so its owner reads the stored callback with
 * getFilePathCallback to answer it, and can replace or clear it with setFilePathCallback.
 * uploadMessage is only held and handed out through its getter and setter.
 */
package kr.co.callalin.mdev.android.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A chrome client with a file chooser: a page's file input opens the system's chooser with request
 * code 1, and the activity result, handed back by the page's owner, goes to the kept callback.
 */
public class NXWebChromeClient extends WebChromeClient {

    private static final int REQUEST_FILE_CHOOSER_CODE = 1;

    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public NXWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    protected void showFileSelector() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_FILE_CHOOSER_CODE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A callback that was never answered gets null, which the WebView takes as a cancelled
        // pick, before it is replaced by the new one.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        showFileSelector();
        // Returning true tells the WebView that this client shows the chooser and will answer the
        // callback.
        return true;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }
}
