/*
 * Process-wide debug flag and a mode value stored through setMode.
 */
package com.s1.lib.config;

public final class BaseConfig {
    public static boolean DEBUG = false;
    private static int mode;

    public static void setMode(int mode) {
        BaseConfig.mode = mode;
    }
}
