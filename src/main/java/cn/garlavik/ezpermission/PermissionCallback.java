/*
 * Receives the result of a permission request: granted, or denied, possibly permanently.
 */
package cn.garlavik.ezpermission;

public interface PermissionCallback {

    void onPermissionGranted(Permission permission);

    void onPermissionDenied(Permission permission, boolean permanentlyDenied);
}
