/*
 * Bridges a game-shell accessory's connection state to Unity by watching two global settings and a
 * disconnect broadcast, then sending state strings to a Unity object through UnitySendMessage.
 * start registers a settings observer and a permission-guarded receiver, and pushes the current
 * state once. It then sets a static started flag, which stop clears after unregistering. Every
 * path that finds the shell disconnected also stores the current time in private preferences. All
 * state is static, so the Unity target names set by start are shared by every callback in the
 * process.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/** 壳体连接状态桥：监听系统设置变化与断开广播，主动探测（probeNow），并把连接状态回传给 Unity
 */
public class ShellDisconnectWatcher {
  // ---------------- 通用常量 ----------------
  private static final String TAG = "ShellDisconnectWatcher";
  /**
   * The receiver reacts only to this action; on the non-fallback paths, senders must also hold the
   * permission below.
   */
  public static final String ACTION_CASE_DISCONNECTED = "com.xiaomi.bsgamecenter.action.CASE_DISCONNECTED";
  public static final String PERM_CASE_STATE = "com.xiaomi.bsgamecenter.permission.CASE_STATE";

  // Unity 侧默认目标（可被 start 覆盖）
  private static String sGo = "SystemSignalsListener";
  /**
   * Together with sGo, these names address every UnitySendMessage call; start replaces each one
   * only when its argument is non-null.
   */
  private static String sOnChanged = "OnShellCaseChanged";     // 连接状态变化
  private static String sOnDisconnected = "OnShellCaseDisconnected"; // 断开事件

  // ---------------- 系统Settings键 ----------------
  private static final String KEY_CONNECTED = "connected_game_shell";
  private static final String KEY_BATT_LEVEL = "game_phone_shell_battery_level";
  /**
   * Both URIs go to the same observer, so a battery-level change also triggers a full re-read of
   * the connection state.
   */
  private static final Uri URI_CONNECTED = Settings.Global.getUriFor(KEY_CONNECTED);
  private static final Uri URI_BATT = Settings.Global.getUriFor(KEY_BATT_LEVEL);

  private static final String SP = "shell_bridge";
  private static final String K_LAST_DIS_TS = "last_dis_ts";

  private static BroadcastReceiver sReceiver;
  private static ContentObserver sObserver;
  /**
   * Set once start finishes even if registering the observer or receiver failed, so a failed
   * registration is not retried until stop runs.
   */
  private static boolean sStarted = false;

  // ---- 开始/结束 ----
  public static boolean start(Context ctx, String go, String onChanged, String onDisconnected) {
    // A repeated start returns true without applying new Unity target names.
    if (sStarted) return true;
    if (ctx == null) return false;

    if (go != null) sGo = go;
    if (onChanged != null) sOnChanged = onChanged;
    if (onDisconnected != null) sOnDisconnected = onDisconnected;

    // The observer and receiver keep the passed context as is until stop.
    final ContentResolver resolver = ctx.getContentResolver();

    // ContentObserver：只在“settings变动”通知时读一次状态
    sObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
      @Override public void onChange(boolean selfChange, Uri uri) {
        // Both settings are read afresh instead of using the changed URI, since either key alone
        // can flip the result.
        boolean now = readConnected(resolver);
        Log.d(TAG, "onChange uri=" + uri + " connected=" + now);
        sendChanged(now ? "connected" : "disconnected");
        if (!now) persistDisconnected(ctx); // 断开时记录时间戳
      }
    };
    try {
      if (URI_CONNECTED != null) resolver.registerContentObserver(URI_CONNECTED, false, sObserver);
      if (URI_BATT != null)      resolver.registerContentObserver(URI_BATT, false, sObserver);
    } catch (Throwable t) {
      Log.e(TAG, "registerContentObserver failed", t);
    }

    // 动态注册断开广播（要求发送方持有 PERM_CASE_STATE）
    sReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        String a = i != null ? i.getAction() : null;
        // A matching broadcast is reported as disconnected without reading the settings; other
        // actions are ignored.
        if (ACTION_CASE_DISCONNECTED.equals(a)) {
          persistDisconnected(c);
          // 广播触发也立即回传一次状态
          sendDisconnected("broadcast");
          sendChanged("disconnected");
        }
      }
    };
    IntentFilter f = new IntentFilter(ACTION_CASE_DISCONNECTED);
    try {
      // From API 34, receivers registered at runtime must declare whether they are exported, so
      // the exported flag is passed on this path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // API34+ 通过反射传入 RECEIVER_EXPORTED 标志
        Class<?> ctxCls = Class.forName("android.content.Context");
        int RECEIVER_EXPORTED = ctxCls.getField("RECEIVER_EXPORTED").getInt(null);
        Method m = ctxCls.getMethod("registerReceiver",
            BroadcastReceiver.class, IntentFilter.class, String.class, Handler.class, int.class);
        m.invoke(ctx, sReceiver, f, PERM_CASE_STATE, null, RECEIVER_EXPORTED);
      } else {
        Method m = Context.class.getMethod("registerReceiver",
            BroadcastReceiver.class, IntentFilter.class, String.class, Handler.class);
        m.invoke(ctx, sReceiver, f, PERM_CASE_STATE, null);
      }
    } catch (NoSuchMethodException e) {
      // 找不到带权限的签名时退回两参注册
      ctx.registerReceiver(sReceiver, f);
    } catch (Throwable t) {
      // Other failures, including exceptions thrown by the invoked call, are only logged, and
      // start still reports success.
      Log.e(TAG, "registerReceiver failed", t);
    }

    sStarted = true;

    // 首次拉一次状态；未连接则补打点
    boolean now = readConnected(resolver);
    // Example: a non-empty connected value with battery level 0 sends "disconnected" here and
    // records a timestamp.
    sendChanged(now ? "connected" : "disconnected");
    if (!now) persistDisconnected(ctx);

    // Acknowledges start under a fixed method name; exceptions are dropped so start still returns
    // true.
    try { UnityPlayer.UnitySendMessage(sGo, "OnShellWatcherAck", "ok"); } catch (Throwable ignore) {}
    return true;
  }

  public static void stop(Context ctx) {
    if (!sStarted) return;
    // Unregister failures are swallowed, so the fields below are always cleared and a later start
    // registers again.
    try { if (sObserver != null) ctx.getContentResolver().unregisterContentObserver(sObserver); } catch (Throwable ignore) {}
    try { if (sReceiver != null) ctx.unregisterReceiver(sReceiver); } catch (Throwable ignore) {}
    sObserver = null;
    sReceiver = null;
    sStarted = false;
  }

  // 回放：读取断开时间戳，并主动探测一次当前状态（探测结果会回传给 Unity）
  public static void replayIfPending(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    sp.getLong(K_LAST_DIS_TS, 0L);
    // probeNow sends the current state to Unity and records a disconnect time when the shell is
    // not connected.
    boolean nowConnected = probeNow(ctx);
    Log.d(TAG, "replayIfPending -> connected=" + nowConnected);
  }

  // ---- 读取 ----
  private static boolean readConnected(ContentResolver cr) {
    String n = null;
    try { n = Settings.Global.getString(cr, KEY_CONNECTED); } catch (Throwable ignore) {}
    // Connected requires a non-empty value and a battery level above zero; a missing level
    // defaults to -1, so a present value with no level yields false.
    boolean hasName = n != null && !n.isEmpty();
    int level = -1;
    try { level = Settings.Global.getInt(cr, KEY_BATT_LEVEL, -1); } catch (Throwable ignore) {}
    return hasName && level > 0;
  }

  /** 随时可调：探测当前是否已连接，并回传给 Unity */
  public static boolean probeNow(Context ctx) {
    if (ctx == null) return false;
    boolean now = true;
    try { now = readConnected(ctx.getContentResolver()); } catch (Throwable ignore) {}
    Log.d(TAG, "probeNow -> connected=" + now);
    // The state is sent on every call, changed or not, so Unity can receive repeated identical
    // values.
    sendChanged(now ? "connected" : "disconnected");
    if (!now) persistDisconnected(ctx);
    return now;
  }

  // ---- 持久化 ----
  private static void persistDisconnected(Context ctx) {
    // apply writes asynchronously, and any failure is swallowed.
    try { ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
        .putLong(K_LAST_DIS_TS, System.currentTimeMillis()).apply(); } catch (Throwable ignore) {}
  }

  // ---- 回调 ----
  private static void sendChanged(String state) {
    try { UnityPlayer.UnitySendMessage(sGo, sOnChanged, state); } catch (Throwable ignore) {}
  }
  private static void sendDisconnected(String msg) {
    // Used only by the disconnect broadcast, which passes "broadcast" as the message.
    try { UnityPlayer.UnitySendMessage(sGo, sOnDisconnected, msg); } catch (Throwable ignore) {}
  }
}
