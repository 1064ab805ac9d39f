/*
 * Receives the BillingHelper setup outcome for GooglePlugin.init and forwards it to the
 * InitListener, reporting failure with code -1. After a successful setup it first queries owned
 * in-app purchases. A RemoteException or JSONException from that query is only printed, and init
 * is still reported as successful.
 */
package com.ixlavik.android.google;

import android.app.Activity;
import android.os.RemoteException;

import com.ixlavik.android.google.util.BillingHelper;
import com.ixlavik.single.pack.notifier.InitListener;

import org.json.JSONException;

final class InitCallback implements BillingHelper.SetupListener {
    final GooglePlugin plugin;
    final InitListener listener;
    final Activity activity;

    InitCallback(GooglePlugin plugin, InitListener listener, Activity activity) {
        this.plugin = plugin;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onSetupFailed() {
        if (listener != null) {
            listener.onFailed(-1, " Google Pay Init:failed");
        }
    }

    @Override
    public final void onSetupSuccess() {
        try {
            BillingHelper.getInstance(activity).queryPurchases("inapp");
        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
