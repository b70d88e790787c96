package com.garvalix.unitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Reads what Unity's stand-in was sent since the last read, once the main looper has run what is due. */
final class Unity {
    static List<String> heard() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> msgs = ShadowLog.getLogsForTag("Unity").stream()
                .map(l -> l.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return msgs;
    }
}
