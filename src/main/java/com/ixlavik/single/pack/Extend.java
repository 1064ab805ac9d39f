/*
 * Passes extra-function calls, by numeric id, to the channel plugin that Whale holds, and adapts
 * each WhaleCallBack into the plugin's Notifier. onNotify becomes onSucceeded, and onError becomes
 * onFailed with the same code and message. isFunctionSupported lets a caller check an id before
 * calling it.
 */
package com.ixlavik.single.pack;

import android.app.Activity;

import com.ixlavik.single.pack.notifier.Notifier;

/** The channel's extra functions, by id. */
public final class Extend {

    public static boolean isFunctionSupported(int id) {
        return Whale.channel.isFunctionSupported(id);
    }

    public static void callFunction(Activity activity, int id, Object obj, Whale.WhaleCallBack callBack) {
        Whale.channel.callFunction(activity, id, obj, notifier(callBack));
    }

    public static void callFunction(Activity activity, int id, Whale.WhaleCallBack callBack) {
        Whale.channel.callFunction(activity, id, notifier(callBack));
    }

    /**
     * A new adapter is made for each call, so each call's results reach only its own callback.
     */
    private static Notifier notifier(final Whale.WhaleCallBack callBack) {
        return new Notifier() {
            @Override
            public void onNotify(String data) {
                callBack.onSucceeded(data);
            }

            @Override
            public void onError(int code, String msg) {
                callBack.onFailed(code, msg);
            }
        };
    }
}
