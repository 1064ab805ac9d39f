package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity: the game's activity extends it. This one is
 * a plain Activity; the Unity engine and its rendering are not part of this project.
 */
public class UnityPlayerActivity extends Activity {
}
