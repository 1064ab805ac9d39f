/*
 * Hands the product-details query result to the caller's notifier on the UI thread. A null result
 * becomes error -1. Any list, even an empty one, goes out as its toString text, for example [a,
 * b].
 */
package com.ixlavik.android.google;

import java.util.ArrayList;

final class ProductDetailsNotifyRunnable implements Runnable {
    final ProductDetailsRunnable detailsRunnable;
    final ArrayList productList;

    ProductDetailsNotifyRunnable(ProductDetailsRunnable detailsRunnable, ArrayList productList) {
        this.detailsRunnable = detailsRunnable;
        this.productList = productList;
    }

    @Override
    public final void run() {
        if (productList == null) {
            detailsRunnable.notifier.onError(-1, "no find product");
        } else {
            detailsRunnable.notifier.onNotify(productList.toString());
        }
    }
}
