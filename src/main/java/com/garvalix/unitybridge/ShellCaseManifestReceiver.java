/*
 * On the case-disconnected broadcast, stores the current time under last_dis_ts in private
 * preferences and then tells Unity twice, once through OnShellCaseDisconnected and once through
 * OnShellCaseChanged.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ShellCaseManifestReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.xiaomi.bsgamecenter.action.CASE_DISCONNECTED";
    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!ACTION.equals(action)) return;
        try {
            // 记录断开时间
            ctx.getSharedPreferences("shell_bridge", Context.MODE_PRIVATE)
                    .edit().putLong("last_dis_ts", System.currentTimeMillis()).apply();
            // 通知 Unity
            UnityPlayer.UnitySendMessage("SystemSignalsListener", "OnShellCaseDisconnected", "manifest");
            // Any exception, such as one from a null context, ends the handler silently, so a
            // failed preference write also skips both Unity messages.
            UnityPlayer.UnitySendMessage("SystemSignalsListener", "OnShellCaseChanged", "disconnected");
        } catch (Throwable ignored) {}
    }
}
