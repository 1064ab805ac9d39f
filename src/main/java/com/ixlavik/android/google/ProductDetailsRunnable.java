/*
 * Runs the product-details query for GooglePlugin.getProductDetails off the UI thread and posts
 * the result back through ProductDetailsNotifyRunnable.
 */
package com.ixlavik.android.google;

import android.app.Activity;

import com.ixlavik.android.google.util.BillingHelper;
import com.ixlavik.single.pack.notifier.Notifier;

import java.util.ArrayList;

final class ProductDetailsRunnable implements Runnable {
    final GooglePlugin plugin;
    final Object products;
    final Activity activity;
    final Notifier notifier;

    ProductDetailsRunnable(GooglePlugin plugin, Object products, Activity activity, Notifier notifier) {
        this.plugin = plugin;
        this.products = products;
        this.activity = activity;
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        // The unchecked cast requires products to be an ArrayList of product id strings. Any other
        // object throws ClassCastException on this worker thread, and the notifier is never
        // called.
        ArrayList<String> productList = BillingHelper.getInstance(activity).querySkuDetails((ArrayList<String>) products);
        activity.runOnUiThread(new ProductDetailsNotifyRunnable(this, productList));
    }
}
