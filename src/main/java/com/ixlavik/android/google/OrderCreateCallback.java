/*
 * Continues GooglePayManager's purchase once the backend answers the order request. The order.id
 * value becomes the manager's orderId before launchPayment, and a failure is reported with code
 * -1.
 */
package com.ixlavik.android.google;

import android.text.TextUtils;
import android.util.Log;

import com.ixlavik.android.Ixlavik;
import com.s1.lib.config.BaseConfig;

import java.util.Map;

class OrderCreateCallback implements Ixlavik.OrderCallback {

    private GooglePayManager manager;

    OrderCreateCallback(GooglePayManager manager) {
        this.manager = manager;
    }

    @Override
    public void onOrderCreated(Map<String, Object> order) {
        manager.orderId = (String) order.get("order.id");
        if (BaseConfig.DEBUG && manager.orderId != null)
            Log.d("GooglePay", manager.orderId);
        manager.launchPayment();
    }

    @Override
    public void onFailed(String reason) {
        // A null or empty reason is replaced, so the listener always gets a message.
        if (TextUtils.isEmpty(reason)) {
            reason = "create order failed";
        }
        manager.notifyFailure(-1, reason);
    }
}
