/*
 * Receives a payment's outcome as one PayResult.
 */
package com.ixlavik.single.pack.notifier;

import com.ixlavik.single.pack.entity.PayResult;
import com.s1.lib.internal.Listener;

public interface PayResultListener extends Listener {
    void onPayNotify(PayResult result);
}
