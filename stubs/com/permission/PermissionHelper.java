/*
 * Stand-in for com.permission.PermissionHelper of a runtime-permission helper library (not served
 * by Maven Central). Asks the user for runtime permissions and reports the outcome. The activities
 * do not forward onRequestPermissionsResult, so the request is made by a headless fragment added
 * to the activity, which receives the result itself and then removes itself.
 */
package com.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {

    private static final String FRAGMENT_TAG = "com.permission.PermissionHelper";
    private static final int REQUEST_CODE = 1;

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls onGranted at once if all the permissions are held already; else asks for the missing
     * ones and reports the user's answer to the callback.
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 permissions are granted at install time only.
            callback.onDenied(missing);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[missing.size()]);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /** Headless fragment that makes one permission request and receives its result. */
    public static class RequestFragment extends Fragment {

        String[] permissions;
        PermissionCallback callback;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept across configuration changes, so the result still finds the callback.
            setRetainInstance(true);
            if (permissions == null) {
                // Re-created by the system without a request to make.
                remove();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            remove();
            if (callback == null) {
                return;
            }
            List<String> denied = new ArrayList<String>();
            List<String> deniedForever = new ArrayList<String>();
            if (grantResults.length == 0) {
                // The request was interrupted: nothing was granted.
                denied.addAll(Arrays.asList(permissions));
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(requested[i]);
                    if (!shouldShowRequestPermissionRationale(requested[i])) {
                        deniedForever.add(requested[i]);
                    }
                }
            }
            if (denied.isEmpty()) {
                callback.onGranted();
            } else if (!deniedForever.isEmpty()) {
                callback.onShouldShowRationale(deniedForever);
            } else {
                callback.onDenied(denied);
            }
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
