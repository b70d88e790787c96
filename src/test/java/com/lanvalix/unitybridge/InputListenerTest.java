/*
 * Checks the InputListener activity, the one the manifest's launcher intent names. After a resume
 * it sends windowFocusChanged(true) to Unity's player 200 ms later, and a pause before then
 * cancels it. Every key, touch and generic motion event it dispatches gets one line under the
 * LanvaLixInput tag, and the event still reaches the player view. Time here is Robolectric's
 * simulated main-looper clock, moved by idle(ms). Focus notices are counted from the Unity log
 * without clearing it, so the counts accumulate through a test.
 */
package com.lanvalix.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputListenerTest {

    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    static ActivityController<? extends InputListener> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher activity is not an InputListener,
        // so a wrong manifest shows up as a test error.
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
        // setup() resumed once, so after the delay exactly one notice is logged.
        idle(1000);
        assertEquals(1, focusNotices());

        c.pause().resume();
        c.resume(); // a second resume leaves one notice queued
        // The notice fires 200 ms after the last resume: not at 199 ms, but at 200.
        idle(199);
        assertEquals(1, focusNotices());
        idle(1);
        assertEquals(2, focusNotices());
        idle(1000);
        assertEquals(2, focusNotices());

        c.pause().resume();
        idle(100);
        // Pausing 100 ms into the delay drops the pending notice, so the count stays at 2.
        c.pause();
        idle(1000);
        assertEquals(2, focusNotices());
    }

    /** One event from the given source, with a pointer at each (x, y) pair. */
    private static MotionEvent motion(int action, int source, float... xy) {
        // Integer division drops an odd trailing value: five values give two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coords come metaState 0, buttonState 0, xPrecision 1, yPrecision 1, deviceId
        // 0, edgeFlags 0, the source, and flags 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void everyEventIsLoggedInItsFormatAndReachesUnitysPlayer() throws Exception {
        InputListener a = launch().get();
        // The content view's first child is the UnityPlayer set by the host activity; the
        // listeners below record what is passed through to it.
        View player = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> reached = new ArrayList<>();
        player.setFocusableInTouchMode(true);
        // The player has to hold focus for dispatched key events to reach its key listener.
        player.requestFocus();
        player.setOnKeyListener((v, code, e) -> reached.add(e));
        player.setOnTouchListener((v, e) -> reached.add(e));
        player.setOnGenericMotionListener((v, e) -> reached.add(e));

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        MotionEvent down = motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 100, 200);
        MotionEvent stick = motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0.5f, -0.25f);
        // A dispatch returns true because each recording listener returns the result of List.add,
        // which is true.
        assertTrue(a.dispatchKeyEvent(key));
        assertTrue(a.dispatchTouchEvent(down));
        // Pointer index 1 shifted into the action gives 0x105 (ACTION_POINTER_DOWN 5 plus 1 << 8),
        // the value the third log line must show.
        a.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                InputDevice.SOURCE_TOUCHSCREEN, 100, 200, 30, 40));
        // The hover and joystick events both go through generic motion dispatch; only the joystick
        // event is checked to reach the player.
        a.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 5, 6));
        assertTrue(a.dispatchGenericMotionEvent(stick));
        assertTrue(reached.containsAll(List.of(key, down, stick)));

        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("LanvaLixInput").forEach(l -> lines.add(l.msg));
        // One line per dispatched event in order: key, down, pointer down, hover, stick.
        assertEquals(5, lines.size());
        // keyCode 29 is KEYCODE_A, and action 0x1 is ACTION_UP.
        assertTrue(lines.get(0).startsWith("[KeyEvent] action:0x1,  keyCode:29 ("));
        // The key line names the package and component of the window the key was dispatched to.
        assertTrue(lines.get(0).contains(" com.garvalix.parkour/com.lanvalix.unitybridge.InputListener (client)'"));
        assertTrue(lines.get(2).contains("action=0x105, pointers=2,"));
        assertTrue(lines.get(2).contains("class=TOUCH, pointerCount=2, idx=1, x=30.0, y=40.0 "));
        assertTrue(lines.get(3).contains(", class=MOUSE "));
        assertTrue(lines.get(4).contains(", class=JOYSTICK, AXIS_X=0.5, AXIS_Y=-0.25,"));
        // Every line ends with the same display summary: display 0 at 60 Hz, state ON.
        for (String line : lines) assertTrue(line.endsWith(" displays=[{id=0,hz=60.00,state=ON}]"));
    }
}
