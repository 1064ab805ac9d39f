package com.ixlavik.android.google;

import java.util.ArrayList;

final class ProductDetailsNotifyRunnable implements Runnable {
    final ProductDetailsRunnable outer;
    final ArrayList productList;

    ProductDetailsNotifyRunnable(ProductDetailsRunnable outer, ArrayList productList) {
        this.outer = outer;
        this.productList = productList;
    }

    @Override
    public final void run() {
        if (productList == null) {
            outer.notifier.onError(-1, "no find product");
        } else {
            outer.notifier.onNotify(productList.toString());
        }
    }
}
