/*
 * Callbacks reporting whether an exit was confirmed or canceled.
 */
package com.ixlavik.single.pack.notifier;

import com.s1.lib.internal.Listener;

public interface ExitListener extends Listener {
    void onExitConfirmed();

    void onExitCanceled();
}
