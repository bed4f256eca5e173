/*
 * Drives the SDK's web dialogs inside a DialogHost activity under Robolectric, checking the URL
 * and headers each dialog loads and how it reacts to page events. Each test builds a dialog and
 * shows it through show(), which idles the main looper so the fragment's dialog exists. It then
 * plays the page's part by calling the WebViewClient and WebChromeClient that the shadow WebView
 * recorded, through web(), finish() and pressBack(). Answers from dialog listeners collect in the
 * shared results list. setUp signs a user in and sets the client id, locale and country that the
 * expected URLs and headers are built from.
 */
package kr.co.callalin.toy.android.ui.board;

import static kr.co.callalin.toy.android.ui.board.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyWebShopResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import signin.ToySignIn;
import supportserver.SupportServer;

/**
 * The web dialogs, each shown in an app's activity as an app shows them. Robolectric's WebView
 * records what would be loaded; the tests play the page's part through its clients.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    /**
     * Base address the page-server dialogs are expected to load from; expected URLs append a path
     * and query to it.
     */
    private static final String PAGE = "https://page.example.com";

    /**
     * Robolectric's application, used for sign-in, the content resolver that serves picked images,
     * and the app's own package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every listener in these tests adds to this list, so assertions can count answers; JUnit
     * makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    /**
     * Kept so the rotation test can push a configuration change through the activity's lifecycle.
     */
    private ActivityController<DialogHost> controller;
    private DialogHost activity;
    private NXToySession session;

    /**
     * Signs in before the session manager is initialized, so the session read afterwards holds
     * that login; its npsn and token build the expected auth URLs, and its email shows up in the
     * help-center script.
     */
    @Before
    public void setUp() {
        ToySignIn.signIn(app, NXToyLoginType.LoginTypeEmail, "player@example.com");
        NXToySessionManager.getInstance().initialize(app);
        session = NXToySessionManager.getInstance().getSession();
        NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();
        // All three values reach the dialogs: the client id as client_id and x-toy-client-id, the
        // locale en_US as header value en-US, and the country as US.
        prefs.setServiceClientId("svc-client");
        prefs.setLocale("en_US");
        prefs.setCountry("US");
        // setup() takes the activity through create, start and resume, so it can host dialog
        // fragments.
        controller = Robolectric.buildActivity(DialogHost.class).setup();
        activity = controller.get();
    }

    @Test
    public void pageServerDialogsLoadTheirPagesWithTheToyHeaders() {
        NPNoticeDialog notice = show(NPNoticeDialog.newInstance(activity));
        // A page-server dialog adds only the client id to its path, e.g. PAGE plus
        // /notice?client_id=svc-client.
        assertEquals(PAGE + "/notice?client_id=svc-client", web(notice).getLastLoadedUrl());
        Map<String, String> headers = web(notice).getLastAdditionalHttpHeaders();
        // The locale set as en_US is expected with a hyphen in this header.
        assertEquals("en-US", headers.get("x-toy-locale"));
        assertEquals("svc-client", headers.get("x-toy-client-id"));
        assertTrue(notice.getDialog().isShowing());
        View progress = notice.getDialog().findViewById(R.id.npcommon_progress_bar);
        // Starting a page load shows the progress bar; finishing it hides it again.
        web(notice).getWebViewClient().onPageStarted(notice.currentWebView, PAGE + "/notice", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        finish(notice, PAGE + "/notice");
        assertEquals(View.GONE, progress.getVisibility());

        assertEquals(PAGE + "/faq?client_id=svc-client", web(show(NPFAQDialog.newInstance(activity))).getLastLoadedUrl());
        // The group 7 given to newInstance is expected as the gruopCode query value.
        assertEquals(PAGE + "/today?client_id=svc-client&gruopCode=7", web(show(NPShowTodayDialog.newInstance(activity, 7, true))).getLastLoadedUrl());

        // Dialogs that need the login share this prefix built from the session and name their own
        // page in redirect_uri.
        String auth = PAGE + "/auth?client_id=svc-client&npsn=" + session.getNpsn() + "&np_token=" + session.getNptoken();
        assertEquals(auth + "&redirect_uri=/cc", web(show(NPCSDialog.newInstance(activity, "{}"))).getLastLoadedUrl());
        assertEquals(auth + "&redirect_uri=/forum/12", web(show(NPForumDialog.newInstance(activity, 12))).getLastLoadedUrl());
        // A forum id of -1 is expected to drop the id and open the forum root, while 12 opened
        // /forum/12 above.
        NPForumDialog root = show(NPForumDialog.newInstance(activity, -1));
        assertEquals(auth + "&redirect_uri=/forum", web(root).getLastLoadedUrl());
        assertEquals("svc-client", web(root).getLastAdditionalHttpHeaders().get("x-toy-client-id"));

        ShadowWebView offerwall = web(show(NXPOfferwallDialog.newInstance(activity, "{\"id\":3,\"title\":\"Gems\"}", true)));
        // The whole offerwall path is encoded into redirect_uri: id 3 comes from the JSON,
        // language and country from the preferences, and both UUIDs from the preference
        // controller.
        assertEquals(auth + "&redirect_uri=" + Uri.encode("/offerwall?offerwall_id=3&adid=0&language=en_US&country=US&uuid="
                + NXToyCommonPreferenceController.getInstance().getUUID() + "&uuid2=" + NXToyCommonPreferenceController.getInstance().getUUID2()),
                offerwall.getLastLoadedUrl());
        assertEquals("en-US", offerwall.getLastAdditionalHttpHeaders().get("x-toy-locale"));
    }

    @Test
    public void givenUrlDialogsLoadTheUrlAndTheEventAndShopHeaders() {
        // A dialog given a URL loads it as it stands, with no client id or auth query added.
        assertEquals("https://game.example/news", web(show(NPWebDialogFullScreen.newInstance(activity, "https://game.example/news"))).getLastLoadedUrl());
        NPWebDialogTitleBar titled = show(NPWebDialogTitleBar.newInstance(activity, "News", "https://game.example/news"));
        assertEquals("https://game.example/news", web(titled).getLastLoadedUrl());
        assertEquals("News", ((TextView) titled.getDialog().findViewById(R.id.title)).getText().toString());

        // The event dialog's headers carry the session's npsn, token and npaCode, the preference
        // country and language, and the OS as Android_ plus the release.
        Map<String, String> event = web(show(NPEventWebDialog.newInstance(activity, "https://event.example/e1"))).getLastAdditionalHttpHeaders();
        assertEquals(String.valueOf(session.getNpsn()), event.get("x-toy-npsn"));
        assertEquals(session.getNptoken(), event.get("x-toy-nptoken"));
        assertEquals(session.getNpaCode(), event.get("x-toy-npacode"));
        assertEquals("US", event.get("x-toy-country"));
        assertEquals("en_US", event.get("x-toy-language"));
        assertEquals("Android_" + Build.VERSION.RELEASE, event.get("x-toy-os"));

        // Shop 42 is expected at the webshop address with shopId=42 and market=GOOGLE; the country
        // and locale headers come from the arguments (KR, ko_KR), not from the preferences.
        ShadowWebView shop = web(show(NPShopDialog.newInstance(activity, 42, "ko_KR", "KR")));
        assertEquals("https://webshop.example.com?shopId=42&market=GOOGLE", shop.getLastLoadedUrl());
        Map<String, String> headers = shop.getLastAdditionalHttpHeaders();
        assertEquals("KR", headers.get("country"));
        assertEquals("ko_KR", headers.get("locale"));
        assertEquals(String.valueOf(session.getNpsn()), headers.get("npsn"));
        // svcId is expected as the fixed value 1234.
        assertEquals("1234", headers.get("svcId"));
    }

    @Test
    public void noticeCloseButtonAndBackKeyAnswerTheCloseListener() {
        NPNoticeDialog notice = NPNoticeDialog.newInstance(activity);
        notice.setCloseListener(results::add);
        show(notice).getDialog().findViewById(R.id.btnClose).performClick();
        // Idling lets the dismissal run; once it has, getDialog() returns null.
        idle();
        assertNull(notice.getDialog());

        NPNoticeDialog second = NPNoticeDialog.newInstance(activity);
        second.setCloseListener(results::add);
        // pressBack sends the key down and up and idles, so this dialog closes by the back key.
        pressBack(show(second));
        assertNull(second.getDialog());

        // One answer for each way of closing: the button and the back key give two results, both
        // naming the notice screen.
        assertEquals(2, results.size());
        for (NXToyResult result : results) {
            assertEquals("notice", ((NXToyCloseResult) result).screenName);
            assertEquals(NXToyRequestTag.ShowNotice.getValue(), result.requestTag);
        }
    }

    @Test
    public void showTodayStoresTodayForTheGroupAndClearsItOnTheNextClick() {
        NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();
        NPShowTodayDialog dialog = NPShowTodayDialog.newInstance(activity, 7, true);
        dialog.setResultListener(results::add);
        show(dialog);
        // The option row is checked after the page finishes loading, as the dialog is expected to
        // show it only then.
        finish(dialog, PAGE + "/today");
        View option = dialog.getDialog().findViewById(R.id.dontShowTodayLayout);
        assertEquals(View.VISIBLE, option.getVisibility());

        option.performClick();
        // The first tap stores today's date for group 7 in yyyyMMdd form, an eight-digit string,
        // and answers the listener once with the ShowToday tag.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getNotShowDateForShowToday(7));
        assertEquals(NXToyRequestTag.ShowToday.getValue(), results.get(0).requestTag);
        // A second tap at once is swallowed; a later one unchecks and clears the date.
        option.performClick();
        assertEquals(1, results.size());
        // Moving the clock one second is enough for the next tap to count, so it unchecks the
        // option and clears the stored date to an empty string.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        option.performClick();
        assertEquals("", prefs.getNotShowDateForShowToday(7));

        // Group 8 shown with false is expected to keep the option hidden after its page loads.
        NPShowTodayDialog without = show(NPShowTodayDialog.newInstance(activity, 8, false));
        finish(without, PAGE + "/today");
        assertEquals(View.GONE, without.getDialog().findViewById(R.id.dontShowTodayLayout).getVisibility());
    }

    @Test
    public void showTodayShowsNoDialogOnTheDayTheGroupWasHiddenAndAnswersAsTheDialogsClose() {
        NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();
        // Marking group 7 hidden for today's date makes showToday answer at once without adding a
        // dialog fragment.
        prefs.setNotShowDateForShowToday(7, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        NPAccount.getInstance(activity).showToday(activity, 7, true, results::add);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(NPShowTodayDialog.TAG));
        assertEquals(NXToyRequestTag.ShowToday.getValue(), results.get(0).requestTag);

        // A stored date from another day no longer hides the group, so the dialog shows and no
        // further answer arrives until it closes; the count stays at 1.
        prefs.setNotShowDateForShowToday(7, "20000101");
        NPAccount.getInstance(activity).showToday(activity, 7, true, results::add);
        idle();
        assertTrue(((NPShowTodayDialog) activity.getFragmentManager().findFragmentByTag(NPShowTodayDialog.TAG)).getDialog().isShowing());
        assertEquals(1, results.size());
    }

    @Test
    public void shopLinksOpenTheSchemeAnswerTheMetaListenerOrCloseWithoutALinkType() {
        NPShopDialog shop = NPShopDialog.newInstance(activity, 42, "en_US", "US");
        shop.setResultListener(results::add);
        show(shop);
        WebViewClient client = web(shop).getWebViewClient();
        String prefix = "webshop://shop.mp.example?";

        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(shop.currentWebView, "https://webshop.example.com/item"));
        // A webshop-scheme link with linktype=META is taken by the dialog: after idling, the
        // listener gets the link value as meta and the dialog is gone.
        assertTrue(client.shouldOverrideUrlLoading(shop.currentWebView, prefix + "linktype=META&link=item-7"));
        idle();
        assertEquals("item-7", ((NXToyWebShopResult) results.get(0)).result.meta);
        assertEquals(NXToyRequestTag.WebShop.getValue(), results.get(0).requestTag);
        assertNull(shop.getDialog());

        NPShopDialog scheme = show(NPShopDialog.newInstance(activity, 42, "en_US", "US"));
        assertTrue(web(scheme).getWebViewClient().shouldOverrideUrlLoading(scheme.currentWebView,
                prefix + "linktype=URL_SCHEME&link=" + Uri.encode("mygame://item/7")));
        idle();
        List<Uri> opened = new ArrayList<>();
        // Drains every started activity, since more than one intent may be started; the test only
        // needs the scheme URI to be among them.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened.add(intent.getData());
        }
        assertTrue(opened.toString(), opened.contains(Uri.parse("mygame://item/7")));
        assertNull(scheme.getDialog());

        NPShopDialog empty = show(NPShopDialog.newInstance(activity, 42, "en_US", "US"));
        // Without a linktype the dialog closes with a Linktype is empty. alert and does not answer
        // the listener, so the count stays at 1.
        assertTrue(web(empty).getWebViewClient().shouldOverrideUrlLoading(empty.currentWebView, prefix + "link=item-7"));
        idle();
        assertNull(empty.getDialog());
        assertEquals("Linktype is empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, results.size());
    }

    @Test
    public void ncsPutsTheQuestionsInTheUrlAndAnUploadAddsTheFileEntry() throws Exception {
        NPNCSDialog ncs = show(NPNCSDialog.newInstance(activity, "Help desk", "https://support.example/ncs?game=1",
                "{\"questionInfos\":[\"card & pay\",\"lost item\"]}"));
        // The URL keeps its own game=1 query and adds P1 (model), P2 (Android OS plus release, the
        // space as +) and one P entry per question, form-encoded, so card & pay becomes
        // card+%26+pay.
        assertEquals("https://support.example/ncs?game=1&P1=" + Build.MODEL + "&P2=Android+OS" + Build.VERSION.RELEASE
                + "&P3=card+%26+pay&P4=lost+item", web(ncs).getLastLoadedUrl());

        // Two servers: SupportServer stores a real upload, and refusing answers 200 with a null
        // File entry.
        SupportServer server = new SupportServer();
        // Port 0 lets the system choose a free loopback port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"File\":null}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        refusing.start();
        // The dialog reads its upload address from this system property; the finally block clears
        // it so later tests don't see it.
        System.setProperty(NPNCSDialog.UPLOAD_URL_PROPERTY, server.getUploadUrl());
        try {
            byte[] image = "PNG image bytes".getBytes(StandardCharsets.UTF_8);
            String js = attachFromGallery(ncs, "files", image);
            assertTrue(js, js.startsWith("javascript:$(\"#files\").append(\"<li><button type='button'"));
            // The appended entry carries the byte count as its total size and the value 1, the id
            // under which the server stored the file.
            assertTrue(js, js.contains("data-file-totalsize='" + image.length + "' value='1'"));
            // The entry is named after the last path segment of the picked URI, shot.png.
            assertTrue(js, js.endsWith("</button>shot.png</li>\")"));
            assertEquals(new String(image, StandardCharsets.UTF_8), new String(server.getFile(1), StandardCharsets.UTF_8));

            // A server that answers 200 with no file entry, and one that can't be reached, leave the
            // page as it was; the upload runs on this thread, so a crash in it fails the test.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Binding then closing a socket yields a port with nothing listening, so an upload to
            // it cannot connect.
            int closedPort;
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            // The page URL before these uploads; no script may replace it when an upload yields no
            // file.
            String page = web(ncs).getLastLoadedUrl();
            for (int port : new int[]{refusing.getAddress().getPort(), closedPort}) {
                System.setProperty(NPNCSDialog.UPLOAD_URL_PROPERTY, "http://127.0.0.1:" + port + "/Common/FileUploadPost");
                pickFromGallery(ncs, "files", image);
                idle();
                assertEquals(page, web(ncs).getLastLoadedUrl());
            }
        } finally {
            // Runs even on failure, so the property, the upload server and the refusing server
            // don't outlive this test.
            System.clearProperty(NPNCSDialog.UPLOAD_URL_PROPERTY);
            server.stop();
            refusing.stop(0);
        }
    }

    @Test
    public void ncsStartsTheQueryWhenTheUrlHasNone() {
        NPNCSDialog ncs = show(NPNCSDialog.newInstance(activity, "Desk", "https://help.example.net/desk", "{\"questionInfos\":[\"refund\"]}"));
        // With no query in the given URL, the P entries begin the query with ? rather than &.
        assertEquals("https://help.example.net/desk?P1=" + Build.MODEL + "&P2=Android+OS" + Build.VERSION.RELEASE + "&P3=refund",
                web(ncs).getLastLoadedUrl());
    }

    @Test
    public void helpCenterSetsTheMetaScriptAndAsksForStorageOnTheReportPage() throws Exception {
        NPCSDialog cs = show(NPCSDialog.newInstance(activity, "{\"server\":\"s1\"}"));
        // Finishing the /cc page makes the dialog inject a javascript: npaInfo script holding
        // language, country, the game meta JSON passed in and the signed-in email.
        finish(cs, PAGE + "/cc");
        String script = web(cs).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:npaInfo = { getInfoData: function() { return {\"language\":\"en_US\",\"country\":\"US\""));
        assertTrue(script, script.contains("\"gameMetaInfo\":{\"server\":\"s1\"}"));
        assertTrue(script, script.contains("getEmailAddr: function() {return {\"emailAddr\":\"player@example.com\"}; }"));

        // Denied: the gallery is refused with a toast.
        finish(cs, PAGE + "/cc/report/write?type=1");
        // Finishing the report-write page raises the storage notice; the helper confirms it and
        // denies the permission.
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        ((NPWebDialogBase.NPWebViewJavaScriptInterface) web(cs).getJavascriptInterface("Android")).open("images");
        assertEquals("[Storage] Allow the permission in the app settings to use this feature.", ShadowToast.getTextOfLatestToast());
        // When denied, opening the picker shows the toast and starts no gallery.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granted: the picked image goes into the page as base64.
        finish(cs, PAGE + "/cc/report/write?type=1");
        // The page is finished again so the notice returns, this time answered with a grant.
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        String js = attachFromGallery(cs, "images", new byte[]{1, 2, 3});
        // The three bytes 1, 2, 3 are 24 bits, which base64 writes as AQID, the value expected in
        // the hidden input.
        assertTrue(js, js.startsWith("javascript:$(\"#images\").html(\"<input id='image' name='image_base64' type='text' style='display:none !important;' value='AQID' />"));
        assertTrue(js, js.contains("value='shot.png' />\");addImage($('#image-name'));"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        NPFAQDialog faq = show(NPFAQDialog.newInstance(activity));
        // A picked document comes back to the page as a one-element array holding its URI.
        assertEquals(Uri.parse("content://docs/7"), chooseFile(faq.currentWebView, new Intent().setData(Uri.parse("content://docs/7"))).get(0)[0]);
        // A picker that answers OK with no intent leaves the page with nothing picked.
        assertNull(chooseFile(faq.currentWebView, null).get(0));
    }

    @Test
    public void aPageErrorShowsANetworkToastOrAnAlertThatClosesTheDialog() {
        NPFAQDialog faq = show(NPFAQDialog.newInstance(activity));
        WebViewClient client = web(faq).getWebViewClient();
        // A host-lookup error is expected to give the network toast and leave the dialog open.
        client.onReceivedError(faq.currentWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE + "/faq");
        assertEquals("Please check your network connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(faq.getDialog().isShowing());

        // Another error code instead shows an alert with the error's description; its positive
        // button closes the dialog.
        client.onReceivedError(faq.currentWebView, WebViewClient.ERROR_BAD_URL, "Bad page", PAGE + "/faq");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bad page", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(faq.getDialog());
    }

    @Test
    public void onAndroid4AJsConfirmAsksThroughTheSdkAlert() {
        NPFAQDialog faq = show(NPFAQDialog.newInstance(activity));
        // A JsResult with no receiver, so its cancellation can be read back from the shadow.
        JsResult answer = new JsResult(null);
        // The release is set after showing, so the dialog sees 4.4.2 when the confirm arrives.
        ShadowBuild.setVersionRelease("4.4.2");
        // Returning true means the dialog handles the confirm itself; its negative button is
        // expected to cancel the JsResult.
        assertTrue(web(faq).getWebChromeClient().onJsConfirm(faq.currentWebView, PAGE + "/faq", "Delete it?", answer));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete it?", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(answer).wasCancelled());
    }

    @Test
    public void aPopupWindowClosesBackToTheFirst() {
        NPWebDialogFullScreen dialog = show(NPWebDialogFullScreen.newInstance(activity, "https://game.example/news"));
        WebView first = dialog.currentWebView;
        // Builds the message a WebView would pass to onCreateWindow: its obj is a transport from
        // the first view, which the dialog must fill with the popup.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = first.new WebViewTransport();
        // After the call the popup is the current view, sits first in the container and is the
        // view set in the transport.
        assertTrue(web(dialog).getWebChromeClient().onCreateWindow(first, false, true, open));
        WebView popup = dialog.currentWebView;
        assertNotSame(first, popup);
        assertSame(popup, dialog.webViewContainer.getChildAt(0));
        assertSame(popup, ((WebView.WebViewTransport) open.obj).getWebView());

        // Closing the popup restores the first view in the container, leaves one entry in the list
        // and destroys the popup.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertSame(first, dialog.currentWebView);
        assertSame(first, dialog.webViewContainer.getChildAt(0));
        assertEquals(1, dialog.webViewList.size());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // The first page's own file chooser is still answered.
        assertEquals(Uri.parse("content://docs/7"), chooseFile(first, new Intent().setData(Uri.parse("content://docs/7"))).get(0)[0]);
    }

    @Test
    public void rotationRebuildsTheLayoutWithTheViewState() {
        NPWebDialogTitleBar dialog = show(NPWebDialogTitleBar.newInstance(activity, "News", "https://game.example/news"));
        // Set before the page finishes, so the finished page sees a history and shows the back
        // button.
        web(dialog).setCanGoBack(true);
        finish(dialog, "https://game.example/news/2");
        View back = dialog.getDialog().findViewById(R.id.backBtn);
        assertEquals(View.VISIBLE, back.getVisibility());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Pushes a landscape configuration through the controller; the dialog is expected to build
        // new views while keeping the back button's state, the title and the same WebView.
        controller.configurationChange(landscape);

        View rebuilt = dialog.getDialog().findViewById(R.id.backBtn);
        assertNotSame(back, rebuilt);
        assertEquals(View.VISIBLE, rebuilt.getVisibility());
        assertEquals("News", ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
        // The existing WebView must be moved into the new container, not left in the old one.
        assertSame(dialog.getDialog().findViewById(R.id.webViewContainer), dialog.currentWebView.getParent());
        rebuilt.performClick();
        // The rebuilt button still drives the same WebView: one tap, one goBack.
        assertEquals(1, web(dialog).getGoBackInvocations());
    }

    @Test
    public void offerwallSwitchesToHelpLaunchesGamesAndRestoresTheOrientationOnClose() {
        // Portrait is set before showing and landscape after; on close the test expects portrait
        // again, the orientation held when the dialog was shown.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        NXPOfferwallDialog offerwall = NXPOfferwallDialog.newInstance(activity, "{\"id\":3,\"title\":\"Gems\"}", false);
        offerwall.setCloseListener(results::add);
        show(offerwall);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The offerwall page is kept so the back key from help can be checked to return to it.
        String contents = web(offerwall).getLastLoadedUrl();
        TextView title = offerwall.getDialog().findViewById(R.id.title);
        View back = offerwall.getDialog().findViewById(R.id.backBtn);

        WebViewClient client = web(offerwall).getWebViewClient();
        client.onPageStarted(offerwall.currentWebView, PAGE + "/offerwall?offerwall_id=3", null);
        finish(offerwall, PAGE + "/offerwall?offerwall_id=3");
        // After the offerwall page loads, the title is taken from the JSON title, Gems.
        assertEquals("Gems", title.getText().toString());
        // On the offerwall page the back button opens /offerwall/help; the back key there loads
        // the offerwall contents again.
        back.performClick();
        assertEquals(PAGE + "/offerwall/help", web(offerwall).getLastLoadedUrl());
        client.onPageStarted(offerwall.currentWebView, PAGE + "/offerwall/help", null);
        finish(offerwall, PAGE + "/offerwall/help");
        assertEquals("Help", title.getText().toString());
        pressBack(offerwall);
        assertEquals(contents, web(offerwall).getLastLoadedUrl());

        NXPOfferwallDialog.NXPOfferwallJavaScriptInterface js =
                (NXPOfferwallDialog.NXPOfferwallJavaScriptInterface) web(offerwall).getJavascriptInterface("Offerwall");
        // For another package the dialog is expected to open its market details page; for the
        // app's own package it starts an activity in that package.
        js.CallOnTargetGame("serial-1", "com.other.game");
        assertEquals(Uri.parse("market://details?id=com.other.game"), shadowOf(activity).getNextStartedActivity().getData());
        js.CallOnTargetGame("serial-1", app.getPackageName());
        assertEquals(app.getPackageName(), shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        offerwall.getDialog().findViewById(R.id.closeBtn).performClick();
        idle();
        // Closing restores portrait and answers the close listener with the offerwall screen and
        // the ShowOfferwall tag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("offerwall", ((NXToyCloseResult) results.get(0)).screenName);
        assertEquals(NXToyRequestTag.ShowOfferwall.getValue(), results.get(0).requestTag);
    }

    /** The page asks for an image; the gallery answers with one. Returns the script the page gets. */
    private String attachFromGallery(NPWebDialogBase dialog, String tagId, byte[] image) throws InterruptedException {
        // The script comes from work off the main thread, so this loops, sleeping and idling,
        // until the loaded URL changes, failing after ten seconds.
        String before = web(dialog).getLastLoadedUrl();
        pickFromGallery(dialog, tagId, image);
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (before.equals(web(dialog).getLastLoadedUrl())) {
            assertTrue("no script reached the page", System.nanoTime() < deadline);
            Thread.sleep(10);
            idle();
        }
        return web(dialog).getLastLoadedUrl();
    }

    /** The page asks for an image, and the gallery answers with one. */
    private void pickFromGallery(NPWebDialogBase dialog, String tagId, byte[] image) {
        Uri picked = Uri.parse("content://media/external/images/media/shot.png");
        // Registers the bytes with the shadow content resolver, so reading the picked URI returns
        // them.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        ((NPWebDialogBase.NPWebViewJavaScriptInterface) web(dialog).getJavascriptInterface("Android")).open(tagId);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery is expected to be started with request code 10002.
        assertEquals(10002, gallery.requestCode);
        // The result goes to DialogHost.onActivityResult, which passes it to
        // NPActivityResultManager and so back to the dialog.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The page in view opens a file chooser, which answers; returns what the page got. */
    private List<Uri[]> chooseFile(WebView view, Intent answer) {
        List<Uri[]> picked = new ArrayList<>();
        // The callback collects what the page receives; true means the dialog has taken the
        // chooser request.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A null answer here is the OK-with-no-intent case, which delivers a null entry.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
        return picked;
    }

    /** Confirms the storage notice and answers the permission request. */
    private void answerStoragePermission(int grant) {
        // The notice must be the latest alert, so this must run just after the step that raises
        // it.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission request\n\nStorage access is needed to attach images to your inquiry.",
                shadowOf(notice).getMessage().toString());
        // Confirming the notice makes the dialog request the permission; idling lets that request
        // run.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The system's prompt answers the activity, which hands the answer on to the SDK.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The permission prompt is expected under request code 100002.
        assertEquals(100002, prompt.requestCode);
        // The names and grant codes go in the extras the platform reads when it turns the prompt's
        // result into onRequestPermissionsResult, which DialogHost passes to
        // NXRuntimePermissionManager.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    /**
     * Shows under the tag dialog and idles so the fragment's dialog is created; returns the same
     * typed instance for chaining.
     */
    private <T extends NPWebDialogBase> T show(T dialog) {
        dialog.showDialog(activity, "dialog");
        idle();
        return dialog;
    }

    private static void pressBack(NPWebDialogBase dialog) {
        // Both down and up are sent, because a dialog acts on the back key when it is released
        // after a tracked press.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void finish(NPWebDialogBase dialog, String url) {
        // Reports the page as finished without idling, so work it posts to the looper waits for
        // the next idle.
        web(dialog).getWebViewClient().onPageFinished(dialog.currentWebView, url);
    }

    private static ShadowWebView web(NPWebDialogBase dialog) {
        // Follows currentWebView, so after a popup opens this refers to the popup's shadow.
        return shadowOf(dialog.currentWebView);
    }
}
