/*
 * A Unity activity subclass that only observes: it logs lifecycle transitions, window focus and
 * every key, touch and generic motion event, then hands each event to the Unity player unchanged.
 * buildKeyLine and buildMotionLine build each input line, and every line ends with a snapshot of
 * all displays from dumpAllDisplays, queried again for each event. The one change in behaviour is
 * that onResume schedules a delayed windowFocusChanged(true) on the player and onPause cancels it.
 * focusRunnable is the handle the two share.
 */
package com.lanvalix.unitybridge;

import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.Locale;

public class InputListener extends UnityPlayerActivity {

    private static final String TAG_APP   = "LanvaLixApp";
    private static final String TAG_INPUT = "LanvaLixInput";
    private static final String TAG_FOCUS = "LanvaLixFocus";

    // 挂起/清理 handler 回调
    private Runnable focusRunnable;

    /** 收集“当前所有 Display”的 id/刷新率/状态（容错） */
    private String dumpAllDisplays() {
        // Output looks like displays=[{id=0,hz=60.00,state=ON}], with entries separated by commas;
        // an exception anywhere yields displays=[error] instead of a partial list.
        try {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            if (dm == null) return "displays=[]";
            Display[] ds = dm.getDisplays(); // 包含外接/副屏等
            StringBuilder sb = new StringBuilder("displays=[");
            for (int i = 0; i < ds.length; i++) {
                Display d = ds[i];
                // Uses the current mode's rate when there is one, otherwise the display's own
                // value. Locale.US keeps a dot as the decimal separator, so 59.9999 prints as
                // 60.00 in every locale.
                float hz = (d.getMode() != null) ? d.getMode().getRefreshRate() : d.getRefreshRate();
                sb.append("{id=").append(d.getDisplayId())
                        .append(",hz=").append(String.format(Locale.US, "%.2f", hz))
                        .append(",state=").append(displayStateToText(d.getState()))
                        .append("}");
                if (i < ds.length - 1) sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        } catch (Throwable t) {
            return "displays=[error]";
        }
    }

    private String displayStateToText(int s) {
        switch (s) {
            case Display.STATE_OFF:
                return "OFF";
            case Display.STATE_ON:
                return "ON";
            case Display.STATE_DOZE:
                return "DOZE";
            case Display.STATE_DOZE_SUSPEND:
                return "DOZE_SUSPEND";
            case Display.STATE_VR:
                return "VR";
            case Display.STATE_ON_SUSPEND:
                return "ON_SUSPEND";
            default:
                // Unlisted codes keep their number; for example, Display.STATE_UNKNOWN, which is
                // 0, prints UNKNOWN(0).
                return "UNKNOWN(" + s + ")";
        }
    }

    /* ===================== 生命周期：前/后台日志 ===================== */

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG_APP, "[Lifecycle] onStart -> foreground(start)");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 移除尚未执行的回调，延迟 200ms 后再通知 Unity 获得焦点
        if (focusRunnable != null) {
            // Removing the pending callback first means repeated resumes leave at most one focus
            // call queued.
            mUnityPlayer.removeCallbacks(focusRunnable);
        }
        // The runnable clears its own handle after it runs, so onPause only cancels a call that is
        // still pending.
        focusRunnable = () -> {
            try { mUnityPlayer.windowFocusChanged(true); } catch (Exception e) { e.printStackTrace(); }
            focusRunnable = null;
        };
        mUnityPlayer.postDelayed(focusRunnable, 200);

        Log.d(TAG_APP, "[Lifecycle] onResume -> foreground(resume)");
    }

    @Override
    protected void onPause() {
        // Cancelled before super.onPause, so a pause within 200 ms of a resume never forces focus
        // back on while paused.
        if (focusRunnable != null) {
            mUnityPlayer.removeCallbacks(focusRunnable);
            focusRunnable = null;
        }
        Log.d(TAG_APP, "[Lifecycle] onPause -> background(pause)");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG_APP, "[Lifecycle] onStop -> background(stop)");
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG_APP, "[Lifecycle] onUserLeaveHint -> background(userLeave)");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG_FOCUS, "[Focus] onWindowFocusChanged hasFocus=" + hasFocus);
    }

    /* ===================== 输入事件：日志 ===================== */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG_INPUT, buildKeyLine(event, "client"));
        // Logging happens before dispatch and the super result is returned unchanged, so these
        // overrides never consume or alter input.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d(TAG_INPUT, buildMotionLine(event, "client"));
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        Log.d(TAG_INPUT, buildMotionLine(event, "client"));
        return super.dispatchGenericMotionEvent(event);
    }

    /* ===================== 自定义格式：Key/Motion ===================== */

    private String buildKeyLine(KeyEvent event, String who) {
        // Printed as raw hex: a key down shows 0x0 and a key up shows 0x1.
        final String actionStr = "0x" + Integer.toHexString(event.getAction());
        final int keyCode = event.getKeyCode();
        final String keyName = KeyEvent.keyCodeToString(keyCode);
        final int deviceId = event.getDeviceId();
        final long eventTime = event.getEventTime();

        // 用 DecorView 做 token，拿不到就退化为 Activity
        final Object tokenObj = windowTokenObjectSafe();
        // shortHex prints the identity hash of the decor view or the activity, so the same window
        // shows the same token across lines.
        final String token = shortHex(tokenObj);

        final String pkg = getPackageName();
        final String cls = getClass().getName();

        String s = "[KeyEvent] action:" + actionStr
                + ",  keyCode:" + keyCode
                + " (" + keyName + ")"
                + " , deviceId=" + deviceId
                + ", eventTime=" + eventTime
                + ", channel '" + token + ' ' + pkg + '/' + cls + " (" + (who != null ? who : "client") + ")'";
		s += " " + dumpAllDisplays();
		return s;
	}

    private String buildMotionLine(MotionEvent event, String who) {
        // For motion events the raw action includes the pointer index. For example, a second
        // finger going down prints 0x105: index 1 shifted left by 8, plus ACTION_POINTER_DOWN,
        // which is 5.
        final String actionStr = "0x" + Integer.toHexString(event.getAction());
        final int pointerCount = event.getPointerCount();
        final int deviceId = event.getDeviceId();
        final long eventTime = event.getEventTime();
        final int source = event.getSource();

        // displayId：反射获取
        final int displayId = getDisplayIdCompat(event); // 可能返回 0

        // Each check needs every bit of the source constant, and the label prefers TOUCH, then
        // MOUSE, then JOYSTICK. For example, source 0x1002 matches touchscreen (0x1002) but not
        // mouse (0x2002), whose masked value is only 0x0002.
        final boolean isTouch =
                (source & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN;

        final boolean isMouse =
                (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;

        final boolean isJoystick =
                (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;

        StringBuilder sb = new StringBuilder();
        sb.append("[MotionEvent] ")
                .append(who)
                .append(" action=").append(actionStr)
                .append(", pointers=").append(pointerCount)
                .append(", deviceId=").append(deviceId)
                .append(", displayId=").append(displayId)
                .append(", eventTime=").append(eventTime)
                .append(", source=0x").append(Integer.toHexString(source))
                .append(", class=").append(isTouch ? "TOUCH" : (isMouse ? "MOUSE" : (isJoystick ? "JOYSTICK" : "OTHER")));

        if (isTouch) {
            // getActionIndex names the pointer that caused the action, so x and y belong to that
            // finger; for plain down, move and up it is 0.
            int idx = event.getActionIndex();
            float x = event.getX(idx), y = event.getY(idx);
            sb.append(", pointerCount=").append(pointerCount)
                    .append(", idx=").append(idx)
                    .append(", x=").append(x)
                    .append(", y=").append(y);
        }

        // A source can match both the touch and the joystick bits, in which case the axes are
        // appended after the touch fields.
        if (isJoystick) {
            sb.append(", AXIS_X=").append(event.getAxisValue(MotionEvent.AXIS_X))
                    .append(", AXIS_Y=").append(event.getAxisValue(MotionEvent.AXIS_Y))
                    .append(", AXIS_RX=").append(event.getAxisValue(MotionEvent.AXIS_RX))
                    .append(", AXIS_RY=").append(event.getAxisValue(MotionEvent.AXIS_RY))
                    .append(", LTRIGGER=").append(event.getAxisValue(MotionEvent.AXIS_LTRIGGER))
                    .append(", RTRIGGER=").append(event.getAxisValue(MotionEvent.AXIS_RTRIGGER))
                    .append(", HAT_X=").append(event.getAxisValue(MotionEvent.AXIS_HAT_X))
                    .append(", HAT_Y=").append(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        }
		// The display snapshot is taken per event, so each log line shows rates and states at
		// dispatch time.
		sb.append(" " + dumpAllDisplays());
        return sb.toString();
    }

    /* ===================== Helper：安全/兼容方法 ===================== */

    private String shortHex(Object o) {
        // Identity hash in hex, independent of any equals or hashCode override; null prints 0.
        return Integer.toHexString(o != null ? System.identityHashCode(o) : 0);
    }

    // 稳定可用于 “channel 'xxx'” 的对象（优先窗口 DecorView，降级为 Activity）
    private Object windowTokenObjectSafe() {
        try {
            // Any failure reading the window falls back to the activity itself, so the returned
            // object is never null.
            if (getWindow() != null && getWindow().getDecorView() != null) {
                return getWindow().getDecorView();
            }
        } catch (Throwable ignored) {}
        return this; // 退化为 Activity 对象
    }

    // 反射调用 MotionEvent.getDisplayId()，失败时返回 0
    private int getDisplayIdCompat(MotionEvent ev) {
        try {
            // Looked up by reflection so the call still runs where MotionEvent has no such method.
            // A failure or a non-Integer result gives 0, which is also the default display id, so
            // a 0 in the log does not prove the event came from the primary display.
            Method m = MotionEvent.class.getMethod("getDisplayId");
            Object v = m.invoke(ev);
            return (v instanceof Integer) ? (Integer) v : 0;
        } catch (Throwable ignored) {}
        return 0;
    }
	
}
