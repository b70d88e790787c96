/*
 * Forwards the alarm/timer broadcast to Unity from a receiver that needs no runtime registration;
 * only this exact action is passed on, and the action string itself is the message payload.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlarmTimerManifestReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmTimerManifestRcvr";

    private static final String ACTION = "ACTION_ALARM_OR_TIMER";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        Log.d(TAG, "onReceive action=" + action);
        if (!ACTION.equals(action)) return;
        try {
            // Wrapped because the Unity player may not be loaded when the broadcast arrives; a
            // failure is only logged.
            UnityPlayer.UnitySendMessage("SystemSignalsListener",
                    "OnAlarmTimerBroadcast", action);
        } catch (Throwable t) {
            // 进程没启动且 Unity 未就绪时，这里不要抛异常
            Log.w(TAG, "Unity not ready; alarm will be handled when running");
        }
    }
}
