package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer. UnitySendMessage logs each message under the tag
 * "UnityPlayer" as "gameObject.method(message)", so a run shows what the game would receive.
 */
public final class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
