/*
 * A runtime-registered receiver for the alarm/timer action. register stores the Unity target
 * names, creates one shared receiver and attaches it to the given context, then reports the
 * outcome through OnAlarmTimerAck. onReceive relays matching broadcasts to the stored object and
 * method, and unregister detaches the receiver and drops it. selfTest sends the action to this
 * package so the whole path can be checked end to end. All state is static, so every call shares
 * one receiver and one pair of callback names.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 动态注册的闹铃/定时广播接收器：
 * - 注册/注销 API（register/unregister）
 * - 处理闹铃/定时广播后通知 Unity（SystemSignalsListener#OnAlarmTimerBroadcast）
 * - 自测发广播（selfTest）
 * <p>
 * 适配 Android 14+ 的 registerReceiver 必填 exported 标志；老版本自动走 2 参数。
 */
public class AlarmTimerReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmTimerReceiver";

    private static final String ACTION = "ACTION_ALARM_OR_TIMER";

    // Unity 回调目标
    private static String sGo = "SystemSignalsListener";
    private static String sMethod = "OnAlarmTimerBroadcast";

    /**
     * Single instance shared by register and unregister; null means this class has not attached
     * one.
     */
    private static AlarmTimerReceiver sInstance;

    // ---------- 接收广播后的处理 ----------
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        Log.d(TAG, "onReceive action=" + action);

        if (!ACTION.equals(action)) return;

        try {
            UnityPlayer.UnitySendMessage(sGo, sMethod, action);
        } catch (Throwable t) {
            Log.e(TAG, "UnitySendMessage failed", t);
        }
    }

    // ---------- 动态注册 ----------

    /**
     * 动态注册，适配 Android 14+：
     * - API ≥ 34：调用 registerReceiver(receiver, filter, RECEIVER_EXPORTED) 解决必填 exported 的问题
     * - 低版本：走 2 参数
     */
    public static boolean register(Context ctx, String goName, String methodName) {
        // Names are applied before the context check, so even a failed call changes where later
        // acks and broadcasts go.
        sGo = (goName != null) ? goName : sGo;
        sMethod = (methodName != null) ? methodName : sMethod;

        if (ctx == null) {
            sendAck("fail;ctx_null");
            return false;
        }
        // A repeated register reuses the existing instance instead of creating a second one.
        if (sInstance == null) sInstance = new AlarmTimerReceiver();

        IntentFilter filter = new IntentFilter(ACTION);

        try {
            // Reflection keeps this compiling against SDKs that lack the three-argument overload
            // and the RECEIVER_EXPORTED field; any reflective failure lands in the catch and is
            // reported as fail;<ExceptionName>.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // 反射获取 RECEIVER_EXPORTED 并调用 3 参数的 registerReceiver
                Class<?> ctxCls = Class.forName("android.content.Context");
                int RECEIVER_EXPORTED = ctxCls.getField("RECEIVER_EXPORTED").getInt(null);
                ctxCls.getMethod("registerReceiver",
                                BroadcastReceiver.class, IntentFilter.class, int.class)
                        .invoke(ctx, sInstance, filter, RECEIVER_EXPORTED);
                Log.d(TAG, "register: API34+ with RECEIVER_EXPORTED");
            } else {
                ctx.registerReceiver(sInstance, filter);
                Log.d(TAG, "register: legacy 2-arg");
            }
            sendAck("ok");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "register failed", t);
            sendAck("fail;" + t.getClass().getSimpleName());
            return false;
        }
    }

    public static void unregister(Context ctx) {
        if (sInstance != null) {
            try {
                // Any error is swallowed, including a null context or a receiver that was never
                // attached, and the instance is cleared either way.
                ctx.unregisterReceiver(sInstance);
            } catch (Throwable ignored) {
            }
            sInstance = null;
        }
    }

    // ---------- 自测：向自身发送广播 ----------
    public static boolean selfTest(Context app) {
        try {
            // Restricting the intent to this package keeps the test broadcast inside the app.
            Intent i = new Intent(ACTION).setPackage(app.getPackageName());
            app.sendBroadcast(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- Unity 通知 ----------
    private static void sendAck(String ack) {
        try {
            UnityPlayer.UnitySendMessage(sGo, "OnAlarmTimerAck", ack);
        } catch (Throwable ignored) {
        }
    }
}
