package kr.co.callalin.mdev.android.permission;

/**
 * A permission the app asks for, as the confirm dialog lists it: its group's name, why it is
 * needed, and its option (1 necessary, any other optional).
 */
public class NXPPermission {

    private String groupName;
    private String description;
    /**
     * Only 1 means necessary. Every other value is optional.
     */
    private int option;

    public NXPPermission(String groupName, String description, int option) {
        this.groupName = groupName;
        this.description = description;
        this.option = option;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public int getOption() {
        return option;
    }
}
