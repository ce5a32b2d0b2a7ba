/*
 * Tests the front door lock, node 4, from its row and from its own screen. Each lock or unlock
 * must change the node's doorLockOperationReport before the screen is checked. The lock's own
 * screen shows the battery and sets the lock's clock. A refresh, after the app's cached lock data
 * is cleared, must ask the lock again. The demo test checks an unlock on screen only.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.standin.CloudServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Job 43: lock and unlock from the Locks tab and the lock's screen, its battery and clock. */
@RunWith(AppTestRunner.class)
public class LockDetailFragmentTest {

    @Test
    public void unlockingAndLockingReachTheLockWhoseScreenShowsItsBatteryAndSetsItsClock() {
        Activity main = Ha.home();
        // Locked shows with the switch on; after unlocking, the row must show Unlocked with the
        // switch off.
        Ha.waitForRow(main, "Front Door Lock", "Locked\n(on)", 10000);
        Ha.row(main, "Front Door Lock").findViewById(R.id.state).performClick();
        Ha.waitFor(() -> Ha.report(4, "doorLockOperationReport").optString("currentDoorLockMode").equals("unsecured"));
        Ha.waitForRow(main, "Front Door Lock", "Unlocked\n(off)", 15000);

        Finger.tap(main, "Front Door Lock");
        Activity detail = Host.next(main);
        // Refreshing the lock screen loads the battery level, which must read 80%.
        Finger.swipe(detail.findViewById(R.id.state));
        Ha.waitFor(detail, "80%", 10000);
        detail.findViewById(R.id.state).performClick();
        Ha.waitFor(() -> Ha.report(4, "doorLockOperationReport").optString("currentDoorLockMode").equals("secured"));
        Ha.waitFor(detail, "Locked", 15000);
        // the lock's clock was hours off: once it has reported it, the app sets it
        Ha.waitFor(() -> Math.abs(Ha.node(4).optLong("clockOffset")) < 60000);
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.toast_time_updated)));
        Ha.waitFor(() -> Ha.report(4, "timeOffsetReport").optInt("hourTzo") == 0);

        // what the phone has not had from the lock yet (its user slots, its log size), a refresh asks for
        ContentValues none = new ContentValues();
        // Clearing static_state_data for row 4 in the app's device table makes the phone forget
        // the slots and log size, so the next refresh must ask for them.
        none.putNull("static_state_data");
        detail.getContentResolver().update(ZWaveDevicesTable.CONTENT_URI, none, "_id = 4", null);
        // Commands are counted now, so asked looks only at what the refresh sends.
        int before = CloudServer.state().commands().size();
        Finger.swipe(detail.findViewById(R.id.state));
        Ha.waitFor(() -> asked(before, "usersNumberGet") && asked(before, "doorLockLoggingRecordsSupportedGet"));
    }

    /**
     * True when any command sent at or after index since names command in quotes; the quotes keep
     * a longer command name that contains it from matching.
     */
    private static boolean asked(int since, String command) {
        List<JSONObject> commands = CloudServer.state().commands();
        return commands.subList(since, commands.size()).toString().contains("\"" + command + "\"");
    }

    @Test
    public void inDemoModeTheLockUnlocks() {
        Activity main = Ha.demo();
        Ha.row(main, "Front Door").findViewById(R.id.state).performClick();
        Ha.waitForRow(main, "Front Door", "Unlocked\n(off)", 15000);
    }
}
