/*
 * Each test starts a local log server on the port taken from the configured region host. It then
 * re-initializes the analytics SDK on its message handler thread with a chosen send period,
 * summary period and over count. A state callback queues the sent and kept counts of every send
 * run. Logs are enqueued through NXLog and checked on the server, either by polling its received
 * list or by waiting on the queued send runs. tearDown stops the server after each test.
 */
package com.callalin.nexonanalyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.co.callalin.mdev.android.util.NXAdsUtil;
import kr.co.callalin.npaccount.stats.NXLog;
import logserver.LogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import signin.ToySignIn;

/**
 * The host app has started, so NXLog is initialized from the manifest's meta-data and its region
 * host points at the log server stand-in. Each test then restarts the SDK the way its test mode
 * does, with short periods and a callback for each send run.
 */
@RunWith(RobolectricTestRunner.class)
public class NXLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NXLog nxLog = NXLog.getInstance();
    /**
     * Each entry is {sent, kept} from one send run, in the order the runs report.
     */
    private final BlockingQueue<int[]> sendRuns = new LinkedBlockingQueue<>();
    private LogServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        String host = NXPApplicationConfigManager.getInstance().getAnalyticsRegionHost();
        server = new LogServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
    }

    private void restartInTestMode(long sendPeriod, long summaryPeriod, int overCount) throws Exception {
        // Posting a countdown and waiting for it shows the handler thread is running and has
        // handled the messages queued before it, before the initialize message is sent.
        Handler handler = NexonAnalytics.getInstance().msgHandlerThread.getNxMsgHandler();
        CountDownLatch started = new CountDownLatch(1);
        handler.post(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));

        Map<String, Object> configInfo = new HashMap<>();
        configInfo.put(NxScheduler.KEY_SEND_PERIOD, sendPeriod);
        configInfo.put(NxScheduler.KEY_SUMMARY_PERIOD, summaryPeriod);
        configInfo.put(NxScheduler.KEY_OVER_COUNT, overCount);
        Map<String, Object> msgInfo = new HashMap<>();
        msgInfo.put("context", app);
        msgInfo.put(NxLogInfo.KEY_GAMECLIENT_INFO, new HashMap<>(NxLogInfo.getInstance().getGameClientInfo()));
        msgInfo.put(NxLogInfo.KEY_CREATE_UP_TIME, SystemClock.uptimeMillis());
        // The callback only queues the counts, so tests learn that a run happened without relying
        // on the server.
        msgInfo.put("NxStateCallback", (NxStateCallback) (sent, kept) -> sendRuns.add(new int[]{sent, kept}));
        msgInfo.put("configInfo", configInfo);
        // Sent to the handler, so initialization runs on the handler's thread. The test does not
        // wait for it here.
        handler.obtainMessage(NxMsgHandlerThread.REQUEST_INITIALIZE_TEST, msgInfo).sendToTarget();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), then asserts the condition once more
     * so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<JSONObject> awaitLogs(int count) throws Exception {
        await(() -> server.getLogs().size() >= count);
        // The extra pause gives any surplus log time to arrive, so the exact count check below
        // catches extra sends.
        Thread.sleep(300);
        assertEquals(count, server.getLogs().size());
        return server.getLogs();
    }

    @Test
    public void stageErrorFunnelAndPlainLogsReachTheServerWithTheirHeaders() throws Exception {
        startServer();
        // A 100 ms send period, and a one-hour summary period so no summary log joins the list.
        // The over count of 1000 is never reached here.
        restartInTestMode(100, 3_600_000, 1000);
        assertTrue(nxLog.enqueueStageLog(10, "title"));
        assertTrue(nxLog.enqueueErrorLog(500, "oops"));
        // The stage name is made unique with nanoTime, since a repeated funnel stage is refused
        // (see the once-only test).
        assertTrue(nxLog.sendFunnel("tutorial-" + System.nanoTime(), "{\"step\":1}"));
        assertTrue(nxLog.enqueueLog("shop", "{\"item\":\"sword\"}"));

        List<JSONObject> logs = awaitLogs(5);
        // The restart produces the initialize log, so four enqueued logs arrive as five, with
        // sequence numbers 1 to 5.
        String[] types = {"initialize", "stability", "stability", "Mobile_Funnel", "shop"};
        for (int i = 0; i < logs.size(); i++) {
            JSONObject header = logs.get(i).getJSONObject("header");
            assertEquals(types[i], logs.get(i).getString("type"));
            assertEquals(i + 1, header.getLong("sequenceno"));
            assertEquals("5678", header.getString("serviceid"));
            assertEquals(NXToyCommonPreferenceController.getInstance().getUUID(), header.getString("mid"));
            assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), header.getString("adid"));
            assertEquals("1.0.0", header.getString("version"));
            assertTrue(header.getString("createdate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        }
        JSONObject stage = logs.get(1).getJSONObject("body");
        assertEquals(10, stage.getInt("stage"));
        assertEquals("title", stage.getString("comment"));
        JSONObject error = logs.get(2).getJSONObject("body");
        assertEquals(500, error.getInt("errorCode"));
        // The error log carries the stage of the latest stage log, 10.
        assertEquals(10, error.getInt("stage"));
        JSONObject funnel = logs.get(3).getJSONObject("body");
        assertEquals(1, funnel.getJSONObject("funnelinfo").getInt("step"));
        assertEquals("Android", funnel.getString("os"));
        assertEquals("sword", logs.get(4).getJSONObject("body").getString("item"));
    }

    @Test
    public void malformedJsonIsRefusedAndNothingIsSent() throws Exception {
        startServer();
        restartInTestMode(100, 3_600_000, 1000);
        assertFalse(nxLog.sendNXLog("shop", "{broken"));
        assertFalse(nxLog.enqueueLog("shop", "not json"));
        assertFalse(nxLog.enqueueLogOnlyOnce("shop", "[1"));
        assertFalse(nxLog.sendFunnel("stage", "{"));
        // The stage log is accepted with a null comment. The two logs counted are therefore
        // initialize and this one, and none of the refused logs arrived.
        assertTrue(nxLog.enqueueStageLog(1, null));

        List<JSONObject> logs = awaitLogs(2);
        assertEquals("stability", logs.get(1).getString("type"));
    }

    @Test
    public void onceOnlyRulesRefuseRepeatsAndTheSummaryCountsRequestedSentAndFailed() throws Exception {
        startServer();
        // A 500 ms summary period makes summary logs arrive while the test waits.
        restartInTestMode(100, 500, 1000);
        String type = "first-run-" + System.nanoTime();
        String stage = "stage-" + System.nanoTime();
        assertTrue(nxLog.enqueueLogOnlyOnce(type, "{}"));
        // A second call with the same type, or below with the same stage, returns false.
        assertFalse(nxLog.enqueueLogOnlyOnce(type, "{}"));
        assertTrue(nxLog.sendFunnel(stage, ""));
        assertFalse(nxLog.sendFunnel(stage, ""));

        Map<String, Long> counts = new HashMap<>();
        await(() -> {
            counts.clear();
            for (JSONObject log : server.getLogs()) {
                if (log.optString("type").equals(NxLogSummaryInfos.TYPE_SDK_SUMMARY)) {
                    JSONObject body = log.optJSONObject("body");
                    for (String key : new String[]{"requested-messages", "sent-messages", "failed-messages"}) {
                        JSONArray entries = body.optJSONArray(key);
                        for (int i = 0; entries != null && i < entries.length(); i++) {
                            JSONObject entry = entries.optJSONObject(i);
                            // Counts are summed across all summary logs under keys such as
                            // sent-messages:Mobile_Funnel, since one type's counts can be spread
                            // over several summaries.
                            counts.merge(key + ":" + entry.optString("typename"), entry.optLong("count"), Long::sum);
                        }
                    }
                }
            }
            return counts.containsKey("sent-messages:" + type) && counts.containsKey("sent-messages:Mobile_Funnel");
        });
        // For each type the summaries show one request, one failure and one sent message.
        for (String t : new String[]{type, "Mobile_Funnel"}) {
            assertEquals(1L, (long) counts.get("requested-messages:" + t));
            assertEquals(1L, (long) counts.get("failed-messages:" + t));
            assertEquals(1L, (long) counts.get("sent-messages:" + t));
        }
        // The server received exactly one log of each of the two types.
        assertEquals(2, server.getLogs().stream().filter(log -> log.optString("type").equals(type) || log.optString("type").equals("Mobile_Funnel")).count());
    }

    @Test
    public void aNewNpsnUpdatesTheUserInfoInLaterHeaders() throws Exception {
        startServer();
        restartInTestMode(100, 3_600_000, 1000);
        assertTrue(nxLog.enqueueStageLog(1, null));
        // Waits for initialize and the first stage log before signing in, so the first stage
        // header was built before the session existed.
        await(() -> server.getLogs().size() == 2);

        ToySignIn.signIn(app, NXToyLoginType.LoginTypeGoogle, "player@example.com");
        NXToySessionManager.getInstance().initialize(app);
        NXToySession session = NXToySessionManager.getInstance().getSession();
        assertTrue(nxLog.enqueueStageLog(2, null));

        List<JSONObject> logs = awaitLogs(3);
        // The header sent before sign-in does not carry the new npsn, while the one after it
        // carries both the npsn and the umk.
        assertNotEquals(session.getNpsn(), logs.get(1).getJSONObject("header").optLong("npsn"));
        JSONObject header = logs.get(2).getJSONObject("header");
        assertEquals(session.getNpsn(), header.getLong("npsn"));
        assertEquals(session.getUMKey(), header.getString("umk"));
    }

    @Test
    public void logsAreKeptWhileTheServerIsDownAndSentOnALaterRun() throws Exception {
        // No server is started, so send runs cannot deliver and the logs stay queued.
        restartInTestMode(100, 3_600_000, 1000);
        assertTrue(nxLog.enqueueStageLog(1, null));
        int[] run;
        // Waits for a run that reports at least two kept logs, initialize and the stage log. poll
        // returns null if ten seconds pass with no run.
        do {
            run = sendRuns.poll(10, TimeUnit.SECONDS);
        } while (run[1] < 2);
        // That run sent nothing.
        assertEquals(0, run[0]);

        startServer();
        // Once the server is up, a later run delivers the kept logs in their original order.
        List<JSONObject> logs = awaitLogs(2);
        assertEquals("initialize", logs.get(0).getString("type"));
        assertEquals("stability", logs.get(1).getString("type"));
    }

    @Test
    public void reachingTheCountSendsBeforeThePeriod() throws Exception {
        startServer();
        // Both periods are an hour, so during the test only the over count of 2 can start a send.
        restartInTestMode(3_600_000, 3_600_000, 2);
        assertTrue(nxLog.enqueueStageLog(1, null));
        Thread.sleep(300);
        // This run's callback, not the server, tells: an earlier test's job may still deliver to
        // the same port until the restart cancels it.
        assertTrue(sendRuns.isEmpty());
        assertTrue(nxLog.enqueueStageLog(2, null));
        int[] run = sendRuns.poll(10, TimeUnit.SECONDS);
        // The second stage log reaches the count of 2 and starts a run, which sends at least two
        // logs.
        assertTrue(run[0] >= 2);
    }

    @Test
    public void advertisingIdIsCachedOffTheMainThreadAndTheListenerAnswered() throws Exception {
        // Clearing the cached id makes the util fetch it again.
        NXToyCommonPreferenceController.getInstance().setAdvertisingId("");
        List<NXToyResult> results = new ArrayList<>();
        NXAdsUtil.getAdvertisingIdAfterCaching(app, results::add);
        await(() -> {
            // Idling the main looper on each poll lets a result posted to the main thread reach
            // the listener.
            ShadowLooper.idleMainLooper();
            return !results.isEmpty();
        });
        assertEquals(0, results.get(0).errorCode);
        // The fetched advertising id is stored in the preferences.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), NXToyCommonPreferenceController.getInstance().getAdvertisingId());
    }
}
