package com.s1.lib.internal;

import android.content.Intent;

/** A plugin that takes the game activity's results. */
public interface PluginHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
