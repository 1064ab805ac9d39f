package com.s1.lib.internal;

/** Base of the SDK's listeners. */
public interface Listener {
}
