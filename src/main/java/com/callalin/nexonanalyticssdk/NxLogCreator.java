package com.callalin.nexonanalyticssdk;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one log as JSON: a header from NxLogInfo, then the log's type and its body.
 */
class NxLogCreator {
    private final NxLogInfo logInfo;
    /**
     * Insertion order is kept, so the JSON reads header, then log type, then body.
     */
    private final Map<String, Object> log = new LinkedHashMap<>();

    NxLogCreator(NxLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Starts a new log. The game client info gives the service id and mid, and the user info,
     * once set, the npsn, umk, account number and session id.
     */
    void createHeaderLog() {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put(NxLogInfo.KEY_CREATE_DATE, NxUtils.convertToStringTime(logInfo.getCurrentTime()));
        header.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        header.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());
        header.put(NxLogInfo.KEY_ADID, logInfo.getAdid());
        header.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        header.put(NxLogInfo.KEY_VERSION, NxLogInfo.VALUE_NXLOG_VERSION);
        // Put after the fixed fields, so a game client key with the same name replaces that field.
        // User info, put last, can replace both.
        header.putAll(logInfo.getGameClientInfo());
        if (logInfo.getUserInfo() != null) {
            header.putAll(logInfo.getUserInfo());
        }
        // Clearing drops the previous log's type and body, so one creator can build log after log.
        log.clear();
        log.put("header", header);
    }

    void addBodyLog(String type, Map<String, Object> body) {
        log.put(NxLogInfo.KEY_LOG_TYPE, type);
        log.put("body", body);
    }

    @Override
    public String toString() {
        return new Gson().toJson(log);
    }
}
