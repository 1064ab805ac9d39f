/*
 * Immutable outcome of a payment: result code and message, product id, paying channel and count,
 * all set once in the constructor and never changed.
 */
package com.ixlavik.single.pack.entity;

public class PayResult {
    /** 0 paid, -1 failed. */
    public final int code;
    public final String msg;
    public final String productId;
    /** The id of the channel that paid. */
    public final int paymentType;
    public final int count;

    public PayResult(int code, String msg, String productId, int paymentType, int count) {
        this.code = code;
        this.msg = msg;
        this.productId = productId;
        this.paymentType = paymentType;
        this.count = count;
    }
}
