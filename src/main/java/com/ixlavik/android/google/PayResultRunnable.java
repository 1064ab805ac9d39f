/*
 * Delivers a PayResult to the manager's listener on the UI thread. It reads the listener and
 * productId from the manager when it runs, not when it is built.
 */
package com.ixlavik.android.google;

import com.ixlavik.single.pack.entity.PayResult;

final class PayResultRunnable implements Runnable {
    final GooglePayManager owner;
    final int code;
    final String message;

    PayResultRunnable(GooglePayManager manager, int code, String msg) {
        this.owner = manager;
        this.code = code;
        this.message = msg;
    }

    @Override
    public final void run() {
        owner.listener.onPayNotify(new PayResult(code, message, owner.productId, GooglePlugin.CHANNEL_ID, 1));
    }
}
