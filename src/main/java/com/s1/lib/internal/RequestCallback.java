package com.s1.lib.internal;

public interface RequestCallback {
    /** A 2xx body as a String, or ResponseWrapper.TIMEOUT_ERROR / IO_ERROR when no answer came. */
    void onSuccess(Object response);

    /** The server answered another status. */
    void onError(ServerError error);
}
