/*
 * Holds one process-wide mode number, set by initMode and read back by getMode, which returns zero
 * until it is set; the context is not used.
 */
package com.dsstate.v2.config;

import android.content.Context;

public final class SDKConfig {
    private static int mode;

    public static void initMode(Context context, int mode) {
        SDKConfig.mode = mode;
    }

    public static int getMode() {
        return mode;
    }
}
