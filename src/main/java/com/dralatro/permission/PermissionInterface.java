package com.dralatro.permission;

/**
 * Callback contract for a runtime permission request: the implementer supplies the code and
 * permissions, and gets exactly one of the two results.
 */
public interface PermissionInterface {
    /**
     * 申请权限的requestCode。
     *
     * @return 本次申请权限的requestCode。
     */
    int getPermissionsRequestCode();

    /**
     * 申请的权限。
     *
     * @return 申请的权限。
     */
    String[] getPermissions();

    /**
     * 全部的权限获取成功。
     */
    void requestPermissionsSuccess();

    /**
     * 获取权限失败。
     */
    void requestPermissionsFail();
}
