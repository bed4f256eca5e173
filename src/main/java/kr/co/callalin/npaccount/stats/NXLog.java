/*
 * Wraps the analytics SDK: a static block registers a lifecycle callback that, when the
 * application is created, initializes the singleton from the app config and requests the
 * advertising ID. Each send and enqueue method returns false until initialize has succeeded,
 * refreshes the SDK's user info from the current session, turns JSON log text into a map with Gson
 * where a body is needed, and enqueues it. One NxUserInfo object is shared by all calls and pushed
 * to the SDK again whenever the session's npsn changes or setUserInfo runs.
 */
package kr.co.callalin.npaccount.stats;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXStringUtil;
import com.callalin.nexonanalyticssdk.INxLog;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;

import java.util.Map;

import kr.co.callalin.mdev.android.util.NXAdsUtil;
import kr.co.callalin.toy.listener.NPListener;

public class NXLog {
    /**
     * Set only at the end of a successful initialize and never reset; every public method checks
     * it first.
     */
    private boolean isInitialized = false;


    static private NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks applicationLifecycleCallback = new NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks() {
        public void onCreate(Application application) {

            ToyLog.dd("onCreate(Application) in NXLog. application:" + application);
            Context context = application.getApplicationContext();

            NXLog.getInstance().initialize(context);
            // The result is ignored; the call is made only for its side effects.
            NXAdsUtil.getAdvertisingIdAfterCaching(context, new NPListener() {
                @Override
                public void onResult(NXToyResult result) {

                }
            });

        }
    };

    static {
        // Registration happens when the class is first loaded.
        NXPApplicationLifeCycleManager.getInstance().addApplicationLifecycleCallbacks(applicationLifecycleCallback);
    }

    public void initialize(Context context) {
        NXPApplicationConfigManager configManager = NXPApplicationConfigManager.getInstance();
        String analyticsServiceId = configManager.getAnalyticsServiceID();
        String toyServiceId = configManager.getServiceId();

        // npsn is reset to 0 before the checks, so even a failed init leaves it at 0 and
        // updateUserInfo treats any non-zero session npsn as a change.
        userInfo.npsn = Long.valueOf(0);

        // On missing input the method returns with isInitialized still false, so every later send
        // fails until initialize is called again with valid values.
        if (context == null || NXStringUtil.isNull(analyticsServiceId) || NXStringUtil.isNull(toyServiceId)) {

            ToyLog.d("NXLog : context or analyticsServiceId or toyServiceID is null, NXlog init fail.");

            return;
        }

        NxGameClientInfo gameClientInfo = new NxGameClientInfo();
        gameClientInfo.serviceId = analyticsServiceId;

        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        // The device id is empty when the preference store is not loaded yet.
        gameClientInfo.mid = preferenceController.getPreference() == null ? "" : preferenceController.getUUID();
        gameClientInfo.regionDomain = configManager.getAnalyticsRegionHost();

        NexonAnalytics.getInstance().initialize(context, gameClientInfo);


        ToyLog.d("NXLog : initialized with Toy service ID : " + toyServiceId + ", analyticsServiceId :" + analyticsServiceId);

        isInitialized = true;
    }


    /**
     * When NXStringUtil.isNull treats logData as null the event is sent with no body; text that is
     * not JSON returns false without enqueuing.
     */
    public boolean sendFunnel(String eventName, String logData) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }
        updateUserInfo();

        if (NXStringUtil.isNull(logData)) {
            return NexonAnalytics.getInstance().enqueueFunnelLog(eventName, null);
        } else {
            Map<String, Object> logDataMap = convertLogDataToMap(logData);
            if (logDataMap == null) {
                return false;
            } else {
                ToyLog.d("NXLog : enqueueLog " + logData);
                return NexonAnalytics.getInstance().enqueueFunnelLog(eventName, logDataMap);
            }
        }
    }

    /**
     * logData is not checked here; the SDK's return value is passed back as is.
     */
    public boolean sendNXLog(String type, String logData) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }
        updateUserInfo();

        ToyLog.d("NXLog : enqueueLog " + logData);
        // The body is parsed when the SDK asks for it, so invalid JSON reaches the SDK as a null
        // body, which it refuses with false.
        return NexonAnalytics.getInstance().enqueueNxLog(new INxLog() {
            public String getTypeName() {
                return type;
            }
            public java.util.Map getNxLogBody() {

                return convertLogDataToMap(logData);
            }
        });

    }

    /**
     * Overwrites account number and session id on the shared user info; the session id is masked
     * in the log.
     */
    public void setUserInfo(String accountNo, String toySessionId) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return;
        }

        ToyLog.d("NXLog : setUserInfo.", "accountNo", accountNo, "sessionId", toySessionId == null ? null : "****");

        NXToySession session = NXToySessionManager.getInstance().getSession();

        // Setting npsn here means the next updateUserInfo sees no change and does not push again
        // until the session's npsn differs.
        userInfo.npsn = (session == null ? 0 : session.getNpsn());
        userInfo.accountNo = accountNo;
        userInfo.sessionId = toySessionId;

        NexonAnalytics.getInstance().setUserInfo(userInfo);

    }

    public boolean enqueueStageLog(int stageCode, String stageComment) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue StageLog.", "stageCode", stageCode, "comment", stageComment);
        updateUserInfo();

        return NexonAnalytics.getInstance().enqueueStageLog(stageCode, stageComment);
    }


    public boolean enqueueErrorLog(int errorCode, String comment) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue ErrorLog.", "errorCode", errorCode, "comment", comment);
        updateUserInfo();

        return NexonAnalytics.getInstance().enqueueErrorLog(errorCode, comment);
    }

    /**
     * User info is refreshed before the JSON is parsed, so it is updated even when invalid logData
     * makes this return false.
     */
    public boolean enqueueLog(String type, String logData) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue Log.", "type", type, "logData", logData);
        updateUserInfo();

        Map<String, Object> logDataMap = convertLogDataToMap(logData);
        if (logDataMap == null) {
            return false;
        }

        return NexonAnalytics.getInstance().enqueueLog(type, logDataMap);
    }

    /**
     * Unlike enqueueLog, logData is parsed first, so invalid JSON returns false before any logging
     * or user info update.
     */
    public boolean enqueueLogOnlyOnce(String type, String logData) {

        if (!isInitialized) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        Map<String, Object> logDataMap = convertLogDataToMap(logData);
        if (logDataMap == null) {
            return false;
        }

        ToyLog.d("NXLog enqueue Log only once.", "type", type, "logData", logData);
        updateUserInfo();

        return NexonAnalytics.getInstance().enqueueLogOnlyOnce(type, logDataMap);
    }

    /**
     * Holder class: the instance is created on first getInstance, and JVM class initialization
     * makes that creation happen once even across threads.
     */
    private static class Singleton{
        private static final NXLog instance = new NXLog();
    }

    public static NXLog getInstance() {
        return Singleton.instance;
    }

    /**
     * Shared by every call and mutated in place by initialize, setUserInfo and updateUserInfo.
     */
    private final NxUserInfo userInfo = new NxUserInfo();

    /**
     * Pushes user info only when the npsn changes: with a stored npsn of 0 and a session npsn of
     * 5, npsn becomes 5, the UM key is copied and the SDK is updated; a later call while the
     * session still has 5 returns at the equality check.
     */
    private void updateUserInfo(){
        NXToySession session = NXToySessionManager.getInstance().getSession();
        if (session == null) {
            ToyLog.d("In updateUserInfo, session is null");
            return;
        }

        long previousNpsn = userInfo.npsn.longValue();
        long currentNpsn = session.getNpsn();

        if (previousNpsn == currentNpsn) {
            return;
        }

        userInfo.npsn = currentNpsn;
        userInfo.umk = session.getUMKey();

        ToyLog.dd("userInfo.npsn:"+userInfo.npsn + " , userInfo.umk:"+ userInfo.umk);
        NexonAnalytics.getInstance().setUserInfo(userInfo);

    }

    /**
     * Gson returns null for null or empty input and, for a raw Map, reads JSON numbers as Double;
     * parse errors are logged and turned into null, which callers treat as failure.
     */
    private Map<String, Object> convertLogDataToMap(String logData) {
        try {
            return new Gson().fromJson(logData, Map.class);
        } catch (Exception e) {
            ToyLog.d("NXLog convertLogDataToMap logdata is not Json String.", "logData", logData);
            return null;
        }
    }
}
