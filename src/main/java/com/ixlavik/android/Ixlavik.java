/*
 * Creates a payment order by posting the caller's fields to a fixed order URL through
 * RequestHelper, together with the package name, channel, product, extra and count. A successful
 * answer is parsed as a JSON object and copied key by key into a Map for the OrderCallback. An
 * answer that is not a JSON object, or a server error, reaches onFailed as text. It also copies
 * the SDK-wide mode from SDKConfig into a static field.
 */
package com.ixlavik.android;

import android.app.Activity;
import android.content.Context;

import com.dsstate.v2.config.SDKConfig;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestHelper;
import com.s1.lib.internal.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Ixlavik {
    private static final String ORDER_URL = "http://region-asia.payments.example/order/create";
    /**
     * Only initSkynetMode sets this, copying SDKConfig's mode at that moment; a later initMode
     * does not change it.
     */
    private static int skynetMode;

    public interface OrderCallback {
        void onOrderCreated(Map<String, Object> order);

        void onFailed(String reason);
    }

    public static void initSkynetMode(Context context) {
        skynetMode = SDKConfig.getMode();
    }

    /** Creates the order on the order server; its answer's fields reach the callback as a Map. */
    public static void createOrder(Activity activity, int channelId, String productId, String productName,
                                   Map<String, Object> fields, String extra, int count, final OrderCallback callback) {
        // The fields are copied, so the caller's map is left untouched; the fixed keys set next
        // replace any caller field with the same name.
        Map<String, Object> params = new HashMap<String, Object>(fields);
        params.put("package", activity.getPackageName());
        params.put("channel", channelId);
        params.put("product_id", productId);
        params.put("product_name", productName);
        params.put("extra", extra);
        params.put("count", count);
        RequestHelper.request("POST", ORDER_URL, params, 4353, null, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    Map<String, Object> order = new HashMap<String, Object>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // json.get keeps nested values as JSONObject or JSONArray, and JSON null
                        // as JSONObject.NULL, not as Maps or Java null.
                        order.put(key, json.get(key));
                    }
                    callback.onOrderCreated(order);
                } catch (JSONException e) {
                    // IO_ERROR and TIMEOUT_ERROR are no JSON either.
                    callback.onFailed("create order failed: " + response);
                }
            }

            @Override
            public void onError(ServerError error) {
                callback.onFailed(error.toString());
            }
        });
    }
}
