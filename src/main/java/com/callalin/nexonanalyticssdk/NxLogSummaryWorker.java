/*
 * Builds periodic summary logs from the counts kept in the database. initializeSummaryBeginTime
 * sets the start of the first window only when none is stored. Each run pops the counts, stamps a
 * window from the stored begin time to now, and moves the begin time to that end so consecutive
 * windows meet. It then adds the log server address and protocol and inserts the log with
 * needSendLog false.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import java.util.Map;

class NxLogSummaryWorker implements Runnable {
    public static boolean initializeSummaryBeginTime() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();

        if (database.getSummaryBeginTime() == 0) {
            database.insertSummaryBeginTime(logInfo.getCurrentTime());
            return true;
        } else {
            return false;
        }
    }

    public Map<String, Object> createSummaryLogBody() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();

        Map<String, Object> bodyMap = database.popSummaryInfo();

        // With nothing to report, no log is stored and the begin time is not advanced.
        if(bodyMap == null) {
            return null;
        }

        long beginTime = database.getSummaryBeginTime();
        long endTime = logInfo.getCurrentTime();

        String beginStringTime = NxUtils.convertToStringTime(beginTime);
        String endStringTime = NxUtils.convertToStringTime(endTime);

        database.updateSummaryBeginTime(endTime);

        bodyMap.put(NxLogSummaryInfos.KEY_BEGIN_DATETIME, beginStringTime);
        bodyMap.put(NxLogSummaryInfos.KEY_END_DATETIME, endStringTime);

        bodyMap.put(NxLogSummaryInfos.KEY_LOG_SERVER_ADDRESS, NxLogSendWorker.logSendHostUri);
        bodyMap.put(NxLogSummaryInfos.KEY_LOG_SERVER_PROTOCOL, NxLogSendWorker.logProtocol);

        return  bodyMap;
    }

    public void run() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxDatabase database = NxDatabase.getInstance();
        Map<String, Object> bodyMap = createSummaryLogBody();
        if (bodyMap == null) {
            return ;
        }
        NxLogCreator logCreator = new NxLogCreator(logInfo);
        logCreator.createHeaderLog();
        logCreator.addBodyLog(NxLogSummaryInfos.TYPE_SDK_SUMMARY, bodyMap);

        // Example: uptime 70,000 with init uptime 10,000 stores 60,000.
        long createLogBeginTime = SystemClock.uptimeMillis() - logInfo.getInitUpTime();
        database.insertLog(logCreator.toString(),
                logInfo.getCurrentLogKey(),
                createLogBeginTime,
                NxLogSummaryInfos.TYPE_SDK_SUMMARY,
                false);
    }

}
