/*
 * Callback for a result string, or an error code and message.
 */
package com.ixlavik.single.pack.notifier;

import com.s1.lib.internal.Listener;

public interface Notifier extends Listener {
    void onNotify(String data);

    void onError(int code, String msg);
}
