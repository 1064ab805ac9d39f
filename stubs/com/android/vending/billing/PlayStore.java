/*
 * Serves Play's billing calls in the same process through a local binder, keeping its catalogue
 * and owned purchases in memory. Unlike Play, it ignores the API version and package name of each
 * call. It also ignores the type everywhere except isBillingSupported.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play store behind the in-app billing service. Its caller gives the
 * product catalogue; it answers product details, buy intents, owned purchases and consumption.
 * Its purchase screen answers unpaid (user cancelled) unless its caller has called
 * payNextPurchase(). Hand it to the app as the service bound for
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending".
 */
public final class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private Intent shownPurchase;
    private boolean payNext;
    private int purchaseCount;

    public PlayStore(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, long priceMicros, String currency) throws JSONException {
        catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("price", String.format("%s %.2f", currency, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
    }

    /** The next purchase screen is paid instead of cancelled. */
    public void payNextPurchase() {
        payNext = true;
    }

    /**
     * Answers the purchase screen of the last buy intent: the data that Play hands to
     * onActivityResult, with RESPONSE_CODE 0 and the purchase when paid, USER_CANCELED otherwise.
     */
    public Intent answerPurchaseScreen() throws JSONException {
        Intent data = new Intent();
        if (!payNext) {
            return data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        payNext = false;
        purchaseCount++;
        String sku = shownPurchase.getStringExtra("sku");
        JSONObject purchase = new JSONObject().put("orderId", "GPA.stand-in." + purchaseCount)
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", shownPurchase.getStringExtra("payload"))
                .put("purchaseToken", "token." + purchaseCount + "." + sku);
        owned.put(purchase.getString("purchaseToken"), purchase);
        // Play signs the purchase data and passes that signature here, whereas this stub passes an
        // empty string.
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(id)) {
                details.add(catalogue.get(id).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", details.isEmpty() ? ITEM_UNAVAILABLE : OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        shownPurchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                .putExtra("payload", developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, shownPurchase, 0));
        return answer;
    }

    /**
     * Play pages long lists with INAPP_CONTINUATION_TOKEN. This stub ignores continuationToken and
     * returns all owned purchases in one answer.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
