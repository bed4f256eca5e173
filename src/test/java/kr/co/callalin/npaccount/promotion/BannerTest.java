/*
 * Exercises NXBannerManager's starting and ending banners inside a DialogHost activity, with the
 * SDK's server URL pointed at a local ToyServer through a system property. Banners are added to
 * server groups as JSON built by banner(). The full banner is fetched by group code and shown as
 * NPFullBannerDialog, while the ending banner is read from the common preferences and shown as
 * NXPClosingBannerDialog. Both listeners record clicks, exits and dismissals as strings in events,
 * and failures as results. Each test asserts those lists, the activities started, which dialogs
 * are still added and the click counts the server received.
 */
package kr.co.callalin.npaccount.promotion;

import static kr.co.callalin.toy.android.ui.board.MainLooper.await;
import static kr.co.callalin.toy.android.ui.board.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXPServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.banner.NPFullBannerDialog;
import kr.co.callalin.toy.android.ui.banner.NXPClosingBannerDialog;
import kr.co.callalin.toy.android.ui.board.DialogHost;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import toyserver.ToyServer;

/**
 * The starting and ending banners, shown in an app's activity from a local toy server.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Listener callbacks in order, as "click <landInfo>", "exit" or "dismiss". Both listeners
     * write here.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Failures of showBanner, taken out one at a time by failedShowBanner.
     */
    private final List<NXToyResult> failures = new ArrayList<>();
    private final NPBannerListener bannerListener = new NPBannerListener() {
        @Override
        public void onFailed(NXToyResult result) {
            failures.add(result);
        }

        @Override
        public void onDismissBanner() {
            events.add("dismiss");
        }

        @Override
        public void onBannerClick(Activity activity, String landInfo) {
            events.add("click " + landInfo);
        }
    };
    private final NPEndingBannerListener endingBannerListener = new NPEndingBannerListener() {
        @Override
        public void onBannerClick(Activity activity, String landInfo) {
            events.add("click " + landInfo);
        }

        @Override
        public void onExit(Activity activity) {
            events.add("exit");
        }

        @Override
        public void onDismissBanner() {
            events.add("dismiss");
        }
    };
    /**
     * A not-show date equal to this hides a banner; an older one, as in the first test, does not.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private ToyServer server;
    private DialogHost activity;
    private NXBannerManager manager;

    @Before
    public void setUp() throws Exception {
        server = new ToyServer();
        // Points the SDK's requests at the local server. tearDown clears it so it does not outlive
        // the test.
        System.setProperty(NXPServerURL.SERVER_PROPERTY, server.getUrl());
        activity = Robolectric.buildActivity(DialogHost.class).setup().get();
        manager = NXBannerManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        System.clearProperty(NXPServerURL.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void showBannerShowsTheServersBannersLessThoseHiddenToday() throws Exception {
        // An 8x4 PNG on disk, served through a file URI, so the loaded bitmap's width can be
        // checked.
        File image = File.createTempFile("banner", ".png");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        server.addBanner("1", banner(1, 1).put("imgURL", image.toURI().toString()));
        server.addBanner("1", banner(2, 1));
        server.addBanner("1", banner(3, 1));
        // Banner 2 is hidden for today. Banner 3's date is long past and hides nothing.
        manager.setNotShowDateForBanner(2, today);
        manager.setNotShowDateForBanner(3, "20000101");

        NPFullBannerDialog dialog = showBanner(1);
        ViewGroup banners = (ViewGroup) dialog.getDialog().findViewById(R.id.bannerList);
        // So banners 1 and 3 are listed, in the order they were added.
        assertEquals(2, banners.getChildCount());
        final ImageView first = (ImageView) banners.getChildAt(0);
        // The image loads asynchronously, so the test waits for it before reading its size.
        await(() -> first.getDrawable() != null);
        assertEquals(8, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        // Banner 3 has land type 1: the click goes to the listener with its landInfo and closes
        // the dialog without a dismiss event.
        banners.getChildAt(1).performClick();
        idle();
        assertEquals(List.of("click banner 3"), events);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void emptyAndAllHiddenListsFailWithTheirCodes() throws Exception {
        // Group 5 has no banners.
        NXToyResult empty = failedShowBanner(5);
        assertEquals(NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(), empty.errorCode);
        assertEquals(NXToyRequestTag.GetBannerList.getValue(), empty.requestTag);

        server.addBanner("1", banner(1, 1));
        server.addBanner("1", banner(2, 1));
        NPFullBannerDialog dialog = showBanner(1);
        dialog.getDialog().findViewById(R.id.btnClose).performClick();
        idle();
        // Close hides nothing; "don't show today" hides every banner shown.
        dialog = showBanner(1);
        // Afterwards banner 2 carries today's date, and showing the group again fails with
        // HAVENT_SHOW_BANNER rather than NOT_REGISTERED_BANNER.
        dialog.getDialog().findViewById(R.id.btnDontShowToday).performClick();
        idle();
        assertEquals(List.of("dismiss", "dismiss"), events);
        assertEquals(today, NXToyCommonPreferenceController.getInstance().getNotShowDateForBanner(2));
        assertEquals(NXToyErrorCode.HAVENT_SHOW_BANNER.getCode(), failedShowBanner(1).errorCode);
    }

    @Test
    public void clickBannerLandsByTypeAndCountsTheClick() throws Exception {
        // Land types in this dialog: 0 opens landURL in a browser, 2 does nothing, 3 opens landURL
        // in a full-screen web dialog, and 1 goes to the listener.
        server.addBanner("1", banner(10, 0).put("landURL", "https://example.com/event"));
        server.addBanner("1", banner(11, 2));
        server.addBanner("1", banner(12, 3).put("landURL", "https://example.com/page"));
        server.addBanner("1", banner(13, 1));
        NPFullBannerDialog dialog = showBanner(1);
        ViewGroup banners = (ViewGroup) dialog.getDialog().findViewById(R.id.bannerList);

        banners.getChildAt(0).performClick();
        assertBrowserOpened("https://example.com/event");
        banners.getChildAt(1).performClick();
        // Type 2 starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        banners.getChildAt(2).performClick();
        idle();
        DialogFragment page = (DialogFragment) activity.getFragmentManager().findFragmentByTag(NPWebDialogFullScreen.TAG);
        WebView web = (WebView) ((ViewGroup) page.getDialog().findViewById(R.id.webViewContainer)).getChildAt(0);
        // The web dialog loads the banner's landURL, and the banner dialog stays open under it.
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        assertTrue(dialog.isAdded());
        banners.getChildAt(3).performClick();
        idle();
        // Of the four clicks, only the type 1 click closes the banner dialog.
        assertFalse(dialog.isAdded());
        assertEquals(List.of("click banner 13"), events);

        // Click counts are sent in the background. Types 0, 3 and 1 are counted once each, and
        // type 2 is not counted at all.
        await(() -> server.getClickCount("1", 10, 0) == 1 && server.getClickCount("1", 12, 0) == 1
                && server.getClickCount("1", 13, 0) == 1);
        assertEquals(0, server.getClickCount("1", 11, 0));
    }

    @Test
    public void closingBannerHandlesImageButtonExitAndDismiss() throws Exception {
        // The image opens the browser, the button has no URL; both count and the dialog stays.
        NXPClosingBannerDialog dialog = showEndingBanner(banner(20, 0).put("imgLandType", 0).put("imgLandURL", "https://example.com/img"));
        // In the ending banner the image and the button land separately: imgLandType and
        // imgLandURL for the image, landType and landURL for the button.
        click(dialog, R.id.bannerImage);
        assertBrowserOpened("https://example.com/img");
        // A type 0 button without a landURL starts nothing.
        click(dialog, R.id.bannerButton);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isAdded());
        // Exit closes the dialog and reports exit.
        click(dialog, R.id.btnExit);
        assertFalse(dialog.isAdded());

        dialog = showEndingBanner(banner(21, 0).put("imgLandType", 2).put("landURL", "https://example.com/btn"));
        // An image of land type 2 does nothing, while the button opens its landURL.
        click(dialog, R.id.bannerImage);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(dialog, R.id.bannerButton);
        assertBrowserOpened("https://example.com/btn");
        // Dismiss closes the dialog and reports dismiss.
        click(dialog, R.id.btnDismiss);
        assertFalse(dialog.isAdded());

        dialog = showEndingBanner(banner(22, 2).put("imgLandType", 1).put("imgLandInfo", "image 22"));
        // A type 2 button leaves the dialog open. The type 1 image closes it and reports its
        // imgLandInfo.
        click(dialog, R.id.bannerButton);
        assertTrue(dialog.isAdded());
        click(dialog, R.id.bannerImage);
        assertFalse(dialog.isAdded());

        dialog = showEndingBanner(banner(23, 1).put("imgLandType", 2));
        // A type 1 button closes the dialog and reports its landInfo.
        click(dialog, R.id.bannerButton);
        assertFalse(dialog.isAdded());

        assertEquals(List.of("exit", "dismiss", "click image 22", "click banner 23"), events);
        // Ending banners count under group "0". The last argument separates image clicks (0) from
        // button clicks (1), as banner 23 shows, since only its button was clicked. Unlike in the
        // full banner, type 2 clicks are counted here: banner 21's image and banner 22's button.
        await(() -> server.getClickCount("0", 20, 0) == 1 && server.getClickCount("0", 20, 1) == 1
                && server.getClickCount("0", 21, 0) == 1 && server.getClickCount("0", 21, 1) == 1
                && server.getClickCount("0", 22, 1) == 1 && server.getClickCount("0", 22, 0) == 1
                && server.getClickCount("0", 23, 1) == 1);
        // No other click slot was counted for banners 20 and 21.
        assertEquals(0, server.getClickCount("0", 20, 2) + server.getClickCount("0", 21, 3));
    }

    @Test
    public void getBannersPassesTheListThroughAndServerDownFails() throws Exception {
        server.addBanner("1", banner(1, 1));
        // Hidden for today, yet getBanners still returns it, so the not-show filter does not apply
        // there.
        manager.setNotShowDateForBanner(1, today);
        List<NXToyResult> results = new ArrayList<>();
        manager.getBanners(1, results::add);
        await(() -> !results.isEmpty());
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.get(0).errorCode);
        assertEquals(1, ((NXToyBannerListResult) results.get(0)).result.bannerList.get(0).sn);

        // With the server gone, showBanner fails with a network error tagged as the banner list
        // request.
        server.stop();
        NXToyResult down = failedShowBanner(1);
        assertEquals(NXToyErrorCode.NETWORK_ERROR.getCode(), down.errorCode);
        assertEquals(NXToyRequestTag.GetBannerList.getValue(), down.requestTag);
    }

    /**
     * A banner with the given serial number and land type, whose landInfo "banner <sn>" is the
     * text that click events carry.
     */
    private static JSONObject banner(int sn, int landType) throws JSONException {
        return new JSONObject().put("sn", sn).put("landType", landType).put("landInfo", "banner " + sn);
    }

    private NPFullBannerDialog showBanner(int groupCode) throws InterruptedException {
        manager.showBanner(activity, groupCode, bannerListener);
        // The dialog is added after the list arrives, so the test waits for its tag.
        await(() -> activity.getFragmentManager().findFragmentByTag("NPFullBannerDialog") != null);
        return (NPFullBannerDialog) activity.getFragmentManager().findFragmentByTag("NPFullBannerDialog");
    }

    private NXToyResult failedShowBanner(int groupCode) throws InterruptedException {
        manager.showBanner(activity, groupCode, bannerListener);
        // Removing the failure makes the next call wait for a new one.
        await(() -> !failures.isEmpty());
        return failures.remove(0);
    }

    private NXPClosingBannerDialog showEndingBanner(JSONObject banner) {
        // The ending banner shown is the one stored in the common preferences here.
        NXToyCommonPreferenceController.getInstance().setEndingBanner(banner.toString());
        manager.showEndingBanner(activity, endingBannerListener);
        // Runs pending main-looper work before the dialog is looked up.
        idle();
        return (NXPClosingBannerDialog) activity.getFragmentManager().findFragmentByTag("NXPClosingBannerDialog");
    }

    private static void click(NXPClosingBannerDialog dialog, int viewId) {
        dialog.getDialog().findViewById(viewId).performClick();
        // Lets any work posted by the click run before the next assertion.
        idle();
    }

    private void assertBrowserOpened(String url) {
        // Takes the next started activity off the queue, so each browser open is checked only
        // once.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
