/*
 * Exercises NXPBasePlateDialog, which is built from a plate JSON holding a title, a group and
 * items (each with a code, a title and a meta object) plus a metadata JSON string. Each item
 * becomes a button in itemContainer. Tests click buttons by index and then check which dialog
 * opened (by tag), which URL loaded, which intent started or which result reached the plate
 * listener. setUp starts a ToyServer, points NXPServerURL's system property at it, signs in with
 * Google and one term, and sets the client id and locale before building the activity. tearDown
 * clears the property and stops the server so no state carries into the next test.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import static kr.co.callalin.toy.android.ui.board.MainLooper.await;
import static kr.co.callalin.toy.android.ui.board.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXPServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.plate.result.NXToyPlateActionPerformedResult;
import kr.co.callalin.toy.android.ui.board.DialogHost;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPFAQDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.board.NPNCSDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.ToySignIn;
import toyserver.ToyServer;

/**
 * The plate menu in an app's activity: each item code's action, against a local toy server.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePlateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything the plate listener reports lands here in arrival order, including close and
     * button-click results.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    private ToyServer server;
    private DialogHost activity;

    @Before
    public void setUp() throws Exception {
        server = new ToyServer();
        // The property is set before any dialog builds a URL, so the expected page URLs start with
        // server.getUrl().
        System.setProperty(NXPServerURL.SERVER_PROPERTY, server.getUrl());
        NXToyTerm term = new NXToyTerm();
        term.termID = 3;
        term.title = "Terms of service";
        // Term 3, "Terms of service", is the entry the terms list later shows at position 0.
        ToySignIn.signIn(app, NXToyLoginType.LoginTypeGoogle, "player@example.com", term);
        NXToySessionManager.getInstance().initialize(app);
        // The client id set here appears as the client_id query parameter in the web page URLs.
        NXToyCommonPreferenceController.getInstance().setServiceClientId("svc-client");
        NXToyCommonPreferenceController.getInstance().setLocale("en_US");
        activity = Robolectric.buildActivity(DialogHost.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(NXPServerURL.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void showsTitleAndItemsScrollsFromTheCountAndReportsClosing() throws Exception {
        NXPBasePlateDialog plate = showPlate(item("notice", "A"), item("faq", "B"), item("terms", "C"), item("forum", "D"));
        assertEquals("Menu", ((TextView) plate.getDialog().findViewById(R.id.title)).getText().toString());
        ViewGroup items = (ViewGroup) plate.getDialog().findViewById(R.id.itemContainer);
        assertEquals(4, items.getChildCount());
        assertEquals("D", ((Button) items.getChildAt(3)).getText().toString());
        // With four items, the scroll view's touch listener returns true for ACTION_MOVE, so it
        // consumes the move and blocks scrolling. With five items there is no listener, as shown
        // below.
        View.OnTouchListener blocked = shadowOf((View) plate.getDialog().findViewById(R.id.scrollView)).getOnTouchListener();
        assertTrue(blocked.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));

        plate.getDialog().findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(plate.isAdded());
        plate = showPlate(item("notice", "A"), item("faq", "B"), item("terms", "C"), item("forum", "D"), item("cc", "E"));
        assertNull(shadowOf((View) plate.getDialog().findViewById(R.id.scrollView)).getOnTouchListener());
        // A full back press is sent, DOWN then UP. Like the close button, it dismisses the plate
        // and reports PlateClosed with SUCCESS, which makes two results in total.
        plate.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        plate.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(plate.isAdded());
        assertEquals(2, results.size());
        for (NXToyResult result : results) {
            assertEquals(NXToyErrorCode.SUCCESS.getCode(), result.errorCode);
            assertEquals(NXToyRequestTag.PlateClosed.getValue(), result.requestTag);
        }
    }

    @Test
    public void boardCodesOpenTheirDialogs() throws Exception {
        String page = server.getUrl();
        // The upper-case "NOTICE" code still opens the notice dialog.
        NXPBasePlateDialog plate = showPlate(item("NOTICE", "News"), item("faq", "FAQ"), item("terms", "My terms"),
                item("account", "Account"), item("gameinfo", "Game"), item("cc", "Help"),
                item("forum", "Forum", "forumId", "12"), item("today", "Today"));
        // Clicking all eight items opens each item's dialog on top of the plate. The plate stays
        // added and reports nothing.
        for (int i = 0; i < 8; i++) {
            click(plate, i);
        }
        assertNotNull(shown(NPNoticeDialog.TAG));
        assertNotNull(shown(NPFAQDialog.TAG));
        ListView terms = (ListView) shown(NPTermsListDialog.TAG).getDialog().findViewById(R.id.list);
        assertEquals("Terms of service", ((NXToyTerm) terms.getAdapter().getItem(0)).title);
        assertNotNull(shown(NPUserInfoDialog.TAG));
        // The gameinfo page is the server URL plus /gameinfo and the client_id.
        assertEquals(page + "/gameinfo?client_id=svc-client", url(NPWebDialogFullScreen.TAG));
        // The cc code passes the plate's metadata string unchanged as the "metaData" argument.
        assertEquals("{\"server\":\"s1\"}", shown(NPCSDialog.TAG).getArguments().getString("metaData"));
        // The forum item's forumId 12 becomes redirect_uri=/forum/12.
        assertTrue(url(NPForumDialog.TAG).endsWith("redirect_uri=/forum/12"));
        // The plate's group 7 is appended to the today URL under the parameter name gruopCode.
        assertEquals(page + "/today?client_id=svc-client&gruopCode=7", url(NPShowTodayDialog.TAG));
        assertTrue(plate.isAdded());
        assertTrue(results.isEmpty());
    }

    @Test
    public void urlCodesOpenAWebDialogTheHelpDeskOrAnotherApp() throws Exception {
        // The first item's URL gets its query appended after "?", giving ...news?a=1. The second
        // url item opens NPNCSDialog instead of a web dialog. url_extern starts an activity whose
        // data is the URL, with FLAG_ACTIVITY_NEW_TASK set.
        NXPBasePlateDialog plate = showPlate(item("url", "News", "url", "https://game.example/news", "query", "a=1"),
                item("url", "Desk", "url", "https://support.helpdesk.example/ask"),
                item("url_extern", "Store", "url", "market://details?id=game"));
        click(plate, 0);
        assertEquals("https://game.example/news?a=1", url(NPWebDialogTitleBar.TAG));
        assertNull(shown(NPNCSDialog.TAG));
        click(plate, 1);
        assertNotNull(shown(NPNCSDialog.TAG));
        click(plate, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=game", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void metaJsHandsTheMetaToTheListenerAndCloses() throws Exception {
        // meta_js sends the listener an NXToyPlateActionPerformedResult tagged PlateButtonClick,
        // whose result is the meta object as a JSON string. The plate then closes.
        NXPBasePlateDialog plate = showPlate(item("meta_js", "Gift", "reward", "gem"));
        click(plate, 0);
        NXToyPlateActionPerformedResult result = (NXToyPlateActionPerformedResult) results.get(0);
        assertEquals(NXToyRequestTag.PlateButtonClick.getValue(), result.requestTag);
        assertEquals("{\"reward\":\"gem\"}", result.result);
        assertFalse(plate.isAdded());
    }

    @Test
    public void dataRestoreNeedsABackupOnTheToyServer() throws Exception {
        // A restore with no backup fails with ToyServer.NO_BACKUP. The server call finishes
        // asynchronously, so await polls until the result arrives.
        click(showPlate(item("game_data_migration_restore", "Restore")), 0);
        await(() -> results.size() == 1);
        assertEquals(ToyServer.NO_BACKUP, results.get(0).errorCode);

        // The backup has to run first. It succeeds and closes the plate, and only after it does a
        // later restore return SUCCESS.
        NXPBasePlateDialog plate = showPlate(item("game_data_migration_backup", "Backup"), item("game_data_migration_restore", "Restore"));
        click(plate, 0);
        await(() -> results.size() == 2);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.get(1).errorCode);
        assertFalse(plate.isAdded());
        click(showPlate(item("game_data_migration_restore", "Restore")), 0);
        await(() -> results.size() == 3);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.get(2).errorCode);
    }

    @Test
    public void pushSmsOpensThePushSettingsWithTheItemsLabels() throws Exception {
        // push_sms opens the push settings titled with the item's title, and phone_label becomes
        // the SMS switch's text. Closing the settings reports SUCCESS and also removes the plate.
        NXPBasePlateDialog plate = showPlate(item("push_sms", "Alerts", "push_label", "Push", "phone_label", "Text"));
        click(plate, 0);
        NPPushSettingDialog settings = (NPPushSettingDialog) shown("NPPushSettingDialog");
        assertEquals("Alerts", ((TextView) settings.getDialog().findViewById(R.id.title)).getText().toString());
        assertEquals("Text", ((TextView) settings.getDialog().findViewById(R.id.smsSwitch)).getText().toString());
        settings.getDialog().findViewById(R.id.btnClose).performClick();
        idle();
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.get(0).errorCode);
        assertFalse(plate.isAdded());
    }

    /**
     * meta is read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
     * meta[i + 1].
     */
    private static JSONObject item(String code, String title, String... meta) throws JSONException {
        JSONObject values = new JSONObject();
        for (int i = 0; i < meta.length; i += 2) {
            values.put(meta[i], meta[i + 1]);
        }
        return new JSONObject().put("code", code).put("title", title).put("meta", values);
    }

    private NXPBasePlateDialog showPlate(JSONObject... items) throws JSONException {
        // The group value 7 here is what the today item sends as gruopCode.
        JSONObject plate = new JSONObject().put("title", "Menu").put("group", 7).put("items", new JSONArray(Arrays.asList(items)));
        // The third argument is the metadata that the cc item hands to NPCSDialog unchanged.
        NXPBasePlateDialog dialog = NXPBasePlateDialog.newInstance(activity, plate.toString(), "{\"server\":\"s1\"}");
        // The listener is set before the dialog is shown, so closing and click results are all
        // caught in results.
        dialog.setPlateListener(results::add);
        dialog.showDialog(activity, NXPBasePlateDialog.TAG);
        idle();
        return dialog;
    }

    private static void click(NXPBasePlateDialog plate, int index) {
        ((ViewGroup) plate.getDialog().findViewById(R.id.itemContainer)).getChildAt(index).performClick();
        // idle() commits whatever dialog or dismissal the click started, before the caller looks
        // it up.
        idle();
    }

    private DialogFragment shown(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private String url(String tag) {
        // The WebView is the first child of the dialog's webViewContainer. Robolectric's shadow
        // records the last URL it loaded.
        ViewGroup container = (ViewGroup) shown(tag).getDialog().findViewById(R.id.webViewContainer);
        return shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
    }
}
