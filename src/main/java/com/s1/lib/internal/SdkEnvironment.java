package com.s1.lib.internal;

import android.content.Context;

import com.ixlavik.android.google.GooglePlugin;

/** The application context and the channel's id. */
public final class SdkEnvironment {
    private static final SdkEnvironment instance = new SdkEnvironment();
    private Context context;

    public static SdkEnvironment getInstance() {
        return instance;
    }

    public static SdkEnvironment getInstance(Context context) {
        // getApplicationContext is null while the Application itself is being attached.
        Context app = context.getApplicationContext();
        instance.context = app != null ? app : context;
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public int getChannelId() {
        return GooglePlugin.CHANNEL_ID;
    }
}
