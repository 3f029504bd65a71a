/*
 * Static helpers that check and request Android runtime permissions, with location shortcuts that
 * combine the fine and coarse location grants with the device's location mode setting. The check
 * methods only query ContextCompat and never show a prompt. The request methods hand off to
 * ActivityCompat or to the Fragment, so the user's answer arrives in that activity's or fragment's
 * permission-result callback under the request code passed in.
 */
package com.bririnex.trucksmart.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionsUtil {


    public static final int PERMISSION_PHONE = 90;
    /**
     * Same value as the literal passed by both requestLocationPermission overloads, so a
     * permission-result callback can match a location request against this constant.
     */
    public static final int LOCATION = 99;

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(Context context, String[] permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // Once one permission is denied, the short-circuit skips the remaining lookups and the
            // result stays false; an empty array never enters the check and returns true.
            if (!allGranted || !checkPermission(context, permission)) {
                allGranted = false;
            }
        }
        return allGranted;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Results are delivered to this fragment's own permission callback rather than to its host
     * activity's.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static void requestPermission(Fragment fragment, String permission, int requestCode) {
        requestPermissions(fragment, new String[]{permission}, requestCode);
    }

    public static boolean checkLocationPermission(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkCoarseLocationPermission(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkIfLocationServiceIsEnabled(Context context) {
        return getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static int getLocationMode(Context context) {
        // A missing setting reads as LOCATION_MODE_OFF, so checkIfLocationServiceIsEnabled reports
        // false instead of throwing.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    }

    public static void requestLocationPermission(Activity activity) {
        requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 99);
    }

    public static void requestLocationPermission(Fragment fragment) {
        requestPermission(fragment, Manifest.permission.ACCESS_FINE_LOCATION, 99);
    }

    public static boolean checkPermissionGrantedAndLocationIsEnabled(Context context) {
        // True only when fine and coarse location are both granted and the location mode is not
        // off; evaluation stops at the first false check, so the settings lookup is skipped when a
        // permission is missing.
        return checkLocationPermission(context) &&
                checkCoarseLocationPermission(context) &&
                checkIfLocationServiceIsEnabled(context);
    }
}
