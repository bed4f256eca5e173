/*
 * Holds the process-wide logging context as one enum constant: device identifiers, client IP, last
 * stage code, a sequence counter, the current log key, the initialization uptime, and the user and
 * game-client maps. NxLogManager calls initialize first, which fills the identifiers and creates
 * and resets the counter. It then calls setInitUpTime and setCurrentLogKey, which getCurrentTime
 * depends on. Two static sets record which funnel names and once-only types have already been
 * seen.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single-constant enum gives one shared instance that the JVM creates on class load, and
 * getInstance always returns it.
 */
enum NxLogInfo {
    INSTANCE;

    // interface key value
    public static final String KEY_INITIALIZE_TYPE = "initialize";
    /**
     * Map keys that initialize and NxLogManager read when unpacking request maps, and that they
     * write when adding stage, previous-stage, error and comment entries.
     */
    public static final String KEY_FUNNEL_INFO = "funnelinfo";
    public static final String KEY_STABILITY_TYPE = "stability";
    public static final String KEY_NPSN = "npsn";
    public static final String KEY_UMK = "umk";
    public static final String KEY_GAMECLIENT_INFO = "gameclientInfo";
    public static final String KEY_NULL_TYPE = "null_type";
    public static final String KEY_MID = "mid";
    public static final String KEY_UUID2 = "uuid2";
    public static final String KEY_CREATE_UP_TIME = "createUpTime";
    public static final String KEY_LOG_TYPE = "type";
    public static final String KEY_CREATE_DATE = "createdate";
    public static final String KEY_TIME_SYNC = "timesync";
    public static final String KEY_SEQUENCE_NO = "sequenceno";
    public static final String KEY_SESSION_ID = "sessionid";
    public static final String KEY_VERSION = "version";
    public static final String KEY_SERVICE_ID = "serviceid";
    public static final String KEY_FUNNEL_STAGE_NAME = "funnelstagename";
    public static final String KEY_CURRENT_STEP = "currentstep";
    public static final String KEY_ADID = "adid";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_STAGE_CODE = "stage";
    public static final String KEY_PREV_STAGE_CODE = "prevStage";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_CLIENT_IP_ADDRESS = "ipaddress";
    public static final String KEY_ACCOUNTNO = "accountno";

    /**
     * Log type for which NxLogManager.enqueueLog merges in app and device info and saves the
     * funnel stage name to the database.
     */
    public static final String KEY_MOBILE_FUNNEL = "Mobile_Funnel";

    // Log Key constants Value
    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TYPE = "log";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";
    public static final String VALUE_NXLOG_VERSION = "1.0.0";
    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.1.3.0";
    public static final int VALUE_EXECUTION_STAGE = 4;
    /**
     * Written as the error code of stage logs and as the previous stage of error logs, so both
     * fields are present in either kind.
     */
    public static final int VALUE_STAGE_INVALID_CODE = -9999;

    //filter constants prefix
    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";

    // Once Type container that can be used only one ,and setting filter for type that is reusable
    private static Set<String> onceTypeContainer = new HashSet<>();
    /**
     * Both sets are static and never cleared, so add returns true for a given string only the
     * first time for as long as the class stays loaded.
     */
    private static Set<String> funnelNameContainer = new HashSet<>();

    /**
     * It contains base information required for log.(ADID,IP, etc..)
     */
    private String adid = null;
    private String mid = null;
    private String uuid2 = null;
    private String clientIPAddress = null;
    /**
     * Value returned by getPrevStage until the first stage log calls setPrevStage.
     */
    private int prevStage = -3;

    // Key of database and log sending service related
    private long currentLogKey;
    /**
     * Uptime in ms supplied at initialization; later uptimes are measured against it.
     */
    private long initUpTime;

    private NxSharedPreference sharedPreference;

    // body field parameters
    private Map<String, Object> userInfo;
    private Map<String, Object> gameClientInfo;

    public static NxLogInfo getInstance() { return INSTANCE; }


    /**
     * initialize info of mid, UUID2, Advertising ID, Client IP and resets the sequence number
     */

    public void initialize(Context applicationContext, Map<String, Object> initializeMap) {
        // The caller's map is changed in place: its mid entry is replaced by the resolved value,
        // and that same map object becomes gameClientInfo.
        String inputMid = (String)initializeMap.get(NxLogInfo.KEY_MID);
        String mid = midForDevice(applicationContext, inputMid);
        initializeMap.put(NxLogInfo.KEY_MID, mid);
        this.mid = mid;
        gameClientInfo = initializeMap;

        uuid2 = NxUtils.loadMachineId(applicationContext);
        clientIPAddress = NxUtils.loadLocalIpV4Address();

        // A failed advertising ID lookup is only logged, which leaves adid null on a first
        // initialize or keeps its earlier value on a repeated one.
        try {
            adid = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).getId();
        } catch (GooglePlayServicesNotAvailableException e) {
            NxLogcat.e("loadAppInfo GooglePlayServicesNotAvailableException : "+ e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            NxLogcat.e("loadAppInfo GooglePlayServicesRepairableException : "+ e.getMessage());
        } catch (IOException e) {
            NxLogcat.e("loadAppInfo IOException : "+ e.getMessage());
        }

        // The counter is created on the first initialize and reset on every initialize, so
        // numbering restarts at 1.
        if (sequenceNo == null) {
            sequenceNo = new AtomicLong(0);
        }
        sequenceNo.set(0);

    }

    /**
     * Returns the value already stored in preferences if there is one. Otherwise it stores and
     * returns inputMid, or a newly generated UUID when inputMid is null. Example: a first run with
     * null input stores a new UUID, and a later run returns that UUID and ignores its input.
     */
    public String midForDevice(Context ctx, String inputMid) {
        String mid = null;

        sharedPreference = new NxSharedPreference();
        mid = sharedPreference.getUuidInNxPreference(ctx);

        if (mid.equals("isNotExist")) {

            if (inputMid != null) {
                NxLogcat.d("UUID is not exist In preference!");
                mid = inputMid;
            } else {
                mid = NxUtils.generateUUID();
            }

            sharedPreference.setDataInNxPreference(ctx, NxLogInfo.KEY_MID, mid);
        }

        return mid;
    }


    /**
     * It has information for Once Per Key (Once Type) and Once Per Key Funnel Stage (funnel stage name)
     */

    private AtomicLong sequenceNo = null;

    /**
     * Returns true only for the first add of a name; a repeat returns false, and null is also
     * accepted once.
     */
    public static boolean checkAndSetFunnelName(String funnelName) {
        return NxLogInfo.funnelNameContainer.add(funnelName);
    }

    public static boolean checkAndSetOnlyOnceType(String type) {
        return NxLogInfo.onceTypeContainer.add(type);
    }

    public void setPrevStage(int stage) {
        this.prevStage = stage;
    }

    public int getPrevStage() {
        return prevStage;
    }

    /**
     * Pre-increments, so the calls after initialize return 1, 2, 3 and so on; it must not be
     * called before initialize has created the counter.
     */
    public long getSequenceNo() {
        return sequenceNo.incrementAndGet();
    }

    public String getAdid() {
        return this.adid;
    }

    public String getMid() {
        return this.mid;
    }

    public String getUuid2() {
        return this.uuid2;
    }

    public String getClientIPAddress() {
        return this.clientIPAddress;
    }

    public Map<String, Object> getUserInfo() { return userInfo; }

    public void setUserInfo(Map<String, Object> userinfoMap) {
        this.userInfo = userinfoMap;
    }

    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long logKey) {
        this.currentLogKey = logKey;
    }

    public Map<String, Object> getGameClientInfo() { return gameClientInfo; }

    public void setInitUpTime(long upTime) {
        this.initUpTime = upTime;
    }

    public long getInitUpTime() {
        return initUpTime;
    }

    public void setIpAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }

    /**
     * Estimates wall-clock time from the base time stored for the current log key plus the uptime
     * elapsed since initialization. Example: base 1,000,000, init uptime 5,000 and current uptime
     * 8,000 give 1,003,000.
     */
    public long getCurrentTime() {
        long insertedTime = NxDatabase.getInstance().getBaseTime(currentLogKey);
        return insertedTime + (SystemClock.uptimeMillis() - initUpTime);
    }
}
