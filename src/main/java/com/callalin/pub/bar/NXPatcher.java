/*
 * Runs a resource-patching flow for an Android app. A version check posts to the patch API and
 * compares the app's build and stored patch version with the answer. It then analyzes the chosen
 * group's files and returns a PatchInformation through ICheckVersionResultHandler. Downloads run
 * in a separate service that AsyncTasks start and bind; the service's listener updates the cached
 * PatchInformation, forwards progress to a handler registered from an Activity, and on completion
 * installs the group's files. All state lives in static fields, so a version check must run before
 * startDownload, which reads the cached information. Starts, failures, cancels and successes are
 * reported, measured against a baseline stored in shared preferences when a download begins.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NXPatcher {
    /**
     * Status values passed to report(); the success value also makes report count the whole
     * remaining download as done, whatever the live counters say.
     */
    private static final String NXPatchResultStart = "start";
    private static final String NXPatchResultSucceed = "succeed";
    private static final String NXPatchResultFailed = "failed";
    private static final String NXPatchResultCanceled = "canceled";
    
    /**
     * Group used by the group-less checkVersion and verifyResource overloads; analyzing this group
     * also deletes stored files that no group lists.
     */
    static String DEFAULT_GROUP_NAME = "default";
    
    /**
     * Summary of a failed download's file list, handed to IDownloadResultHandler.onError; count
     * and size are computed once, so later changes to the list do not update them.
     */
    @Keep
    public static class FilesInfo {
        /**
         * Sums getResourceSize over the files; e.g. three files of 100, 200 and 50 bytes give
         * count 3 and size 350, an empty list gives 0 and 0, and a null list throws on size().
         */
        FilesInfo(List<PatchFile> files) {
            this._files = files;
            this._count = this._files.size();
            for(PatchFile file : files) {
                this._size += file.getResourceSize();
            }
        }
        
        private List<PatchFile> _files;
        private int _count;
        private long _size;
        
        public int getCount() {
            return this._count;
        }
        
        public long getSize() {
            return this._size;
        }
    }

    @Keep
    public static class Status {
        /**
         * Download state of a group's patch as chosen by PatchInformation; getCode exposes the
         * state as an integer, with Error as -1.
         */
        @Keep
        public enum Patch {
            Error(-1),
            Latest(0),
            UpdateNeeded(1),
            Downloading(2),
            Paused(3),;
            private final int code;
            
            private Patch(int code) {
                this.code = code;
            }
            
            public int getCode() {
                return this.code;
            }
        }
        
        /**
         * Latest when the app's version code reaches the latest build number, UpdateAvailable when
         * it only reaches the minimum build number, UpdateNeeded below the minimum.
         */
        @Keep
        public enum Build {
            Error(-1),
            Latest(0),
            UpdateNeeded(1),
            UpdateAvailable(2),;
            private final int code;
            
            private Build(int code) {
                this.code = code;
            }
            
            public int getCode() {
                return this.code;
            }
        }
    }

    @Keep
    public static class ResourceConfig {
        /**
         * Each constant carries the string that setTextureFormat stores and Config.toJson sends as
         * config_texture_format.
         */
        @Keep
        public enum TextureFormat {
            ETC("etc"),
            ETC1("etc1"),
            ETC1A("etc1-alpha"),
            PVRTC("pvrtc"),
            ATC("atc"),
            ASTC("astc"),
            ETC2("etc2"),
            DXT("dxt"),;
            private final String format;
            
            private TextureFormat(String format) {
                this.format = format;
            }
            
            public String getValue() {
                return this.format;
            }
        }
    }

    /**
     * Patcher settings; the constructor is private, so instances come only from the make factories
     * or getConfig. Defaults are 20 concurrent downloads, cellular allowed and a storage rate of
     * 1.
     */
    @Keep
    public static class Config {
        private boolean autoMoveToMarket = false;
        private String appId = null;
        /**
         * Sent as max_download; setConcurrentNumber stores any value without checking it.
         */
        private int conDownload = 20;
        private boolean allowCellular = true;
        private String downloadCompletedMessage = null;
        private String downloadProgressMessage = null;
        /**
         * Only its absolute path is sent, and only when it is set.
         */
        private File fileRoot = null;

        private boolean debugMode = false;

        private String language = null;
        private String textureFormat = null;
        /**
         * Zero means unset: toJson leaves the key out, so level 0 is never sent.
         */
        private int qualityLevel = 0;

        private String streamingAssetsPath = null;
        
        /**
         * Multiplier on the remaining bytes in startDownload's free-space check; e.g. 1.5 with 200
         * MB left requires 300 MB free.
         */
        private double storageRate = 1d;

        /**
         * Read once in the constructor from a system property and ORed with debugMode, so the
         * property can turn debug mode on without the app calling setDebugMode.
         */
        private boolean systemDebug = false;
        
        /**
         * Every field except autoMoveToMarket keeps its default, including the messages chosen
         * from the locale.
         */
        public static Config make(boolean autoMove) {
            Config conf = new Config();
            conf.autoMoveToMarket = autoMove;
            return conf;
        }
        
        public static Config make(String appId) {
            Config conf = new Config();
            conf.setAppId(appId);
            return conf;
        }
        
        public static Config make(File fileRoot) {
            Config conf = new Config();
            conf.setFileRoot(fileRoot);
            return conf;
        }
        
        /**
         * The setters are independent, so the order of these assignments does not matter.
         */
        public static Config make(File fileRoot, boolean autoMove, String appId) {
            Config conf = new Config();
            conf.autoMoveToMarket = autoMove;
            conf.setFileRoot(fileRoot);
            conf.setAppId(appId);
            return conf;
        }
        
        /**
         * Field initializers have just set both messages to null, so both checks pass on every
         * construction. The language is read from the default locale at this moment: "ko" selects
         * Korean text, anything else English, and a later locale change does not update them. If
         * reading the property throws, the trace is printed and systemDebug stays false.
         */
        private Config() {
            if(getDownloadCompletedMessage() == null) {
                this.setDownloadCompletedMessage("ko".equals(Locale.getDefault().getLanguage())?
                        "다운로드가 완료되었습니다." : "Download is complete.");
            }
            if(getDownloadProgressMessage() == null) {
                this.setDownloadProgressMessage("ko".equals(Locale.getDefault().getLanguage())?
                        "다운로드가 {p} 완료되었습니다." : "{p} Download in progress");
            }
            try {
                this.systemDebug = "true".equalsIgnoreCase(SdkUtil.getSystemProperty("debug.com.nexon.pub.bar"));
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        public boolean getAutoMoveToMarket() {
            return this.autoMoveToMarket;
        }
        
        public void setAutoMoveToMarket(boolean autoMoveToMarket) {
            this.autoMoveToMarket = autoMoveToMarket;
        }
        
        public String getAppId() {
            return this.appId;
        }
        
        public void setAppId(String appId) {
            this.appId = appId;
        }
        
        public int getConcurrentNumber() {
            return this.conDownload;
        }
        
        /**
         * No range check; zero or negative values are stored and sent as given.
         */
        public void setConcurrentNumber(int number) {
            this.conDownload = number;
        }
        
        public boolean getAllowCellular() {
            return this.allowCellular;
        }
        
        public void setAllowCellular(boolean allowCellular) {
            this.allowCellular = allowCellular;
        }
        
        public String getDownloadCompletedMessage() {
            return this.downloadCompletedMessage;
        }
        
        public void setDownloadCompletedMessage(String downloadCompletedMessage) {
            this.downloadCompletedMessage = downloadCompletedMessage;
        }
        
        public String getDownloadProgressMessage() {
            return this.downloadProgressMessage;
        }
        
        public void setDownloadProgressMessage(String downloadProgressMessage) {
            this.downloadProgressMessage = downloadProgressMessage;
        }
        
        public boolean isDebugMode() {
            return this.debugMode || this.systemDebug;
        }
        
        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }
        
        public File getFileRoot() {
            return this.fileRoot;
        }
        
        public void setFileRoot(File fileRoot) {
            this.fileRoot = fileRoot;
        }
        
        public double getStorageRate() {
            return this.storageRate;
        }
        
        public void setStorageRate(double storageRate) {
            this.storageRate = storageRate;
        }

        /**
         * Builds the settings payload. max_download, auto_market and allow_cell are always
         * present; the other keys appear only when their field is non-null, or non-zero for the
         * quality level. A JSONException is printed and the partly filled object is still
         * returned. Storage rate, streaming assets path and both debug flags are never included.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("max_download", conDownload);
                json.put("auto_market", autoMoveToMarket);
                if(fileRoot != null) {
                    json.put("file_root", fileRoot.getAbsolutePath());
                }
                if(appId != null) {
                    json.put("app_id", appId);
                }
                if(downloadCompletedMessage != null) {
                    json.put("msg_complete", downloadCompletedMessage);
                }
                if(downloadProgressMessage != null) {
                    json.put("msg_progress", downloadProgressMessage);
                }
                json.put("allow_cell", allowCellular);
                if(this.language != null) {
                    json.put("config_language", this.language);
                }
                if(this.textureFormat != null) {
                    json.put("config_texture_format", this.textureFormat);
                }
                if(this.qualityLevel != 0) {
                    json.put("config_quality_level", this.qualityLevel);
                }
            }catch(JSONException ex) {
                ex.printStackTrace();
            }

            return json;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getTextureFormat() {
            return textureFormat;
        }

        public void setTextureFormat(String format) {
            this.textureFormat = format;
        }

        /**
         * Stores the enum's string, so getTextureFormat then returns e.g. "etc1-alpha" for ETC1A;
         * a null enum throws a NullPointerException.
         */
        public void setTextureFormat(ResourceConfig.TextureFormat format) {
            this.textureFormat = format.getValue();
        }

        public int getQualityLevel() {
            return qualityLevel;
        }

        public void setQualityLevel(int level) {
            this.qualityLevel = level;
        }

        public String getStreamingAssetsPath() {
            return streamingAssetsPath;
        }

        public void setStreamingAssetsPath(String streamingAssetsPath) {
            this.streamingAssetsPath = streamingAssetsPath;
        }
    }

    /**
     * Adds nothing but a constructor; every behavior comes from ResourceEntry.
     */
    static class PatchFile extends ResourceEntry {
        PatchFile(Context context, String rootPath, JSONObject json) {
            super(context, rootPath, json);
        }
    }

    @Keep
    static class Patch extends PatchData {
        Patch(Context context, JSONObject json) {
            super(context, json);
        }

        @Override
        Map<String, PatchFile> getDownloadTargetFiles() {
            return super.getDownloadTargetFiles();
        }

        @Override
        Map<String, Map<String, PatchFile>> getFiles() {
            return super.getFiles();
        }
    }

    /**
     * Thin subclass used for the cached server version answer in _version.
     */
    private static class PatchVersion extends PatchVersionBase {
        PatchVersion(Context context, ApiResponse response) {
            super(context, response);
        }
    }

    /**
     * Patcher error carrying an 80xxx code and a message; both constructors are private, so
     * instances come only from build and wrongFormat.
     */
    @Keep
    public static class Error {
        public static final int CodeETC = 80099;
        public static final int CodeTimeout = 80001;
        public static final int CodeNoConnection = 80002;
        public static final int CodeAuthFail = 80003;
        public static final int CodeWrongFormat = 80101;
        public static final int CodeServiceDenied = 80102;
        public static final int CodeNotEnoughSpace = 80103;
        public static final int CodeUnsupportedMarket = 80104;
        public static final int CodeUnregisteredVersion = 80105;
        public static final int CodeAlreadyLatest = 80106;
        public static final int CodeCanNotAccessStorage = 80107;
        public static final int CodeDownloadsFail = 80108;
        public static final int CodeDownloaderBusy = 80109;
        public static final int CodeWrongGroupName = 80110;
        public static final int CodeWrongConfigSetting = 80111;
        public static final int CodeInappropriateStatus = 80112;
        public static final int CodeUnregisteredPatchResources = 80115;
        public static final int CodeDontExistsAvailablePatch = 80116;

        public static final String MessageTimeout = "Timeout";
        public static final String MessageNoConnection = "Connection Error";
        public static final String MessageCanNotAccessStorage = "Can't access storage";
        public static final String MessageUnregisteredVersion = "Unregisterd Version";
        public static final String MessageAlreadyLatest = "Already updated the latest version";
        public static final String MessageNotEnoughSpace = "Not enough free space";
        public static final String MessageDownloaderBusy = "Downloader is currently in use.";
        public static final String MessageWrongGroupName = "Using Group Name that is not set in console.";
        public static final String MessageNeedUpdate = "The Build must be updated first";
        public static final String MessageWrongConfigSetting = "There is not enough Config Setting for Using NXPatcher.";

        /**
         * The message is always "apiCode:apiMessage". HTTP 400 maps the API code through error400,
         * 401 gives CodeAuthFail, 403 gives CodeServiceDenied, and any other status leaves the
         * code at 0. E.g. status 400 with API code 90103 gives CodeUnsupportedMarket and the
         * message "90103:" followed by the API text.
         */
        private Error(Context context, int status, ApiResponse.ApiError apiError) {
            this._msg = apiError.getCode() + ":" + apiError.getMessage();
            switch (status) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    this._code = error400(context, apiError.getCode());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    this._code = CodeAuthFail;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    this._code = CodeServiceDenied;
                    break;
            }
        }

        private Error(int code, String msg) {
            this._code = code;
            this._msg = msg;
        }

        /**
         * Maps API error codes seen with HTTP 400; any code not listed falls back to CodeETC.
         */
        private int error400(Context context, int code) {
            int ret = CodeETC;
            switch (code) {
                case 90001:
                case 90002:
                case 90101:
                case 90102:
                    ret = CodeWrongFormat;
                    break;
                case 90103:
                    ret = CodeUnsupportedMarket;
                    break;
                case 90104:
                    ret = CodeUnregisteredVersion;
                    break;
                case 90106:
                    ret = CodeUnregisteredPatchResources;
                    break;
                case 90107:
                    ret = CodeDontExistsAvailablePatch;
                    break;
            }

            return ret;
        }

        /**
         * Stays 0 when the HTTP-status constructor meets a status outside 400, 401 and 403.
         */
        private int _code = 0;
        private String _msg;

        /**
         * A null API error yields null rather than an Error. A positive status goes through the
         * HTTP mapping; zero or a negative status keeps the raw API code and message unchanged.
         */
        static Error build(Context context, int status, ApiResponse.ApiError apiError) {
            if(apiError == null) {
                return null;
            }
            if(status > 0) {
                return new Error(context, status, apiError);
            }else {
                return new Error(apiError.getCode(), apiError.getMessage());
            }
        }
        /**
         * A null or empty message yields null instead of an Error; every caller shown here passes
         * a non-empty message constant.
         */
        static Error build(Context context, int code, String msg) {
            if(msg == null || msg.length() <= 0) {
                return null;
            }
            return new Error(code, msg);
        }

        static Error wrongFormat(String msg) {
            return new Error(CodeWrongFormat, msg);
        }

        public int getCode() {
            return this._code;
        }

        public String getMessage() {
            return this._msg;
        }

        /**
         * Serializes code and message; a JSONException is printed and the partial object returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("code", this.getCode());
                json.put("message", this.getMessage());
            }catch (JSONException e1) {
                e1.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return "Error : " + this._msg + " (" + this._code + ")";
        }
    }

    /**
     * State handed to callers: build and patch status plus two size trackers. The total tracker
     * counts everything in the patch, and the current one counts only what this session adds above
     * the prev baseline.
     */
    @Keep
    public static class PatchInformation {
        private NXPatcherDownloadSize currentDownloadSize;
        private NXPatcherDownloadSize totalDownloadSize;
        /**
         * Baseline already on disk before this session; the setters subtract it to fill
         * currentDownloadSize, so it must be set before the downloaded and total setters for the
         * current figures to be right, as analyzeResource does.
         */
        private long _prevDownloadedByte;
        private int _prevDownloadedFileCount;
        private Status.Patch _patchStatus;
        private Status.Build _buildStatus;
        
        private PatchInformation() {
        }
        
        /**
         * The build status comes from the version numbers. The patch status compares the server's
         * patch version with the one saved for the group. When they differ and a partial download
         * of some version exists, a running service means Downloading for the group being
         * downloaded, or UpdateNeeded for another group. With the service idle, a matching partial
         * version means Paused and a stale one is discarded. E.g. saved 5, server 7, partial 7,
         * service idle gives Paused; partial 6 clears the temp directory and gives UpdateNeeded.
         */
        PatchInformation(Context context, PatchVersion version, String group) {
            int appVersion = SdkUtil.getVersionCode(context);
            if(version.getLatestBuildNumber() <= appVersion) {
                this._buildStatus = Status.Build.Latest;
            }else if(NXPatcher._version.getMinBuildNumber() <= appVersion) {
                this._buildStatus = Status.Build.UpdateAvailable;
            }else {
                this._buildStatus = Status.Build.UpdateNeeded;
            }

            // With no patch in the server answer, the status falls to Latest.
            if(version.getPatch() != null && version.getPatch().getPatchVersion() != SdkUtil.getPatchVersion(context, group)) {
                int groupVersion = SdkUtil.getDownloadingPatchVersion(context, group);
                if(groupVersion > 0) {
                    if(NXPatcherDownloadService.isDownloading()) {
                        if(group.equals(NXPatcher._downloadingGroupName)) {
                            this._patchStatus = Status.Patch.Downloading;
                        }else {
                            this._patchStatus = Status.Patch.UpdateNeeded;
                        }
                    }else if(version.getPatch() != null && groupVersion  == version.getPatch().getPatchVersion()) {
                        this._patchStatus = Status.Patch.Paused;
                    }else {
                        // Partial data from a different patch version is cleared before reporting
                        // UpdateNeeded, so a new download starts from nothing.
                        PatchStorage.clearTempDir(context);
                        this._patchStatus = Status.Patch.UpdateNeeded;
                    }
                }else {
                    this._patchStatus = Status.Patch.UpdateNeeded;
                }
            }else {
                this._patchStatus = Status.Patch.Latest;
            }

            // Sizes start at zero; analyzeResource fills them, or checkVersion copies them from
            // the previous information while a download runs.
            this.totalDownloadSize = new NXPatcherDownloadSize();
            this.currentDownloadSize = new NXPatcherDownloadSize();
        }
        
        public Status.Build getBuildStatus() {
            return this._buildStatus;
        }
        
        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return this.currentDownloadSize;
        }

        public long getDownloadedByte() {
            return this.totalDownloadSize.getDownloadedByte();
        }

        public int getDownloadedFileCount() {
            return this.totalDownloadSize.getDownloadedFileCount();
        }
        
        public Status.Patch getPatchStatus() {
            return this._patchStatus;
        }

        long getPrevDownloadedByte() {
            return this._prevDownloadedByte;
        }

        int getPrevDownloadedFileCount() {
            return this._prevDownloadedFileCount;
        }
        
        public long getTotalByte() {
            return this.totalDownloadSize.getTotalByte();
        }
        
        public NXPatcherDownloadSize getTotalDownloadSize() {
            return this.totalDownloadSize;
        }
        
        public int getTotalFileCount() {
            return this.totalDownloadSize.getTotalFileCount();
        }
        
        /**
         * E.g. prev 40 MB and 55 MB downloaded in total gives 15 MB for the current session.
         */
        void setDownloadedByte(long byteSize) {
            this.totalDownloadSize.setDownloadedByte(byteSize);
            this.currentDownloadSize.setDownloadedByte(byteSize - this._prevDownloadedByte);
        }
        
        void setDownloadedFileCount(int fileCount) {
            this.totalDownloadSize.setDownloadedFileCount(fileCount);
            this.currentDownloadSize.setDownloadedFileCount(fileCount - this._prevDownloadedFileCount);
        }
        
        void setPatchStatus(Status.Patch status) {
            this._patchStatus = status;
        }

        void setPrevDownloadedByte(long byteSize) {
            this._prevDownloadedByte = byteSize;
        }

        void setPrevDownloadedFileCount(int fileCount) {
            this._prevDownloadedFileCount = fileCount;
        }
        
        /**
         * E.g. a total of 100 MB with prev 40 MB gives a current total of 60 MB.
         */
        void setTotalByte(long byteSize) {
            this.totalDownloadSize.setTotalByte(byteSize);
            this.currentDownloadSize.setTotalByte(byteSize - this._prevDownloadedByte);
        }
        
        void setTotalFileCount(int fileCount) {
            this.totalDownloadSize.setTotalFileCount(fileCount);
            this.currentDownloadSize.setTotalFileCount(fileCount - this._prevDownloadedFileCount);
        }
        
        /**
         * The first number is the remaining byte count, total minus downloaded, although it is
         * printed before "/total".
         */
        @Override
        public String toString() {
            return this.totalDownloadSize.getTotalByte() - this.totalDownloadSize.getDownloadedByte()
                    + "/" + this.totalDownloadSize.getTotalByte() + "("
                    + this.totalDownloadSize.getDownloadedFileCount() + "/"
                    + this.totalDownloadSize.getTotalFileCount() + ")"
                    + "\nBuild : " + this._buildStatus + "\nPatch : " + this._patchStatus;
        }
    }
    
    /**
     * Application context used by the background tasks and by report; it is refreshed by the
     * version checks and every download entry point, and report does nothing while it is null or
     * cleared.
     */
    private static WeakReference<Context> _contextRef;
    
    /**
     * Null until getConfig or setConfig runs; checkVersion and startDownload read the field
     * directly, so a config must be in place before them.
     */
    private static Config _config;
    
// Cache
    private static PatchVersion _version; // 최신 버전 정보 캐시
    private static Patch _patch; // 선택한 그룹의 패치 정보
    private static PatchInformation _patchInfo; // 사용자에게 인터페이스를 제공하기 위한 정보를 담은 객체
    /**
     * Group being downloaded: set by analyzeResource when files remain, read back from storage on
     * start and resume, and cleared by stopDownload and by completion. PatchInformation compares
     * against it to decide Downloading.
     */
    private static String _downloadingGroupName;

// Download Service 관련
    private static WeakReference<Activity> _downloadContextRef; // 다운로드 시작할 때의 액티비티
    private static IDownloadResultHandler _downloadResultHandler; // 다운로드 관련 핸들러
    /**
     * Set when the service connects and cleared on disconnect or completion; while null,
     * StopDownloadTask has to bind first.
     */
    private static NXPatcherDownloadService.DownloadBinder _binder;
    /**
     * Created once and reused, so unbindService receives the same connection object that
     * bindService was given.
     */
    private static ServiceConnection _downloaderConnection;
    private static NXPatcherDownloadService.DownloadListener _downloadHandler; // 다운로드 서비스로 넘길 핸들러
    
    /**
     * Last file count and byte total from onUpdate; report subtracts the stored baseline from
     * them.
     */
    private static int _downloadedCount;
    private static long _downloadedSize;

    // Set once a download has started, cleared when an analysis completes; resume re-analyzes while set
    private static boolean _reanalyzeOnResume;

    /**
     * Visibility log sent with the next report; a fresh download start resets it to null.
     */
    private static JSONArray _appStates;

    static {
        // One listener shared by every download; the service connection hands it to the binder
        // when the service connects.
        NXPatcher._downloadHandler = new NXPatcherDownloadService.DownloadListener(){
            @Override
            public void onComplete() {
                // Installation touches storage, so it runs in a background task and notifies the
                // handler afterwards.
                new DownloadCompleteTask().execute();
            }

            @Override
            public void onUpdate(long totalDownloaded, int downloadedCount) {
                // Clamped to the total for display, e.g. 105 of 100 shows as 100; the raw value
                // still goes into _downloadedSize for report.
                _patchInfo.setDownloadedByte(Math.min(_patchInfo.getTotalByte(), totalDownloaded));
                _patchInfo.setDownloadedFileCount(downloadedCount);
                NXPatcher._downloadedCount = downloadedCount;
                NXPatcher._downloadedSize = totalDownloaded;
                // Once the registering Activity has been collected, its handler is dropped so
                // nothing calls into a dead screen; the same check guards onFailure, onStop and
                // completion.
                if(NXPatcher._downloadContextRef == null || NXPatcher._downloadContextRef.get() == null) {
                    NXPatcher._downloadContextRef = null;
                    NXPatcher._downloadResultHandler = null;
                }

                if(NXPatcher._downloadResultHandler != null) {
                    NXPatcher._downloadResultHandler.onProgress(NXPatcher._patchInfo);
                }
            }

            @Override
            public void onFailure(Error err, List<PatchFile> files) {
                if(NXPatcher._downloadContextRef == null || NXPatcher._downloadContextRef.get() == null) {
                    NXPatcher._downloadContextRef = null;
                    NXPatcher._downloadResultHandler = null;
                }
                if(NXPatcher._downloadResultHandler != null) {
                    // The failed files are wrapped in a FilesInfo when the service supplies them;
                    // otherwise the handler gets null.
                    if(files != null) {
                        NXPatcher._downloadResultHandler.onError(err, new FilesInfo(files));
                    }else {
                        NXPatcher._downloadResultHandler.onError(err, null);
                    }
                }

                // The failure is reported even when no handler remains.
                report(NXPatchResultFailed, err);
            }

            @Override
            public void onStop() {
                if(NXPatcher._downloadContextRef == null || NXPatcher._downloadContextRef.get() == null) {
                    NXPatcher._downloadContextRef = null;
                    NXPatcher._downloadResultHandler = null;
                }
                if(NXPatcher._downloadResultHandler != null) {
                    NXPatcher._downloadResultHandler.onStop();
                }

                report(NXPatchResultCanceled, null);
            }

            // Visibility changes are logged as timestamped states and sent with the next report.
            // Starting a new download resets the log. A visible app is recorded as "b" and a hidden
            // one as "f".
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if(_appStates == null) {
                    _appStates = new JSONArray();
                }

                JSONObject state = new JSONObject();
                try {
                    // The object is added before it is filled; the array holds the same
                    // JSONObject, so the puts below still appear in it.
                    _appStates.put(state);
                    state.put("app_state", isVisible ?"b" : "f");
                    state.put("timestamp", System.currentTimeMillis());
                }catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Runs the patch analysis on a new thread and turns its result into the cached information. On
     * completion the default group prunes unlisted files; when the difference is positive, what is
     * already on disk becomes the baseline and the totals are set. With nothing left to fetch, the
     * patch version is saved, the group installed and the status set to Latest. Otherwise a Paused
     * status is kept, UpdateNeeded is set when target files remain, and the group is saved for
     * later download calls.
     */
    private static void analyzeResource(final Context context, final String group, final boolean isCheckingAll, 
            final PatchInformation information, final ICheckVersionResultHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NXPatcher._patch.analyze(context, group, isCheckingAll, new IAnalyzeProgressHandler() {
                    @Override
                    public void onComplete(long size) {
                        // Pruning runs only for the default group, with the file set built from
                        // every group of the patch.
                        if(group.equals(NXPatcher.DEFAULT_GROUP_NAME)) {
                            deleteFilesNotInPatch(context);
                        }
                        // The baseline is set before the downloaded figures so the current tracker
                        // starts at zero; e.g. 30 MB already on disk gives prev 30, downloaded 30
                        // and current 0.
                        if(size > 0){
                            information.setPrevDownloadedByte(_patch.getDownloadedSize());
                            information.setPrevDownloadedFileCount(_patch.getDownloadedFileCount());
                            information.setDownloadedByte(_patch.getDownloadedSize());
                            information.setDownloadedFileCount(_patch.getDownloadedFileCount());
                        }
                        information.setTotalByte(_patch.getTotalSize());
                        information.setTotalFileCount(_patch.getTotalCount());

                        // A fresh analysis replaces any pending re-analysis that resume would
                        // otherwise run.
                        NXPatcher._reanalyzeOnResume = false;

                        // Nothing remains to download, so the group is installed at once and no
                        // download is needed.
                        if(_patch.getTotalSize() - _patch.getDownloadedSize() == 0) {
                            SdkUtil.savePatchVersion(context, _patch.getPatchVersion(), group);
                            PatchStorage.installPatch(context, group);
                            information.setPatchStatus(Status.Patch.Latest);
                        }else {
                            // NeedPatch if download not finished
                            if(information.getPatchStatus() != Status.Patch.Paused) {
                                // With no target files, the status chosen by the PatchInformation
                                // constructor is left as it is.
                                if (!_patch.getDownloadTargetFiles().isEmpty()) {
                                    information.setPatchStatus(Status.Patch.UpdateNeeded);
                                }
                            }
                            // Saved so startDownload and resumeDownload can read the group back
                            // from storage.
                            PatchStorage.saveDownloadingGroup(context, group);
                            NXPatcher._downloadingGroupName = group;
                        }

                        NXPatcher._patchInfo = information;
                        handler.onResult(NXPatcher._patchInfo);
                    }

                    @Override
                    public void onProgress(int currentIndex, int totalCount) {
                        handler.onProgress(currentIndex, totalCount);
                    }
                });
            }
        }).start();
    }

    public static String getSdkVersion() {
        return SdkUtil.getSdkVersion();
    }

    public static String getFilePath(Context context, String resourcePath) {
        return PatchStorage.resolvePath(context, resourcePath);
    }

    /**
     * Uses the application context, so any context can be passed.
     */
    public static boolean moveToMarket(Context context) {
        return SdkUtil.openStore(context.getApplicationContext());
    }

    /**
     * The cached version, patch and information are cleared along with the stored data, so the
     * next call must be a fresh checkVersion. The group name, the binder and any running service
     * are left as they are.
     */
    public static void removeAllPatch(Context context) {
        NXPatcher._patch = null;
        NXPatcher._version = null;
        NXPatcher._patchInfo = null;
        PatchStorage.clearTempDir(context.getApplicationContext());
        PatchStorage.clearResourceDir(context.getApplicationContext());
        PatchStorage.clearPatchData(context.getApplicationContext());
    }

    /**
     * Only an Activity registers a handler; a null argument or a non-Activity context leaves any
     * previous handler in place. The Activity is held weakly, and the listeners drop the handler
     * once it has been collected.
     */
    public static void setDownloadHandler(Context context, IDownloadResultHandler handler) {
        if(context != null && handler != null) {
            if(context instanceof Activity) {
                NXPatcher._downloadContextRef = new WeakReference<Activity>((Activity)context);
                NXPatcher._downloadResultHandler = handler;
            }
        }
    }
    
    /**
     * Creates a default Config on first use; later calls return the same instance until setConfig
     * replaces it.
     */
    public static Config getConfig() {
        if(_config == null) {
            _config = new Config();
        }
        
        return _config;
    }
    
    public static void setConfig(Config conf) {
        _config = conf;
    }
    
    /**
     * Same as checkVersion but with isCheckingAll set, so the group path analyzes even when the
     * group is already Latest.
     */
    public static void verifyResource(Context context, ICheckVersionResultHandler handler) {
        verifyResource(context, DEFAULT_GROUP_NAME, handler);
    }
    
    public static void verifyResource(Context context, String group, ICheckVersionResultHandler handler) {
        checkVersion(context, group, true, handler);
    }
    
    /**
     * Default group without a full check; the network request always runs.
     */
    public static void checkVersion(Context context, ICheckVersionResultHandler handler) {
        checkVersion(context, false, handler);
    }
    
    public static void checkVersion(Context context, String group, ICheckVersionResultHandler handler) {
        checkVersion(context, group, false, handler);
    }
    
    /**
     * A null handler returns at once with nothing sent. Otherwise the work runs on a new thread:
     * the OBB step, then the version request. An error answer goes straight to onError. A success
     * builds the information for the default group. With auto-market on and the build
     * UpdateNeeded, the store opens and the information is returned unanalyzed. When the group is
     * not Downloading, the patch data is fetched and analyzed, or the call fails as unregistered
     * or busy. When it is Downloading, the previous sizes carry over.
     */
    public static void checkVersion(Context context, boolean isCheckingAll, ICheckVersionResultHandler handler) {
        if(handler == null) {
            return;
        }
        // The toast needs an Activity and the UI thread; other contexts only skip the toast.
        if(_config.isDebugMode() == true) {
            final Context c = context.getApplicationContext();
            final String appId = _config.getAppId() == null ? SdkUtil.getPackageName(c) : _config.getAppId();
            final int buildNum = SdkUtil.getVersionCode(c);
            final String buildVer = SdkUtil.getVersionName(c);
            final String sdkVersion = SdkUtil.getSdkVersion();
            if(context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "NXPatcher Debug Mode"
                                + String.format("\nSDK Version v.%s\nAppID %s\nBuildNumber %d\nBuildVersion %s",
                                sdkVersion, appId, buildNum, buildVer), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Extraction happens before the request, so OBB files are already in the resource
                // directory when analysis runs.
                NXPatcher.unzipOBB(context);

                ApiRequest<ApiRequest.VersionRequest> request = new ApiRequest(ApiTarget.PATCH,
                    ApiPath.VERSION_CHECK, NetworkClient.HttpMethod.POST, new ApiRequest.VersionRequest(),
                    new NetworkClient.ResponseListener() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            Context appContext = context.getApplicationContext();
                            NXPatcher._contextRef = new WeakReference<Context>(appContext);

                            if (response.getError() != null) {
                                // error
                                handler.onError(NXPatcher.Error.build(appContext, response.getStatus(), response.getError()));
                            } else {
                                NXPatcher._version = new NXPatcher.PatchVersion(appContext, response);
                                long prevDownloadedByte = 0;
                                int prevDownloadedFileCount = 0;
                                long totalByte = 0;
                                int totalFileCount = 0;
                                // Sizes of the previous information are captured first, so a
                                // running download's figures survive this new check.
                                if(NXPatcher._patchInfo != null) {
                                    prevDownloadedByte = NXPatcher._patchInfo.getPrevDownloadedByte();
                                    prevDownloadedFileCount = NXPatcher._patchInfo.getPrevDownloadedFileCount();
                                    totalByte = NXPatcher._patchInfo.getTotalByte();
                                    totalFileCount = NXPatcher._patchInfo.getTotalFileCount();
                                }
                                NXPatcher.PatchInformation newInfo = new NXPatcher.PatchInformation(appContext, NXPatcher._version, DEFAULT_GROUP_NAME);
                                // The store is opened instead of analyzing, but the information is
                                // still cached and returned below.
                                if(NXPatcher.getConfig().getAutoMoveToMarket()
                                        && newInfo.getBuildStatus() == Status.Build.UpdateNeeded) {
                                    SdkUtil.openStore(appContext);
                                }else {
                                    if (newInfo.getPatchStatus() != Status.Patch.Downloading) {
                                        NXPatcher._patch = NXPatcher._version.getPatch();
                                        if (NXPatcher._patch == null) {
                                            handler.onError(Error.build(appContext, Error.CodeUnregisteredVersion, Error.MessageUnregisteredVersion));
                                            return;
                                        }
                                        // While the service runs for another group, the status is
                                        // UpdateNeeded rather than Downloading, so the call fails
                                        // here as busy.
                                        if (NXPatcherDownloadService.isDownloading()) {
                                            handler.onError(Error.build(appContext, Error.CodeDownloaderBusy, Error.MessageDownloaderBusy));
                                            return;
                                        } else {
                                            // Analysis needs the patch data, so it waits for this
                                            // callback; analyzeResource caches the information and
                                            // calls the handler itself, hence the return.
                                            NXPatcher._patch.downloadPatchData(appContext, new PatchData.PatchCallback() {
                                                @Override
                                                public void onResult(Error err) {
                                                    if(err != null) {
                                                        handler.onError(err);
                                                    }else {
                                                        analyzeResource(context, DEFAULT_GROUP_NAME, isCheckingAll, newInfo, handler);
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    } else {
                                        // Prev values are restored before totals so the current
                                        // tracker is computed against them; e.g. prev 40 MB and
                                        // total 100 MB give a current total of 60 MB.
                                        newInfo.setPrevDownloadedFileCount(prevDownloadedFileCount);
                                        newInfo.setPrevDownloadedByte(prevDownloadedByte);
                                        newInfo.setTotalFileCount(totalFileCount);
                                        newInfo.setTotalByte(totalByte);
                                    }
                                }
                                NXPatcher._patchInfo = newInfo;
                                handler.onResult(NXPatcher._patchInfo);
                            }
                        }
                    });
                request.send(context.getApplicationContext());
            }
        }).start();
    }

    /**
     * Works from the _version cached by an earlier group-less check, with no network request, so
     * that check must have run first. A null group falls back to the group-less check. Downloading
     * carries the sizes over. Latest without isCheckingAll returns the information at once.
     * Otherwise the group is analyzed if the patch has it, or the call fails.
     */
    public static void checkVersion(Context context, String group, boolean isCheckingAll, ICheckVersionResultHandler handler) {
        if (handler == null) {
            return;
        }
        if (group == null) {
            checkVersion(context, handler);
            return;
        }

        Context appContext = context.getApplicationContext();
        NXPatcher._contextRef = new WeakReference<Context>(appContext);

        long prevDownloadedByte = 0;
        int prevDownloadedFileCount = 0;
        long totalByte = 0;
        int totalFileCount = 0;
        if (NXPatcher._patchInfo != null) {
            prevDownloadedByte = NXPatcher._patchInfo.getPrevDownloadedByte();
            prevDownloadedFileCount = NXPatcher._patchInfo.getPrevDownloadedFileCount();
            totalByte = NXPatcher._patchInfo.getTotalByte();
            totalFileCount = NXPatcher._patchInfo.getTotalFileCount();
        }
        NXPatcher.PatchInformation newInfo = new NXPatcher.PatchInformation(appContext, NXPatcher._version, group);
        if (newInfo.getPatchStatus() == Status.Patch.Downloading) {
            newInfo.setPrevDownloadedFileCount(prevDownloadedFileCount);
            newInfo.setPrevDownloadedByte(prevDownloadedByte);
            newInfo.setTotalFileCount(totalFileCount);
            newInfo.setTotalByte(totalByte);
        } else {
            // A Latest group is analyzed only when verifying, i.e. when isCheckingAll is set.
            if (newInfo.getPatchStatus() != Status.Patch.Latest || isCheckingAll) {
                NXPatcher._patch = NXPatcher._version.getPatch();
                if (NXPatcher._patch == null) {
                    handler.onError(Error.build(appContext, Error.CodeUnregisteredVersion, Error.MessageUnregisteredVersion));
                    return;
                }

                if (NXPatcherDownloadService.isDownloading()) {
                    handler.onError(Error.build(appContext, Error.CodeDownloaderBusy, Error.MessageDownloaderBusy));
                    return;
                }

                // A group missing from the patch data gives CodeWrongGroupName instead of an
                // analysis.
                if (NXPatcher._patch.hasGroup(group)) {
                    analyzeResource(context, group, isCheckingAll, newInfo, handler);
                    return;
                } else {
                    handler.onError(Error.build(appContext, Error.CodeWrongGroupName, Error.MessageWrongGroupName));
                    return;
                }
            }
        }

        NXPatcher._patchInfo = newInfo;
        handler.onResult(NXPatcher._patchInfo);
    }

    /**
     * Needs _patchInfo from a completed version check. Checks run in order: already Latest
     * (reported and returned as an error), build too old (error only, not reported), baseline
     * stored for a fresh start, free space, and an already running download, which only
     * re-registers the handler. Otherwise the start is reported and StartDownloadTask saves the
     * download files and starts the service.
     */
    public static void startDownload(Context context, IDownloadResultHandler handler) {
        if(NXPatcher._patchInfo.getPatchStatus() == Status.Patch.Latest) {
            Error err = Error.build(context, Error.CodeAlreadyLatest, Error.MessageAlreadyLatest);
            report(NXPatchResultFailed, err);
            handler.onError(err, null);
            return;
        }

        if(NXPatcher._patchInfo.getBuildStatus() == Status.Build.UpdateNeeded) {
            handler.onError(Error.build(context, Error.CodeInappropriateStatus,
                    Error.MessageNeedUpdate), null);
            return;
        }

        // A running download keeps its report baseline and visibility log.
        if(!NXPatcherDownloadService.isDownloading()) {
            // The baseline is written before the space check, so a not-enough-space report is
            // already measured against this start.
            storeDownloadingInfo(context);
            NXPatcher._appStates = null;
        }

        // Remaining bytes are scaled by the storage rate; e.g. 100 MB total, 40 MB downloaded and
        // rate 1.5 need 90 MB free.
        if(PatchStorage.getFreeSpace(context)
                < (NXPatcher._patchInfo.getTotalByte() - NXPatcher._patchInfo.getDownloadedByte())
                    * NXPatcher._config.getStorageRate()) {
            Error err = Error.build(context, Error.CodeNotEnoughSpace, Error.MessageNotEnoughSpace);
            report(NXPatchResultFailed, err);
            handler.onError(err, null);
            return;
        }

        if(NXPatcherDownloadService.isDownloading()) {
            // Already in Downloading
            setDownloadHandler(context, handler);
            return;
        }

        NXPatcher._contextRef = new WeakReference<Context>(context.getApplicationContext());
        NXPatcher.setDownloadHandler(context, handler);
        // The start report reads the baseline stored above and the handler registered just before
        // it.
        report(NXPatchResultStart, null);

        // Read back from storage, where analyzeResource saved it when files remained.
        NXPatcher._downloadingGroupName = PatchStorage.readDownloadingGroup(context);
        new StartDownloadTask().execute();

    }
    
    /**
     * ResumeAnalyzeTask refreshes the downloaded figures when a download was started earlier, then
     * calls startDownload, so every startDownload check applies to a resume too.
     */
    public static void resumeDownload(Context context, IDownloadResultHandler handler) {
        NXPatcher._contextRef = new WeakReference<Context>(context.getApplicationContext());
        NXPatcher.setDownloadHandler(context, handler);
        NXPatcher._downloadingGroupName = PatchStorage.readDownloadingGroup(context);

        new ResumeAnalyzeTask().execute();
    }
    
    /**
     * A null handler is allowed; setDownloadHandler ignores it and keeps the one already
     * registered. The group name is cleared at once, before the stop request runs.
     */
    public static void stopDownload(Context context, @Nullable IDownloadResultHandler handler) {
        NXPatcher._contextRef = new WeakReference<Context>(context.getApplicationContext());
        NXPatcher.setDownloadHandler(context, handler);
        NXPatcher._downloadingGroupName = null;
        new StopDownloadTask().execute();
    }
    
    /**
     * On connection the binder receives the shared listener, so progress reaches this class only
     * once the service is bound; on disconnection the binder is dropped.
     */
    private static ServiceConnection getDownloaderConnection() {
        if(NXPatcher._downloaderConnection == null) {
            NXPatcher._downloaderConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    NXPatcher._binder = (NXPatcherDownloadService.DownloadBinder)binder;
                    NXPatcher._binder.setListener(NXPatcher._downloadHandler);
                }
                
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    PatchLogger.logInfo("Downloader is unbound");
                    NXPatcher._binder = null;
                }
            };
        }
        return NXPatcher._downloaderConnection;
    }
    
    /**
     * Installs the finished group off the main thread, then notifies the handler and unbinds the
     * service in onPostExecute.
     */
    private static class DownloadCompleteTask extends AsyncTask<Void,Void,Map<String,String>> {
        
        protected Map<String,String> installDownloadedFiles(Void... dummy) {
            if(NXPatcher._contextRef != null && NXPatcher._contextRef.get() != null) {
                Context context = NXPatcher._contextRef.get();
                // The group is read first; onDownloadComplete clears the field afterwards.
                String downloadedGroupName = NXPatcher._downloadingGroupName;
                PatchStorage.clearFileInfo(context);
                
                // When the cached patch is gone, for instance after the statics were reset, it is
                // read back from storage.
                if(NXPatcher._patch == null) {
                    NXPatcher._patch = (Patch) PatchStorage.readPatchData(context, true);
                }
                
                Map<String, Map<String,PatchFile>> patch = NXPatcher._patch.getFiles();
                PatchLogger.logInfo(String.format("Download Complete , Downloaded Group is %s", downloadedGroupName));
                    
                // downloadedGroupName must name a group in the patch data; otherwise the map is
                // null and size() throws.
                Map<String,PatchFile> groupFiles = patch.get(downloadedGroupName);
                
                Map<String,String> targetFiles = new HashMap<String, String>(groupFiles.size());
                Map<String,String> fileHashes = new HashMap<String, String>(groupFiles.size());
                
                // For each file the hash is recorded and the resource key mapped to its absolute
                // path; the result map is what the handler receives.
                for(String key : groupFiles.keySet()) {
                    PatchFile pf = groupFiles.get(key);
                    fileHashes.put(key, pf.getResourceHash());
                    targetFiles.put(key, PatchStorage.getResourceFile(context, key).getAbsolutePath());
                    PatchStorage.discardPatchItem(context, pf);
                }
                
                // Hashes are saved before pruning, moving the patch data and installing the group.
                PatchStorage.saveFileHashes(context, fileHashes);
                deleteFilesNotInPatch(context);
                PatchStorage.movePatchData(context);
                
                PatchStorage.installPatch(context, downloadedGroupName);
                
                // Reported as succeeded, which makes report count the whole remaining download as
                // done.
                report(NXPatchResultSucceed, null);
                return targetFiles;
            }
            // Without a context nothing is installed and the handler receives onComplete(null).
            return null;
        }
        
        /**
         * Clears the group name, notifies any live handler, detaches the listener and drops the
         * binder, then unbinds using the cached connection that bindService was given.
         */
        protected void onDownloadComplete(Map<String,String> files) {
            super.onPostExecute(files);

            NXPatcher._downloadingGroupName = null;
            if (NXPatcher._downloadContextRef == null || NXPatcher._downloadContextRef.get() == null) {
                NXPatcher._downloadContextRef = null;
                NXPatcher._downloadResultHandler = null;
            }

            if (NXPatcher._downloadResultHandler != null) {
                NXPatcher._downloadResultHandler.onComplete(files);
            }

            if(NXPatcher._binder != null) {
                NXPatcher._binder.clearListener();
            }

            NXPatcher._binder = null;
            if (NXPatcher._contextRef != null && NXPatcher._contextRef.get() != null) {
                Context context = NXPatcher._contextRef.get();
                context.unbindService(NXPatcher.getDownloaderConnection());
            }
        }

        @Override
        protected Map<String, String> doInBackground(Void... a) {
            return installDownloadedFiles(a);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            onDownloadComplete(result);
        }
    }
    
    private static class StartDownloadTask extends AsyncTask<Void,Void,Error> {
        /**
         * The version, the patch data and the target file list are saved in that order; the first
         * failure skips the rest and returns a storage error.
         */
        protected Error saveDownloadConfig(Void... dummy) { // 문제가 생길경우 다운로드 에러를 return
            if (NXPatcher._contextRef == null || NXPatcher._contextRef.get() == null) {
                return Error.wrongFormat("Invalid Context");
            }
            Context context = NXPatcher._contextRef.get();

            List<PatchFile> files = new ArrayList(NXPatcher._version.getPatch().getDownloadTargetFiles().values());
            if (!SdkUtil.savePatchVersion(context, NXPatcher._patch.getPatchVersion(), NXPatcher._downloadingGroupName)
                    || !PatchStorage.savePatchData(context.getApplicationContext(), NXPatcher._version.getPatch(), true)
                    || !PatchStorage.saveFileInfo(context, files)) {
                PatchLogger.logError("Can't save download config file");
                return Error.build(context, Error.CodeCanNotAccessStorage, Error.MessageCanNotAccessStorage);
            }

            PatchLogger.logInfo("Download Files Saved (" + files.size() + ")");

            return null;
        }

        /**
         * On an error or a lost context, the handler, if any, is told and no service is started.
         * Otherwise the start figures and the handler's class name are saved, the service is
         * started and bound, and the re-analysis flag is set for a later resume.
         */
        protected void onConfigSaved(final Error error) {
            super.onPostExecute(error);

            if (NXPatcher._contextRef == null || NXPatcher._contextRef.get() == null || error != null) {
                // Only an Activity context registers a handler, so there may be none to tell.
                if(NXPatcher._downloadResultHandler == null) {
                    return;
                }
                if(error != null) {
                    NXPatcher._downloadResultHandler.onError(error, null);
                }else {
                    NXPatcher._downloadResultHandler
                            .onError(Error.wrongFormat("Invalid Context"), null);
                }
                return;
            }
            Context context = NXPatcher._contextRef.get();
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("com.callalin.pub.bar.patch.size_total", NXPatcher._patchInfo.getTotalByte());
            info.put("com.callalin.pub.bar.patch.size.prev", NXPatcher._patchInfo.getDownloadedByte());
            info.put("com.callalin.pub.bar.patch.count.prev",
                    NXPatcher._patch.getDownloadedFileCount());
            info.put("com.callalin.pub.bar.patch.handler.class.name", NXPatcher._downloadResultHandler == null
                    ? null : NXPatcher._downloadResultHandler.getClass().getName());
            PatchStorage.savePrevInfo(context, info);

            Intent startDownload = new Intent(context, NXPatcherDownloadService.class);
            startDownload.setAction("com.callalin.pub.bar.action.DOWNLOAD_START");
            // From Android 8.0 the service is started as a foreground service; earlier versions
            // use a plain start.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(startDownload);
            } else {
                context.startService(startDownload);
            }

            // Flags of 0 mean binding alone does not create the service, which was started just
            // above; the connection then installs the listener.
            context.bindService(startDownload, NXPatcher.getDownloaderConnection(), 0);
            // Marks that a download began, so resumeDownload re-analyzes before restarting.
            NXPatcher._reanalyzeOnResume = true;
        }

        @Override
        protected Error doInBackground(Void... dummy) {
            return saveDownloadConfig(dummy);
        }

        @Override
        protected void onPostExecute(Error error) {
            onConfigSaved(error);
        }
    }
    
    /**
     * With a binder, downloads are paused directly. Without one, it binds with a stop-action
     * intent, and the connection installs the listener once bound. stopDownload sets _contextRef
     * just before this runs.
     */
    private static class StopDownloadTask extends AsyncTask<Void, Void, Void> {
        protected Void requestStop(Void... dummy) {
            if(NXPatcher._binder != null) {
                NXPatcher._binder.pauseDownloads();
            }else {
                Intent stopDownload = new Intent(NXPatcher._contextRef.get(),
                        NXPatcherDownloadService.class);
                stopDownload.setAction("com.callalin.pub.bar.action.DOWNLOAD_STOP");
                NXPatcher._contextRef.get().getApplicationContext().bindService(stopDownload,
                        getDownloaderConnection(),0);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return requestStop(voids);
        }
    }

    /**
     * Re-analyzes the downloading group only when a download was started since the last analysis
     * and the group name is non-empty, then updates the downloaded figures. In every case it
     * restarts through startDownload on the main thread.
     */
    private static class ResumeAnalyzeTask extends AsyncTask<Void,Void,Void> {
        protected Void reanalyze(Void... dummy) {
            // Cleared by analyzeResource, so after a fresh check no re-analysis is done here.
            if(NXPatcher._reanalyzeOnResume) {
                // _downloadingGroupName is dereferenced here, so the read from storage must not
                // have returned null while _reanalyzeOnResume is set.
                if (!NXPatcher._downloadingGroupName.isEmpty()) {
                    NXPatcher._patch.analyze(NXPatcher._contextRef.get().getApplicationContext(),
                            NXPatcher._downloadingGroupName, false,
                            new IAnalyzeProgressHandler() {
                                @Override
                                public void onComplete(long differenceSize) {
                                    NXPatcher._patchInfo
                                            .setDownloadedByte(NXPatcher._patch.getDownloadedSize());
                                    NXPatcher._patchInfo.setDownloadedFileCount(NXPatcher._patch.getDownloadedFileCount());
                                }

                                @Override
                                public void onProgress(int currentIndex, int totalCount) {

                                }
                            });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            // Uses the context and handler that resumeDownload registered.
            NXPatcher.startDownload(NXPatcher._contextRef.get(), NXPatcher._downloadResultHandler);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return reanalyze(voids);
        }
    }

    /**
     * Builds the union of file keys over all groups, so a file is kept if any group lists it;
     * duplicates across groups collapse in the set.
     */
    private static void deleteFilesNotInPatch(Context context) {
        Map<String, Map<String, PatchFile>> patchData = _patch.getFiles();
        Set<String> groupNames = patchData.keySet();
        Set<String> files = new HashSet<String>();
        for(String groupName : groupNames) {
            Map<String, PatchFile> items = patchData.get(groupName);
            files.addAll(items.keySet());
        }

        PatchStorage.deleteUnlisted(context, files);
    }

    /**
     * Stores the baseline that report compares against: start time, totals, already-downloaded
     * figures, the group's patch version before download, and the group. apply() updates the
     * in-memory preferences at once, so a report right after sees these values.
     */
    private static void storeDownloadingInfo(Context context) {
        SharedPreferences preferences = SdkUtil.getPrefs(context, "nxpub");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("start_time", System.currentTimeMillis());
        editor.putLong("total_size", NXPatcher._patchInfo.getTotalByte());
        editor.putInt("total_count", NXPatcher._patchInfo.getTotalFileCount());
        editor.putLong("prev_downloaded_size", NXPatcher._patchInfo.getDownloadedByte());
        editor.putInt("prev_downloaded_count", NXPatcher._patchInfo.getDownloadedFileCount());
        editor.putInt("prev_patch_version",
                SdkUtil.getPatchVersion(context, _downloadingGroupName));
        editor.putString("downloading_group", _downloadingGroupName);
        editor.apply();
    }

    /**
     * Scans the OBB directory for files ending in ".obb" whose path contains "/main.", and tests
     * every all-digit dot segment after "/main." as a version. It keeps the highest version that
     * is above the stored OBB version and not above the app's version code; e.g. with stored 10
     * and version code 12, "main.12.game.obb" is chosen and "main.13.game.obb" skipped. Ties go to
     * the file seen later.
     */
    private static void unzipOBB(Context context) {
        File obbDir = context.getObbDir();

        if(obbDir.exists()) {
            List<File> files = PatchStorage.listAllFiles(obbDir);
            int currentObbMaxVersion = PatchStorage.readObbVersion(context);

            int obbVersion = 0;
            File obbFile = null;

            if(files != null && !files.isEmpty()) {
                for (File file : files) {
                    if (file.getAbsolutePath().endsWith(".obb") && file.getAbsolutePath().contains("/main.")) {
                        String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/main."));
                        String[] names = fileName.split("\\.");
                        for (String name : names) {
                            if (name.matches("\\d+")) {
                                int currentObbVersion = Integer.parseInt(name);
                                if (currentObbVersion >= obbVersion && currentObbVersion > currentObbMaxVersion
                                        && SdkUtil.getVersionCode(context) >= currentObbVersion) {
                                    obbVersion = currentObbVersion;
                                    obbFile = file;
                                }
                            }
                        }
                    }
                }
            }
            try {
                if(obbFile != null && obbFile.exists()) {
                    // The version is saved before extraction, so a file that fails during
                    // extraction is still recorded and is not picked again.
                    PatchStorage.saveObbVersion(context, obbVersion);
                    PatchLogger.logInfo(String.format("v%d obb is unzipped.", obbVersion));
                    unzipOBBFile(obbFile, PatchStorage.getResourceDir(context));
                }
            }catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Extracts every entry under the destination with an 8 KB buffer, closing the output stream
     * per entry and the zip stream in finally blocks.
     */
    private static void unzipOBBFile(File obbFile, File destination) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(obbFile)));
        try {
            ZipEntry ze = null;
            byte[] buffer = new byte[8192];
            // The trailing separator makes the prefix check exact: with destination /data/res, an
            // entry resolving to /data/res2/x does not start with "/data/res/" and is skipped.
            String destinationPath = destination.getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                File targetFile = new File(destination, ze.getName());
                // skip entries that would be written outside the destination
                if (!targetFile.getCanonicalPath().startsWith(destinationPath))
                    continue;
                File dir = ze.isDirectory() ? targetFile : targetFile
                        .getParentFile();

                // Creates the parent directory for files or the directory itself; a failure throws
                // and stops the remaining entries, and unzipOBB prints the exception.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: "
                            + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(targetFile);
                try {
                    while (true) {
                        int read = zin.read(buffer);
                        if (read == -1)
                            break;
                        fout.write(buffer, 0, read);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Does nothing without a context. Sizes and counts are sent as differences from the stored
     * baseline and only when positive; a success sends the whole remaining amount as downloaded.
     * E.g. baseline 40 MB of 100 MB with 70 MB live gives a total of 60 MB and a downloaded figure
     * of 30 MB, while on success the downloaded figure is 60 MB.
     */
    private static void report(String status, Error err) {
        if(NXPatcher._contextRef == null || NXPatcher._contextRef.get() == null) {
            return ;
        }

        ApiRequest.PatchReportRequest reportReq = new ApiRequest.PatchReportRequest(status, err);
        SharedPreferences pref
                = SdkUtil.getPrefs(NXPatcher._contextRef.get(), "nxpub");
        reportReq.prevPatchVersion = pref.getInt("prev_patch_version", 0);
        long startTime = pref.getLong("start_time", -1);
        // A missing start time reads as -1 and is not sent.
        if(startTime > 0) {
            reportReq.startTime = startTime;
        }
        long prevDownloadedSize = pref.getLong("prev_downloaded_size", 0);
        long totalSize = pref.getLong("total_size", 0);
        long totalDiff = totalSize - prevDownloadedSize;
        long downloadedDiff = NXPatcher._downloadedSize - prevDownloadedSize;
        if(totalDiff > 0) {
            reportReq.totalSize = totalDiff;
        }
        if(downloadedDiff > 0) {
            reportReq.downloadedSize = downloadedDiff;
        }

        int prevDownloadedCount = pref.getInt("prev_downloaded_count", 0);
        int totalCount = pref.getInt("total_count", 0);
        int totalCountDiff = totalCount - prevDownloadedCount;
        int downloadedCountDiff = NXPatcher._downloadedCount - prevDownloadedCount;
        if(totalCountDiff > 0) {
            reportReq.totalCount = totalCountDiff;
        }
        if(downloadedCountDiff > 0) {
            reportReq.downloadedCount = downloadedCountDiff;
        }

        if(status.equals(NXPatchResultSucceed)) {
            reportReq.downloadedCount = totalCountDiff;
            reportReq.downloadedSize = totalDiff;
        }

        // The visibility log is attached as it stands; only a fresh download start resets it.
        if(NXPatcher._appStates != null) {
            reportReq.states = NXPatcher._appStates;
        }

        if(NXPatcher._patch != null) {
            if(NXPatcher._patch.getPatchFileBaseUrl() != null) {
                reportReq.cdnUrl = NXPatcher._patch.getPatchFileBaseUrl();
            }
        }

        String downloadingGroup = pref.getString("downloading_group", "");
        if(downloadingGroup != null) {
            reportReq.group = downloadingGroup;
        }

        // No response listener is given, so the result of the report is not observed here.
        ApiRequest<ApiRequest.PatchReportRequest> report = new ApiRequest(ApiTarget.PATCH,
                ApiPath.REPORT, NetworkClient.HttpMethod.POST,
                reportReq, null);
        report.send(NXPatcher._contextRef.get());
    }

    @Keep
    public interface ICheckVersionResultHandler {
        void onResult(PatchInformation result);
        void onError(Error err);
        void onProgress(int currentIndex, int totalCount);
    }
    
    @Keep
    static interface IAnalyzeProgressHandler {
        void onProgress(int currentIndex, int totalCount);
        void onComplete(long differenceSize);
    }
    
    @Keep
    public interface IDownloadResultHandler {
        void onProgress(PatchInformation information);
        void onComplete(Map<String,String> resultFiles);
        void onError(Error err, NXPatcher.FilesInfo info);
        void onStop();
    }
}
