/*
 * Drives the example app through each SDK job on a Robolectric device, against local patch, log
 * and toy servers, and prints what each job yields. run starts the servers, points the SDK at them
 * through system properties and signs in, all before it builds ExampleActivity. Callback answers
 * land in one shared AtomicReference, and await pumps the main looper until an answer arrives.
 * printScreen and printViews walk the shown dialogs' view trees and print their texts and pages.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.pub.bar.NXPatcher;
import com.callalin.pub.bar.NXPatcherDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.stats.NXLog;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import logserver.LogServer;
import patchserver.PatchServer;
import signin.ToySignIn;
import toyserver.ToyServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example app's run, with Robolectric as the device: each SDK job against the stand-in servers
 * from stubs/, printing what it gets. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ToyExample {
    /**
     * The Robolectric application, used for the package name, the service binding and the sign-in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The steps run in order and share the servers, the activity and the answer holder; a step
     * that gets no answer in time ends the run with await's AssertionError.
     */
    @Test
    public void run() throws Exception {
        // 1. The stand-in servers on 127.0.0.1, and a user signed in through the sign-in stand-in.
        File patch = Files.createTempDirectory("patch").toFile();
        // The patch server's tree: two files under default, one of them in a subdirectory, so the
        // download covers a nested path.
        new File(patch, "default/data").mkdirs();
        Files.writeString(new File(patch, "default/a.bin").toPath(), "alpha");
        Files.writeString(new File(patch, "default/data/b.bin").toPath(), "bravo");
        // Serves the temporary directory for this app's package name.
        PatchServer patchServer = new PatchServer(patch, app.getPackageName(), 5, 1, 7);
        String region = NXPApplicationConfigManager.getInstance().getAnalyticsRegionHost();
        // The port is the text after the first colon of the configured region host, so a value of
        // host:9000 gives 9000; with no colon, indexOf is -1 and the whole text is parsed.
        LogServer logServer = new LogServer(Integer.parseInt(region.substring(region.indexOf(':') + 1)));
        ToyServer toyServer = new ToyServer();
        // The patcher reads its API base from this property.
        System.setProperty("com.callalin.pub.bar.api", patchServer.getUrl());
        // NXPServerURL.getUrl returns this property for every non-empty server URL, so the Bolt
        // requests reach the toy server.
        System.setProperty(NXPServerURL.SERVER_PROPERTY, toyServer.getUrl());
        ToySignIn.signIn(app, NXToyLoginType.LoginTypeGoogle, "player@example.com");
        // initialize reads back the session that signIn stored, so it must come after signIn.
        NXToySessionManager.getInstance().initialize(app);
        System.out.println("1. servers: patch " + patchServer.getUrl() + ", log " + region + ", toy " + toyServer.getUrl()
                + "; signed in as " + NXToySessionManager.getInstance().getSession().getAccountId());
        // setup takes the activity through create, start and resume before any dialog is shown on
        // it.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // 2. The patch: its version, then the download through the SDK's service, which the device starts.
        AtomicReference<Object> answer = new AtomicReference<>();
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, with the app's OBB directory
        NXPatcher.setConfig(NXPatcher.Config.make(false));
        // The handler stores either the information or the error in answer, so the wait on
        // non-null ends on either outcome; progress is ignored.
        NXPatcher.checkVersion(activity, new NXPatcher.ICheckVersionResultHandler() {
            @Override public void onResult(NXPatcher.PatchInformation result) { answer.set(result); }
            @Override public void onError(NXPatcher.Error err) { answer.set(err); }
            @Override public void onProgress(int currentIndex, int totalCount) { }
        });
        await(60, () -> answer.get() != null);
        // getAndSet(null) clears answer, so the download's wait below starts from null again.
        System.out.println("2. patch check: " + answer.getAndSet(null).toString().replace("\n", ", "));
        ServiceController<NXPatcherDownloadService> service = Robolectric.buildService(NXPatcherDownloadService.class);
        // Robolectric does not bind services by itself; registering the service's binder for its
        // component makes the SDK's bindService get that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NXPatcherDownloadService.class), service.get().onBind(null));
        NXPatcher.startDownload(activity, new NXPatcher.IDownloadResultHandler() {
            @Override public void onProgress(NXPatcher.PatchInformation information) { }
            @Override public void onComplete(Map<String, String> resultFiles) { answer.set(resultFiles); }
            @Override public void onError(NXPatcher.Error err, NXPatcher.FilesInfo info) { answer.set(err); }
            @Override public void onStop() { }
        });
        await(60, () -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric also does not start services; once the SDK's start intent shows up, the
        // service is created with it and onStartCommand runs with flags 0 and start id 1.
        service.create().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        await(60, () -> answer.get() != null);
        System.out.println("   installed: " + answer.get());

        // 3. A stage log, which the SDK sends with its others once a minute.
        System.out.println("3. stage log queued: " + NXLog.getInstance().enqueueStageLog(1, "example")
                + "; waiting for the next send");
        // Waits up to 90 s, longer than one send interval, until the server holds a log of type
        // stability; every log received by then is printed.
        await(90, () -> logServer.getLogs().stream().anyMatch(log -> log.optString("type").equals("stability")));
        for (JSONObject log : logServer.getLogs()) {
            System.out.println("   log server received: " + log.getString("type") + " " + log.optJSONObject("body"));
        }

        // 4. The toy server's banner.
        toyServer.addBanner("1", new JSONObject().put("sn", 1).put("landType", 1).put("landInfo", "event-1"));
        // Each listener callback only prints, so the outcome of the click below shows up in the
        // output.
        NXBannerManager.getInstance(activity).showBanner(activity, 1, new NPBannerListener() {
            @Override public void onFailed(NXToyResult result) { System.out.println("   banner failed: " + result.errorText); }
            @Override public void onDismissBanner() { System.out.println("   banner closed"); }
            @Override public void onBannerClick(Activity clicked, String landInfo) { System.out.println("   banner clicked: " + landInfo); }
        });
        // Waits up to 10 s for a fragment tagged NPFullBannerDialog, then casts it to reach its
        // dialog's views.
        await(10, () -> activity.getFragmentManager().findFragmentByTag("NPFullBannerDialog") != null);
        DialogFragment banner = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NPFullBannerDialog");
        // The bannerList's children are the banners shown, so the child count is the banner count.
        ViewGroup banners = (ViewGroup) banner.getDialog().findViewById(R.id.bannerList);
        System.out.println("4. banner dialog with " + banners.getChildCount() + " banner(s):");
        printScreen(activity);
        // performClick runs the first banner's click listener right away, on this thread.
        banners.getChildAt(0).performClick();

        // 5. The notice and, over it, a plate menu.
        NPNoticeDialog.newInstance(activity).showDialog(activity, NPNoticeDialog.TAG);
        JSONArray items = new JSONArray();
        // Four items, each with a code, a title and an empty meta object.
        for (String code : new String[]{"notice", "faq", "terms", "account"}) {
            items.put(new JSONObject().put("code", code).put("title", "Open " + code).put("meta", new JSONObject()));
        }
        // The plate's config is passed as a JSON string with a title, group 1 and the items, and
        // "{}" as the second argument.
        NXPBasePlateDialog plate = NXPBasePlateDialog.newInstance(activity,
                new JSONObject().put("title", "Menu").put("group", 1).put("items", items).toString(), "{}");
        // requestTag is an NXToyRequestTag value, so this prints the number of the plate event.
        plate.setPlateListener(result -> System.out.println("   plate: " + result.requestTag));
        plate.showDialog(activity, NXPBasePlateDialog.TAG);
        // Runs the posted fragment transactions so both dialogs are showing before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("5. on screen:");
        printScreen(activity);

        // The servers stop only when every step above has finished.
        patchServer.stop();
        logServer.stop();
        toyServer.stop();
    }

    /** Runs the main looper, as the device does, until done holds. */
    private static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        // The deadline is in milliseconds; 60 seconds gives 60000, and the long multiply keeps it
        // from wrapping.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs the callbacks posted to the main looper, then sleeps 20 ms so that
            // background work can go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the deadline, so an answer that arrives in the last round still
        // counts.
        if (!done.getAsBoolean()) {
            throw new AssertionError("no answer in " + seconds + " s");
        }
    }

    /** Each shown dialog's visible texts and pages. */
    private static void printScreen(Activity activity) {
        // Only DialogFragments whose dialogs are showing are printed, each under its fragment tag.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing()) {
                System.out.println("   " + fragment.getTag() + ":");
                printViews(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
    }

    /**
     * A hidden view is skipped together with its children. WebView is tested before ViewGroup, so
     * a page prints as its last loaded URL and not as its children. A TextView, buttons included,
     * prints only when its text is non-empty.
     */
    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("     page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("     \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
