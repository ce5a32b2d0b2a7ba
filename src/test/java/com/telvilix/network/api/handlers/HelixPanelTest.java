/*
 * Sends panel events for device dev-1 through HelixPanel.processEvent and checks what lands in the
 * Helixes and HelixZones tables, plus the broadcast a nak can raise. The device row is created
 * with auto_cfg 270, which SecurityPanelType maps to HELIX. event() wraps the data in the event
 * envelope. row() reads one row's columns joined by |, filtered by zone_index when one is given.
 */
package com.telvilix.network.api.handlers;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HelixPanelTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.boot();
        ContentValues device = new ContentValues();
        device.put("device_id", "dev-1");
        device.put("auto_cfg", 270);
        mContext.getContentResolver().insert(DevicesTable.CONTENT_URI, device);
    }

    /** panelStatus becomes the panel's row, missing flags read as off; a later one updates it. */
    @Test
    public void panelStatusIsStoredInThePanelsRow() throws Exception {
        // Booleans are stored as 1 or 0, and in_entry_delay, absent from this status, reads 0.
        event("{'cmdrsp': 'sendMfd', 'payload': [{'name': 'panelStatus', 'value': {'armingLevel': 4,"
                + " 'inExitDelay': true, 'entryExitDelayTimer': 27, 'armingProtest': false, 'alarmType': 'No Alarm',"
                + " 'armingSilent': true, 'openZones': true, 'acFailure': true}}]}");
        // The panel's row is addressed by appending the device id to the table's URI, so no
        // selection is passed.
        assertEquals("4|1|27|0|No Alarm|1|1|1|0", row(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "dev-1"), null,
                "arming_level", "in_exit_delay", "delay_timer", "arming_protest", "alarm_type", "arming_silent",
                "open_zones", "ac_failure", "in_entry_delay"));
        // This status sets only armingLevel, so in_exit_delay and ac_failure drop back to 0. The
        // value-less panelStatus after it leaves armingLevel at 1.
        event("{'cmdrsp': 'sendMfd', 'payload': [{'name': 'panelStatus', 'value': {'armingLevel': 1}},"
                + " {'name': 'panelStatus'}]}");
        assertEquals("1|0|0", row(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "dev-1"), null,
                "arming_level", "in_exit_delay", "ac_failure"));
    }

    /** zoneStatus updates the zone the configuration created, by its index; other zones stay. */
    @Test
    public void zoneStatusUpdatesItsZone() throws Exception {
        // The configuration creates zones 1 and 2 by index, with their names; the status items
        // then address zones by that same index.
        event("{'cmdrsp': 'sendMfd', 'payload': [{'name': 'zoneConfiguration', 'items': ["
                + "{'index': 1, 'value': {'id': 5350083, 'zoneName': 'Front Door', 'deviceType': 'DWS'}},"
                + "{'index': 2, 'value': {'id': 5350103, 'zoneName': 'Back Door', 'deviceType': 'DWS'}}]}]}");
        event("{'cmdrsp': 'sendMfd', 'payload': [{'name': 'zoneStatus', 'items': [{'index': 2, 'value': "
                + "{'open': true, 'bypassed': true, 'protesting': true, 'signalLevel': 74, 'data': {'value': 3}}}]}]}");
        // Each flag reads 1, signal_level keeps 74, and the data object is stored as JSON text.
        assertEquals("Back Door|1|1|1|74|{\"value\":3}", row(HelixZonesTable.CONTENT_URI, "2",
                "name", "open", "bypassed", "protesting", "signal_level", "device_data"));
        // Zone 1 received no status, so its flags stay 0.
        assertEquals("Front Door|0|0|0", row(HelixZonesTable.CONTENT_URI, "1", "name", "open", "bypassed", "protesting"));
    }

    /** A nak for an invalid access code tells the screens, with the panel's id. */
    @Test
    public void anInvalidAccessCodeNakIsBroadcast() throws Exception {
        List<String> devices = new ArrayList<>();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                devices.add(intent.getStringExtra("device_id"));
            }
        }, new IntentFilter("com.telvilix.INVALID_ACCESS_CODE"));
        // The Panel Busy nak broadcasts nothing; only the invalid-code nak reaches the receiver,
        // which is why exactly one id is expected.
        event("{'cmdrsp': 'nak', 'payload': {'nakReasons': ['Panel Busy']}}");
        event("{'cmdrsp': 'nak', 'payload': {'nakReasons': ['Invalid Access Code']}}");
        // LocalBroadcastManager delivers on the main looper, so a short run is needed before the
        // list is checked.
        Host.run(100);
        assertEquals(List.of("dev-1"), devices);
    }

    private void event(String data) throws Exception {
        // org.json also accepts single-quoted strings, as used throughout these events.
        HelixPanel.processEvent(mContext, new JSONObject("{'deviceId': 'dev-1', 'data': " + data + "}"));
    }

    /** The columns of the row (of zone_index when given), joined with |. */
    private String row(Uri uri, String zoneIndex, String... columns) {
        // Reads the first row only. Panel checks pass a device URI with a null zone, and zone
        // checks pass the zone index as the selection argument.
        Cursor cursor = mContext.getContentResolver().query(uri, columns,
                zoneIndex == null ? null : "zone_index = ?", zoneIndex == null ? null : new String[] {zoneIndex}, null);
        cursor.moveToFirst();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            values.append(i > 0 ? "|" : "").append(cursor.getString(i));
        }
        cursor.close();
        return values.toString();
    }
}
