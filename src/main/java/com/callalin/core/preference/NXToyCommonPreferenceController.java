/*
 * Stores device identity and per-service account, terms, banner and login settings in a
 * SharedPreferences file named after the service ID, behind a lazily created singleton. initialize
 * must run before any getter or setter, and only after NXPApplicationConfigManager.initialize,
 * because it asks that manager for the service ID; NXPApplicationManager calls them in this order.
 * On first use it seeds the stored UUID, country and locale, copies ANDROID_ID into uuid2, and
 * records its own file name in the default preferences. Each setter writes one key and commits it
 * synchronously, while device model and OS are kept only in fields.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.NXPFinalizer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NXToyCommonPreferenceController {
    /**
     * Key in the default preferences under which the set of every per-service file name is kept.
     */
    public final static String KEY_SET_NAME = "NXPCommonPrefKeySetName";

    /**
     * Prefix of the file name; the full name is prefix, a dot, then the service ID, e.g. service
     * ID "abc" gives "NPACommon.abc".
     */
    private static final String PREF_NAME = "NPACommon";
    private static NXToyCommonPreferenceController instance;
    /**
     * When this finalizer's finalize runs, the singleton is dropped, and the next getInstance
     * creates a fresh controller that needs initialize again.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    /**
     * Double-checked lazy creation; the lock taken is the session manager's class object, not this
     * class.
     */
    public static NXToyCommonPreferenceController getInstance() {
        if (instance == null) {
            synchronized(NXToySessionManager.class) {
                if (instance == null) {
                    instance = new NXToyCommonPreferenceController();
                }
            }
        }

        return instance;
    }

    /**
     * Null until initialize; any read or write before then throws NullPointerException.
     */
    private SharedPreferences preference;
    private String androidID;
    /**
     * Held in memory only and reset by each initialize, to Build.MODEL and "A" respectively, so
     * the setters last only until the next initialize.
     */
    private String deviceModel;
    private String os;

    private NXToyCommonPreferenceController() {
    }

    public void initialize(Context context) {
        final String prefsName = PREF_NAME+"."+NXPApplicationConfigManager.getInstance().getServiceId();
        // The file is chosen per service ID, so two services on one device keep separate values
        // for every key below.
        preference = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //device 의 UUID를 생성합니다.
        String uuid = preference.getString("uuid", "");
        // A random UUID is generated only when none is stored, so the value stays the same across
        // launches until the file is cleared.
        if (NXStringUtil.isNotNull(uuid) == false) {
            setUUID(UUID.randomUUID().toString());
        }
        ToyLog.d("Set uuid : " + uuid);

        //디바이스 기본 국가 정보를 저장 합니다.
        if (getCountry().equals("")) {
            setCountry(Locale.getDefault().getCountry());
        }
        ToyLog.d("Set default country : " + getCountry());

        //디바이스 기본 언어 정보를 저장 합니다.
        if (getLocale().equals("")) {
            setLocale(Locale.getDefault().toString());
        }
        ToyLog.d("Set default locale : "+ getLocale());

        //휴대폰번호와 연관없는 식별키 설정 uuid2
        setUUID2(androidID);

        deviceModel = Build.MODEL;
        os = "A";

        // Records every per-service file name in the default preferences so they can be found
        // later, for example to clear them. A set ignores duplicates. The stored set is copied, since
        // one changed in place equals the value put and is never written.
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is read into a new HashSet before adding, and the updated set is written
        // back with apply, so the write happens asynchronously.
        Set<String> preferencesFileList = new HashSet<String>(defaultPreference.getStringSet(KEY_SET_NAME, new HashSet<String>()));
        preferencesFileList.add(prefsName);
        defaultPreference.edit().putStringSet(KEY_SET_NAME, preferencesFileList).apply();
    }

    public String getAndroidID() {
        return androidID;
    }

    private SharedPreferences.Editor getEditor() {
        synchronized (NXToyCommonPreferenceController.class) {
            // A new editor is returned on each call; the lock covers only its creation, not the
            // later put and commit.
            return preference.edit();
        }
    }

    public void removeAll() {
        // Clears every key in this service's file, including uuid; the next getUUID then generates
        // a new one.
        getEditor().clear().commit();
    }

    public String getCustomerService() {
        return preference.getString("customerService", "");
    }
    public void setCustomerService(String customerService) {
        getEditor().putString("customerService", customerService).commit();
    }

    //device country
    public String getCountry() {
        return preference.getString("country", "");
    }
    public void setCountry(String country) {
        getEditor().putString("country", country).commit();
    }


    //device model
    public String getDeviceModel() {
        return deviceModel;
    }
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    //device os
    public String getOs() {
        return os;
    }
    public void setOs(String os) {
        this.os = os;
    }

    //device language(Deprecated)
    @Deprecated
    public String getLanguage() {
        return preference.getString("language", "");
    }
    @Deprecated
    public void setLanguage(String language) {
        getEditor().putString("language", language).commit();
    }

    //device Locale
    public String getLocale() {
        return preference.getString("locale", "");
    }
    public void setLocale(String locale) {
        getEditor().putString("locale", locale).commit();
    }

    public boolean getIsTermsOfAgree() {
        return preference.getBoolean("isTermsOfAgree", false);
    }
    public void setIsTermsOfAgree(boolean termsOfAgree) {
        getEditor().putBoolean("isTermsOfAgree", termsOfAgree).commit();
    }

    public String getSaveTerms() {
        return preference.getString("saveTerms", "");
    }
    public void setSaveTerms(String saveTerms) {
        getEditor().putString("saveTerms", saveTerms).commit();
    }

    // 배너별 보지 않기 날짜 설정
    public String getNotShowDateForBanner(int bannerIndex)
    {
        // One key per banner index, e.g. index 3 reads "banner_3"; an empty string means no date
        // is stored.
        return preference.getString("banner_" + bannerIndex, "");
    }
    public void setNotShowDateForBanner(int bannerIndex, String value)
    {
        getEditor().putString("banner_" + bannerIndex, value).commit();
    }

    //오늘 하루 안보기 설정
    public String getNotShowDateForShowToday(int bannerIndex)
    {
        // Separate key family from the banner one, e.g. index 3 reads "showtoday_3".
        return preference.getString("showtoday_" + bannerIndex, "");
    }
    public void setNotShowDateForShowToday(int bannerIndex, String value)
    {
        getEditor().putString("showtoday_" + bannerIndex, value).commit();
    }

    public String getUUID() {
        // Reading and generating under the class lock means two concurrent getUUID calls cannot
        // both create a value; setUUID's nested lock in getEditor is re-entered by the same
        // thread.
        synchronized (NXToyCommonPreferenceController.class) {
            String uuid = preference.getString("uuid", "");

            //uuid 가 없을 경우 생성하여 사용 합니다
            if (NXStringUtil.isNotNull(uuid) == false) {
                ToyLog.d("UUID not exist. get uuid from storage.");
                uuid = UUID.randomUUID().toString();
                ToyLog.d("MakeUUID : "+ uuid );
                setUUID(uuid);
            }
            return uuid;
        }
    }
    public void setUUID(String uuid) {
        getEditor().putString("uuid", uuid).commit();
    }

    public String getUUID2() {
        return preference.getString("uuid2", "");
    }
    public void setUUID2(String uuid2) {
        getEditor().putString("uuid2", uuid2).commit();
    }

    public int getPushAgree() {
        return preference.getInt("pushAgree", 0);
    }
    public void setPushAgree(int pushAgree) {
        getEditor().putInt("pushAgree", pushAgree).commit();
    }

    public String getServiceTitle() {
        return preference.getString("serviceTitle", "");
    }
    public void setServiceTitle(String serviceTitle) {
        getEditor().putString("serviceTitle", serviceTitle).commit();
    }

    public String getLoginUIType() {
        return preference.getString("loginUIType", "");
    }
    public void setLoginUIType(String loginUIType) {
        getEditor().putString("loginUIType", loginUIType).commit();
    }

    public int getNxkATL() {
        // -1 is the default and marks an unset value.
        return preference.getInt("nxkATL", -1);
    }
    public void setNxkATL(String nxkATL) {
        // Text rejected by NXStringUtil.isNotNull stores -1; otherwise it is parsed, e.g. "5"
        // stores 5, and non-numeric text makes Integer.parseInt throw NumberFormatException before
        // anything is written.
        if (NXStringUtil.isNotNull(nxkATL)) {
            getEditor().putInt("nxkATL", Integer.parseInt(nxkATL)).commit();
        } else {
            getEditor().putInt("nxkATL", -1).commit();
        }
    }

    public String getServiceClientId() {
        return preference.getString("serviceClientId", "");
    }
    public void setServiceClientId(String serviceClientId) {
        // A null argument is ignored, so the previously stored ID stays.
        if (serviceClientId != null) {
            getEditor().putString("serviceClientId", serviceClientId).commit();
        }
    }

    public String getUseMemberships() {
        return preference.getString("useMemberships", "");
    }
    public void setUseMemberships(String useMemberships) {
        getEditor().putString("useMemberships", useMemberships).commit();
    }

    public String getEndingBanner() {
        return preference.getString("endingBanner", "");
    }
    public void setEndingBanner(String endingBanner) {
        getEditor().putString("endingBanner", endingBanner).commit();
    }

    public String getAdditionalTermsAgree() {
        return preference.getString("additionalTermsAgree", "");
    }
    public void setAdditionalTermsAgree(String additionalTermsAgree) {
        getEditor().putString("additionalTermsAgree", additionalTermsAgree).commit();
    }

    //서비스별 백플레이트 정보 저장
    public void setBasePlate(String cpServiceId, String plate) {
        // One key per service, e.g. service "s1" uses "basePlate_s1".
        getEditor().putString("basePlate_" + cpServiceId, plate).commit();
    }

    public String getBasePlate(String cpServiceId) {
        return preference.getString("basePlate_" + cpServiceId, "");
    }

    public String getInitCountryFlag() {
        return preference.getString("userCountry", "");
    }
    public void setInitCountryFlag(String userCountry) {
        getEditor().putString("userCountry", userCountry).commit();
    }

    //전화번호 저장 시간
    public long getPhoneNumberSaveTime() {
        return preference.getLong("phoneNumberSaveTime", 0);
    }
    public void setPhoneNumberSaveTime(long phoneNumberSaveTime) {
        getEditor().putLong("phoneNumberSaveTime", phoneNumberSaveTime).commit();
    }

    //Advertising ID
    public String getAdvertisingId() {
        return preference.getString("advertisingId", "");
    }
    public void setAdvertisingId(String advertisingId) {
        getEditor().putString("advertisingId", advertisingId).commit();
    }

    //디버그 모드값 저장
    public boolean getIsDebugMode() {
        return preference.getBoolean("isDebugMode", false);
    }
    public void setIsDebugMode(boolean isDebug) {
        getEditor().putBoolean("isDebugMode", isDebug).commit();
    }

    //GCID 로그인 사용 여부
    public boolean getUseGCID() {
        return preference.getBoolean("useGcid", false);
    }
    public void setUseGCID(boolean isUseGcid) {
        getEditor().putBoolean("useGcid", isUseGcid).commit();
    }

    public String getOptionUseMemberships() {
        // Defaults to the JSON empty array "[]" so the value always parses as a list.
        return preference.getString("optionUseMemberships", "[]");
    }
    public void setOptionUseMemberships(String optionUseMemberships) {
        getEditor().putString("optionUseMemberships", optionUseMemberships).commit();
    }

    //Google Login 으로 사용 여부
    public int getGoogleSignInInsteadOfGcidLogin() {
        return preference.getInt("googleSignInInsteadOfGcidLogin", 0);
    }
    public void setGoogleSignInInsteadOfGcidLogin(int value) {
        getEditor().putInt("googleSignInInsteadOfGcidLogin", value).commit();
    }

    //ngsm 사용 여부
    public int getUseNgsm() {
        return preference.getInt("useNgsm", 0);
    }
    public void setUseNgsm(int value) {
        getEditor().putInt("useNgsm", value).commit();
    }

    // 저장된 멤버십 옵션 값에서 로그인 타입 목록을 가져옴
    public List<Integer> getDefaultLoginTypeList(){
        // Membership Type List
        String optionUseMembership = getOptionUseMemberships();

        ToyLog.d("Option Membership : " + optionUseMembership);
        // TypeToken captures ArrayList<Integer> so the JSON parser knows the element type.
        Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
        // Option 값이 있을 경우 Option 값만 사용
        List<Integer> loginTypeList = NXJsonUtil.fromObject(optionUseMembership, type);
        ToyLog.d("Use Membership List : " + loginTypeList);

        // Option 값이 없을 경우
        if(loginTypeList == null || loginTypeList.size() < 1){
            String useMembership = getUseMemberships();
            if (NXStringUtil.isNotNull(useMembership)) {
                // UseMemberships 의 값이 있을 경우 해당 값 사용.
                loginTypeList = NXJsonUtil.fromObject(useMembership, type);
            }
        }
        return loginTypeList;
    }

    public String getPushPolicies() {
        return preference.getString("nxpPushPolicies", "");
    }
    public void setPushPolicies(String pushPolicies) {
        getEditor().putString("nxpPushPolicies", pushPolicies).commit();
    }

    public int getTermsApiVer() {
        return preference.getInt("termsApiVer", 1);
    }
    public void setTermsApiVer(int verTerms) {
        getEditor().putInt("termsApiVer", verTerms).commit();
    }

    public int getPolicyApiVer() {
        return preference.getInt("policyApiVer", 1);
    }
    public void setPolicyApiVer(int verPolicy) {
        getEditor().putInt("policyApiVer", verPolicy).commit();
    }

    public boolean getHasPhoneNumberFlag(long serverSeq) {
        // Defaults to true when no flag is stored for that server; the key appends the number,
        // e.g. 42 gives "hasPhoneNumberFlag42".
        return preference.getBoolean("hasPhoneNumberFlag" + serverSeq, true);
    }
    public void setHasPhoneNumberFlag(long serverSeq, boolean isPhoneRegistered) {
        getEditor().putBoolean("hasPhoneNumberFlag" + serverSeq, isPhoneRegistered).commit();
    }

    public int getAppVersionCode() {
        return preference.getInt("appVersionCode", -1);
    }

    public void setAppVersionCode(int appVersionCode) {
        getEditor().putInt("appVersionCode", appVersionCode).commit();
    }

    public String getAppId() {
        return preference.getString("appId", "");
    }

    public void setAppId(String appId) {
        getEditor().putString("appId", appId).commit();
    }

    public boolean getIsInitializedHasPhoneNumberFlag() {
        return preference.getBoolean("isInitializedHasPhoneNumberFlag", false);
    }

    public void setIsInitializedHasPhoneNumberFlag() {
        getEditor().putBoolean("isInitializedHasPhoneNumberFlag", true).commit();
    }

    /**
     * Removes every key starting with "hasPhoneNumberFlag", each in its own commit;
     * "isInitializedHasPhoneNumberFlag" does not match the prefix, so it survives.
     */
    public void removeHasPhoneNumberFlag() {
        Map<String, ?> prefs = preference.getAll();
        for (Map.Entry<String, ?> prefToReset : prefs.entrySet()) {
            String key = prefToReset.getKey();
            if (key == null || key.isEmpty()) {
                continue;
            }

            if (key.startsWith("hasPhoneNumberFlag")) {
                preference.edit().remove(key).commit();
            }
        }
    }

    public String getMNC() {
        // MNC and MCC are kept as strings and default to "0" when unset.
        return preference.getString("mnc", "0");
    }
    public void setMNC(String mnc){
        getEditor().putString("mnc", mnc).commit();
    }

    public String getMCC() {
        return preference.getString("mcc", "0");
    }

    public void setMCC(String mcc){
        getEditor().putString("mcc", mcc).commit();
    }
    //offerwall 여부
	public void setOfferwall(String offerwall) {
		getEditor().putString("offerwall", offerwall).commit();
	}
	public String getOfferwall() {
		return preference.getString("offerwall", "");
	}


    // NXToyMaintenanceEnterToyResultInfo 정보 저장
    public NXToyMaintenanceEnterToyResultInfo getMaintenanceEnterToyResultInfo(){
        // When nothing is stored, the JSON text "{}" is parsed in its place.
        return NXJsonUtil.fromObject(preference.getString("NXToyMaintenanceEnterToyResultInfo","{}"),NXToyMaintenanceEnterToyResultInfo.class
        );
    }
    public void setMaintenanceEnterToyResultInfo(NXToyMaintenanceEnterToyResultInfo maintenanceEnterToyResultInfo){

        // The object is stored as its JSON form under the class name as key.
        getEditor().putString("NXToyMaintenanceEnterToyResultInfo", NXJsonUtil.toJsonString(maintenanceEnterToyResultInfo)).commit();
    }
    public void removeMaintenanceEnterToyResultInfo(){
        getEditor().remove("NXToyMaintenanceEnterToyResultInfo").commit();
    }


    public boolean useTPA() {
        // Defaults to true when no value has been stored.
        return preference.getBoolean("useTPA", true);
    }

    public void setUseTPA(boolean useTPA) {
        getEditor().putBoolean("useTPA", useTPA).commit();
    }

    public String getCarrierName() {
        return preference.getString("carrierName", "");
    }

    public void setCarrierName(String carrierName) {
        getEditor().putString("carrierName", carrierName).commit();
    }

    @Override
    public String toString() {
        // When preferences exist, returns all stored entries as JSON; the in-memory ANDROID_ID,
        // model and OS fields appear only in the fallback.
        Map infoMap = new LinkedHashMap();
        infoMap.put("androidID",androidID);
        infoMap.put("deviceModel",deviceModel);
        infoMap.put("os",os);
        if(preference != null && preference.getAll() != null)
            return NXJsonUtil.toJsonString(preference.getAll());
        else
            return NXJsonUtil.toJsonString(infoMap);
    }

    /**
     * Returns the underlying per-service preferences, which is null before initialize.
     */
    public SharedPreferences getPreference(){
        return preference;
    }
}
