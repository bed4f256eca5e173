package kr.co.callalin.mdev.android.permission;

import java.util.LinkedHashMap;

/**
 * What the permission confirm dialog shows: its title (empty for the default), a caution line,
 * the permissions by name in the order they were put, and whether the necessary/optional prefix
 * and the image show.
 */
public class NXPRequestPermissionInfo {

    private String title;
    private String cautionText;
    private boolean visiblePrefix;
    private boolean visibleImage;
    /**
     * Insertion order is kept, so the dialog lists the permissions in the order they were put.
     */
    private LinkedHashMap<String, NXPPermission> requestPermissionsHashMap = new LinkedHashMap<>();

    public NXPRequestPermissionInfo(String title, String cautionText, boolean visiblePrefix, boolean visibleImage) {
        this.title = title;
        this.cautionText = cautionText;
        this.visiblePrefix = visiblePrefix;
        this.visibleImage = visibleImage;
    }

    public String getTitle() {
        return title;
    }

    public String getCautionText() {
        return cautionText;
    }

    /**
     * Returns the map itself, so putting into it adds to what the dialog shows.
     */
    public LinkedHashMap<String, NXPPermission> getRequestPermissionsHashMap() {
        return requestPermissionsHashMap;
    }

    public boolean getVisiblePrefix() {
        return visiblePrefix;
    }

    public boolean getVisibleImage() {
        return visibleImage;
    }
}
