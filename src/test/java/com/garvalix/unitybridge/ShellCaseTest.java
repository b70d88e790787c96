/*
 * Checks the shell-case bridge, which decides connected or disconnected from two global settings.
 * Here a shell name with a battery level of 5 or 80 reads connected, while a level of 0 or an
 * emptied name reads disconnected. The watcher reports on start and on every settings change, and
 * it stores the time of a disconnect as last_dis_ts in the shell_bridge preferences. It also acts
 * on ACTION_CASE_DISCONNECTED broadcasts, but only once PERM_CASE_STATE is granted. A manifest
 * receiver answers that broadcast in any case, storing the time and messaging
 * SystemSignalsListener.
 */
package com.garvalix.unitybridge;

import static com.garvalix.unitybridge.Unity.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellCaseTest {
    private static final List<String> FROM_MANIFEST = List.of(
            "SystemSignalsListener.OnShellCaseDisconnected(manifest)",
            "SystemSignalsListener.OnShellCaseChanged(disconnected)");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();

    @After
    public void stop() {
        ShellDisconnectWatcher.stop(app);
    }

    private long lastDisconnect() {
        // Reads 0 until a disconnect time is stored, so any positive value proves one was written.
        return app.getSharedPreferences("shell_bridge", Context.MODE_PRIVATE).getLong("last_dis_ts", 0);
    }

    private void disconnectBroadcast() {
        app.sendBroadcast(new Intent(ShellDisconnectWatcher.ACTION_CASE_DISCONNECTED));
    }

    @Test
    public void reportsTheCaseFromSettingsOnStartAndOnEachChange() {
        // Both settings are set before start so the first report is connected.
        Settings.Global.putString(settings, "connected_game_shell", "Shell");
        Settings.Global.putInt(settings, "game_phone_shell_battery_level", 80);
        assertTrue(ShellDisconnectWatcher.start(app, "Game", "OnCase", "OnGone"));
        assertEquals(List.of("Game.OnCase(connected)", "Game.OnShellWatcherAck(ok)"), heard());
        // A start that finds the case connected stores no disconnect time.
        assertEquals(0, lastDisconnect());

        Settings.Global.putInt(settings, "game_phone_shell_battery_level", 0);
        assertEquals(List.of("Game.OnCase(disconnected)"), heard());
        // A battery level of 0 counts as a disconnect, and its time is stored.
        assertTrue(lastDisconnect() > 0);
        Settings.Global.putInt(settings, "game_phone_shell_battery_level", 5);
        assertEquals(List.of("Game.OnCase(connected)"), heard());
        Settings.Global.putString(settings, "connected_game_shell", "");
        assertEquals(List.of("Game.OnCase(disconnected)"), heard());

        // Reconnecting and discarding that report leaves the rest of the test starting from a
        // connected case and an empty log.
        Settings.Global.putString(settings, "connected_game_shell", "Shell");
        heard();
        ShellDisconnectWatcher.stop(app);
        Settings.Global.putInt(settings, "game_phone_shell_battery_level", 0);
        shadowOf(app).grantPermissions(ShellDisconnectWatcher.PERM_CASE_STATE);
        disconnectBroadcast();
        // With the watcher stopped, the battery change sends nothing, and even with the permission
        // the broadcast reaches only the manifest receiver.
        assertEquals(FROM_MANIFEST, heard());
        ShellDisconnectWatcher.probeNow(app);
        ShellDisconnectWatcher.replayIfPending(app);
        // After stop, probeNow and replayIfPending each still send one report to the target given
        // at start, and both read disconnected.
        assertEquals(List.of("Game.OnCase(disconnected)", "Game.OnCase(disconnected)"), heard());
    }

    @Test
    public void disconnectBroadcastReachesTheWatcherOnlyFromAPermittedSender() {
        ShellDisconnectWatcher.start(app, "Game", "OnCase", "OnGone");
        heard();
        disconnectBroadcast();
        // Without PERM_CASE_STATE only the manifest receiver answers the broadcast.
        assertEquals(FROM_MANIFEST, heard());

        shadowOf(app).grantPermissions(ShellDisconnectWatcher.PERM_CASE_STATE);
        disconnectBroadcast();
        List<String> heard = heard();
        // Four messages: the manifest pair plus the watcher's OnGone(broadcast) and
        // OnCase(disconnected); their order across receivers is left unchecked.
        assertEquals(4, heard.size());
        assertTrue(heard.containsAll(FROM_MANIFEST));
        assertTrue(heard.containsAll(List.of("Game.OnGone(broadcast)", "Game.OnCase(disconnected)")));
    }

    @Test
    public void manifestReceiverStoresTheTimeAndTellsUnity() {
        disconnectBroadcast();
        assertEquals(FROM_MANIFEST, heard());
        assertTrue(lastDisconnect() > 0);
    }
}
