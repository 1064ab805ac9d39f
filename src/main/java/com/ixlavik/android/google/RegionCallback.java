/*
 * Handles the region lookup reply for GooglePlugin.changeUrl by reading the region field from the
 * JSON reply. It saves the region through RegionConfig so later lookups return it without a
 * request. It then switches BaseConfig and SDKConfig to mode -1 and reinitializes Ixlavik's mode.
 */
package com.ixlavik.android.google;

import android.content.Context;
import android.util.Log;

import com.dsstate.v2.config.SDKConfig;
import com.ixlavik.android.Ixlavik;
import com.ixlavik.single.pack.notifier.Notifier;
import com.s1.lib.config.BaseConfig;
import com.s1.lib.config.RegionConfig;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

final class RegionCallback implements RequestCallback {
    final GooglePlugin plugin;
    final Context context;
    final Notifier notifier;

    RegionCallback(GooglePlugin plugin, Context context, Notifier notifier) {
        this.plugin = plugin;
        this.context = context;
        this.notifier = notifier;
    }

    @Override
    public final void onSuccess(Object response) {
        String region;
        try {
            region = (String) new JSONObject(response.toString()).get("region");
            Log.d("GooglePlugin", "region: " + region);
            RegionConfig.saveRegion(region, context);
            BaseConfig.setMode(-1);
            SDKConfig.initMode(context, -1);
            Ixlavik.initSkynetMode(context);
        } catch (JSONException e) {
            e.printStackTrace();
            if (notifier != null) {
                notifier.onError(-1, response.toString());
            }
            return;
        }
        // The notifier gets the full reply text, not just the region, unlike the cached path in
        // changeUrl, which passes only the saved region.
        if (notifier != null) {
            notifier.onNotify(response.toString());
        }
    }

    @Override
    public final void onError(ServerError error) {
        // Server errors pass their own err_code and text to the notifier.
        if (notifier != null) {
            notifier.onError(error.err_code, error.toString());
        }
    }
}
