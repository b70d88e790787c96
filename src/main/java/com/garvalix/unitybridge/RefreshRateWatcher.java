/*
 * Tracks each display's refresh rate and reports meaningful changes both as a package-scoped
 * broadcast and as a JSON message to Unity. start reports every current display, then registers a
 * listener whose add and change events go through handleDisplay; removing a display only forgets
 * its cached rate. sCache holds the last reported rate per display id and decides whether a new
 * reading counts as a change. stop unregisters the listener and clears the cache, so the next
 * start reports every display again.
 */
package com.garvalix.unitybridge;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RefreshRateWatcher {
    /**
     * Same string as RefreshRateManifestReceiver.ACTION, so that receiver can decode what
     * broadcastAndCallback sends.
     */
    public static final String ACTION_REFRESH_CHANGED = "com.garvalix.unitybridge.action.REFRESH_RATE_CHANGED";
    private static final String TAG = "RefreshRateWatcher";
    private static boolean sStarted;
    private static DisplayManager sDm;
    private static DisplayManager.DisplayListener sDl;
    private static final Map<Integer, Float> sCache = new HashMap<>();
    private static String sGo = "SystemSignalsListener";
    private static String sOnChanged = "OnRefreshRateChanged";
    /**
     * A change must exceed 0.1 Hz: 60.0 to 60.05 is ignored (difference 0.05), while 60 to 90 is
     * reported with oldRate 60.
     */
    private static final float EPS = 0.1f; // 刷新率变化显著阈值

    public static boolean start(Context ctxApp, String goName, String onChangedCallback) {
        if (sStarted) return true;
        if (ctxApp == null) return false;
        if (goName != null) sGo = goName;
        if (onChangedCallback != null) sOnChanged = onChangedCallback;

        DisplayManager dm = (DisplayManager) ctxApp.getSystemService(Context.DISPLAY_SERVICE);
        sDm = dm;
        if (dm == null) return false;

        // 初始化缓存并发一次“当前值”
        for (Display d : dm.getDisplays()) {
            // On a fresh start the cache is empty, so each display is reported once with oldRate
            // -1 before any listener exists.
            float cur = currentRate(d);
            Float prev = sCache.get(d.getDisplayId());
            if (prev == null || Math.abs(cur - prev) > EPS) {
                broadcastAndCallback(ctxApp, d, prev == null ? -1f : prev, cur);
                sCache.put(d.getDisplayId(), cur);
            }
        }

        // 注册监听
        sDl = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) {
                Display d = sDm.getDisplay(displayId);
                if (d != null) handleDisplay(ctxApp, d);
            }
            @Override public void onDisplayRemoved(int displayId) {
                sCache.remove(displayId);
            }
            @Override public void onDisplayChanged(int displayId) {
                Display d = sDm.getDisplay(displayId);
                if (d != null) handleDisplay(ctxApp, d);
            }
        };
        // A null handler means callbacks arrive on the calling thread's looper, so start must run
        // on a thread that has one.
        sDm.registerDisplayListener(sDl, null);
        sStarted = true;
        try { UnityPlayer.UnitySendMessage(sGo, "OnRefreshWatcherAck", "ok"); } catch (Throwable ignored) {}
        return true;
    }

    public static void stop(Context ctxApp) {
        if (!sStarted) return;
        try {
            if (sDm != null && sDl != null) sDm.unregisterDisplayListener(sDl);
        } catch (Throwable ignored) {}
        sDl = null;
        sDm = null;
        sStarted = false;
        sCache.clear();
    }

    private static void handleDisplay(Context ctx, Display d) {
        float cur = currentRate(d);
        int id = d.getDisplayId();
        Float prev = sCache.get(id);
        // The cache is updated only when a change is reported, so slow drift is measured against
        // the last reported value rather than the last reading. For example, readings of 60.0,
        // 60.08 and 60.16 report only at 60.16.
        if (prev == null || Math.abs(cur - prev) > EPS) {
            broadcastAndCallback(ctx, d, prev == null ? -1f : prev, cur);
            sCache.put(id, cur);
        }
    }

    private static float currentRate(Display d) {
        if (d == null) return -1f;
        // Display.getMode exists only from API 23; if it fails, the display's older refresh-rate
        // value is used.
        try {
            Display.Mode m = d.getMode();
            return m.getRefreshRate();
        } catch (Throwable ignored) {
            return d.getRefreshRate();
        }
    }

    private static void broadcastAndCallback(Context ctx, Display d, float oldRate, float newRate) {
        try {
            int id = d.getDisplayId();
            boolean isPrimary = (id == Display.DEFAULT_DISPLAY);
            String name = getDisplayName(d);

            // 发送包内广播
            Intent i = new Intent(ACTION_REFRESH_CHANGED)
                    .setPackage(ctx.getPackageName())
                    .putExtra("displayId", id)
                    .putExtra("isPrimary", isPrimary)
                    .putExtra("oldRate", oldRate)
                    .putExtra("newRate", newRate)
                    .putExtra("name", name);
            // The intent goes out before Unity is called; an exception in either step is logged
            // and skips whatever follows it.
            ctx.sendBroadcast(i);

            // 回调 Unity
            JSONObject ev = new JSONObject();
            ev.put("displayId", id);
            ev.put("isPrimary", isPrimary);
            ev.put("oldRate", oldRate);
            ev.put("newRate", newRate);
            ev.put("name", name);
            UnityPlayer.UnitySendMessage(sGo, sOnChanged, ev.toString());
        } catch (Throwable t) {
            Log.e(TAG, "broadcastAndCallback error", t);
        }
    }

    private static String getDisplayName(Display d) {
        try {
            return d.getName();
        } catch (Throwable ignored) {
            // For example, display 2 becomes DISPLAY_2 when its name cannot be read.
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY) return "DEFAULT";
            return "DISPLAY_" + d.getDisplayId();
        }
    }
}
