/*
 * Turns the verification server's reply into the final purchase result through
 * GooglePayManager.notifyFailure, which both resets the manager and notifies the listener. Code 0
 * with pay success is sent for a plain success reply or for a JSON reply whose code passes the
 * check. IO and timeout sentinels, other JSON, parse errors and server errors give -1 with pay
 * failed.
 */
package com.ixlavik.android.google;

import com.ixlavik.lib.internal.ResponseWrapper;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import org.json.JSONObject;

class PayVerifyCallback implements RequestCallback {

    private GooglePayManager manager;

    PayVerifyCallback(GooglePayManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object response) {
        // The two error values are sentinel objects, compared by identity rather than by content.
        if (response != ResponseWrapper.IO_ERROR && response != ResponseWrapper.TIMEOUT_ERROR) {
            if (!(response instanceof String)) {
                return;
            }
            // Any exception while parsing leaves the try and reaches the failure notice below.
            try {
                if (response.toString().equals("success")) {
                    manager.notifyFailure(0, "pay success");
                    return;
                } else {
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("code") && json.optString("code").equals("")) {
                        //notify pay success to game
                        manager.notifyFailure(0, "pay success");
                        return;
                    } else {
                        //verify failed, notify pay failed to game
                        manager.notifyFailure(-1, "pay failed");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //notify pay failed to game
        manager.notifyFailure(-1, "pay failed");
    }

    @Override
    public void onError(ServerError error) {
        //notify pay failed to game
        manager.notifyFailure(-1, "pay failed");
    }
}
