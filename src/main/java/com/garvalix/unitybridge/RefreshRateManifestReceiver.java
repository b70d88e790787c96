/*
 * Turns a refresh-rate-change broadcast into a JSON message for Unity, rebuilding the same five
 * fields that RefreshRateWatcher puts into the intent it sends.
 */
package com.garvalix.unitybridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class RefreshRateManifestReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.garvalix.unitybridge.action.REFRESH_RATE_CHANGED";
    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        try {
            // Missing extras fall back to -1 for the id and rates and to false for isPrimary. For
            // example, an intent carrying only newRate 90 yields displayId -1 and oldRate -1.
            int displayId = intent.getIntExtra("displayId", -1);
            boolean isPrimary = intent.getBooleanExtra("isPrimary", false);
            float oldRate = intent.getFloatExtra("oldRate", -1f);
            float newRate = intent.getFloatExtra("newRate", -1f);
            String name = intent.getStringExtra("name");

            JSONObject ev = new JSONObject();
            ev.put("displayId", displayId);
            ev.put("isPrimary", isPrimary);
            ev.put("oldRate", oldRate);
            ev.put("newRate", newRate);
            ev.put("name", name != null ? name : "");

            UnityPlayer.UnitySendMessage("SystemSignalsListener", "OnRefreshRateChanged", ev.toString());
        } catch (Throwable ignored) {}
    }
}
