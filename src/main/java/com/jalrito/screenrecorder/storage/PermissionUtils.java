package com.jalrito.screenrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay ("draw over other apps") permission that the floating controls and overlays need.
 */
public class PermissionUtils {

    /** Below API 23 there is no runtime overlay permission. */
    public static boolean isPopupPermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        return isPopupPermissionGranted(context);
    }
}
