/*
 * Marker listener for logout; it declares no methods of its own.
 */
package com.ixlavik.single.pack.notifier;

import com.s1.lib.internal.Listener;

public interface LogoutListener extends Listener {
}
