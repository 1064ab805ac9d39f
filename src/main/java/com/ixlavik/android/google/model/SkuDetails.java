/*
 * Parses a product's details JSON in the constructor into its currency code and its price in
 * micro-units, reading a missing key as an empty string or zero; the raw JSON is kept for
 * toString.
 */
package com.ixlavik.android.google.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, from Google Play's SKU details JSON. */
public class SkuDetails {
    private final String json;
    private final String currency;
    private final long priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject details = new JSONObject(json);
        currency = details.optString("price_currency_code");
        priceAmountMicros = details.optLong("price_amount_micros");
    }

    public String getCurrency() {
        return currency;
    }

    /** The price in the currency's units. */
    public double getPriceAmount() {
        // Converts micro-units to units: 990000 micros gives 0.99.
        return priceAmountMicros / 1000000.0;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
