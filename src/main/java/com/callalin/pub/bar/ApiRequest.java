/*
 * Describes one HTTP call to the patch service. The URL is fixed when the request is created,
 * while the JSON body is built only when getBody is called off the main thread. Body builders form
 * a chain: BaseRequest adds app and locale fields, VersionRequest adds build and patch versions,
 * and PatchReportRequest adds device, result, network, state and config data. send passes the
 * whole request to NetworkClient, which reads the URL, method, body and listener back through the
 * getters.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T fixes which body builder a request carries, and a null builder means the request has no body.
 */
class ApiRequest<T extends ApiRequest.BaseRequest> {
    private String url;
    private NetworkClient.HttpMethod method;
    private T bodyBuilder;
    private NetworkClient.ResponseListener listener;

    ApiRequest(ApiTarget apiTarget, Endpoint endpoint, NetworkClient.HttpMethod method, T bodyBuilder, NetworkClient.ResponseListener listener) {
        // The URL is computed once here, so changing the system property later does not affect a
        // request that already exists.
        this.url = buildUrl(apiTarget, endpoint);
        this.method = method;
        this.bodyBuilder = bodyBuilder;
        this.listener = listener;
    }

    private String buildUrl(ApiTarget target, Endpoint endpoint) {
        // The endpoint part comes from toString. For example, PATCH with ApiPath.VERSION_CHECK
        // gives the path patch/v1.1/version-check. The system property points the SDK at another
        // patch server, such as a local one.
        String base = System.getProperty("com.callalin.pub.bar.api", "https://api.patch-service.example/");
        return base + target.getPath() + "/v1.1/" + endpoint;
    }

    String getUrl() {
        return url;
    }

    JSONObject getBody(Context context) {
        // Network request process must be performed on background thread
        if (Looper.getMainLooper() == Looper.myLooper()) {
            PatchLogger.logWarning("Request to get body must not be called from main thread");
            return null;
        }

        // A missing builder also gives null, the same result as a call from the main thread.
        if (bodyBuilder == null) return null;
        return bodyBuilder.buildBody(context);
    }

    NetworkClient.HttpMethod getMethod() {
        return method;
    }

    void send(Context context) {
        NetworkClient.sendNetworkRequest(context, this);
    }

    NetworkClient.ResponseListener getListener() {
        return listener;
    }

    /**
     * The caller sets these package-private fields before sending. With the defaults, start_time,
     * duration, cdn_url, group and states are left out, and sizes and counts are sent as 0.
     */
    static class PatchReportRequest extends VersionRequest {
        String group;
        long startTime = 0;
        String cdnUrl = null;
        long totalSize = 0;
        long downloadedSize = 0;
        int totalCount = 0;
        int downloadedCount = 0;
        JSONArray states = null;
        int prevPatchVersion = 0;
        long duration = 0;
        private String resultCode;
        private NXPatcher.Error error;

        PatchReportRequest(String resultCode, NXPatcher.Error error) {
            super();

            this.resultCode = resultCode;
            this.error = error;
        }

        @Override
        JSONObject buildBody(Context context) {
            // Starts from the version body, so every base and version key is already present
            // before the report keys are added.
            JSONObject body = super.buildBody(context);

            if (body != null) {
                // Previous patch 값 채워넣기
                try {
                    body.put("prev_patch_version", prevPatchVersion);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                //기기정보 JSONObject
                JSONObject deviceObject = new JSONObject();
                // The nested object is attached before it is filled, so if a later put fails, the
                // fields already added still reach the server.
                try {
                    body.put("device_info", deviceObject);

                    // One sticky battery intent feeds both level and state, so both values come
                    // from the same snapshot.
                    Intent intent = SdkUtil.getBatteryIntent(context);
                    deviceObject.put("battery_level", SdkUtil.getBatteryLevel(intent));        //기기정보 배터리레벨 배터리 상태
                    deviceObject.put("battery_state", SdkUtil.getBatteryStatus(intent));
                    deviceObject.put("model", SdkUtil.getModel());                     //기기정보 단말 정보
                    deviceObject.put("os_version", SdkUtil.getOsVersion());                //기기정보 os 버전
                    deviceObject.put("free_space", PatchStorage.getFreeSpace(context)); //기기정보 여유 공간 정보
                    deviceObject.put("free_mem", SdkUtil.getAvailableMemory(context));      //기기정보 RAM 정보
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                //패치에 관한 결과값 초기화 //성공, 오류 발생(ERROR_CODE)값 넣어주기)
                JSONObject resultObject = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null resultCode leaves
                // result_code out.
                try {
                    body.put("patch_result", resultObject);
                    resultObject.put("result_code", resultCode);

                    // The error is nested only when one was given.
                    if (error != null) {
                        resultObject.put("error", error.toJson());
                    }
                    // The end time is the moment the body is built, not when downloading stopped,
                    // so building the body later makes the reported duration longer.
                    long endTime = System.currentTimeMillis();
                    resultObject.put("end_time", endTime);                      //다운로드 마친 시간
                    if (startTime > 0) {
                        resultObject.put("start_time", startTime);              //다운로드 시작시간
                    }
                    // Recomputed on every build. For example, start 1000 and build at 4500 give
                    // 3500. Only positive values are written, and none without a start time.
                    duration = endTime - startTime;
                    if (startTime > 0 && duration > 0) {
                        resultObject.put("duration", duration);                //다운로드 마침시간 - 다운로드 시작시간
                    }

                    if (cdnUrl != null) {
                        resultObject.put("cdn_url", cdnUrl);               // CDN URL
                        // cdn_ip is added only when the host lookup returns an address, while
                        // cdn_url is sent whenever it is set.
                        String cdnIp = NetworkClient.resolveHostAddress(cdnUrl);
                        if (cdnIp != null) {
                            resultObject.put("cdn_ip", cdnIp);     // CDN IP
                        }
                    }

                    // These four counters are always written, so a report built before any
                    // download shows zeros.
                    resultObject.put("downloaded_size", downloadedSize); //다운로드된 파일 용량
                    resultObject.put("downloaded_count", downloadedCount); //다운로드된 파일 개수

                    resultObject.put("total_size", totalSize); //전체 파일 용량
                    resultObject.put("total_count", totalCount); //전체 파일 개수

                    // group is sent only when the caller set it.
                    if (group != null) {
                        resultObject.put("group", group);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                //네트워크 연결정보 초기화
                JSONObject networkInfoObject = new JSONObject();
                try {
                    body.put("network_info", networkInfoObject);
                    // Carrier values are read from the SIM on each build.
                    networkInfoObject.put("carrier_name", SdkUtil.getCarrierName(context));                        //네트워크 정보 통신사 정보
                    networkInfoObject.put("carrier_code", SdkUtil.getCarrierCode(context));
                    // mobile 	0
                    //wifi 		1
                    //mobile_mms 2
                    //mobile_supl 3
                    //mobile_dun 	4
                    // mobile_hipri 5
                    //wimax 		6
                    //bluetooth 7
                    //dummy 		8
                    //ethernet 	9
                    //mobile_fota 	10
                    //mobile_ims 	11
                    //mobile_cbs 	12
                    //wifi_p2p 		13
                    //mobile_ia 	14
                    //mobile_emergency15
                    //proxy 		16
                    //vpn 		17
                    //-1. 값 없음
                    networkInfoObject.put("connection_type", SdkUtil.getConnectionType(context));                     //네트워크 정보 연결 타입
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                // states is attached only when the caller supplied an array.
                if (states != null) {
                    try {
                        body.put("states", states);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // config reflects the global configuration at the time the body is built.
                    body.put("config", NXPatcher.getConfig().toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return body;
        }


    }

    /**
     * Adds the installed build name and number, plus the stored patch version under the key
     * default.
     */
    static class VersionRequest extends BaseRequest {
        @Override
        JSONObject buildBody(Context context) {
            JSONObject body = super.buildBody(context);
            if (body != null) {
                try {
                    // A null version name makes put drop curr_build_version, and an unreadable
                    // package sends build number -1.
                    body.put("curr_build_version", SdkUtil.getVersionName(context));
                    body.put("curr_build_number", SdkUtil.getVersionCode(context));
                    body.put("curr_patch_version", SdkUtil.getPatchVersion(context, "default"));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            return body;
        }
    }

    /**
     * Root of the body chain. Each subclass calls this first and then adds its own keys on top.
     */
    abstract static class BaseRequest {
        protected BaseRequest() {
        }

        JSONObject buildBody(Context context) {

            JSONObject body = new JSONObject();
            try {
                String appId = NXPatcher.getConfig().getAppId();
                // The configured app ID is used when set, and otherwise the package name is sent
                // as market_game_id.
                body.put("market_game_id", appId == null ? SdkUtil.getPackageName(context) : appId);
                body.put("language", SdkUtil.getLanguage());
                // A null advertising ID makes put leave the key out.
                body.put("advertising_id", SdkUtil.getAdvertisingId(context));
                body.put("market_code", SdkUtil.getMarketCode(context));
                body.put("country", SdkUtil.getCountry()); //Locale.getCountry()
                body.put("sdk_version", SdkUtil.getSdkVersion());
            } catch (JSONException exception) {
                // A failure skips the remaining fields, but the partly filled body is still
                // returned.
                exception.printStackTrace();
            }
            return body;
        }
    }
}
