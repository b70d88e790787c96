/*
 * Checks the refresh-rate bridge. On start, and when a display is added, the watcher reports that
 * display once with oldRate -1. After that it reports only when a display's rate moves more than a
 * tenth of a hertz from the last reported rate. Each report reaches the started target and, with
 * the same JSON, SystemSignalsListener.OnRefreshRateChanged, the message the manifest receiver
 * sends for ACTION_REFRESH_CHANGED. Rate changes are simulated by rewriting the display's info
 * through the shadow display manager.
 */
package com.garvalix.unitybridge;

import static com.garvalix.unitybridge.Unity.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshRateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        RefreshRateWatcher.stop(app);
    }

    /** Moves a display's mode to the given rate, as the display service would, and lets listeners hear it. */
    private static void setRate(int displayId, float hz) {
        // The display's info object is edited and handed back; giving it one supported mode with
        // the current modeId makes hz the rate of the active mode.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(displayId);
        info.supportedModes = new Display.Mode[] {
                new Display.Mode(info.modeId, info.logicalWidth, info.logicalHeight, hz)};
        // changeDisplay belongs to the shadow and is reached by reflection; it stores the edited
        // info and informs display listeners.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, displayId), ClassParameter.from(DisplayInfo.class, info));
        // Idling after every change lets listeners handle it before the next setRate replaces the
        // mode.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON that both the watcher and the manifest receiver send for one report. */
    private static String json(int id, String oldRate, String newRate) {
        // isPrimary is true only for display 0; rates are passed as strings because the expected
        // output has no trailing zeros, e.g. 60 and 89.875.
        return "({\"displayId\":" + id + ",\"isPrimary\":" + (id == 0) + ",\"oldRate\":" + oldRate
                + ",\"newRate\":" + newRate + ",\"name\":\"Built-in screen\"})";
    }

    @Test
    public void reportsEachDisplayOnceThenChangesAboveATenthOfAHertz() {
        assertTrue(RefreshRateWatcher.start(app, "Game", "OnRate"));
        // Display 0 starts at 60 Hz, so start sends -1 to 60, then the ack.
        assertEquals(List.of("Game.OnRate" + json(0, "-1", "60"), "Game.OnRefreshWatcherAck(ok)",
                "SystemSignalsListener.OnRefreshRateChanged" + json(0, "-1", "60")), heard());

        setRate(Display.DEFAULT_DISPLAY, 60.0625f);
        // 60.0625 is 0.0625 Hz from 60, under the threshold, so nothing is sent.
        assertEquals(List.of(), heard());
        setRate(Display.DEFAULT_DISPLAY, 90f);
        setRate(Display.DEFAULT_DISPLAY, 89.9375f);
        setRate(Display.DEFAULT_DISPLAY, 89.875f); // 0.125 from the last reported 90
        // 90 is 30 Hz from 60 and sent; 89.9375 is 0.0625 from 90 and dropped; 89.875 is measured
        // against 90, the last reported rate, not 89.9375, so its 0.125 gap is sent.
        assertEquals(List.of("Game.OnRate" + json(0, "60", "90"),
                "SystemSignalsListener.OnRefreshRateChanged" + json(0, "60", "90"),
                "Game.OnRate" + json(0, "90", "89.875"),
                "SystemSignalsListener.OnRefreshRateChanged" + json(0, "90", "89.875")), heard());

        // The qualifier string only sizes the new display; its rate is the default 60 and its
        // first report has oldRate -1.
        int added = ShadowDisplayManager.addDisplay("w100dp-h200dp");
        assertEquals(List.of("Game.OnRate" + json(added, "-1", "60"),
                "SystemSignalsListener.OnRefreshRateChanged" + json(added, "-1", "60")), heard());

        RefreshRateWatcher.stop(app);
        setRate(Display.DEFAULT_DISPLAY, 60f);
        assertEquals(List.of(), heard());
    }

    @Test
    public void manifestReceiverTurnsExtrasIntoJsonWithDefaultsForMissingOnes() {
        Intent full = new Intent(RefreshRateWatcher.ACTION_REFRESH_CHANGED).setPackage(app.getPackageName())
                .putExtra("displayId", 0).putExtra("isPrimary", true).putExtra("oldRate", 60f)
                .putExtra("newRate", 120f).putExtra("name", "Built-in screen");
        app.sendBroadcast(full);
        // A broadcast with no extras falls back to -1 for the id and both rates, false for
        // isPrimary and an empty name.
        app.sendBroadcast(new Intent(RefreshRateWatcher.ACTION_REFRESH_CHANGED).setPackage(app.getPackageName()));
        assertEquals(List.of("SystemSignalsListener.OnRefreshRateChanged" + json(0, "60", "120"),
                "SystemSignalsListener.OnRefreshRateChanged({\"displayId\":-1,\"isPrimary\":false,"
                        + "\"oldRate\":-1,\"newRate\":-1,\"name\":\"\"})"), heard());
    }
}
