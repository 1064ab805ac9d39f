/*
 * Callbacks for initialization: success, or failure with a code and message.
 */
package com.ixlavik.single.pack.notifier;

import com.s1.lib.internal.Listener;

public interface InitListener extends Listener {
    void onSuccess();

    void onFailed(int code, String msg);
}
