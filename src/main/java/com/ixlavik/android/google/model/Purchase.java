/*
 * Parses one purchase's JSON once, in the constructor, keeping the raw text and signature along
 * with the package name, product id, purchase time and token read from it. Fields are read with
 * optString and optLong, so a missing key becomes an empty string or zero, while text that is not
 * a JSON object throws JSONException. itemType only decides whether getSubscriptionId returns the
 * product id.
 */
package com.ixlavik.android.google.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from Google Play's purchase JSON. */
public class Purchase {
    private final String itemType;
    private final String json;
    private final String signature;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String token;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        JSONObject purchase = new JSONObject(json);
        packageName = purchase.optString("packageName");
        productId = purchase.optString("productId");
        purchaseTime = purchase.optLong("purchaseTime");
        token = purchase.optString("purchaseToken");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    /** The subscription's product id; empty for an in-app product. */
    public String getSubscriptionId() {
        return "subs".equals(itemType) ? productId : "";
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + json + " signature:" + signature;
    }
}
