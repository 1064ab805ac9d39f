/*
 * Runs one Google Play in-app purchase at a time on a shared singleton. startPurchase consumes any
 * owned copy of the product, reads its price and asks the Ixlavik backend for an order.
 * OrderCreateCallback stores the order id and calls launchPayment. The Play result returns through
 * onPayActivityResult, which consumes the purchase and sends it with a digest signature to a
 * verification server. PayVerifyCallback turns that server's answer into notifyFailure calls. The
 * fields productId, orderId, activity and listener carry state between these steps, and the
 * listener is reached on the UI thread through PayResultRunnable.
 */
package com.ixlavik.android.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.android.google.model.Purchase;
import com.ixlavik.android.google.model.SkuDetails;
import com.ixlavik.android.google.util.BillingHelper;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.single.pack.notifier.PayResultListener;
import com.s1.lib.config.BaseConfig;
import com.s1.lib.config.RegionConfig;
import com.s1.lib.internal.RequestHelper;
import com.s1.lib.internal.SdkEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class GooglePayManager {
    private static final String TAG = "GooglePay";
    private static GooglePayManager instance = null;

    /**
     * Creates the singleton lazily under LOCK, with a second null check so concurrent first
     * callers get the same object. In debug builds it logs how long the call took.
     */
    public static GooglePayManager getInstance() {
        long startTime = System.currentTimeMillis();
        if (GooglePayManager.instance == null)
            synchronized (GooglePayManager.LOCK) {
                if (GooglePayManager.instance == null) {
                    GooglePayManager.instance = new GooglePayManager();
                }
            }
        long endTime = System.currentTimeMillis();
        if (BaseConfig.DEBUG)
            Log.d("leaderboard", "init GooglePay take time:" + (endTime - startTime));
        return GooglePayManager.instance;
    }

    /**
     * Monitor for getInstance. As a static field it is set when the class initializes, so its
     * place after getInstance does not matter.
     */
    private static byte[] LOCK = new byte[0];

    public final void startPurchase(Activity activity, String productId, PayResultListener listener) {
        // A second call while a purchase is running (flag false) returns without notifying its own
        // listener.
        if (!this.inProgress) return;
        this.inProgress = false;
        // These fields are read later by createOrder, launchPayment, the callbacks and
        // PayResultRunnable, so they must be set before any of those run.
        this.productId = productId;
        this.listener = listener;
        this.activity = activity;
        // Any owned copy of the product is consumed first so it can be bought again.
        int response = checkPurchaseResponse();
        // 0: OK, 8: item not owned
        if (response == 0 || response == 8) {
            createOrder();
        } else {
            // Each failure path sets the flag back to true before notifying, which lets the next
            // startPurchase run.
            this.inProgress = true;
            if (listener != null) {
                Activity activity2 = this.activity;
                Runnable r = new PayResultRunnable(this, -1, "checkpurchese failed");
                activity2.runOnUiThread(r);
            }
        }
    }

    /**
     * Sends the product's currency and price from its SkuDetails as order fields. The reply
     * arrives in OrderCreateCallback, which either continues with launchPayment or reports
     * failure.
     */
    private void createOrder() {
        SkuDetails skuDetails = querySkuDetails();
        if (skuDetails == null) {
            this.inProgress = true;
            if (listener != null) {
                Activity activity2 = this.activity;
                Runnable r = new PayResultRunnable(this, -1, "SkuDetails Null");
                activity2.runOnUiThread(r);
            }
        } else {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("currency", skuDetails.getCurrency());
            fields.put("charge_amount", skuDetails.getPriceAmount());
            Ixlavik.createOrder(activity, GooglePlugin.CHANNEL_ID, this.productId, null, fields, null, 1, new OrderCreateCallback(this));
        }
    }

    /**
     * Looks up an owned purchase of productId and, if there is one, returns the consume result.
     * With no owned purchase it returns 8, so startPurchase still proceeds to createOrder.
     */
    private int checkPurchaseResponse() {
        if (BaseConfig.DEBUG)
            Log.i(TAG, "checkpurchese");
        Purchase purchase = BillingHelper.getInstance(activity).getPurchase(productId);
        int response = 8;
        if (purchase != null) {
            if (BaseConfig.DEBUG)
                Log.i(TAG, "Purchase = " + purchase);
            response = BillingHelper.getInstance(activity).consumePurchase(purchase.getToken(), productId);
        }
        if (BaseConfig.DEBUG)
            Log.i(TAG, "response = " + response);
        return response;
    }

    /**
     * Queries details for the single productId and parses only the first JSON entry. A null or
     * empty list, or a JSON parse error, returns null, which createOrder reports as SkuDetails
     * Null.
     */
    private SkuDetails querySkuDetails() {
        SkuDetails details = null;
        ArrayList<String> more = new ArrayList<String>();
        more.add(productId);
        ArrayList<String> skuDetailsJsonList = BillingHelper.getInstance(activity).querySkuDetails(more);
        if (skuDetailsJsonList != null && skuDetailsJsonList.size() > 0) {
            if (BaseConfig.DEBUG)
                Log.i(TAG, skuDetailsJsonList.toString());
            try {
                details = new SkuDetails(skuDetailsJsonList.get(0));
                if (BaseConfig.DEBUG)
                    Log.i(TAG, "" + details);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return details;
    }

    /**
     * True while idle and false from startPurchase until a failure branch or notifyFailure reports
     * a result.
     */
    boolean inProgress = true;
    PayResultListener listener;
    String productId = null;
    /**
     * Set by OrderCreateCallback, then used by launchPayment and in the verification request and
     * its digest.
     */
    String orderId = null;
    Activity activity = null;

    public final void onPayActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 is handled, the same code passed to handleActivityResult. The
        // host activity must forward its results through GooglePlugin.onActivityResult.
        if (requestCode == 10001) {
            HashMap<String, Object> resultInfo = isTransactionSuccess(resultCode, data);
            if (resultInfo != null) {
                boolean isSuccess = (boolean) resultInfo.get("pay_result");
                if (BaseConfig.DEBUG)
                    Log.i(TAG, "isSuccess = " + isSuccess);
                if (isSuccess) {
                    // The token is consumed before server verification, so the product can be
                    // bought again whatever the server answers.
                    BillingHelper.getInstance(SdkEnvironment.getInstance().getContext()).consumePurchase((String) resultInfo.get("purchasetoken"), productId);
                    try {
                        Purchase purchase = new Purchase("", (String) resultInfo.get("purchasedata"), (String) resultInfo.get("datasignature"));
                        verifyPurchase(purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    this.inProgress = true;
                    if (this.listener != null) {
                        Activity activity2 = this.activity;
                        Runnable r = new PayResultRunnable(this, -1, "pay failed");
                        activity2.runOnUiThread(r);
                    }
                }
                if (BaseConfig.DEBUG)
                    Log.i(TAG, "isTransactionSuccess ---- end");
            }
        }
    }

    /**
     * Delegates parsing of the Play result to BillingHelper; the map it returns is read above for
     * pay_result, purchasetoken, purchasedata and datasignature.
     */
    private HashMap<String, Object> isTransactionSuccess(int responseCode, Intent data) {
        if (BaseConfig.DEBUG)
            Log.i(TAG, "isTransactionSuccess");
        return BillingHelper.getInstance(SdkEnvironment.getInstance().getContext()).handleActivityResult(10001, responseCode, data);
    }

    /**
     * Sends package, product, token, order id, subscription id and purchase time, plus a sign
     * digest, as a GET request. PayVerifyCallback turns the reply into the final result.
     */
    private void verifyPurchase(Purchase purchase) {
        Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("packageName", purchase.getPackageName());
        params.put("productId", purchase.getProductId());
        params.put("token", purchase.getToken());
        params.put("orderId", orderId);
        params.put("subscrid", purchase.getSubscriptionId());
        params.put("purchaseTime", purchase.getPurchaseTime());
        // The digest input joins the fields in a fixed order, with purchaseTime before the
        // subscription id and the consumer secret last, unlike the map order. Any change to this
        // order changes the sign value. A null orderId is joined as the text null.
        String sign = digestHex(purchase.getPackageName() + purchase.getProductId() + purchase.getToken() + orderId + purchase.getPurchaseTime() + purchase.getSubscriptionId() + IxlavikCache.get().getConsumerSecret());
        params.put("sign", sign);
        if (BaseConfig.DEBUG)
            Log.d(TAG, "sign" + sign);
        String url = null;
        // The verification host is picked from the region code that RegionConfig returns for the
        // activity.
        String region = RegionConfig.getRegionCode(activity);
        if (region.equals("")) {
            url = "https://region-af.payments.example:443/glepay";
        } else if (region.equals("")) {
            url = "https://region-me.payments.example:443/glepay";
        } else if (region.equals("")) {
            url = "https://region-us.payments.example:443/glepay";
        } else {
            region.equals("");
            url = "https://region-asia.payments.example:443/glepay";
        }
        RequestHelper.request("GET", url, params, 4353, null, new PayVerifyCallback(this));
    }

    /**
     * Resets the flag and posts a result with the given code to the listener on the UI thread.
     * PayVerifyCallback also calls it with code 0 for a verified payment.
     */
    void notifyFailure(int code, String msg) {
        inProgress = true;
        if (listener != null) {
            activity.runOnUiThread(new PayResultRunnable(this, code, msg));
        }
    }

    /**
     * Starts the Play purchase flow with the order id. Once started, the outcome arrives later
     * through onPayActivityResult; only a false return is reported here.
     */
    void launchPayment() {
        if (!BillingHelper.getInstance(activity).launchPurchaseFlow(activity, productId, orderId)) {
            inProgress = true;
            if (listener != null) {
                activity.runOnUiThread(new PayResultRunnable(this, -1, "pay fail"));
            }
        }
    }

    /**
     * Hex-encodes the digest of the input's default-charset bytes in uppercase, two characters per
     * byte. For byte 0xAB (-85), widening gives 0xFFFFFFAB; >>> 4 then & 15 gives 10 for A, and &
     * 15 alone gives 11 for B, so the sign-extended bits never index the table. Any exception,
     * such as an unavailable algorithm, is printed and null is returned.
     */
    private static String digestHex(String input) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        String result;
        try {
            byte[] bytes = input.getBytes();
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(bytes);
            byte[] hash = digest.digest();
            int length = hash.length;
            char[] hexChars = new char[length * 2];
            int pos = 0;

            for (int i = 0; i < length; i++) {
                byte value = hash[i];
                int next = pos + 1;
                hexChars[pos] = hexDigits[value >>> 4 & 15];
                // pos advances by two for each byte, so hexChars fills exactly length * 2 slots.
                pos = next + 1;
                hexChars[next] = hexDigits[value & 15];
            }

            result = new String(hexChars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
