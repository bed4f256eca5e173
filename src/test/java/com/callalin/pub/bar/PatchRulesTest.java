/*
 * Checks the patcher's lower layers one rule at a time. The rules covered are hash analysis and
 * verification of files in PatchStorage, DownloadTask resuming and restarting against the local
 * server, a download whose file no longer matches, and the notification channel of a start from
 * the app context. They also cover a manifest version mismatch, HTTP error mapping and the
 * free-space gate. Each test gets a fresh PatchHost (latest build 5, minimum 1) and closes it
 * afterwards. Files written straight into PatchStorage play the part of what the device already
 * holds.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.NotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the patcher's jobs rest on: analysis, verification, resumed and failed downloads,
 * error mapping and the free-space check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PatchHost.App.class)
public class PatchRulesTest {
    /**
     * Fresh for each test. close waits for the service and pending requests before the server
     * stops.
     */
    private PatchHost host;

    @Before
    public void setUp() throws Exception {
        host = new PatchHost(5, 1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void analysisCountsOnlyFilesWhoseHashMatchesAndStartsCurrentProgressThere() throws Exception {
        // a.bin matches the server's "alpha".
        PatchHost.write(PatchStorage.getResourceFile(host.app, "a.bin"), "alpha");
        // b.bin has the right length, 5 bytes, but different content and so a different hash.
        PatchHost.write(PatchStorage.getResourceFile(host.app, "data/b.bin"), "brav0");

        NXPatcher.PatchInformation info = host.check().result;

        // Only a.bin counts: 1 file and 5 bytes on the device.
        assertEquals(1, info.getDownloadedFileCount());
        assertEquals(5, info.getDownloadedByte());
        // The current run covers only what is left, b.bin: 5 bytes in 1 file, with none fetched
        // yet.
        NXPatcherDownloadSize current = info.getCurrentDownloadSize();
        assertEquals(0, current.getDownloadedByte());
        assertEquals(5, current.getTotalByte());
        assertEquals(1, current.getTotalFileCount());
    }

    @Test
    public void verifyDeletesAFileWhoseHashNoLongerMatchesSoItIsFetchedAgain() throws Exception {
        host.install(new PatchHost.Download());
        // Six bytes instead of five change the hash of an installed file.
        PatchHost.write(PatchStorage.getResourceFile(host.app, "a.bin"), "alpha!");

        PatchHost.Check check = new PatchHost.Check();
        NXPatcher.verifyResource(host.activity, check);
        host.await(check::done);

        // Verification finds a.bin bad, so only b.bin stays counted and the patch needs an update
        // again.
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, check.result.getPatchStatus());
        assertEquals(1, check.result.getDownloadedFileCount());
        // The bad file is deleted, so no path is returned for it.
        assertNull(NXPatcher.getFilePath(host.app, "a.bin"));
        PatchHost.Download download = new PatchHost.Download();
        NXPatcher.startDownload(host.activity, download);
        host.await(download::done);
        // The next download fetches a.bin again with its server content.
        assertEquals("alpha", PatchHost.read(new File(download.files.get("a.bin"))));
    }

    /** A task's callbacks: progress, and each end as its byte count, -1 failed or -2 cancelled. */
    private static class TaskEnds implements DownloadListener {
        /**
         * Each onProgress value in call order, across every run that shares this listener.
         */
        final List<Long> progress = new ArrayList<>();
        /**
         * One entry per end of a run, in run order.
         */
        final List<Long> finished = new ArrayList<>();

        @Override
        public void onProgress(long receivedBytes) {
            progress.add(receivedBytes);
        }

        @Override
        public void onFailed(String tag) {
            finished.add(-1L);
        }

        @Override
        public void onFinished(String tag, long receivedBytes) {
            finished.add(receivedBytes);
        }

        @Override
        public void onCancelled(String tag, long receivedBytes) {
            finished.add(-2L);
        }
    }

    @Test
    public void downloadTaskResumesAPartialFileAndTakes416AsComplete() throws Exception {
        // A partial file holding the first 3 of a.bin's 5 bytes.
        File temp = new File(PatchHost.ROOT, "a.part");
        PatchHost.write(temp, "alp");
        TaskEnds listener = new TaskEnds();

        // Two runs on the same file: the first completes it from byte 3, and the second finds it
        // already whole.
        new DownloadTask(temp.getPath(), host.server.getUrl() + "cdn/a.bin", listener).run();
        new DownloadTask(temp.getPath(), host.server.getUrl() + "cdn/a.bin", listener).run();

        assertEquals("alpha", PatchHost.read(temp));
        // Together the progress values add up to a.bin's 5 bytes.
        assertEquals(Arrays.asList(3L, 2L), listener.progress);
        // The first run ends with the full 5 bytes. The second, with nothing left to fetch, still
        // ends through onFinished, with 0, instead of failing.
        assertEquals(Arrays.asList(5L, 0L), listener.finished);
    }

    @Test
    public void downloadTaskReadsAnUnknownLengthStartsOverWhenTheRangeIsIgnoredAndKeepsAnEarlyCancel() throws Exception {
        // From here the server ignores range requests.
        host.server.setRanges(false);
        String url = host.server.getUrl() + "cdn/a.bin";
        File temp = new File(PatchHost.ROOT, "a.part");
        TaskEnds listener = new TaskEnds();

        // No partial file exists, so this run fetches a.bin whole.
        new DownloadTask(temp.getPath(), url, listener).run();
        assertEquals("alpha", PatchHost.read(temp));
        PatchHost.write(temp, "alp");
        // The file holds exactly "alpha" afterwards, so the task started over instead of adding
        // the full body after the 3 bytes.
        new DownloadTask(temp.getPath(), url, listener).run();
        assertEquals("alpha", PatchHost.read(temp));

        File canceled = new File(PatchHost.ROOT, "b.part");
        DownloadTask task = new DownloadTask(canceled.getPath(), url, listener);
        // Cancelled before it runs, the task writes nothing and ends through onFailed (-1), not
        // onCancelled.
        task.cancel();
        task.run();
        assertEquals(0, canceled.length());
        // Both full runs end with 5 bytes, even the one that found 3 bytes already present.
        assertEquals(Arrays.asList(5L, 5L, -1L), listener.finished);
    }

    @Test
    public void aFileThatKeepsFailingItsCheckIsRetriedThenReportedInFilesInfo() throws Exception {
        // The check sees b.bin as "bravo". Changing it on the server afterwards means the fetched
        // file cannot match.
        host.check();
        host.put("default", "data/b.bin", "bravo, changed on the server");

        PatchHost.Download download = new PatchHost.Download();
        NXPatcher.startDownload(host.activity, download);
        host.await(download::done);

        // A file that never matches ends the download with CodeDownloadsFail. FilesInfo holds that
        // one file and its 5 bytes as the check saw them.
        assertEquals(NXPatcher.Error.CodeDownloadsFail, download.error.getCode());
        assertEquals(1, download.info.getCount());
        assertEquals(5, download.info.getSize());
        host.await(() -> host.server.getReports().size() == 2);
        // The failure is reported after the start.
        assertEquals(Arrays.asList("start", "failed"), host.reportCodes());
    }

    @Test
    public void startDownloadFromTheAppContextOfAnAppWithAPlainTextLabelInstallsTheGroup() throws Exception {
        // A label given as plain text rather than as a string resource.
        host.app.getApplicationInfo().labelRes = 0;
        host.app.getApplicationInfo().nonLocalizedLabel = "Patch Host";
        // As in a new process: no Activity has registered a result handler.
        Field handler = NXPatcher.class.getDeclaredField("_downloadResultHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        host.check();

        // Started from the Application rather than an Activity, with the handler passed only here.
        NXPatcher.startDownload(host.app, new PatchHost.Download());

        // No handler result is awaited; the server's two reports show the download ran to success.
        host.await(() -> host.server.getReports().size() == 2);
        assertEquals(Arrays.asList("start", "succeed"), host.reportCodes());
        // The channel created for the download takes the plain-text label as its name.
        assertEquals("Patch Host", host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("patch_notification_channel").getName());
    }

    @Test
    public void aManifestOfAnotherVersionThanAnnouncedIsAFormatErrorAndKeepsTheInstalledPatch() {
        host.install(new PatchHost.Download());
        // The server now announces version 8, while the installed patch is version 7.
        host.server.announce(PatchHost.PATCH_VERSION + 1);

        // The check fails with a format error instead of replacing anything.
        assertEquals(NXPatcher.Error.CodeWrongFormat, host.check().error.getCode());
        assertNotNull(NXPatcher.getFilePath(host.app, "a.bin"));
        // The stored version of the default group stays at 7.
        assertEquals(PatchHost.PATCH_VERSION, SdkUtil.getPatchVersion(host.app, NXPatcher.DEFAULT_GROUP_NAME));
    }

    @Test
    public void httpErrorStatusesMapToSdkCodes() throws Exception {
        // API error bodies with codes 90104 and 12345. The second matches none of the mapped
        // codes.
        ApiResponse.ApiError unregistered = new ApiResponse.ApiError(new JSONObject().put("code", 90104).put("message", "m"));
        ApiResponse.ApiError unknown = new ApiResponse.ApiError(new JSONObject().put("code", 12345).put("message", "m"));

        // With status 400 the mapping goes by the body's code: 90104 gives CodeUnregisteredVersion
        // and the unknown code gives CodeETC.
        assertEquals(NXPatcher.Error.CodeUnregisteredVersion, NXPatcher.Error.build(host.app, 400, unregistered).getCode());
        assertEquals(NXPatcher.Error.CodeETC, NXPatcher.Error.build(host.app, 400, unknown).getCode());
        // With the unknown body, 401 and 403 map by status to the auth and service-denied codes.
        assertEquals(NXPatcher.Error.CodeAuthFail, NXPatcher.Error.build(host.app, 401, unknown).getCode());
        assertEquals(NXPatcher.Error.CodeServiceDenied, NXPatcher.Error.build(host.app, 403, unknown).getCode());
        // With status 0, the body's code itself becomes the SDK code.
        assertEquals(90104, NXPatcher.Error.build(host.app, 0, unregistered).getCode());
    }

    @Test
    public void startDownloadNeedsTheRemainingBytesTimesTheStorageRateFree() throws Exception {
        // At 1e18 per byte, even the 10 remaining bytes would need about 1e19 bytes free, far more
        // than the device has.
        NXPatcher.getConfig().setStorageRate(1e18);
        host.check();

        PatchHost.Download download = new PatchHost.Download();
        NXPatcher.startDownload(host.activity, download);

        // The error arrives before startDownload returns, so no await is needed, and no service
        // start is requested.
        assertEquals(NXPatcher.Error.CodeNotEnoughSpace, download.error.getCode());
        assertTrue(host.app.started.isEmpty());
        // Only a failed report is sent, with no start report before it.
        host.await(() -> host.server.getReports().size() == 1);
        // The report's cdn_ip comes from the server URL's host; the port is not part of it.
        assertEquals(Arrays.asList("failed"), host.reportCodes());
        // The CDN's host alone is looked up, without its port.
        assertEquals("127.0.0.1", new JSONObject(host.server.getReports().get(0)).getJSONObject("patch_result").getString("cdn_ip"));
    }

    @Test
    public void startDownloadOfAPatchAlreadyOnTheDeviceReportsAFailureWithoutADuration() throws Exception {
        PatchHost.write(PatchStorage.getResourceFile(host.app, "a.bin"), "alpha");
        PatchHost.write(PatchStorage.getResourceFile(host.app, "data/b.bin"), "bravo");
        // Both files already match, so the check says Latest.
        assertEquals(NXPatcher.Status.Patch.Latest, host.check().result.getPatchStatus());

        PatchHost.Download download = new PatchHost.Download();
        NXPatcher.startDownload(host.activity, download);

        // Started anyway, the download fails at once with CodeAlreadyLatest.
        assertEquals(NXPatcher.Error.CodeAlreadyLatest, download.error.getCode());
        host.await(() -> host.server.getReports().size() == 1);
        JSONObject failed = new JSONObject(host.server.getReports().get(0)).getJSONObject("patch_result");
        // This failure report carries neither a start time nor a duration.
        assertFalse(failed.has("start_time"));
        assertFalse(failed.has("duration"));
    }
}
