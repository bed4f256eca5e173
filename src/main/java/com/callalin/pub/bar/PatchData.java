/*
 * Keeps one patch manifest and works out what must be downloaded. The constructor takes the
 * manifest's version and URL. downloadPatchData fetches the manifest and, when its version
 * matches, filters its resources by the configured language, texture encoding and quality level
 * into per-group maps of entries keyed by resource path. analyze then checks one group's entries
 * against saved hashes and the files on disk. It counts what is already present and collects the
 * rest as download targets, optionally deleting stale files. analyze only sees data after a
 * successful downloadPatchData, because _files starts empty.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PatchData implements Serializable {
    private static final String NXPatchPatchKeyCount = "count";
    private static final String NXPatchPatchKeyPatchVersion = "patch_version";
    private static final String NXPatchPatchKeyPatchDataUrl = "resource_path";
    private static final String NXPatchPatchKeyResources = "resources";
    private static final String NXPatchPatchKeySize = "size";
    
    private static final String CATEGORY_LANG = "lang";
    private static final String CATEGORY_ENCODING_TYPE = "texture_encode_type";
    private static final String CATEGORY_QUALITY_LEVEL = "texture_quality_level";
    
    private static final String CATEGORY_GROUP = "group";
    
    private Map<String, Map<String, ResourceEntry>> _files = new HashMap<>(); // 실제 리소스가 들어가는 element
    /**
     * Rebuilt by each analyze call: holds the entries of the analyzed group that still need
     * downloading, keyed by resource path.
     */
    private Map<String, ResourceEntry> _downloadTargetFiles = new HashMap<>();
    private List<String> _groupList = new ArrayList<String>();
    private long _totalSize = 0;
    /**
     * After setPatchData, this counts only default-group files. After analyze, it counts the
     * analyzed group.
     */
    private int _fileCount = 0;
    private int _downloadedFileCount = 0;
    private long _downloadedSize = 0;
    private int _patchVersion;
    private String _patchDataUrl;
    
    private String _patchFileBaseUrl; // 리소스 파일들이 다운로드 받을 url
    
    PatchData(Context context, JSONObject obj) {
        try {
            _patchVersion = obj.getInt(NXPatchPatchKeyPatchVersion);
            _patchDataUrl = obj.getString(NXPatchPatchKeyPatchDataUrl);
            if(_patchDataUrl != null && _patchDataUrl.length() > 0) {
                _patchFileBaseUrl = _patchDataUrl.substring(0, _patchDataUrl.lastIndexOf("/"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null for a null array. Each element is read with optString, so non-string values
     * become text.
     */
    private List<String> fromJsonArrayToStringArray(JSONArray array) {
        if(array == null) {
            return null;
        }
        
        List<String> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        
        return list;
    }
    
    /**
     * Within a group, a later entry with the same resource path replaces the earlier one.
     */
    private void putFileIntoGroup(ResourceEntry file, String group) {
        Map<String, ResourceEntry> map = _files.get(group);
        if(map == null) {
            map = new HashMap<>();
        }
        
        map.put(file.getResourcePath(), file);
        _files.put(group, map);
    }
    
    private void setGroupCategoryList(final JSONObject patchObj) {
        // The default group is added only to an empty list. Names from the manifest are appended
        // after it, and they are not cleared between calls.
        if (this._groupList.isEmpty()) {
            this._groupList.add(NXPatcher.DEFAULT_GROUP_NAME);
        }
        
        final JSONObject categoryObject = patchObj.optJSONObject("category");
        if (categoryObject != null) {
            final Iterator<String> categoryKeys = categoryObject.keys();
            while (categoryKeys.hasNext()) {
                final String key = categoryKeys.next();
                if (key.equals(CATEGORY_GROUP)) {
                    final JSONArray groupsArray = categoryObject.optJSONArray(key);
                    if (groupsArray != null && groupsArray.length() > 0) {
                        List<String> groups = fromJsonArrayToStringArray(groupsArray);
                        this._groupList.addAll(groups);
                    }
                }
            }
        }
    }
    
    /**
     * Returns false when the manifest's version differs from the one given at construction, after
     * clearing stored patch data. It also returns false on a JSON error, and true otherwise.
     */
    private boolean setPatchData(final Context context, final JSONObject obj) {
        try {
            // NXPatch Version과 Manifest의 patch_version 값이 일치하지 않음.
            final int downloadedManifestVersion = Integer.parseInt(obj.getString(NXPatchPatchKeyPatchVersion));
            if(downloadedManifestVersion != this._patchVersion) {
                PatchStorage.clearPatchData(context);
                return false;
            }
            
            this._fileCount = 0;
            this._totalSize = 0;
            JSONArray resourceArray = obj.getJSONArray(NXPatchPatchKeyResources);
            
            setGroupCategoryList(obj);
            
            // Cleared after the group list is updated, so entries from an earlier manifest never
            // mix with this one.
            this._files.clear();
            
            final NXPatcher.Config config = NXPatcher.getConfig();
            final String lang = config.getLanguage();
            final String encodingType = config.getTextureFormat();
            final int qualityLevel = config.getQualityLevel();
            
            // A resource is kept only if each tag is missing or equal to the config. With language
            // "en", an entry tagged "fr" is skipped, while one with no language tag is kept. A
            // quality level of 0 or a missing one matches any config level.
            for (int i = 0; i < resourceArray.length(); i++) {
                final JSONObject resourceObject = resourceArray.getJSONObject(i);
    
                final String targetLang = resourceObject.optString(CATEGORY_LANG, null);
                if (targetLang == null || targetLang.equals(lang)) {
                    
                    final String targetEncoding = resourceObject.optString(CATEGORY_ENCODING_TYPE, null);
                    if (targetEncoding == null || targetEncoding.equals(encodingType)) {
    
                        final int targetQualityLevel = resourceObject.optInt(CATEGORY_QUALITY_LEVEL, 0);
                        if (targetQualityLevel == 0 || targetQualityLevel == qualityLevel) {
                            NXPatcher.PatchFile file = new NXPatcher.PatchFile(context, _patchFileBaseUrl, resourceObject);
    
                            String groupName = file.getGroup();
            
                            // Totals here count the default group only. Other groups are counted
                            // when analyze runs for them.
                            if (groupName.equals(NXPatcher.DEFAULT_GROUP_NAME)) {
                                this._fileCount++;
                                this._totalSize += file.getResourceSize();
                            }
            
                            putFileIntoGroup(file, groupName);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Resets the download totals and targets, then recounts the chosen group entry by entry. The
     * progress handler hears after each key and gets onComplete once, with the present byte total,
     * even when the group has no files.
     */
    void analyze(Context context, String group, boolean forceClean, NXPatcher.IAnalyzeProgressHandler analyzeProgressHandler)
    {
        this._downloadTargetFiles.clear();
        this._downloadedFileCount = 0;
        this._downloadedSize = 0;
        
        // A null group falls back to the default group. An unknown group name yields no files,
        // which leaves all totals at 0.
        Map<String, ResourceEntry> groupDownloadFiles = this._files.get(group);
        if (group == null) {
            groupDownloadFiles = this._files.get(NXPatcher.DEFAULT_GROUP_NAME);
        }
        
        Map<String, String> hashMap = PatchStorage.loadFileHashes(context);
        
        this._fileCount = 0;
        this._totalSize = 0;
        if (groupDownloadFiles != null && !groupDownloadFiles.isEmpty())
        {
            int removeCount = 0;
            for (final String key : groupDownloadFiles.keySet())
            {
                ResourceEntry f = groupDownloadFiles.get(key);
                String val = hashMap.get(key);
                if (f != null)
                {
                    this._fileCount++;
                    this._totalSize += f.getResourceSize();
                    // An entry counts as present if the saved hash matches and isItemReady(false)
                    // holds with forceClean off, or if isItemReady(true) holds whatever forceClean
                    // is.
                    if (((!forceClean) && (f.getResourceHash().equals(val)) && (PatchStorage.isItemReady(context, f, false))) || PatchStorage.isItemReady(context, f, true))
                    {
                        this._downloadedSize += f.getResourceSize();
                        this._downloadedFileCount += 1;
                        f.markDownloaded(true);
                    }
                    else
                    {
                        // With forceClean on, a file with a saved hash is deleted and its hash
                        // dropped before being queued. A file with no saved hash is only queued.
                        if ((forceClean) && (!TextUtils.isEmpty(val)))
                        {
                            PatchStorage.deleteResourceFile(context, f.getResourcePath());
                            hashMap.remove(key);
                            removeCount++;
                        }
                        this._downloadTargetFiles.put(key, f);
                    }
                }
                
                // Progress counts only non-null entries but reports against the full key count, so
                // the two numbers can differ.
                if(analyzeProgressHandler != null) {
                    analyzeProgressHandler.onProgress(this._fileCount, groupDownloadFiles.size());
                }
            }
            
            // Any removal saves version 0 for the group, then moves the temp hashes and version
            // map into the patch folder.
            if ((forceClean) && (removeCount > 0)) {
                SdkUtil.savePatchVersion(context, 0, group);
                PatchStorage.moveFileHashesToPatch(context);
                PatchStorage.moveVersionMapToPatch(context);
            }
        }
    
        if(analyzeProgressHandler != null) {
            analyzeProgressHandler.onComplete(this._downloadedSize);
        }
    }
    
    interface PatchCallback {
        void onResult(NXPatcher.Error error);
    }

    /**
     * The callback runs on the network thread. An error comes either from the HTTP result, since a
     * null from Error.build means success, or from a manifest that failed setPatchData.
     */
    void downloadPatchData(final Context context, final PatchCallback callback) {
        NetworkClient.sendRequest(context, NetworkClient.HttpMethod.GET, this._patchDataUrl, null, new NetworkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                NXPatcher.Error error = NXPatcher.Error.build(context, response.getCode(), response.getMessage());
                // A manifest of another version, or a broken one, is a format error.
                if(error == null && !setPatchData(context, response.getBody())) {
                    error = NXPatcher.Error.wrongFormat("Wrong patch data");
                }
                callback.onResult(error);
            }
        });
    }
    
    /**
     * Returns the live map, which the next analyze clears.
     */
    Map getDownloadTargetFiles()
    {
        return this._downloadTargetFiles;
    }
    
    int getDownloadedFileCount()
    {
        return this._downloadedFileCount;
    }
    
    long getDownloadedSize()
    {
        return this._downloadedSize;
    }
    
    Map getFiles()
    {
        return this._files;
    }
    
    String getPatchFileBaseUrl()
    {
        return this._patchFileBaseUrl;
    }
    
    int getPatchVersion()
    {
        return this._patchVersion;
    }
    
    int getTotalCount()
    {
        return this._fileCount;
    }
    
    long getTotalSize()
    {
        return this._totalSize;
    }
    
    /**
     * Exact, case-sensitive match against the default group and the manifest's group names.
     */
    boolean hasGroup(String group) {
        if(!_groupList.isEmpty()) {
            for(String name : _groupList) {
                if(group.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Version and manifest URL, for logs.
     */
    @Override
    public String toString() {
        return _patchVersion + " : " + _patchDataUrl;
    }
}
