/*
 * Reads the app's label and icon resource id from its ApplicationInfo.
 */
package com.s1.lib.util;

import android.content.Context;

public final class AppUtils {

    /** 应用名称（application的label） */
    public static String getAppName(Context context) {
        // getApplicationLabel falls back to the package name when no label is set.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** 应用图标的资源id，没有图标时为0 */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
