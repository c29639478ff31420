/*
 * A lazily created singleton that asks native code for a permission value by path. checkPermission
 * reports true for any nonzero value.
 */
package com.lorvinia.pulse;

public class PermissionManager {
    public static PermissionManager getInstance() {
        return Loader.INSTANCE;
    }

    private PermissionManager() {}

    public boolean checkPermission(String perm) {
        return getPermission(perm) != 0;
    }

    public long getPermission(String certPath) {
        return nativeGetPermission(certPath);
    }

    private native long nativeGetPermission(String certPath);

    private static class Loader {
        private static final PermissionManager INSTANCE = new PermissionManager();
    }
}
