/*
 * Gives one shared instance, made when the class loads, whose getConsumerSecret returns a fixed
 * string.
 */
package com.ixlavik.lib.internal;

public final class IxlavikCache {
    private static final IxlavikCache instance = new IxlavikCache();

    public static IxlavikCache get() {
        return instance;
    }

    public String getConsumerSecret() {
        return "YOUR_CONSUMER_SECRET";
    }
}
