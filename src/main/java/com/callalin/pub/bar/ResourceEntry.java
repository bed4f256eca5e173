/*
 * Holds one manifest resource: its relative path, size, hash and group as read from JSON, plus the
 * full download URL built from a root path and whether the file is already on disk. PatchData
 * creates entries while filtering a manifest, and analyze marks the ones it finds ready.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ResourceEntry implements Serializable {

    private String resourcePath;
    private String fullPath;
    private long resourceSize;
    private long downloadedSize;
    private String resourceHash;
    private String group;
    private boolean downloaded;

    private ResourceEntry() {
    }

    /**
     * A null object leaves every field at its default.
     */
    ResourceEntry(Context context, String rootPath, JSONObject obj) {
        if (obj != null) {
            try {
                // The reads stop at the first missing key. If "resource_size" is absent, for
                // example, the hash and group stay null. A missing "group" alone falls back to the
                // default group.
                resourcePath = obj.getString("resource_path");
                resourceSize = obj.getLong("resource_size");
                resourceHash = obj.getString("resource_hash");
                group = obj.optString("group", NXPatcher.DEFAULT_GROUP_NAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    
            // The full path is set only when both parts are non-empty, and is otherwise null.
            if (resourcePath != null && rootPath != null && resourcePath.length() > 0 && rootPath.length() > 0) {
                fullPath = rootPath + "/" + resourcePath;
            }

            downloaded = false;
            downloadedSize = 0;
        }
    }

    String getResourcePath() {
        return resourcePath;
    }

    /**
     * The downloaded size is set to the full size whatever the flag, so marking false still
     * reports every byte as downloaded.
     */
    void markDownloaded(boolean isDownloaded) {
        this.downloaded = isDownloaded;
        downloadedSize = resourceSize;
    }

    String getFullPath() {
        return fullPath;
    }

    long getResourceSize() {
        return resourceSize;
    }

    String getResourceHash() {
        return resourceHash;
    }

    String getGroup() { return group; }
}
