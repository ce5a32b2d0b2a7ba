/*
 * Tests how ZWave turns Z-Wave messages from a panel into rows: each test passes JSON through
 * processZwaveMessage and then reads the Z-Wave device, user code and lock log tables back through
 * the content provider. setUp registers the provider and inserts the panel row. It then inserts
 * nodes 2, 3, 4 and 6 and records, in mBroadcasts, every local broadcast for the door-lock
 * notification and complete actions. report processes one message and then idles the main looper,
 * so posted work and broadcast delivery finish before any assertion. column, count, slot and
 * notifications read back stored JSON, row counts, user code slots and broadcast types.
 */
package com.telvilix.network.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telvilix.content.AppContentProvider;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which the handler stores what a Helix panel's Z-Wave nodes report. */
@RunWith(RobolectricTestRunner.class)
public class ZWaveTest {
    /**
     * The panel id is written as device_id and device_id_fkey, and every helper query matches on
     * it, so only this panel's rows are read.
     */
    private static final String HELIX = "dev-1";
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Filled by the receiver registered in setUp, in delivery order. notifications and the
     * add/remove test read it by position.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers the provider under this authority so that mResolver calls on the table URIs
        // reach it inside Robolectric.
        Robolectric.setupContentProvider(AppContentProvider.class, "com.telvilix.SYSTEM_CONTENT");
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        ContentValues device = new ContentValues();
        device.put("device_id", HELIX);
        // The panel row that the node rows below point to through device_id_fkey.
        mResolver.insert(DevicesTable.CONTENT_URI, device);
        // Nodes 2 and 3 have "switch" in their types, which the lights query in the add/remove
        // test counts. Node 4 is the lock and node 6 the thermostat.
        node(2, "switchMultilevel", "powerSwitchMultilevel");
        node(3, "switchBinary", "powerSwitchBinary");
        node(4, "entryControl", "secureKeypadDoorLock");
        node(6, "thermostat", "thermostatGeneralV2");
        // Only these two actions reach mBroadcasts. Any other broadcast is not recorded.
        IntentFilter filter = new IntentFilter("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
        filter.addAction("com.telvilix.ZWAVE_COMPLETE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachReportIsStoredUnderTheKeyTheScreensRead() throws JSONException {
        // The word 'on' is stored as the number 255 with currentUnknown false. The whole
        // basicReport string is compared, so the key order matters too.
        report("{cmd:'switchBinarySet', status:'data', nodeId:3, data:{currentValue:'on'}}");
        assertEquals("{\"currentValue\":255,\"currentUnknown\":false}", column(3, "state_data").optString("basicReport"));
        // A Get report writes to the same basicReport key as a Set report and overwrites it. Here
        // 'off' becomes 0.
        report("{cmd:'switchBinaryGet', status:'data', nodeId:3, data:{currentValue:'off'}}");
        assertEquals(0, column(3, "state_data").optJSONObject("basicReport").optInt("currentValue"));
        // A multilevel switch's numeric value is kept as sent, under the same basicReport key.
        report("{cmd:'switchMultilevelSet', status:'data', nodeId:2, data:{currentValue:40, currentUnknown:false}}");
        assertEquals(40, column(2, "state_data").optJSONObject("basicReport").optInt("currentValue"));

        // a setpoint is kept by its type, with its scale; a report of no type ("n/a") is dropped
        report("{cmd:'thermostatSetpointSet', status:'data', nodeId:6, data:{setpointType:'heating1', scale:'celsius', value:21}}");
        report("{cmd:'thermostatSetpointGet', status:'data', nodeId:6, data:{setpointType:'n/a'}}");
        assertEquals("{\"heating1\":{\"scale\":\"celsius\",\"value\":21}}",
                column(6, "state_data").optString("thermostatSetpointReport"));
        // The temperature is nested under sensorMultilevelReport, keyed by its sensorType, with
        // its scale and value.
        report("{cmd:'temperatureGet', status:'data', nodeId:6, data:{sensorType:'temperature', scale:'fahrenheit', sensorValue:69}}");
        assertEquals(69, column(6, "state_data").optJSONObject("sensorMultilevelReport").optJSONObject("temperature")
                .optInt("sensorValue"));
        // The inner command name becomes the state key and the inner data becomes its value. A
        // dataUnsolicited status is stored the same way as data.
        report("{cmd:'generalGetValue', status:'dataUnsolicited', nodeId:6, data:{commandClass:'thermostatOperatingState',"
                + " command:'thermostatOperatingStateReport', data:{operatingState:'heating'}}}");
        assertEquals("heating", column(6, "state_data").optJSONObject("thermostatOperatingStateReport").optString("operatingState"));
        // Supported-mode and user-count reports go to static_state_data, not to state_data. That
        // is checked for node 6 and node 4 below.
        report("{cmd:'thermostatModeSupportedGet', status:'data', nodeId:6, data:{off:true, heat:true}}");
        report("{cmd:'generalGetValue', status:'data', nodeId:4, data:{commandClass:'userCode', command:'usersNumberReport', data:{supportedUsers:30}}}");
        assertTrue(column(6, "static_state_data").optJSONObject("thermostatModeSupportedReport").optBoolean("heat"));
        assertEquals(30, column(4, "static_state_data").optJSONObject("usersNumberReport").optInt("supportedUsers"));

        // the lock's report takes the place of what the app asked for
        ZWave.processCompoundDesiredState(mContext, HELIX, 4, new JSONObject(
                "{command:'doorLockOperationReport', data:{currentDoorLockMode:'unsecured'}}"));
        // The lock reports the same mode the app had asked for just above.
        report("{cmd:'doorLockSet', status:'data', nodeId:4, data:{currentDoorLockMode:'unsecured'}}");
        assertEquals("unsecured", column(4, "state_data").optJSONObject("doorLockOperationReport").optString("currentDoorLockMode"));
        // After the report, the desired entry for that command is no longer in desired_state_data.
        assertFalse(column(4, "desired_state_data").has("doorLockOperationReport"));
    }

    @Test
    public void aUserCodeReportKeepsTheSlotAndTellsTheListWhatBecameOfIt() {
        // Slot 3 of lock node 4 is stored with its status and code. slot joins the two with a
        // space.
        report("{cmd:'doorLockUserCodeSet', status:'data', nodeId:4, data:{userIdentifier:3, userIdStatus:'occupied', userCode:'4321'}}");
        assertEquals("occupied 4321", slot(3));
        report("{cmd:'doorLockUserCodeSet', status:'data', nodeId:4, data:{userIdentifier:3, userIdStatus:'availableNotSet', userCode:''}}");
        // Only the status part is checked, because the code is empty after a clear.
        assertEquals("availableNotSet", slot(3).split(" ")[0]);
        // 112 added, 113 free (a refused add leaves it so)
        assertEquals("[112, 113]", notifications().toString());
    }

    @Test
    public void anOutOfRangeErrorMarksTheNodeAndAnUnknownNodeIsDropped() {
        // An error of type nodeOutOfRange is written into node 3's error_data.
        report("{cmd:'switchBinaryGet', status:'error', nodeId:3, errorType:'nodeOutOfRange', data:{errorType:'nodeOutOfRange'}}");
        assertTrue(column(3, "error_data").toString().contains("nodeOutOfRange"));
        // A later successful data report for the node empties error_data again.
        report("{cmd:'switchBinaryGet', status:'data', nodeId:3, data:{currentValue:'on'}}");
        // column turns a null column into an empty object, so a length of 0 covers both a cleared
        // column and a null one.
        assertEquals(0, column(3, "error_data").length());
        // A nodeNotFound error deletes node 3's row outright.
        report("{cmd:'getProtocolInfo', status:'error', nodeId:3, errorType:'nodeNotFound', data:{errorType:'nodeNotFound'}}");
        // count is 0 once the row is gone.
        assertEquals(0, count(3));
    }

    @Test
    public void aLogRecordIsKeptAtItsLockTimeReadAsGmtAndAnEmptyOneIsNot() {
        // Record 7 carries a full date with its time fields in local time.
        report("{cmd:'generalGetValue', status:'data', nodeId:4, data:{commandClass:'doorLockLogging', command:'recordReport',"
                + " data:{recordNumber:7, eventType:'Locked by keypad', userIdentifier:2, year:2024, month:3, day:9,"
                + " hourLocalTime:18, minuteLocalTime:5, secondLocalTime:30}}}");
        // Record 8 has no event or time fields, and it adds no row: the log ends up with exactly
        // one entry.
        report("{cmd:'generalGetValue', status:'data', nodeId:4, data:{commandClass:'doorLockLogging', command:'recordReport',"
                + " data:{recordNumber:8}}}");
        // The expected value reads the same fields as GMT. Report month 3 becomes Calendar.MARCH
        // because Calendar months start at 0.
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes the milliseconds and the other fields, so the millisecond values can
        // match exactly.
        gmt.clear();
        gmt.set(2024, Calendar.MARCH, 9, 18, 5, 30);
        try (Cursor log = mResolver.query(LockEventLogTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, log.getCount());
            log.moveToFirst();
            assertEquals(gmt.getTimeInMillis(), log.getLong(log.getColumnIndex("timestamp_sort")));
            // Joins event_desc, user_id and record_number so that all three columns are checked in
            // one assertion.
            assertEquals("Locked by keypad 2 7", log.getString(log.getColumnIndex("event_desc")) + " "
                    + log.getInt(log.getColumnIndex("user_id")) + " " + log.getInt(log.getColumnIndex("record_number")));
        }
    }

    @Test
    public void anAddedNodeGoesToItsTypesListAndARemovedOneLeavesIt() {
        // A completed addDevice for a new node 8 inserts a row with the given types.
        report("{cmd:'addDevice', status:'complete', nodeId:8, data:{basicDeviceType:'routingSlave',"
                + " genericDeviceType:'switchBinary', specificDeviceType:'powerSwitchBinary', supportedCommandClasses:['switchBinary']}}");
        // Rows count as lights when "switch" appears in either type. Nodes 2, 3 and 8 match, nodes
        // 4 and 6 do not, which gives 3.
        try (Cursor lights = mResolver.query(ZWaveDevicesTable.CONTENT_URI_LIGHTS, null,
                "device_id_fkey = ? AND (generic_type LIKE '%switch%' OR specific_type LIKE '%switch%')", new String[]{HELIX}, "_id")) {
            assertEquals(3, lights.getCount());
        }
        // A completed removeDevice deletes node 8's row again.
        report("{cmd:'removeDevice', status:'complete', nodeId:8}");
        assertEquals(0, count(8));
        // Two broadcasts arrive during this test. The second one names the removed node in its
        // node_id extra.
        assertEquals(2, mBroadcasts.size());
        assertEquals(8, mBroadcasts.get(1).getIntExtra("node_id", 0));
    }

    /**
     * Inserts a node row whose _id is the Z-Wave node id, under HELIX.
     */
    private void node(int id, String generic, String specific) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("device_id_fkey", HELIX);
        values.put("generic_type", generic);
        values.put("specific_type", specific);
        mResolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Turns a JSON parse failure into an AssertionError, so the tests need not declare
     * JSONException.
     */
    private void report(String message) {
        try {
            ZWave.processZwaveMessage(mContext, HELIX, new JSONObject(message));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // Runs the work queued on the main looper, including LocalBroadcastManager delivery,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one column of one node row as JSON. A null value gives an empty object.
     */
    private JSONObject column(int node, String column) {
        try (Cursor row = mResolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{column}, "device_id_fkey = ? AND _id = ?",
                new String[]{HELIX, String.valueOf(node)}, null)) {
            row.moveToFirst();
            String text = row.getString(0);
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns 1 while the node row exists and 0 after it has been deleted.
     */
    private int count(int node) {
        try (Cursor row = mResolver.query(ZWaveDevicesTable.CONTENT_URI, null, "device_id_fkey = ? AND _id = ?",
                new String[]{HELIX, String.valueOf(node)}, null)) {
            return row.getCount();
        }
    }

    /**
     * Node "4" is fixed because the lock is the only node with user codes here.
     */
    private String slot(int user) {
        try (Cursor row = mResolver.query(ZWaveDeviceUserCodesTable.CONTENT_URI, null,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?", new String[]{HELIX, "4", String.valueOf(user)}, null)) {
            row.moveToFirst();
            return row.getString(row.getColumnIndex("user_status")) + " " + row.getString(row.getColumnIndex("user_code"));
        }
    }

    private List<Integer> notifications() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : mBroadcasts) {
            // An intent without the notification_type extra shows up as -1.
            types.add(intent.getIntExtra("notification_type", -1));
        }
        return types;
    }
}
