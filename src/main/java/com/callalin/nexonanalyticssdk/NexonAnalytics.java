/*
 * Builds each analytics request as a map of its fields plus a summary type and a creation uptime,
 * and posts it as a message to the handler thread that initialize starts. Until initialize runs,
 * msgHandlerThread is null and post drops every request. The validity checks, including the
 * once-only and per-funnel checks in NxLogInfo, run here on the caller's thread; the handler
 * thread learns the outcome only from the summary type field. Every public method is synchronized
 * on the one instance.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics SDK's entry point. Each request is checked on the caller's thread, against its
 * input and the once-per-type and once-per-funnel-stage rules, and then handed to
 * NxMsgHandlerThread, where NxLogManager stores it. A refused request is handed on too, as
 * VALUE_SUMMARY_FAILED, so that the summary counts it; the call then returns false. Before
 * initialize every request returns false.
 */
public class NexonAnalytics {
    private static final NexonAnalytics instance = new NexonAnalytics();

    NxMsgHandlerThread msgHandlerThread;

    public static NexonAnalytics getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the thread, and startAndWait lets the handler exist before the
     * post below. A later call reuses that thread and posts another initialize with the new client
     * info; only the application context is passed on.
     */
    public synchronized void initialize(Context context, NxGameClientInfo gameClientInfo) {
        if (msgHandlerThread == null) {
            msgHandlerThread = new NxMsgHandlerThread();
            msgHandlerThread.startAndWait();
        }
        Map<String, Object> clientInfo = new HashMap<>();
        clientInfo.put(NxLogInfo.KEY_SERVICE_ID, gameClientInfo.serviceId);
        clientInfo.put(NxLogInfo.KEY_MID, gameClientInfo.mid);
        clientInfo.put(NxLogSendWorker.KEY_REGION_DOMAIN, gameClientInfo.regionDomain);

        Map<String, Object> msgInfo = new HashMap<>();
        msgInfo.put("context", context.getApplicationContext());
        msgInfo.put(NxLogInfo.KEY_GAMECLIENT_INFO, clientInfo);
        msgInfo.put(NxLogInfo.KEY_CREATE_UP_TIME, SystemClock.uptimeMillis());
        post(NxMsgHandlerThread.REQUEST_INITIALIZE, msgInfo);
    }

    public synchronized boolean enqueueStageLog(int stageCode, String comment) {
        // Stage and error logs have no input check, so they are always marked as requested.
        Map<String, Object> msgInfo = newRequest(null, true);
        msgInfo.put(NxLogInfo.KEY_STAGE_CODE, stageCode);
        msgInfo.put(NxLogInfo.KEY_COMMENT, comment);
        return post(NxMsgHandlerThread.REQUEST_STAGE_LOG, msgInfo);
    }

    public synchronized boolean enqueueErrorLog(int errorCode, String comment) {
        Map<String, Object> msgInfo = newRequest(null, true);
        msgInfo.put(NxLogInfo.KEY_ERROR_CODE, errorCode);
        msgInfo.put(NxLogInfo.KEY_COMMENT, comment);
        return post(NxMsgHandlerThread.REQUEST_ERROR_LOG, msgInfo);
    }

    /**
     * A funnel log is taken once per stage name; its data may be null.
     */
    public synchronized boolean enqueueFunnelLog(String funnelStageName, Map<String, Object> funnelInfo) {
        Map<String, Object> body = new HashMap<>();
        body.put(NxLogInfo.KEY_FUNNEL_STAGE_NAME, funnelStageName);
        if (funnelInfo != null) {
            body.put(NxLogInfo.KEY_FUNNEL_INFO, funnelInfo);
        }
        // A null stage name is refused without consulting NxLogInfo, because the && stops before
        // the check runs.
        return enqueue(NxLogInfo.KEY_MOBILE_FUNNEL, body,
                funnelStageName != null && NxLogInfo.checkAndSetFunnelName(funnelStageName));
    }

    /**
     * A log whose body is null, such as one that could not be parsed, is refused.
     */
    public synchronized boolean enqueueNxLog(INxLog log) {
        return enqueueLog(log.getTypeName(), log.getNxLogBody());
    }

    public synchronized boolean enqueueLog(String type, Map<String, Object> body) {
        // Valid only when both type and body are non-null; a refused log is still posted, marked
        // as failed.
        return enqueue(type, body, type != null && body != null);
    }

    public synchronized boolean enqueueLogOnlyOnce(String type, Map<String, Object> body) {
        // The once-only check runs last, so checkAndSetOnlyOnceType is not called when the type or
        // body is null.
        return enqueue(type, body, type != null && body != null && NxLogInfo.checkAndSetOnlyOnceType(type));
    }

    /**
     * Returns nothing, so a call made before initialize is dropped without any sign.
     */
    public synchronized void setUserInfo(NxUserInfo userInfo) {
        Map<String, Object> msgInfo = new HashMap<>();
        msgInfo.put(NxLogInfo.KEY_NPSN, userInfo.npsn);
        msgInfo.put(NxLogInfo.KEY_UMK, userInfo.umk);
        msgInfo.put(NxLogInfo.KEY_ACCOUNTNO, userInfo.accountNo);
        msgInfo.put(NxLogInfo.KEY_SESSION_ID, userInfo.sessionId);
        post(NxMsgHandlerThread.REQUEST_SET_USER, msgInfo);
    }

    private boolean enqueue(String type, Map<String, Object> body, boolean valid) {
        Map<String, Object> msgInfo = newRequest(body, valid);
        // A null type is replaced by KEY_NULL_TYPE, so the failed entry still carries a type for
        // the summary.
        msgInfo.put(NxLogInfo.KEY_LOG_TYPE, type == null ? NxLogInfo.KEY_NULL_TYPE : type);
        // The request is posted whether or not it is valid; false comes back when the post was
        // dropped or the request was refused.
        return post(NxMsgHandlerThread.REQUEST_LOG, msgInfo) && valid;
    }

    private Map<String, Object> newRequest(Map<String, Object> body, boolean valid) {
        // A shallow copy, so the caller's map is not changed, though nested maps stay shared; a
        // body key named like the summary type or uptime key is overwritten below.
        Map<String, Object> msgInfo = body == null ? new HashMap<>() : new HashMap<>(body);
        msgInfo.put(NxLogSummaryInfos.KEY_SUMMARY_TYPE,
                valid ? NxLogSummaryInfos.VALUE_SUMMARY_REQUESTED : NxLogSummaryInfos.VALUE_SUMMARY_FAILED);
        // Uptime does not move when the wall clock is changed, so the stamps of one run stay
        // comparable.
        msgInfo.put(NxLogInfo.KEY_CREATE_UP_TIME, SystemClock.uptimeMillis());
        return msgInfo;
    }

    private boolean post(int what, Map<String, Object> msgInfo) {
        if (msgHandlerThread == null) {
            return false;
        }
        // The map travels as the message's obj to the handler thread; true means queued, not yet
        // stored.
        msgHandlerThread.getNxMsgHandler().obtainMessage(what, msgInfo).sendToTarget();
        return true;
    }
}
