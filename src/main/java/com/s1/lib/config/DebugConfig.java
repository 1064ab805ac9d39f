/*
 * Process-wide debug flag, false unless code sets it.
 */
package com.s1.lib.config;

public final class DebugConfig {
    public static boolean DEBUG = false;
}
