// Stand-in for Unity's player activity, the engine's host of its player; it is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** An Activity whose content view is the player. */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
