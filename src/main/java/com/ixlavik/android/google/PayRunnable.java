/*
 * Runs GooglePayManager.startPurchase on the worker thread started by GooglePlugin.channelPay. As
 * a result, the billing queries, consumption and order setup in startPurchase happen off the
 * calling thread.
 */
package com.ixlavik.android.google;

import android.app.Activity;

import com.ixlavik.single.pack.notifier.PayResultListener;

final class PayRunnable implements Runnable {
    final GooglePlugin plugin;
    final Activity activity;
    final String productId;
    final PayResultListener listener;

    PayRunnable(GooglePlugin plugin, Activity activity, String productId, PayResultListener listener) {
        this.plugin = plugin;
        this.activity = activity;
        this.productId = productId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        GooglePayManager.getInstance().startPurchase(activity, productId, listener);
    }
}
