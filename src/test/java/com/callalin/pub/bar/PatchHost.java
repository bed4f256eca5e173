package com.callalin.pub.bar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import patchserver.PatchServer;

/**
 * The host app of the patcher tests: a local patch server, an Activity, result handlers, and the
 * download service started, bound and destroyed as Android would.
 */
class PatchHost implements AutoCloseable {
    /** One root for every test, since PatchStorage keeps its base directory for the process. */
    static final File ROOT = new File("target/patch-root").getAbsoluteFile();
    /**
     * Version the server announces, raised by one in a test to make the manifest disagree.
     */
    static final int PATCH_VERSION = 7;

    final App app = (App) RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final File files = new File(ROOT, "server");
    final PatchServer server;
    private ServiceController<NXPatcherDownloadService> service;
    /**
     * Prepared at construction so a binder is registered before the first bindService call.
     */
    private ServiceController<NXPatcherDownloadService> next = prepare();
    private int startId;

    PatchHost(int latestBuild, int minBuild) throws IOException {
        // ROOT is shared by all tests, so each host starts with no server or device files left
        // over.
        deleteTree(ROOT);
        files.mkdirs();
        // A device has shared storage, and with it the app's OBB directory.
        ShadowEnvironment.addExternalDir("sdcard");
        put("default", "a.bin", "alpha");
        put("default", "data/b.bin", "bravo");
        put("extra", "c.bin", "charlie");
        server = new PatchServer(files, app.getPackageName(), latestBuild, minBuild, PATCH_VERSION);
        System.setProperty("com.callalin.pub.bar.api", server.getUrl());
        // A fresh config per host keeps settings changed by one test, such as the app id or
        // storage rate, out of the next.
        NXPatcher.setConfig(NXPatcher.Config.make(new File(ROOT, "device")));
    }

    void put(String group, String path, String content) throws IOException {
        write(new File(files, group + "/" + path), content);
    }

    static void write(File file, String content) throws IOException {
        // Nested paths such as data/b.bin need their directories first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks the default group, then downloads it through the service. */
    Download install(Download download) {
        check();
        NXPatcher.startDownload(activity, download);
        await(download::done);
        return download;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The result codes of the reports the server received, oldest first. */
    List<String> reportCodes() throws Exception {
        List<String> codes = new ArrayList<>();
        for (String body : server.getReports()) {
            codes.add(new JSONObject(body).getJSONObject("patch_result").getString("result_code"));
        }
        return codes;
    }

    Check check(String group) {
        Check check = new Check();
        NXPatcher.checkVersion(activity, group, check);
        await(check::done);
        return check;
    }

    Check check() {
        Check check = new Check();
        NXPatcher.checkVersion(activity, check);
        await(check::done);
        return check;
    }

    /**
     * A binding is answered with the binder registered when bindService is called, so the next
     * service instance waits with its binder registered until a start creates it.
     */
    private ServiceController<NXPatcherDownloadService> prepare() {
        ServiceController<NXPatcherDownloadService> controller = Robolectric.buildService(NXPatcherDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NXPatcherDownloadService.class), controller.get().onBind(null));
        return controller;
    }

    /**
     * Runs the main looper a task at a time until done. A started service is created before its
     * start command runs, and a service that stopped itself is destroyed.
     */
    void await(BooleanSupplier done) {
        // Thirty seconds, after which the wait fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the main looper has nothing to run, sleep briefly so background threads can
            // post work instead of spinning.
            if (main.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                main.runOneTask();
            }
            // A start is checked after every step, so a start posted by the task just run is
            // handled at once.
            Intent started = app.started.poll();
            if (started != null) {
                if (service == null) {
                    service = next.create();
                }
                // Start ids rise with each start, as Android hands them out.
                service.withIntent(started).startCommand(0, ++startId);
            }
            // Once the service stops itself it is destroyed, and a new controller is prepared so
            // the next start gets a fresh instance with its binder registered.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                next = prepare();
            }
        }
    }

    @Override
    public void close() {
        // The service must be gone before the server stops.
        await(() -> service == null);
        // Requests run one at a time on the SDK's network thread; one more marks the end of the
        // test's own, whose answers need the main looper.
        AtomicBoolean answered = new AtomicBoolean();
        NetworkClient.sendRequest(app, NetworkClient.HttpMethod.GET, server.getUrl() + "cdn/manifest.json", null,
                response -> answered.set(true));
        await(answered::get);
        // Only after the closing request is answered, so no request of the test still runs against
        // a stopped server.
        server.stop();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path.
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }

    /**
     * The host app. Robolectric lists bound services among the started ones, so the app keeps
     * the intents it starts services with itself.
     */
    public static class App extends Application {
        final Queue<Intent> started = new ConcurrentLinkedQueue<>();

        @Override
        public ComponentName startForegroundService(Intent service) {
            // Recorded before super so a start is never missed by await.
            started.add(service);
            return super.startForegroundService(service);
        }
    }

    static class Check implements NXPatcher.ICheckVersionResultHandler {
        volatile NXPatcher.PatchInformation result;
        volatile NXPatcher.Error error;

        boolean done() {
            // Either callback ends the check.
            return result != null || error != null;
        }

        @Override
        public void onResult(NXPatcher.PatchInformation result) {
            this.result = result;
        }

        @Override
        public void onError(NXPatcher.Error err) {
            this.error = err;
        }

        @Override
        public void onProgress(int currentIndex, int totalCount) {
        }
    }

    static class Download implements NXPatcher.IDownloadResultHandler {
        volatile long progress;
        volatile Map<String, String> files;
        volatile NXPatcher.Error error;
        volatile NXPatcher.FilesInfo info;
        volatile boolean stopped;

        boolean done() {
            // A stop ends a download as well as completion or an error.
            return files != null || error != null || stopped;
        }

        @Override
        public void onProgress(NXPatcher.PatchInformation information) {
            // Bytes downloaded so far, not a percentage.
            progress = information.getDownloadedByte();
        }

        @Override
        public void onComplete(Map<String, String> resultFiles) {
            files = resultFiles;
        }

        @Override
        public void onError(NXPatcher.Error err, NXPatcher.FilesInfo info) {
            this.info = info;
            this.error = err;
        }

        @Override
        public void onStop() {
            stopped = true;
        }
    }
}
