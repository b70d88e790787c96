/*
 * Checks that CallStateWatcher forwards telephony call states to Unity only when READ_PHONE_STATE
 * is granted. Robolectric's shadow telephony manager produces the call changes, and setCallState
 * notifies the listeners registered with it. stop() runs after every test so the watcher's static
 * state does not carry into the next.
 */
package com.garvalix.unitybridge;

import static com.garvalix.unitybridge.Unity.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallStateWatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone =
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @After
    public void stop() {
        CallStateWatcher.stop();
    }

    @Test
    public void withPermissionEachCallStateReachesTheTargetUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(CallStateWatcher.hasPermission(app));
        assertTrue(CallStateWatcher.start(app, "Game", "OnCall"));
        // A second start while running returns true but keeps the first target: every later
        // message goes to Game.OnCall, and Other hears nothing.
        assertTrue(CallStateWatcher.start(app, "Other", "OnOther"));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Start reports the current state, idle, before its ack, then each change in order.
        assertEquals(List.of("Game.OnCall(idle)", "Game.OnCallWatcherAck(ok)",
                "Game.OnCall(ringing)", "Game.OnCall(offhook)", "Game.OnCall(idle)"), heard());

        CallStateWatcher.stop();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(List.of(), heard());
    }

    @Test
    public void withoutPermissionItAsksForItAndDoesNotListen() {
        assertFalse(CallStateWatcher.hasPermission(app));
        // Without the permission, start returns false and acks need_permission; the ringing state
        // set afterwards produces no message.
        assertFalse(CallStateWatcher.start(app, "Game", "OnCall"));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(List.of("Game.OnCallWatcherAck(need_permission)"), heard());
    }
}
