/*
 * Holds the HTTP status and response body of a non-2xx answer; toString gives, for example,
 * "ServerError 404: body".
 */
package com.s1.lib.internal;

public final class ServerError {
    public final int err_code;
    public final String err_detail;

    public ServerError(int err_code, String err_detail) {
        this.err_code = err_code;
        this.err_detail = err_detail;
    }

    @Override
    public String toString() {
        return "ServerError " + err_code + ": " + err_detail;
    }
}
