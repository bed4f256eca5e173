/*
 * Drives NXPatcher's public calls the way an app would. Each test gets a fresh PatchHost whose
 * local server serves two groups: default holds a.bin ("alpha") and data/b.bin ("bravo"), and
 * extra holds c.bin ("charlie"). Results come back through PatchHost.Check and PatchHost.Download
 * handlers, and host.await pumps the main looper until a handler reports done. Every download in
 * these tests follows a check of its group, as install does. Server reports are read back as their
 * result codes. Tests that need other builds close the host before building another, so one server
 * and one service exist at a time.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each public call of NXPatcher, as an app makes it, against the local patch server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PatchHost.App.class)
public class NXPatcherTest {
    /**
     * Replaced inside some tests. The old host is closed first, so its service and server are gone
     * before the new one deletes and rebuilds the shared root.
     */
    private PatchHost host;

    @Before
    public void setUp() throws Exception {
        // Latest build 5 and minimum build 1. Across these tests the same device build reads 5 as
        // Latest, 6 as UpdateAvailable, 6 with minimum 6 as UpdateNeeded, and 4 as not registered.
        host = new PatchHost(5, 1);
    }

    @After
    public void tearDown() {
        // Waits for the download service to be destroyed and for pending requests to be answered,
        // then stops the server.
        host.close();
    }

    /**
     * Writes a zip OBB named main.<version>.com.callalin.npaccount.obb into the activity's OBB
     * directory, holding one entry a.bin with the given text.
     */
    private void obb(int version, String content) throws Exception {
        File obb = new File(host.activity.getObbDir(), "main." + version + ".com.callalin.npaccount.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("a.bin"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void checkVersionUnzipsTheNewestFittingObbAndAnalyzesTheDefaultGroup() throws Exception {
        // Only OBB 4's text "alpha" ends up in a.bin, so neither version 9, above latest build 5,
        // nor the older 3 is used.
        obb(3, "older");
        obb(4, "alpha");
        obb(9, "needs build 9");

        PatchHost.Check check = host.check();

        NXPatcher.PatchInformation info = check.result;
        assertEquals(NXPatcher.Status.Build.Latest, info.getBuildStatus());
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, info.getPatchStatus());
        // Two files of 5 bytes each give 10. a.bin already matches after the unzip, so one file
        // counts as downloaded, while b.bin keeps the patch at UpdateNeeded.
        assertEquals(2, info.getTotalFileCount());
        assertEquals(10, info.getTotalByte());
        assertEquals(1, info.getDownloadedFileCount());
        assertEquals("alpha", PatchHost.read(new File(NXPatcher.getFilePath(host.app, "a.bin"))));
    }

    @Test
    public void checkVersionReportsServerErrorsAndUnregisteredBuilds() throws Exception {
        // The server does not know this id and answers with its own code and text, which come back
        // joined as code:message.
        NXPatcher.getConfig().setAppId("unknown.game");
        NXPatcher.Error error = host.check().error;
        assertEquals(NXPatcher.Error.CodeWrongFormat, error.getCode());
        assertEquals("90101:Unknown market_game_id", error.getMessage());

        host.close();
        // With latest build 4, the same device build is not registered on the server.
        host = new PatchHost(4, 1);
        assertEquals(NXPatcher.Error.CodeUnregisteredVersion, host.check().error.getCode());
    }

    @Test
    public void checkVersionOpensTheStoreWhenTheBuildMustBeUpdated() throws Exception {
        host.close();
        host = new PatchHost(6, 6);
        // With auto move on, a required update also starts the store activity for the package.
        NXPatcher.getConfig().setAutoMoveToMarket(true);

        assertEquals(NXPatcher.Status.Build.UpdateNeeded, host.check().result.getBuildStatus());
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals("market://details?id=com.callalin.npaccount", store.getDataString());
    }

    @Test
    public void checkVersionOfANamedGroupUsesTheCachedVersion() throws Exception {
        host.close();
        host = new PatchHost(6, 1);
        // The default group is checked first, before the named groups below.
        assertEquals(NXPatcher.Status.Build.UpdateAvailable, host.check().result.getBuildStatus());

        NXPatcher.PatchInformation extra = host.check("extra").result;
        // Group extra holds only c.bin, "charlie", 7 bytes, and none of it is on the device yet.
        assertEquals(1, extra.getTotalFileCount());
        assertEquals(7, extra.getTotalByte());
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, extra.getPatchStatus());
        // A group the server does not have fails with its own code rather than giving an empty
        // result.
        assertEquals(NXPatcher.Error.CodeWrongGroupName, host.check("nope").error.getCode());
    }

    @Test
    public void startDownloadFetchesAndInstallsTheGroup() throws Exception {
        NXPatcher.getConfig().setConcurrentNumber(1);
        PatchHost.Download download = host.install(new PatchHost.Download());

        Map<String, String> files = download.files;
        assertEquals(2, files.size());
        assertEquals("bravo", PatchHost.read(new File(files.get("data/b.bin"))));
        assertEquals(files.get("a.bin"), NXPatcher.getFilePath(host.app, "a.bin"));
        // Progress ends at all 10 bytes of the group.
        assertEquals(10, download.progress);
        // Reports are sent in the background, so the test waits for both before reading their
        // codes.
        host.await(() -> host.server.getReports().size() == 2);
        assertEquals(Arrays.asList("start", "succeed"), host.reportCodes());
        // A fresh check after the install finds every file matching.
        assertEquals(NXPatcher.Status.Patch.Latest, host.check().result.getPatchStatus());
    }

    @Test
    public void verifyResourceFindsAnIntactPatchLatest() {
        host.install(new PatchHost.Download());

        PatchHost.Check check = new PatchHost.Check();
        // verifyResource answers through the same handler type as checkVersion.
        NXPatcher.verifyResource(host.activity, check);
        host.await(check::done);

        assertEquals(NXPatcher.Status.Patch.Latest, check.result.getPatchStatus());
        assertEquals(2, check.result.getDownloadedFileCount());
    }

    @Test
    public void stopDownloadPausesAndResumeDownloadFetchesTheRest() throws Exception {
        // 6000 bytes on a throttled server keep the download running long enough to check and stop
        // it midway.
        host.put("default", "big.bin", "x".repeat(6000));
        host.server.setRate(2000);
        PatchHost.Download first = new PatchHost.Download();
        host.check();
        NXPatcher.startDownload(host.activity, first);
        host.await(() -> first.progress > 1000);

        // While the first download runs, a check of another group is refused.
        assertEquals(NXPatcher.Error.CodeDownloaderBusy, host.check("extra").error.getCode());
        NXPatcher.stopDownload(host.activity, first);
        // Stopping ends through onStop rather than onComplete or onError.
        host.await(first::done);
        assertTrue(first.stopped);

        host.server.setRate(0);
        PatchHost.Download rest = new PatchHost.Download();
        // The resume gets a handler of its own and completes with big.bin whole.
        NXPatcher.resumeDownload(host.activity, rest);
        host.await(rest::done);
        assertEquals("x".repeat(6000), PatchHost.read(new File(rest.files.get("big.bin"))));
        host.await(() -> host.server.getReports().size() == 4);
        // The stop is reported as canceled, and the resumed run as a new start.
        assertEquals(Arrays.asList("start", "canceled", "start", "succeed"), host.reportCodes());
        JSONObject resumed = new JSONObject(host.server.getReports().get(3)).getJSONObject("patch_result");
        // The resumed report counts one file, not the group's three.
        assertEquals(1, resumed.getInt("total_count"));
    }

    @Test
    public void filePathsStoreAndRemoval() throws Exception {
        // A name with no patched file resolves under the streaming assets path, joined with a
        // slash.
        NXPatcher.getConfig().setStreamingAssetsPath("jar:file:///app.apk!/assets");
        assertEquals("jar:file:///app.apk!/assets/hello.txt", NXPatcher.getFilePath(host.app, "hello.txt"));
        obb(2, "alpha");
        host.check();
        // After OBB 2 is unzipped by the check, a.bin is served from the patch's Resource
        // directory.
        assertTrue(NXPatcher.getFilePath(host.app, "a.bin").endsWith("/Resource/a.bin"));
        NXPatcher.removeAllPatch(host.activity);
        // removeAllPatch leaves no path for a.bin, even with the streaming assets path still set.
        assertNull(NXPatcher.getFilePath(host.app, "a.bin"));

        Bundle metaData = new Bundle();
        metaData.putString("com.callalin.pub.store", "onestore");
        // Store meta data is read from SdkUtil.metaData. The finally resets it so later tests see
        // none.
        SdkUtil.metaData = metaData;
        NXPatcher.getConfig().setAppId("0000012345");
        try {
            assertTrue(NXPatcher.moveToMarket(host.activity));
        } finally {
            SdkUtil.metaData = null;
        }
        // The store name from the meta data and the app id choose the store's own link.
        assertEquals("onestore://common/product/0000012345", shadowOf(host.app).getNextStartedActivity().getDataString());
        assertEquals("92", NXPatcher.getSdkVersion());
    }
}
