// Stand-in for the Unity engine's player activity, which no registry serves: a plain
// Activity that TalterelMainActivity extends in its place. It runs no engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
