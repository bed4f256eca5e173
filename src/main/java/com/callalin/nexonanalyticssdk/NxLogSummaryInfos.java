package com.callalin.nexonanalyticssdk;

/**
 * Constants for the SDK's own summary log: counter categories and the body keys of the summary
 * message.
 */
public class NxLogSummaryInfos {
    public static final String TYPE_SDK_SUMMARY = "NXLog_SdkSummary";

    /**
     * Summary categories passed as summary_type; FAILED requests are counted but never turned into
     * logs.
     */
    public static final int VALUE_SUMMARY_FAILED = 1;
    public static final int VALUE_SUMMARY_REQUESTED = 2;
    public static final int VALUE_SUMMARY_SENT = 3;
    public static final int VALUE_SUMMARY_DELETED = 4;

    public static final String KEY_SUMMARY_TYPE = "summary_type";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_FAILED_MESSAGES = "failed-messages";
    public static final String KEY_SENT_MESSAGES = "sent-messages";
    public static final String KEY_LOG_SERVER_ADDRESS = "log-server-address";
    public static final String KEY_LOG_SERVER_PROTOCOL = "log-server-protocol";
    public static final String KEY_DELETED_MESSAGES = "deleted-messages";
    public static final String KEY_REQUESTED_MESSAGES = "requested-messages";
    public static final String KEY_BEGIN_DATETIME = "begin-datetime";
    public static final String KEY_END_DATETIME = "end-datetime";
    public static final String KEY_TYPENAME = "typename";
    public static final String KEY_COUNT = "count";

}
