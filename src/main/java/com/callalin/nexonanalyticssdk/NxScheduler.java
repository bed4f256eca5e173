package com.callalin.nexonanalyticssdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs NxLogSendWorker and NxLogSummaryWorker periodically on one background thread, and the send
 * worker early once the stored logs reach a count. The thread and its jobs are shared by every
 * scheduler, so cancelAll also cancels the jobs of an earlier initialize.
 */
class NxScheduler {
    static final String KEY_SEND_PERIOD = "sendPeriod";
    static final String KEY_SUMMARY_PERIOD = "summaryPeriod";
    static final String KEY_OVER_COUNT = "overCount";

    /**
     * One thread, so the send and summary workers never run at the same time. An early send waits
     * behind a running job.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, so every scheduler shares the list.
     */
    private static final List<ScheduledFuture<?>> jobs = new ArrayList<>();

    /**
     * Defaults: 60,000 ms is 1 minute, 600,000 ms is 10 minutes, and overCount is 100 logs.
     */
    private long sendPeriod = 60 * 1000;
    private long summaryPeriod = 10 * 60 * 1000;
    private long overCount = 100;
    private NxStateCallback stateCallback;

    NxScheduler(Context context) {
    }

    void setStateCallback(NxStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * Restarts the jobs with the periods (milliseconds) and count that a test gives.
     */
    void setUpConfigInfo_TEST(Map<String, Object> configInfo) {
        // All three keys must be present and numeric. A missing one throws before cancelAll, so
        // the old jobs keep running.
        sendPeriod = ((Number) configInfo.get(KEY_SEND_PERIOD)).longValue();
        summaryPeriod = ((Number) configInfo.get(KEY_SUMMARY_PERIOD)).longValue();
        overCount = ((Number) configInfo.get(KEY_OVER_COUNT)).longValue();
        cancelAll();
        startAll();
    }

    void startAll() {
        // The summary begin time is set before the summary job can first run.
        NxLogSummaryWorker.initializeSummaryBeginTime();
        // First run after one full period, not at once. Each later run starts a period after the
        // previous one ends.
        jobs.add(executor.scheduleWithFixedDelay(new NxLogSendWorker(stateCallback), sendPeriod, sendPeriod, TimeUnit.MILLISECONDS));
        jobs.add(executor.scheduleWithFixedDelay(new NxLogSummaryWorker(), summaryPeriod, summaryPeriod, TimeUnit.MILLISECONDS));
    }

    void cancelAll() {
        for (ScheduledFuture<?> job : jobs) {
            // false lets a worker that is already running finish.
            job.cancel(false);
        }
        jobs.clear();
    }

    /**
     * Sends now, without waiting for the period, once overCount logs are stored.
     */
    void executeLogSenderInOverCounter() {
        // Reaching exactly overCount triggers a send. Every call while the count stays at or above
        // it queues another send.
        if (NxDatabase.getInstance().getLogCount() >= overCount) {
            executor.execute(new NxLogSendWorker(stateCallback));
        }
    }
}
