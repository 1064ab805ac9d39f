package com.s1.lib.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The region the region server gave, kept in the app's SharedPreferences. */
public final class RegionConfig {
    private static final String PREFS = "s1_region";
    private static final String KEY = "region";

    /** The saved region, empty when none is saved. */
    public static String getRegion(Context context) {
        return prefs(context).getString(KEY, "");
    }

    public static String getRegionCode(Context context) {
        return getRegion(context);
    }

    public static void saveRegion(String region, Context context) {
        prefs(context).edit().putString(KEY, region).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
