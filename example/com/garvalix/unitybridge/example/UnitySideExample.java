/*
 * Runs the four bridges once under Robolectric, the way Unity's scripts would. It launches
 * whatever activity the package's launcher intent names and attaches each bridge to one game
 * object. Then it fires the alarm self-test and a shell probe, and lets the main looper run 200 ms
 * of simulated time. Last, it stops every bridge and prints each message logged under the "Unity"
 * tag, which is where UnityPlayer.UnitySendMessage records what Unity would receive.
 */
package com.garvalix.unitybridge.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvalix.unitybridge.AlarmTimerReceiver;
import com.garvalix.unitybridge.CallStateWatcher;
import com.garvalix.unitybridge.RefreshRateWatcher;
import com.garvalix.unitybridge.ShellDisconnectWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays Unity's part under Robolectric: Android launches the app's activity, and this calls the
 * bridges as Unity's scripts would, then prints what Unity's stand-in received.
 * Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySideExample {
    private static final String GO = "SystemSignalsListener";

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity class is looked up from the manifest's launcher entry, so no compile-time
        // reference to it is needed; a manifest without a launcher makes getComponent throw here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create and resume, so its player view exists before
        // any bridge attaches.
        Activity unity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();

        AlarmTimerReceiver.register(unity, GO, "OnAlarmTimerBroadcast");
        AlarmTimerReceiver.selfTest(unity.getApplicationContext());
        CallStateWatcher.start(unity, GO, "OnCallStateChanged");
        RefreshRateWatcher.start(unity, GO, "OnRefreshRateChanged");
        ShellDisconnectWatcher.start(unity, GO, "OnShellCaseChanged", "OnShellCaseDisconnected");
        ShellDisconnectWatcher.probeNow(unity);
        // Posted and delayed work runs only when the main looper advances; 200 ms covers the
        // activity's delayed focus notice as well as the reports queued by start and probe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Stopping comes after idling, so reports queued by start are already in the log.
        AlarmTimerReceiver.unregister(unity);
        CallStateWatcher.stop();
        RefreshRateWatcher.stop(unity);
        ShellDisconnectWatcher.stop(unity);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
    }
}
