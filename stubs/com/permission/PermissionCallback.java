/*
 * Stand-in for com.permission.PermissionCallback of a runtime-permission helper library (not
 * served by Maven Central). Told the outcome of PermissionHelper.requestPermissions.
 */
package com.permission;

import java.util.List;

public interface PermissionCallback {

    /** Every permission asked for is granted. */
    void onGranted();

    /** The user refused these permissions; they can be asked for again. */
    void onDenied(List<String> deniedPermissions);

    /**
     * The user refused these permissions and the system will not ask again ("don't ask again"):
     * the app has to explain why they are needed and where to turn them on.
     */
    void onShouldShowRationale(List<String> deniedPermissions);
}
