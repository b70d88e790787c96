/*
 * Checks the alarm-or-timer path. A receiver registered at runtime forwards ACTION_ALARM_OR_TIMER
 * to the game object and method given at register time and acks each register. The
 * manifest-declared receiver sends SystemSignalsListener.OnAlarmTimerBroadcast for the same action
 * whether anything is registered or not. heard() idles the main looper and clears the log, so each
 * read sees only new messages. Unregistering after every test keeps one test's registration out of
 * the next.
 */
package com.garvalix.unitybridge;

import static com.garvalix.unitybridge.Unity.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerTest {
    /**
     * What the manifest receiver sends for each matching broadcast, independent of registration.
     */
    private static final String FROM_MANIFEST = "SystemSignalsListener.OnAlarmTimerBroadcast(ACTION_ALARM_OR_TIMER)";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unregister() {
        AlarmTimerReceiver.unregister(app);
    }

    @Test
    public void registeredTargetHearsTheBroadcastUntilUnregistered() {
        assertTrue(AlarmTimerReceiver.register(app, "Game", "OnAlarm"));
        assertTrue(AlarmTimerReceiver.selfTest(app));
        List<String> heard = heard();
        // Three messages: the register ack, the registered target, and the manifest receiver;
        // containsAll leaves their order unchecked.
        assertEquals(3, heard.size());
        assertTrue(heard.containsAll(List.of("Game.OnAlarmTimerAck(ok)",
                "Game.OnAlarm(ACTION_ALARM_OR_TIMER)", FROM_MANIFEST)));

        AlarmTimerReceiver.unregister(app);
        AlarmTimerReceiver.selfTest(app);
        // Once unregistered, only the manifest receiver answers, and no ack is sent.
        assertEquals(List.of(FROM_MANIFEST), heard());
    }

    @Test
    public void nullContextAcksFailureToTheNewTarget() {
        assertFalse(AlarmTimerReceiver.register(null, "Other", "OnAlarm"));
        // A failed register still acks, to the target it was just given, with the reason after
        // "fail;".
        assertEquals(List.of("Other.OnAlarmTimerAck(fail;ctx_null)"), heard());
    }

    @Test
    public void manifestReceiverForwardsTheBroadcastWithNothingRegistered() {
        app.sendBroadcast(new Intent("ACTION_ALARM_OR_TIMER").setPackage(app.getPackageName()));
        assertEquals(List.of(FROM_MANIFEST), heard());
    }

    @Test
    public void otherActionsAreIgnored() {
        // No broadcast of another action passes the receivers' filters, so it is handed in directly.
        new AlarmTimerReceiver().onReceive(app, new Intent("OTHER"));
        new AlarmTimerManifestReceiver().onReceive(app, new Intent("OTHER"));
        // The manifest receiver must tolerate a null intent as well as a foreign action.
        new AlarmTimerManifestReceiver().onReceive(app, null);
        assertEquals(List.of(), heard());
    }
}
