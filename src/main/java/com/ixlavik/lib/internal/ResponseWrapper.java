package com.ixlavik.lib.internal;

/** The answers RequestHelper gives a callback when a request got no answer. */
public final class ResponseWrapper {
    public static final ResponseWrapper IO_ERROR = new ResponseWrapper("io error");
    public static final ResponseWrapper TIMEOUT_ERROR = new ResponseWrapper("timeout");
    private final String reason;

    private ResponseWrapper(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
