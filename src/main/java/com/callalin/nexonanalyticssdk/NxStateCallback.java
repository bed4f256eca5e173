package com.callalin.nexonanalyticssdk;

/**
 * Told after each run of NxLogSendWorker how many stored logs were sent and how many were kept
 * for the next run.
 */
interface NxStateCallback {
    /**
     * sentCount plus keptCount is the number of logs the run read.
     */
    void onSendFinished(int sentCount, int keptCount);
}
