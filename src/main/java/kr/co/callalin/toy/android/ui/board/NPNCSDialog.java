/*
 * Shows a titled web dialog whose page address is built from its arguments, and posts images
 * picked in that page to an upload server. newInstance stores the theme, title, base url and an
 * optional JSON string in the argument bundle. initContent runs the parent setup and then initUrl,
 * which turns those arguments into ncsUrl, the value getURL returns. uploadImage sends the file as
 * a multipart POST on a background task and, when the reply describes the stored file, loads a
 * javascript: URL into currentWebView that adds the file to the page. The custom WebViewClient
 * injects a script bridge on 4.4 releases and shows or hides the back button depending on the
 * page.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.callalin.core.util.NXStringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.network.NXHttpURLRequestResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NCS 관련 Dialog
 */
public class NPNCSDialog extends NPWebDialogTitleBar {


	public static final String TAG = NPNCSDialog.class.getSimpleName();
	private String ncsUrl = "";
	/**
	 * Argument key for the optional JSON string; initUrl reads its "questionInfos" list.
	 */
	private final static String KEY_EXTRA_DATA = "jsonParams";
	/** System property that points the image upload at another support server. */
	public static final String UPLOAD_URL_PROPERTY = "kr.co.callalin.support.upload";

	/**
	 * Only fills the argument bundle; the address itself is composed later, in initUrl, once the
	 * arguments are attached.
	 */
	public static NPNCSDialog newInstance(Activity context, String title, String url, String jsonParams) {
		NPNCSDialog ncsDialog = new NPNCSDialog();

		Bundle params = new Bundle();
		params.putInt("android:theme", getToyDefaultTheme(context));
		params.putString("title", title);
		params.putString("url", url);
		params.putString(KEY_EXTRA_DATA, jsonParams);
		ncsDialog.setArguments(params);
		return ncsDialog;
	}

	public void initUrl() {
		String jsonString = getArguments().getString(KEY_EXTRA_DATA);

		StringBuilder url = new StringBuilder();
		url.append(getArguments().getString("url", ""));

		if(NXStringUtil.isNotNull(jsonString)){
			Gson gson = new Gson();
			Map extraData = gson.fromJson(jsonString, Map.class);

			// When the key is absent, list is null, so only P1 and P2 are added.
			List list = (List)extraData.get("questionInfos");

			// The device parameters are appended only when JSON is present; they start the query
			// unless the base url already has one.
			url.append(url.indexOf("?") < 0 ? "?" : "&").append("P1=").append(Build.MODEL).append("&P2=").append("Android+").append("OS").append(Build.VERSION.RELEASE);

			if(list != null) {
				for (int i = 0 ; i < list.size() ; i++) {
					url.append("&").append("P").append(i + 3).append("=");
					try {
						// If encoding fails, the "Pn=" key stays in the url with an empty value.
						url.append(URLEncoder.encode((String)list.get(i), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// ncsUrl stays "" until this runs, so getURL returns an empty address before initContent.
		ncsUrl = url.toString();
	}

	@Override
	public void initContent(Dialog dialog) {
		super.initContent(dialog);

		initUrl();
	}

	@Override
	public String getURL() {
		return ncsUrl;
	}

	@Override
	protected void uploadImage(Uri uri) {
		// The file is resolved on the calling thread and captured by the background task.
		final File file = NXFileUtil.uriToFile(getActivity(), uri);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... voids) {
				// Every failure path returns this empty string, and onPostExecute then loads
				// nothing.
				String resultString = "";
				if (file.exists()) {
					URL url = null;
					try {
						// When the system property is set, it replaces the default upload
						// endpoint.
						url = new URL(System.getProperty(UPLOAD_URL_PROPERTY, "https://support.example/Common/FileUploadPost"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("POST");
					} catch (IOException e) {
						e.printStackTrace();
						return resultString;
					}

					// The boundary named in the Content-Type header must match the delimiters in
					// the body: firstBoundary opens the single part, and lastBoundary, with its
					// trailing "--", ends the message.
					String boundaryString = "*******boundary*******";
					String firstBoundary = "--" + boundaryString + "\r\n";
					String lastBoundary = "--" + boundaryString + "--";

					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);
					connection.setRequestProperty("Accept", "*/*");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);

					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(connection.getOutputStream());
						dos.writeBytes(firstBoundary);
						// Sends the part under the form field "saveFile", with the file's own
						// name.
						dos.writeBytes("Content-Disposition: form-data; name=\"saveFile\"; filename=\"" + file.getName() + "\"\r\n");
						dos.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName()));
						dos.writeBytes("\r\n");
						dos.writeBytes("Content-Transfer-Encoding: binary");
						dos.writeBytes("\r\n");
						// The empty line (a second CRLF) ends the part headers; the raw file bytes
						// follow directly.
						dos.writeBytes("\r\n");
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
						connection.disconnect();
						return resultString;
					}

					// The same 64 KB size is used for the file copy and for reading the response.
					int bufferSize = 65535;
					int length = 0;
					byte[] buffer = new byte[bufferSize];
					// Copies the file in chunks, then writes CRLF and the closing delimiter. If
					// reading fails midway, the request still goes out and the response code
					// decides the outcome.
					try (FileInputStream bis = new FileInputStream(file)) {
						while ((length = bis.read(buffer)) != -1) {
							dos.write(buffer, 0, length);
						}
						dos.writeBytes("\r\n");
						dos.writeBytes(lastBoundary);
						dos.writeBytes("\r\n");

						dos.flush();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Stays 0 when the status cannot be read, which skips the success branch.
					int responseCode = 0;
					try {
						responseCode = connection.getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (responseCode == HttpURLConnection.HTTP_OK) {
						NXHttpURLRequestResult result = new NXHttpURLRequestResult();
						result.responseHeaders = connection.getHeaderFields();
						InputStream in = null;

						// Collects the whole response body in memory; a read error keeps whatever
						// was read before it.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] innerBuffer = new byte[bufferSize];
						try {
							in = new BufferedInputStream(connection.getInputStream());

							while(true) {
								int read = in.read(innerBuffer);

								if (read == -1) {
									break;
								}

								baos.write(innerBuffer, 0, read);
							}
						} catch (IOException e) {
							e.printStackTrace();

						}

						result.bytes = baos.toByteArray();
						// Decodes the bytes with the platform default charset.
						String resultBodyString = new String(result.bytes, 0, result.bytes.length);
						try {
							if (in != null) {
								in.close();
							}
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The zero and empty defaults mean "not found". The expected reply is
						// {"File":{"ID":int,"Size":int,"Name":string}}; if "File" is missing or is
						// not an object, the defaults remain.
						int fileId = 0; // key :  파일 아이디
						int fileSize = 0; // key : 파일 사이즈
						String fileName = ""; // key : 파일 이름
						try {
							JSONObject resultBody = new JSONObject(resultBodyString);
							Object fileObject = resultBody.get("File");
							if(fileObject instanceof JSONObject) {
								JSONObject fileJSONObject = (JSONObject)fileObject;
								fileId =  (int) fileJSONObject.get("ID");
								fileSize = (int) fileJSONObject.get("Size");
								fileName = (String) fileJSONObject.get("Name");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Needs all three values. The script appends a list item to the element
						// whose id is tagId: a delete button that carries the size in
						// data-file-totalsize and the id as its value, followed by the file name
						// passed through escapeHtmlText.
						if(fileId != 0 && fileSize != 0 && NXStringUtil.isNotNull(fileName)) {
							resultString = "javascript:$(\"#" + tagId + "\").append(\"<li><button type='button' onclick='deleteFile(this)' class='btn_delete' data-file-totalsize='" + fileSize + "' value='" + fileId + "'>\uD30C\uC77C \uC0AD\uC81C</button>" + escapeHtmlText(fileName) + "</li>\")";
						}
					}

					try {
						// The output stream is closed only after the response has been read, and
						// the connection is released last.
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					connection.disconnect();
				}

				return resultString;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if(NXStringUtil.isNotNull(result)) {
					// Runs the built script in the current page on the UI thread.
					currentWebView.loadUrl(result);
				}
			}
		}.execute();
	}

	@Override
	public WebViewClient getWebViewClient() {

		return new NPWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// After each page load on releases starting with "4.4", defines
				// toyClientJS.popImage so that it forwards to window.Android.open.
				if (Build.VERSION.RELEASE.startsWith("4.4")) {
					// 4.4
					view.loadUrl("javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }");
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void checkCanGoBack(WebView view, String url) {
				// On the page server's "/cc" page, history is cleared and the back button hidden,
				// so that page acts as the root. Elsewhere the button is shown only when the view
				// can go back; otherwise it is left as it is.
				if(url.equals(getPageServerUrl() + "/cc")){
					view.clearHistory();
					if(backButton != null) {
						backButton.setVisibility(View.INVISIBLE);
					}
				}else {
					if (view.canGoBack()) {
						if(backButton != null) {
							backButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}
}
