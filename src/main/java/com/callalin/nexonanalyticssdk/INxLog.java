package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * A log handed to NexonAnalytics.enqueueNxLog: its type and its body, which may be null when the
 * body can't be built.
 */
public interface INxLog {
    String getTypeName();

    /**
     * Null makes enqueueNxLog refuse the log and return false.
     */
    Map getNxLogBody();
}
