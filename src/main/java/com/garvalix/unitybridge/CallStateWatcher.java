/*
 * Watches the phone call state and reports it to Unity as idle, ringing or offhook, after
 * acknowledging start through OnCallWatcherAck. start requires READ_PHONE_STATE, then creates a
 * listener and subscribes it; stop unsubscribes it. All state is static, so only one watch runs at
 * a time.
 */
package com.garvalix.unitybridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class CallStateWatcher {

    private static boolean sStarted;
    private static TelephonyManager sTel;
    private static PhoneStateListener sListener;
    private static String sGo = "SystemSignalsListener";
    private static String sOnCall = "OnCallStateChanged";

    public static boolean start(Context ctx, String goName, String onCallMethod) {
        // Once started, later calls return true without applying new callback names.
        if (sStarted) return true;
        if (ctx == null) return false;
        sGo = (goName != null) ? goName : sGo;
        sOnCall = (onCallMethod != null) ? onCallMethod : sOnCall;

        if (!hasPermission(ctx)) {
            sendAck("need_permission"); // 缺 READ_PHONE_STATE
            return false;
        }

        // Each successful start after a stop builds a fresh listener that replaces the previous
        // one.
        sTel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        sListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Any state other than ringing or offhook is reported as idle.
                String s = "idle";
                if (state == TelephonyManager.CALL_STATE_RINGING) s = "ringing";
                else if (state == TelephonyManager.CALL_STATE_OFFHOOK) s = "offhook";
                sendCall(s);
            }
        };
        try {
            sTel.listen(sListener, PhoneStateListener.LISTEN_CALL_STATE);
            // Set only after listen succeeds, so a failed subscribe leaves start retryable.
            sStarted = true;
            sendAck("ok");
            return true;
        } catch (Throwable t) {
            sendAck("fail");
            return false;
        }
    }

    public static void stop() {
        // The manager and listener references stay set after stopping; only the flag resets.
        if (!sStarted || sTel == null || sListener == null) return;
        try { sTel.listen(sListener, PhoneStateListener.LISTEN_NONE); } catch (Throwable ignored) {}
        sStarted = false;
    }

    public static boolean hasPermission(Context ctx) {
        return ctx.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    private static void sendCall(String state) {
        try { UnityPlayer.UnitySendMessage(sGo, sOnCall, state); } catch (Throwable ignored) {}
    }
    private static void sendAck(String ack) {
        try { UnityPlayer.UnitySendMessage(sGo, "OnCallWatcherAck", ack); } catch (Throwable ignored) {}
    }
}
