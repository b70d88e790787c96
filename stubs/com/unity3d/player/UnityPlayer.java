// Stand-in for Unity's player, the engine that loads this code; it is not rebuilt here.
// What Unity would receive is logged under the tag "Unity", so a run and a test can read it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

/** A plain view: postDelayed and removeCallbacks are View's own, run on the main looper. */
public class UnityPlayer extends View {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Logs gameObject.method(arg), the message that Unity's scripts would get. */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, gameObject + "." + method + "(" + arg + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }
}
