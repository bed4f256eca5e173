/*
 * Turns request maps from the message-handler thread into stored log records. initialize must be
 * handled first: it creates the database, scheduler, network and log creator, fills NxLogInfo, and
 * records a base time and the latest log key. It then stores an initialize log and restarts the
 * scheduler. Each enqueue method removes its control entries from the map and counts a summary. It
 * returns early when the summary type is failed; otherwise it hands the rest of the map to
 * enqueueCoreLog, which builds and inserts the record.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

class NxLogManager {
    private NxLogInfo logInfo;
    private NxDatabase database;
    private NxScheduler scheduler;
    private NxLogCreator logCreator;

    /**
     * testCase
     */
    void initialize_TEST(Map<String, Object> msgInfo) {
        // configInfo is removed before initialize so it does not appear in the initialize log
        // body, and the nxlog database is deleted so the test starts empty.
        Context ctx = (Context) msgInfo.get("context");
        Map<String, Object> configInfo = (Map<String, Object>)msgInfo.remove("configInfo");
        ctx.deleteDatabase("nxlog");

        initialize(msgInfo);
        scheduler.setUpConfigInfo_TEST(configInfo);
    }

    /**
     * Real Function
     */
    void initialize(Map<String, Object> msgInfo) {
        NxLogcat.i("initialize Mode is handling ");
        // Entries are removed rather than read, so only the remaining fields form the initialize
        // log body; a missing createUpTime makes the long unboxing throw.
        Context context = (Context) msgInfo.remove("context");
        Map<String, Object> gameClientInfo = (Map<String, Object>) msgInfo.remove(NxLogInfo.KEY_GAMECLIENT_INFO);

        long initializeTime = (long) msgInfo.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        NxStateCallback callback = (NxStateCallback) msgInfo.remove("NxStateCallback");

        logInfo = NxLogInfo.getInstance();
        NxDatabase.create(context);
        database = NxDatabase.getInstance();

        database.loadFunnelNames();

        scheduler = new NxScheduler(context);
        NxNetwork nxNetwork = NxNetwork.getInstance();

        logCreator = new NxLogCreator(logInfo);

        // module init
        nxNetwork.initialize();
        logInfo.initialize(context, gameClientInfo);
        scheduler.setStateCallback(callback);

        // logInfo setting from DB
        database.insertBaseTime(System.currentTimeMillis());
        long currentLogKey = database.getLatestLogKey();
        logInfo.setInitUpTime(initializeTime);
        logInfo.setCurrentLogKey(currentLogKey);

        msgInfo.put("moduleVersion",NxLogInfo.VALUE_NEXON_ANALYTICS_SDK_VERSION);
        // Uses the current uptime rather than the caller's createUpTime, and stores the log with
        // needSendLog false.
        enqueueCoreLog(SystemClock.uptimeMillis(),NxLogInfo.KEY_INITIALIZE_TYPE, msgInfo, false);

        scheduler.cancelAll();
        scheduler.startAll();
    }


    void enqueueStageLog(Map<String, Object> msgInfo) {

        int summaryType = (int)msgInfo.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);


        // Stage and error logs are counted under the stability type; a failed summary type is
        // counted, but no log is stored for it.
        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summaryType);
        if(summaryType ==NxLogSummaryInfos.VALUE_SUMMARY_FAILED )
            return;


        long createUpTime = (long) msgInfo.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        int newStageCode = (int) msgInfo.remove(NxLogInfo.KEY_STAGE_CODE);

        String comment = (String) msgInfo.remove(NxLogInfo.KEY_COMMENT);

        // Example: stage 1 followed by stage 2 gives a second log with stage 2, prevStage 1 and
        // errorCode -9999.
        msgInfo.put(NxLogInfo.KEY_STAGE_CODE, newStageCode);
        msgInfo.put(NxLogInfo.KEY_PREV_STAGE_CODE, logInfo.getPrevStage());
        msgInfo.put(NxLogInfo.KEY_ERROR_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);

        if (comment != null)
            msgInfo.put(NxLogInfo.KEY_COMMENT, comment);

        logInfo.setPrevStage(newStageCode);
        enqueueCoreLog(createUpTime,NxLogInfo.KEY_STABILITY_TYPE, msgInfo, true);
    }

    void enqueueErrorLog(Map<String, Object> msgInfo) {

        int summaryType = (int)msgInfo.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);

        database.insertSummaryInfo(NxLogInfo.KEY_STABILITY_TYPE, summaryType);
        if(summaryType ==NxLogSummaryInfos.VALUE_SUMMARY_FAILED )
            return;

        long createUpTime = (long) msgInfo.remove(NxLogInfo.KEY_CREATE_UP_TIME);
        int errorCode = (int) msgInfo.remove(NxLogInfo.KEY_ERROR_CODE);
        String comment = (String) msgInfo.remove(NxLogInfo.KEY_COMMENT);

        // The stage is the last recorded one, and the recorded stage stays unchanged, so errors do
        // not move the stage chain.
        msgInfo.put(NxLogInfo.KEY_STAGE_CODE, logInfo.getPrevStage());
        msgInfo.put(NxLogInfo.KEY_PREV_STAGE_CODE, NxLogInfo.VALUE_STAGE_INVALID_CODE);
        msgInfo.put(NxLogInfo.KEY_ERROR_CODE, errorCode);

        if (comment != null)
            msgInfo.put(NxLogInfo.KEY_COMMENT, comment);

        enqueueCoreLog(createUpTime,NxLogInfo.KEY_STABILITY_TYPE, msgInfo, true);
    }

    void enqueueLog(Map<String, Object> msgInfo) {

        String type = (String) msgInfo.remove(NxLogInfo.KEY_LOG_TYPE);
        int summaryType = (int)msgInfo.remove(NxLogSummaryInfos.KEY_SUMMARY_TYPE);
        database.insertSummaryInfo(type, summaryType);
        if(summaryType ==NxLogSummaryInfos.VALUE_SUMMARY_FAILED )
            return;

        long createUpTime = (long) msgInfo.remove(NxLogInfo.KEY_CREATE_UP_TIME);

        // type must be non-null here or equals throws.
        if (type.equals(NxLogInfo.KEY_MOBILE_FUNNEL)) {
            NxSystemInfo systemInfo = NxSystemInfo.getInstance();
            msgInfo = systemInfo.fillDeviceInfo(systemInfo.fillAppInfo(msgInfo));

            String funnelStageName = (String) msgInfo.get(NxLogInfo.KEY_FUNNEL_STAGE_NAME);
            database.insertFunnelName(funnelStageName);
        }

        enqueueCoreLog(createUpTime ,type, msgInfo, true);
    }


    /**
     * Builds the log with the log creator and stores it in the database
     */
    private void enqueueCoreLog(long createUpTime, String type,  Map<String, Object> msgInfo, boolean needSendLog) {

        logCreator.createHeaderLog();
        logCreator.addBodyLog(type, msgInfo);

        // Example: createUpTime 12,000 with init uptime 10,000 stores 2,000.
        long createLogBeginTime = createUpTime - logInfo.getInitUpTime();

        scheduler.executeLogSenderInOverCounter();
        database.insertLog(logCreator.toString(),
                logInfo.getCurrentLogKey(),
                createLogBeginTime,
                type,
                needSendLog);


    }

    void setUserInfo(Map<String, Object> msgInfo) {
        logInfo.setUserInfo(msgInfo);
    }


}
