package com.lanvalix.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InputListenerTest {

    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    static ActivityController<? extends InputListener> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends InputListener> cls = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(InputListener.class);
        return Robolectric.buildActivity(cls, launcher).setup();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long focusNotices() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(l -> l.msg.equals("windowFocusChanged(true)")).count();
    }

    @Test
    public void unityHearsFocus200msAfterResumeUnlessPausedFirst() throws Exception {
        ActivityController<? extends InputListener> c = launch();
        idle(1000);
        assertEquals(1, focusNotices());

        c.pause().resume();
        c.resume(); // a second resume leaves one notice queued
        idle(199);
        assertEquals(1, focusNotices());
        idle(1);
        assertEquals(2, focusNotices());
        idle(1000);
        assertEquals(2, focusNotices());

        c.pause().resume();
        idle(100);
        c.pause();
        idle(1000);
        assertEquals(2, focusNotices());
    }
}
