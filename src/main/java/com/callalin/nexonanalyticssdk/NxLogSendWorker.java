package com.callalin.nexonanalyticssdk;

import android.text.TextUtils;

import java.util.Map;

/**
 * Posts every stored log, as one JSON array, to the log server at the game client info's region
 * host. Once the server takes them they are deleted and counted as sent; otherwise they are kept
 * for the next run.
 */
class NxLogSendWorker implements Runnable {
    static final String KEY_REGION_DOMAIN = "regionDomain";

    /**
     * Static, so each new worker sets the host for every worker.
     */
    static String logSendHostUri;
    static String logProtocol = "http";

    private final NxStateCallback stateCallback;

    NxLogSendWorker(NxStateCallback stateCallback) {
        this.stateCallback = stateCallback;
        logSendHostUri = (String) NxLogInfo.getInstance().getGameClientInfo().get(KEY_REGION_DOMAIN);
    }

    public void run() {
        NxDatabase database = NxDatabase.getInstance();
        Map<Long, String> logs = database.selectLogs();
        int sentCount = 0;
        if (!logs.isEmpty()) {
            // Each stored body is already a JSON log, so joining them with commas forms a JSON
            // array.
            String json = "[" + TextUtils.join(",", logs.values()) + "]";
            int code = NxNetwork.getInstance().postJson(logProtocol + "://" + logSendHostUri + "/", json);
            // Any 2xx counts as taken. -1 from an unreachable server falls to the else branch.
            if (code / 100 == 2) {
                long lastId = 0;
                // The last key is the highest id, because selectLogs orders by id. Logs stored
                // after the select have higher ids and stay for the next run.
                for (long id : logs.keySet()) {
                    lastId = id;
                }
                database.deleteSentLogs(lastId);
                sentCount = logs.size();
            } else {
                NxLogcat.e("log server answered " + code + ", " + logs.size() + " logs kept");
            }
        }
        if (stateCallback != null) {
            // On success keptCount is 0; on failure it is every log read. Both are 0 when nothing
            // was stored.
            stateCallback.onSendFinished(sentCount, logs.size() - sentCount);
        }
    }
}
