package cn.garlavik.ezpermission;

/**
 * One runtime permission, by its manifest name (e.g. android.permission.CAMERA).
 */
public class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
