/*
 * Simulates a security panel and its Z-Wave devices entirely through the app's content provider,
 * so the app can run without real hardware. initPanel seeds users, a location, the device, the
 * panel row, zones, key fobs, lights, locks with code slots, a garage door, a thermostat, scene
 * triggers and actions, and a panel event list, all tied to DEMO_DEVICE_ID; cleanup deletes the
 * device row and the demo users. The public update, toggle and lock-user methods mimic a device
 * round trip: they build the expected state change and apply it after a fixed delay on
 * App.sHandler, either by writing rows directly or by passing a report to ZWave. Arming state is
 * split between the panel row and the static sDelayTime, which setArmingLevel sets and toggleZone
 * reads to time the entry delay and the alarm. start posts a runner that bumps the panel's config
 * data version every second until destroy removes it.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.LocationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.network.api.enums.ThermostatFanMode;
import com.telvilix.network.api.enums.ThermostatFanState;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.network.api.enums.ThermostatSetpointType;
import com.telvilix.network.api.enums.ThermostatState;
import com.telvilix.network.api.enums.ZoneDeviceType;
import com.telvilix.network.api.handlers.ZWave;
import com.telvilix.widgets.PanelEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and acts on the single demo device, so callers use the class directly and
 * never create an instance.
 */
public class Demo {
    /**
     * Key of the demo device. Every row seeded or updated here is tied to it, through
     * device_id_fkey or through the id appended to the URI path, and cleanup deletes the device
     * row by this same id.
     */
    private static final String DEMO_DEVICE_ID = "bc61be21-9b27-4b2d-8d96-277e050ff8d7";
    /**
     * api_id of the master demo user and parent_id of all four demo users, the master included.
     * createDeviceUsers, createHelixUsers and cleanup find the demo users through this value.
     */
    public static final String DEMO_USER_ID = "6e96caf4-ba36-471c-b9e9-411da0c6f677";
    /**
     * The four usernames tell the demo users apart in createHelixUsers. The master name also owns
     * the prime location and the device name row.
     */
    public static final String DEMO_MASTER_USERNAME = "johndoe";
    public static final String DEMO_SUB_USERNAME1   = "janedoe";
    public static final String DEMO_SUB_USERNAME2   = "jackdoe";
    public static final String DEMO_SUB_USERNAME3   = "jilldoe";
    /**
     * The runner currently scheduled. start replaces it, destroy cancels it, and it is null when
     * nothing is scheduled.
     */
    private static DemoRunner sDemoRunner;
    /**
     * Entry delay in milliseconds, used by toggleZone and maybeStartEntryDelay. setArmingLevel
     * sets it to 60000 for levels 2 and 4 and to 0 for levels 1 and 3. It starts at 60000 before
     * any level is set.
     */
    private static int sDelayTime = 60000;

    /**
     * Simulates storing a code in a lock slot. The duplicate check runs at once. Only if it passes
     * is the slot marked occupied with the new code two seconds later, followed by a door lock
     * notification broadcast. The row is matched by demo device, node and slot, so if that slot
     * row is absent nothing is written, but the broadcast still goes out.
     */
    public static void addLockUser(final Context context, final int nodeId, final int userId, final String code) {
        // Bail immediately if the same usercode exists on a different userId.
        if (doesUserCodeExist(context, nodeId, userId, code)) {
            // doesUserCodeExist has already broadcast its own notification for this case, so the
            // method only returns and sends nothing further.
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("user_code", code);
        values.put("user_status", "occupied");

        final ContentResolver resolver = context.getContentResolver();
        // The delay mimics the lock's reply time. The values, node and slot captured by the
        // runnable are fixed at call time.
        App.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only user_code and user_status change. The slot row must already exist from
                // createLockUsers, because an update never inserts a row.
                resolver.update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                        "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                        new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId), String.valueOf(userId)});
                Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
                intent.putExtra("device_id", DEMO_DEVICE_ID);
                intent.putExtra("node_id", nodeId);
                // This notification_type value separates the success broadcast from the duplicate
                // broadcast in doesUserCodeExist and the removal broadcast in deleteLockUser,
                // which each send a different value.
                intent.putExtra("notification_type", 112);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, 2000);
    }

    /**
     * Returns true when at least one demo zone row has alarm = 1. A null cursor counts as no
     * alarm. Only the row count matters, so a single column is projected.
     */
    private static boolean areZonesInAlarm(ContentResolver resolver) {
        boolean inAlarm = false;
        Cursor cursor = resolver.query(HelixZonesTable.CONTENT_URI, new String[]{"zone_index"},
                "device_id_fkey = ? AND alarm = 1", new String[]{DEMO_DEVICE_ID}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                inAlarm = true;
            }
            cursor.close();
        }
        return inAlarm;
    }

    /**
     * Deletes the demo device row and every user whose parent_id is DEMO_USER_ID. Because the
     * master user's parent_id is its own id, all four demo users are removed. The other tables
     * seeded by initPanel are not touched directly here.
     */
    public static void cleanup(ContentResolver resolver) {
        // Remove the demo device.
        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_DEVICE_ID), null, null);

        // Remove the demo users
        resolver.delete(UsersTable.CONTENT_URI, "parent_id = ?", new String[]{DEMO_USER_ID});
    }

    /**
     * Resets alarm on every demo zone immediately, unlike the delayed panel row writes.
     * setArmingLevel calls it when disarming, so a pending maybeShowAlarm then finds no zone in
     * alarm.
     */
    private static void clearZoneAlarms(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("alarm", false);
        resolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ?", new String[]{DEMO_DEVICE_ID});
    }

    /**
     * Clears the entry and exit delay flags, the countdown and the arming modifiers on the panel
     * row. The write lands 1.5 seconds later through updatePanelStatus, and the arming level
     * itself is left unchanged.
     */
    public static void completeArmingSequence(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("in_entry_delay", false);
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);
        values.put("arming_silent", false);
        values.put("arming_no_delay", false);
        updatePanelStatus(resolver, values);
    }

    /**
     * Seeds four scene actions with _id values 0 to 3, which createScenes references. One
     * ContentValues is reused, so each insert carries over the previous row's fields unless they
     * are overwritten.
     */
    private static void createActions(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("action_type", SceneAction.ZW_SWITCH_ON.getTypeString());
        values.put("action_data", "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("action_type", SceneAction.ZW_SWITCH_LEVEL.getTypeString());
        values.put("action_data", "{\"nodeId\":2,\"level\":20}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 2);
        values.put("action_type", SceneAction.ZW_SWITCH_OFF.getTypeString());
        values.put("action_data", "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        // Only _id and action_data change here, so this row keeps ZW_SWITCH_OFF from the previous
        // insert and switches off node 2.
        values.put("_id", 3);
        values.put("action_data", "{\"nodeId\":2}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
    }


    /**
     * Seeds one master user and three sub-users. One ContentValues is reused, so the sub-users
     * inherit updated, last_name, last_login and parent_id from the master. parent_id =
     * DEMO_USER_ID is what later queries and cleanup match on.
     */
    private static void createDemoUsers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("user", DEMO_MASTER_USERNAME);
        values.put("email", "john@demo-user-email.com");
        values.put("user_type", 96);
        values.put("updated", 1);
        values.put("first_name", "John");
        values.put("last_name", "Doe");
        // last_login is the current time as rendered by Date.toString, so it differs on each
        // seeding.
        values.put("last_login", Calendar.getInstance().getTime().toString());
        values.put("api_id", DEMO_USER_ID);
        values.put("parent_id", DEMO_USER_ID);

        // Insert the parent user.
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USERNAME1);
        values.put("email", "jane@demo-user-email.com");
        values.put("user_type", 64);
        values.put("first_name", "Jane");
        // Sub-users get a random api_id, so their ids change on each seeding. Only the master
        // keeps the fixed DEMO_USER_ID.
        values.put("api_id", UUID.randomUUID().toString());

        // Insert the sub-user.
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USERNAME2);
        values.put("email", "jack@demo-user-email.com");
        values.put("first_name", "Jack");
        values.put("api_id", UUID.randomUUID().toString());

        // Insert the sub-user.
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USERNAME3);
        values.put("email", "jill@demo-user-email.com");
        values.put("first_name", "Jill");
        values.put("api_id", UUID.randomUUID().toString());

        // Insert the sub-user.
        resolver.insert(UsersTable.CONTENT_URI, values);
    }

    /**
     * Inserts the device row keyed by DEMO_DEVICE_ID, marked online and not suspended. cleanup
     * deletes this row by the same id.
     */
    private static void createDevice(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("suspended", false);
        values.put("auto_cfg", 270);
        values.put("online", true);
        values.put("mac", "54:21:6A:10:58:92");
        values.put("device_id", DEMO_DEVICE_ID);

        resolver.insert(DevicesTable.CONTENT_URI, values);
    }

    /**
     * Names the device under the master user's prime location, so createPrimeLocation must already
     * have run. If no prime location row is found, location_id_fkey falls back to 0.
     */
    private static void createDeviceName(ContentResolver resolver) {
        int locationId = 0;
        Cursor cursor = resolver.query(LocationsTable.CONTENT_URI,
                new String[]{"_id"}, "user_fkey = ? AND prime = 1",
                new String[]{DEMO_MASTER_USERNAME}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                locationId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("device_name", "Connect+ Demo Panel");
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("location_id_fkey", locationId);
        values.put("user_fkey", DEMO_MASTER_USERNAME);

        resolver.insert(DeviceNamesTable.CONTENT_URI, values);
    }

    /**
     * Links every user with parent_id DEMO_USER_ID to the demo device, one row per user with a
     * fresh random _id. After createDemoUsers this yields four rows. If the query finds no users,
     * nothing is inserted.
     */
    private static void createDeviceUsers(ContentResolver resolver) {
        Cursor cursor = resolver.query(UsersTable.CONTENT_URI, null, "parent_id = ?", new String[]{DEMO_USER_ID}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                do {
                    // Only _id and user_id_fkey change per row. device_id_fkey is set once above
                    // and stays in the reused values.
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", cursor.getString(cursor.getColumnIndex("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Seeds the garage door as node 12, reporting closed. updateGarageDoorState later sends open
     * or closed reports for a node through ZWave.
     */
    private static void createGarageDoor(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 12);
        values.put("friendly_name", "Garage");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureBarrierAddon");
        values.put("state_data", "{\"barrierOperatorReport\":{\"state\":\"closed\"}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"deviceResetLocally\",\"manufacturerSpecific\",\"powerlevel\",\"security\",\"version\",\"association\",\"associationGrpInfo\",\"barrierOperator\",\"applicationStatus\",\"notification\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Creates the panel row for the demo device. arming_level starts at 1, which isPanelArmed
     * treats as disarmed, because only levels above 1 count as armed.
     */
    private static void createHelix(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("alarm_type", "No Alarm");
        values.put("alarm_type_memory", "No Alarm");
        values.put("arming_level", 1);
        values.put("firmware_version", "1.0.3.53.10");
        values.put("highest_index_user", 4);
        values.put("highest_index_fob", 2);
        values.put("highest_index_zone", 1);
        values.put("highest_index_zwave_name", 1);
        values.put("chime_mode_enabled", 1);
        values.put("latitude", 39.833333);
        values.put("longitude", -98.585522);
        values.put("timezone_offset", -6);
        values.put("zwave_installed", true);
        resolver.insert(HelixesTable.CONTENT_URI, values);
    }

    /**
     * Creates one panel user for each demo user, copying names and api_id from the users table.
     * The username picks the slot. The master and the first sub-user get user numbers 0 and 1 with
     * bypass and master rights. The other two get 2 and 3 without those rights. Each row gets a
     * random _id and may arm all five levels.
     */
    public static void createHelixUsers(ContentResolver resolver) {
        Cursor cursor = resolver.query(UsersTable.CONTENT_URI, null, "parent_id = ?",
                new String[]{DEMO_USER_ID}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final ContentValues values = new ContentValues();

                values.put("device_id_fkey", DEMO_DEVICE_ID);
                values.put("fob_id_fkey", -1);
                values.put("can_arm_level_1", true);
                values.put("can_arm_level_2", true);
                values.put("can_arm_level_3", true);
                values.put("can_arm_level_4", true);
                values.put("can_arm_level_5", true);

                do {
                    final String username = cursor.getString(cursor.getColumnIndex("user"));
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("api_user_id", cursor.getString(cursor.getColumnIndex("api_id")));
                    values.put("username", username);
                    values.put("first_name", cursor.getString(cursor.getColumnIndex("first_name")));
                    values.put("last_name", cursor.getString(cursor.getColumnIndex("last_name")));
                    // For the four known usernames, one of these two blocks overwrites
                    // user_number, pin, can_bypass_zones and is_master. The reused values
                    // therefore carry none of these fields over from the previous user.
                    if (username.equals(Demo.DEMO_MASTER_USERNAME) || username.equals(Demo.DEMO_SUB_USERNAME1)) {
                        if (username.equals(Demo.DEMO_MASTER_USERNAME)) {
                            values.put("user_number", 0);
                            values.put("pin", "1234");
                        } else {
                            values.put("user_number", 1);
                            values.put("pin", "2345");
                        }
                        values.put("can_bypass_zones", true);
                        values.put("is_master", true);
                    }
                    if (username.equals(Demo.DEMO_SUB_USERNAME2) || username.equals(Demo.DEMO_SUB_USERNAME3)) {
                        if (username.equals(Demo.DEMO_SUB_USERNAME2)) {
                            values.put("user_number", 2);
                            values.put("pin", "3456");
                        } else {
                            values.put("user_number", 3);
                            values.put("pin", "4567");
                        }
                        values.put("can_bypass_zones", false);
                        values.put("is_master", false);
                    }

                    resolver.insert(HelixUsersTable.CONTENT_URI, values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Seeds two key fobs at fob_index 0 and 1. Only the index and _id change between the two
     * inserts of the reused values.
     */
    private static void createKeyfobs(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("fob_type", ZoneDeviceType.KEYFOB.getValueString());
        values.put("fob_index", 0);
        values.put("_id", "40F983D2");

        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);

        values.put("fob_index", 1);
        values.put("_id", "40E4346A");

        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
    }

    /**
     * Seeds node 2 as a multilevel dimmer and node 3 as a binary switch, both reporting
     * currentValue 0. These are the node ids the scene actions target.
     */
    private static void createLights(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 2);
        values.put("friendly_name", "Living Room Dimmer");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchMultilevel");
        values.put("specific_type", "powerSwitchMultilevel");
        values.put("state_data", "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"switchMultilevel\",\"switchAll\",\"protection\",\"powerlevel\",\"configuration\",\"version\",\"manufacturerSpecific\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        // clear() keeps the second device from inheriting any field of the first, which is why
        // device_id_fkey is put again.
        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 3);
        values.put("friendly_name", "Lamp - Study");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchBinary");
        values.put("specific_type", "powerSwitchBinary");
        values.put("state_data", "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"association\",\"associationGrpInfo\",\"version\",\"manufacturerSpecific\",\"configuration\",\"deviceResetLocally\",\"powerlevel\",\"switchBinary\",\"basic\",\"switchAll\",\"sceneActuatorConf\",\"sceneActivation\",\"firmwareUpdateMd\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Fills ten code slots on each of the two locks, nodes 22 and 23 from createLocks. Slots 1 to
     * 3 are occupied with code user * 1234, giving 1234, 2468 and 3702. Slots 4 to 10 are
     * availableNotSet with no code.
     */
    public static void createLockUsers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        for (int node = 22; node < 24; ++node) {
            values.put("zwave_node_id_fkey", node);
            values.put("user_status", "occupied");
            for (int user = 1; user < 4; ++user) {
                values.put("user_id", user);
                values.put("user_code", user * 1234);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }

            // Nulling user_code is needed here. Without it, the last occupied code (3702) would be
            // copied into slots 4 to 10. The status is set back to occupied at the top of the next
            // node's pass.
            values.put("user_status", "availableNotSet");
            values.putNull("user_code");
            for (int user = 4; user < 11; ++user) {
                values.put("user_id", user);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Seeds the front and back door locks as nodes 22 and 23. Both are secured, with battery level
     * 70 and 30 supported users in their static state, though createLockUsers fills only ten slots
     * per lock.
     */
    private static void createLocks(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 22);
        values.put("friendly_name", "Front Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\",\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\",\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}}");
        values.put("static_state_data", "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\",\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\",\"timeParameters\",\"basic\",\"antitheft\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 23);
        values.put("friendly_name", "Back Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\",\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\",\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\",\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}}");
        values.put("static_state_data", "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\",\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\",\"timeParameters\",\"basic\",\"antitheft\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Loads the raw demo_events resource, turns each data[i].attributes object into a PanelEvent,
     * and stores the list in App.sPanelEventMap under the demo device id. Array entries that are
     * not objects, or that lack attributes, are skipped. A JSONException is printed and nothing is
     * stored.
     */
    private static void createPanelEvents(Context context) {
        InputStream is = context.getResources().openRawResource(R.raw.demo_events);
        // The \A delimiter matches only at the start of input, so the whole stream comes back as
        // one token. An empty resource yields no token.
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        String json = scanner.hasNext() ? scanner.next().trim() : null;
        scanner.close();
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray eventArray = jObj.optJSONArray("data");
            ArrayList<PanelEvent> eventList = new ArrayList<>();
            for (int idx = 0; idx < eventArray.length(); ++idx) {
                jObj = eventArray.optJSONObject(idx);
                if (jObj != null) {
                    jObj = jObj.optJSONObject("attributes");
                    if (jObj != null) {
                        PanelEvent event = new PanelEvent();
                        event.inflate(jObj);
                        eventList.add(event);
                    }
                }
            }
            App.sPanelEventMap.put(DEMO_DEVICE_ID, eventList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the master user's prime location with the app's default location name string.
     * createDeviceName finds it by user_fkey and prime = 1.
     */
    private static void createPrimeLocation(Context context, ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("prime", true);
        values.put("location_name", context.getString(R.string.default_location));
        values.put("user_fkey", DEMO_MASTER_USERNAME);

        resolver.insert(LocationsTable.CONTENT_URI, values);
    }

    /**
     * Seeds two scenes whose trigger_ids and action_ids are JSON arrays of _id values from
     * createTriggers and createActions. Sunset (trigger 1) runs actions 0 and 1: node 3 on and
     * node 2 to level 20. Sunrise (trigger 0) runs actions 2 and 3, switching nodes 3 and 2 off.
     */
    private static void createScenes(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunset");
        values.put("trigger_ids", "[1]");
        values.put("active", true);
        values.put("action_ids", "[0, 1]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunrise");
        values.put("trigger_ids", "[0]");
        values.put("active", true);
        values.put("action_ids", "[2, 3]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);
    }

    /**
     * Seeds node 32 as a thermostat in cool mode: operating state idle, fan autoLow, cooling
     * setpoint 72, heating setpoint 70, reading 71 Fahrenheit. ThermostatModel reads these report
     * keys from state_data, and a missing key makes its parsing throw.
     */
    private static void createThermostat(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 32);
        values.put("friendly_name", "Main Thermostat");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "thermostat");
        values.put("specific_type", "thermostatGeneralV2");
        values.put("state_data",
                "{\"batteryReport\":{\"batteryLevel\":70},\"thermostatOperatingStateReport\":{\"operatingState\":\"idle\"},\"thermostatModeReport\":{\"mode\":\"cool\",\"noOfManufacturerDataFields\":0},\"thermostatFanModeReport\":{\"fanMode\":\"autoLow\",\"off\":true},\"thermostatFanStateReport\":{\"fanState\":\"idle\"},\"thermostatSetpointReport\":{\"cooling1\":{\"scale\":\"fahrenheit\",\"value\":72},\"heating1\":{\"scale\":\"fahrenheit\",\"value\":70}},\"sensorMultilevelReport\":{\"temperature\":{\"scale\":\"fahrenheit\",\"sensorValue\":71}}}");
        values.put("static_state_data",
                "{\"thermostatModeSupportedReport\":{\"off\":true,\"heat\":true,\"cool\":true,\"auto\":false,\"auxiliaryHeat\":false,\"resume\":false,\"fanOnly\":false,\"furnace\":false,\"dryAir\":false,\"moistAir\":false,\"autoChangeover\":false,\"energySaveHeat\":false,\"energySaveCool\":false,\"away\":false,\"fullPower\":false}, \"thermostatSetpointSupportedReport\":{\"n\\/a\":false,\"heating1\":true,\"cooling1\":true,\"furnace\":false,\"dryAir\":false,\"moistAir\":false,\"autoChangeover\":false,\"energySaveHeating\":false,\"energySaveCooling\":false,\"awayHeating\":false,\"awayCooling\":false,\"fullPower\":false}, \"thermostatFanModeSupportedReport\":{\"autoLow\":true,\"low\":true,\"autoHigh\":true,\"high\":true,\"autoMedium\":true,\"medium\":true,\"circulation\":false,\"humidity\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"basic\",\"indicator\",\"manufacturerSpecific\",\"sensorMultilevel\",\"thermostatMode\",\"thermostatFanMode\",\"thermostatSetpoint\",\"thermostatOperatingState\",\"version\",\"configuration\",\"battery\",\"proprietary\"]");

        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Seeds trigger 0 as sunrise and trigger 1 as sunset. The second row keeps the same
     * trigger_data from the reused values.
     */
    private static void createTriggers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("trigger_type", SceneTrigger.TIME_SUNRISE.getTypeString());
        values.put("trigger_data", "{\"minute\":0,\"hour\":0,\"offset\":\"after\"}");
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("trigger_type", SceneTrigger.TIME_SUNSET.getTypeString());
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
    }

    /**
     * Creates five zones whose zone_index and _id both run from 1 to 5. Their settings are
     * identical apart from the name. toggleZone and updateZoneBypass address them by zone_index. A
     * fresh ContentValues per pass keeps the rows independent.
     */
    private static void createZones(ContentResolver resolver) {
        for (int index = 0; index < 5; ++index) {
            ContentValues values = new ContentValues();
            values.put("device_id_fkey", DEMO_DEVICE_ID);
            values.put("active_level_1", true);
            values.put("active_level_2", true);
            values.put("active_level_3", true);
            values.put("alarm_report_delay_enabled", true);
            values.put("alarm_type", "Intrusion");
            values.put("auto_bypass_enabled", true);
            values.put("bypass_allowed", true);
            values.put("chime_close", true);
            values.put("chime_open", true);
            values.put("device_type", "Micro");
            values.put("entry_delay_type", "standard");
            values.put("input_index", 32);
            values.put("low_battery_detect_enabled", true);
            values.put("report_code", 4404);
            values.put("restoral_report_needed", true);
            values.put("siren_type", "Intrusion");
            values.put("supervision_type", "medium");
            values.put("signal_level", 70);
            values.put("tamper_detection_enabled", true);
            values.put("zone_source", 1);
            values.put("zone_index", index + 1);
            values.put("_id", index + 1);
            if (index == 0) {
                values.put("name", "Front Door");
            } else if (index == 1) {
                values.put("name", "Back Door");
            } else if (index == 2) {
                values.put("name", "Sliding Patio Door");
            } else if (index == 3) {
                values.put("name", "Kitchen Window");
            } else if (index == 4) {
                values.put("name", "Study - Bay Window");
            }

            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
    }

    /**
     * Empties a lock slot two seconds later by nulling its code and setting availableNotSet, then
     * broadcasts a door lock notification with its own type. Removal runs no duplicate check.
     */
    public static void deleteLockUser(final Context context, final int nodeId, final int userId) {
        final ContentValues values = new ContentValues();
        values.putNull("user_code");
        values.put("user_status", "availableNotSet");

        final ContentResolver resolver = context.getContentResolver();
        App.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resolver.update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                        "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                        new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId), String.valueOf(userId)});

                Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
                intent.putExtra("device_id", DEMO_DEVICE_ID);
                intent.putExtra("node_id", nodeId);
                intent.putExtra("notification_type", 33);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, 2000);
    }

    /**
     * Removes the pending runner post and drops the reference. When nothing is scheduled it does
     * nothing.
     */
    public static void destroy() {
        if (sDemoRunner != null) {
            App.sHandler.removeCallbacks(sDemoRunner);
            sDemoRunner = null;
        }
    }

    /**
     * Checks whether another slot on the same lock already holds this code. The user_id != ?
     * condition excludes the slot being written, so saving the same code again to the same slot is
     * not a duplicate. On a duplicate it broadcasts a notification before returning true, which is
     * why the callers only return.
     */
    private static boolean doesUserCodeExist(final Context context, final int nodeId, final int userId, final String code) {
        boolean exists = false;
        Cursor cursor = context.getContentResolver().query(ZWaveDeviceUserCodesTable.CONTENT_URI, null,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id != ? AND user_code = ?",
                new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId), String.valueOf(userId), code}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        if (exists) {
            Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("device_id", DEMO_DEVICE_ID);
            intent.putExtra("node_id", nodeId);
            intent.putExtra("notification_type", 113);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return exists;
    }

    /**
     * Editing goes through the same path as adding: the existing slot row is updated in place
     * after the same duplicate check.
     */
    public static void editLockUser(final Context context, final int nodeId, final int userId, final String code) {
        addLockUser(context, nodeId, userId, code);
    }

    /**
     * Seeds the whole demo in dependency order. Users come before the location, the device name
     * and the user links that read them. Locks come before their code slots. Triggers and actions
     * come before the scenes that reference their ids. Panel events come last and touch only
     * App.sPanelEventMap.
     */
    public static void initPanel(Context context) {
        ContentResolver resolver = context.getContentResolver();
        createDemoUsers(resolver);
        createPrimeLocation(context, resolver);
        createDevice(resolver);
        createDeviceName(resolver);
        createHelix(resolver);
        createKeyfobs(resolver);
        createDeviceUsers(resolver);
        createHelixUsers(resolver);
        createZones(resolver);
        createLights(resolver);
        createLocks(resolver);
        createLockUsers(resolver);
        createGarageDoor(resolver);
        createThermostat(resolver);
        createTriggers(resolver);
        createActions(resolver);
        createScenes(resolver);
        createPanelEvents(context);
    }

    /**
     * Reads arming_level from the demo panel row. Any level above 1 counts as armed. A missing row
     * or a null cursor counts as disarmed.
     */
    private static boolean isPanelArmed(ContentResolver resolver) {
        boolean armed = false;
        Cursor cursor = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID),
                new String[]{"arming_level"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                armed = (cursor.getInt(cursor.getColumnIndex("arming_level")) > 1);
            }

            cursor.close();
        }

        return armed;
    }

    /**
     * Raises an intrusion alarm on the panel row only if, at the moment it runs, the panel is
     * still armed and some zone still has alarm set. Disarming through setArmingLevel clears zone
     * alarms at once, so an alarm scheduled earlier by toggleZone is then dropped.
     */
    private static void maybeShowAlarm(ContentResolver resolver) {
        boolean armed = isPanelArmed(resolver);
        boolean alarm = areZonesInAlarm(resolver);

        if (armed && alarm) {
            ContentValues values = new ContentValues();
            values.put("alarm_type", "Intrusion");
            values.put("zone_alarm", true);
            resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), values, null, null);
        }
    }

    /**
     * Starts the panel's entry countdown in whole seconds from sDelayTime; for example, 60000 ms
     * gives delay_timer 60. When the delay is 0, only open_zones is set and no countdown starts.
     */
    private static void maybeStartEntryDelay(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        if (sDelayTime > 0) {
            values.put("in_entry_delay", true);
            values.put("delay_timer", sDelayTime / 1000);
        }
        values.put("open_zones", true);
        resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), values, null, null);
    }

    /**
     * Moves the panel to an arming level and sets the entry delay that toggleZone will use. The
     * panel row write lags 1.5 seconds, but sDelayTime changes at once, and so do the zone alarms
     * for level 1. Level 1 disarms and resets alarm state. Levels 2 and 4 start a 60 second exit
     * delay and use a 60 second entry delay. Level 3 uses none. Any other level writes only the
     * defaults and leaves sDelayTime unchanged.
     */
    public static void setArmingLevel(ContentResolver resolver, int level) {
        ContentValues values = new ContentValues();

        // These defaults are written for every level. The branches below only override them.
        values.put("in_entry_delay", false);
        values.put("arming_level", level);
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);

        if (level == 1) {
            values.put("arming_silent", false);
            values.put("arming_no_delay", false);
            values.put("alarm_type", "No Alarm");
            values.put("arming_protest", false);
            values.put("zone_alarm", false);
            clearZoneAlarms(resolver);
            sDelayTime = 0;
        } else if (level == 2) {
            values.put("in_exit_delay", true);
            values.put("delay_timer", 60);
            sDelayTime = 60000;
        } else if (level == 3) {
            sDelayTime = 0;
        } else if (level == 4) {
            values.put("in_exit_delay", true);
            values.put("delay_timer", 60);
            sDelayTime = 60000;
        }

        updatePanelStatus(resolver, values);
    }

    /**
     * Cancels any running DemoRunner before posting a new one at once, so repeated starts do not
     * stack runners.
     */
    public static void start(Context context) {
        destroy();

        sDemoRunner = new DemoRunner(context);
        App.sHandler.post(sDemoRunner);
    }

    /**
     * Simulates opening or closing a zone by flipping its open flag. The new alarm flag is armed
     * && (alarm || (open && !bypassed)). An armed, closed, non-bypassed zone becomes open and
     * alarmed. An alarmed zone stays alarmed when it is closed while the panel is armed. While
     * disarmed, alarm is always cleared. If no zone row matches, open starts false and the update
     * changes nothing.
     */
    public static void toggleZone(final ContentResolver resolver, int index) {
        boolean open = false;
        boolean bypassed = false;
        boolean alarm = false;
        boolean armed = isPanelArmed(resolver);

        Cursor cursor = resolver.query(HelixZonesTable.CONTENT_URI,
                new String[]{"bypassed", "open", "alarm"},
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{DEMO_DEVICE_ID, String.valueOf(index)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                open = cursor.getInt(cursor.getColumnIndex("open")) == 1;
                bypassed = cursor.getInt(cursor.getColumnIndex("bypassed")) == 1;
                alarm = cursor.getInt(cursor.getColumnIndex("alarm")) == 1;
            }
            cursor.close();
        }

        open = !open;

        ContentValues values = new ContentValues();
        values.put("open", open);
        values.put("alarm", armed && (alarm || (open && (!bypassed))));
        resolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ? AND zone_index = ?",
                new String[]{DEMO_DEVICE_ID, String.valueOf(index)});

        // Opening an armed, non-bypassed zone starts the entry delay, then raises the alarm once it runs out.
        if (open && armed && (!bypassed)) {
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartEntryDelay(resolver);
                }
            }, 1500);

            // The alarm check is scheduled with the value of sDelayTime read now.
            // maybeStartEntryDelay reads sDelayTime again when it runs 1.5 seconds later. With a
            // 60000 ms delay, the alarm check fires 61.5 seconds after the toggle.
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeShowAlarm(resolver);
                }
            }, 1500 + sDelayTime);
        }
    }

    /**
     * Simulates the garage door answering. It builds a barrierOperator report with state open or
     * closed and hands it to ZWave.processCompoundStateReport for the node after five seconds.
     */
    public static void updateGarageDoorState(final Context context, final int nodeId, boolean open) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();

        try {
            json.put("commandClass", "barrierOperator");
            json.put("command", "barrierOperatorReport");

            jData.put("state", open ? "open" : "closed");
            json.put("data", jData);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processCompoundStateReport(context, DEMO_DEVICE_ID, nodeId, json);
                }
            }, 5000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a basic currentValue equal to level for the node after 1.5 seconds through the
     * compound report handler; for example, level 20 for the dimmer at node 2.
     */
    public static void updateLightState(final Context context, final int nodeId, int level) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();

        try {
            json.put("commandClass", "basic");
            json.put("command", "basicReport");

            jData.put("currentUnknown", false);
            jData.put("currentValue", level);
            json.put("data", jData);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processCompoundStateReport(context, DEMO_DEVICE_ID, nodeId, json);
                }
            }, 1500);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the lock mode, secured or unsecured, for the node after three seconds. Only
     * currentDoorLockMode is included in the report.
     */
    public static void updateLockState(final Context context, final int nodeId, boolean secure) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();

        try {
            json.put("commandClass", "doorLock");
            json.put("command", "doorLockOperationReport");

            jData.put("currentDoorLockMode", secure ? "secured" : "unsecured");
            json.put("data", jData);

            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processCompoundStateReport(context, DEMO_DEVICE_ID, nodeId, json);
                }
            }, 3000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every panel row update in this class goes through here with a 1.5 second lag. The runnable
     * captures the values object itself, so callers must not change it after this call.
     */
    private static void updatePanelStatus(final ContentResolver resolver, final ContentValues values) {
        App.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), values, null, null);
            }
        }, 1500);
    }

    /**
     * Reports the new fan mode, with off = false, after 1.5 seconds. Unless the mode string is
     * off, it then reruns checkTemps so the operating and fan states follow.
     */
    public static void updateThermostatFanMode(final Context context, final int nodeId, final String mode) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();
        try {
            jData.put("fanMode", mode);
            jData.put("off", false);
            json.put("commandClass", "thermostatFanMode");
            json.put("command", "thermostatFanModeReport");
            json.put("data", jData);
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processCompoundStateReport(context, DEMO_DEVICE_ID, nodeId, json);
                    if (!mode.equals("off")) {
                        ThermostatModel.checkTemps(context, nodeId);
                    }
                }
            }, 1500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a new thermostat mode after 1.5 seconds. For off, checkFanMode alone sets the
     * operating state to idle and recomputes the fan state. Any other mode goes through
     * checkTemps, which compares the reading with the setpoints.
     */
    public static void updateThermostatMode(final Context context, final int nodeId, final String mode) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();
        try {
            jData.put("mode", mode);
            json.put("commandClass", "thermostatMode");
            json.put("command", "thermostatModeReport");
            json.put("data", jData);
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processCompoundStateReport(context, DEMO_DEVICE_ID, nodeId, json);
                    if (!mode.equals("off")) {
                        ThermostatModel.checkTemps(context, nodeId);
                    } else {
                        ThermostatModel.checkFanMode(context, nodeId);
                    }
                }
            }, 1500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one setpoint with its scale through the dedicated setpoint handler after 1.5
     * seconds, then reruns checkTemps so the operating state reflects the new target.
     */
    public static void updateThermostatSetpoint(final Context context, final int nodeId, final ThermostatSetpointType setpointType, final int setpoint, final String scale) {
        final JSONObject json = new JSONObject();
        JSONObject jData = new JSONObject();
        try {
            jData.put("scale", scale);
            jData.put("value", setpoint);
            jData.put("setpointType", setpointType.getValueString());
            json.put("commandClass", "thermostatSetpoint");
            json.put("command", "thermostatSetpointReport");
            json.put("data", jData);
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZWave.processThermostatSetpointReport(context, DEMO_DEVICE_ID, nodeId, json);
                    ThermostatModel.checkTemps(context, nodeId);
                }
            }, 1500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets bypassed on one zone after 1.5 seconds. toggleZone reads this flag, so a bypassed zone
     * that opens while the panel is armed raises no alarm and starts no entry delay.
     */
    public static void updateZoneBypass(final ContentResolver resolver, final int zoneIndex, boolean bypass) {
        final ContentValues values = new ContentValues();
        values.put("bypassed", bypass);
        App.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resolver.update(HelixZonesTable.CONTENT_URI, values,
                        "zone_index = ? AND device_id_fkey = ?",
                        new String[]{String.valueOf(zoneIndex), DEMO_DEVICE_ID});
            }
        }, 1500);
    }

    /**
     * Derives the thermostat's operating and fan state from its stored reports, mimicking the
     * device's own logic. Both checks read the node's state_data, change report objects in the
     * parsed JSON, and write the whole JSON back through updateTstat.
     */
    private static class ThermostatModel {
        /**
         * Sets the fan state from the mode, fan mode and operating state. With mode off, the
         * operating state is forced to idle, and the fan is idle for the auto modes (autoLow,
         * autoMedium, autoHigh) and running otherwise. With any other mode, a non-auto fan runs,
         * and an auto fan runs only while heating or cooling. A missing report key throws a
         * JSONException, which is printed, and nothing is written. An unknown enum value gives
         * null, which also skips the write.
         */
        static void checkFanMode(final Context context, final int nodeId) {
            final ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
                    if (!TextUtils.isEmpty(stateData)) {
                        try {
                            JSONObject json = new JSONObject(stateData);
                            ThermostatMode mode = ThermostatMode.getFromValueString(json.getJSONObject("thermostatModeReport").getString("mode"));
                            JSONObject jOperatingStateData = json.getJSONObject("thermostatOperatingStateReport");
                            ThermostatState state = ThermostatState.getFromValueString(jOperatingStateData.getString("operatingState"));
                            ThermostatFanMode fanMode = ThermostatFanMode.getFromValueString(json.getJSONObject("thermostatFanModeReport").getString("fanMode"));
                            JSONObject jFanStateData = json.getJSONObject("thermostatFanStateReport");
                            ThermostatFanState fanState = ThermostatFanState.getFromValueString(jFanStateData.getString("fanState"));

                            if (mode != null && state != null && fanMode != null && fanState != null) {
                                if (mode == ThermostatMode.OFF) {
                                    jOperatingStateData.put("operatingState", "idle");
                                    json.put("thermostatOperatingStateReport", jOperatingStateData);
                                    if (fanMode == ThermostatFanMode.AUTO_HIGH || fanMode == ThermostatFanMode.AUTO_MEDIUM || fanMode == ThermostatFanMode.AUTO_LOW) {
                                        jFanStateData.put("fanState", "idle");
                                        json.put("thermostatFanStateReport", jFanStateData);
                                        updateTstat(resolver, nodeId, json);
                                    } else {
                                        jFanStateData.put("fanState", "running");
                                        json.put("thermostatFanStateReport", jFanStateData);
                                        updateTstat(resolver, nodeId, json);
                                    }
                                } else {
                                    // Example: mode cool, fan autoLow and operating state cooling
                                    // reach the inner branch and write fanState running. The same
                                    // inputs with state idle write idle.
                                    if (fanMode != ThermostatFanMode.AUTO_HIGH && fanMode != ThermostatFanMode.AUTO_MEDIUM && fanMode != ThermostatFanMode.AUTO_LOW) {
                                        jFanStateData.put("fanState", "running");
                                        json.put("thermostatFanStateReport", jFanStateData);
                                        updateTstat(resolver, nodeId, json);
                                    } else {
                                        if (state == ThermostatState.COOLING || state == ThermostatState.HEATING) {
                                            jFanStateData.put("fanState", "running");
                                            json.put("thermostatFanStateReport", jFanStateData);
                                            updateTstat(resolver, nodeId, json);
                                        } else {
                                            jFanStateData.put("fanState", "idle");
                                            json.put("thermostatFanStateReport", jFanStateData);
                                            updateTstat(resolver, nodeId, json);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * Sets the operating state by comparing the temperature reading with the cooling and
         * heating setpoints for the current mode, then writes it. It schedules checkFanMode two
         * seconds later, after updateTstat's 1.5 second write has landed, so the fan check reads
         * the new operating state.
         */
        static void checkTemps(final Context context, final int nodeId) {
            final ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String stateData = cursor.getString(cursor.getColumnIndex("state_data"));
                    if (!TextUtils.isEmpty(stateData)) {
                        try {
                            JSONObject json = new JSONObject(stateData);
                            ThermostatMode mode = ThermostatMode.getFromValueString(json.getJSONObject("thermostatModeReport").getString("mode"));
                            if (mode != null) {
                                double currentTemp = json.getJSONObject("sensorMultilevelReport")
                                        .getJSONObject("temperature").getDouble("sensorValue");
                                JSONObject jTemps = json.getJSONObject("thermostatSetpointReport");
                                // The setpoint keys come from ThermostatSetpointType and must name
                                // keys present in the stored thermostatSetpointReport. Otherwise
                                // getJSONObject throws and no state is written.
                                double coolTemp = jTemps.getJSONObject(ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.COOL).getValueString()).getDouble("value");
                                double heatTemp = jTemps.getJSONObject(ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.HEAT).getValueString()).getDouble("value");
                                JSONObject jOperatingStateData = json.getJSONObject("thermostatOperatingStateReport");

                                // With mode off, neither block below matches, so the fan check
                                // runs immediately instead.
                                if (mode == ThermostatMode.OFF) {
                                    checkFanMode(context, nodeId);
                                }
                                // Seeded example: cool mode, reading 71 and cooling setpoint 72
                                // give idle. Lowering that setpoint to 70 gives cooling.
                                if (mode == ThermostatMode.COOL || mode == ThermostatMode.AUTO) {
                                    if (currentTemp > coolTemp) {
                                        jOperatingStateData.put("operatingState", ThermostatState.COOLING.getValueString());
                                    } else {
                                        jOperatingStateData.put("operatingState", ThermostatState.IDLE.getValueString());
                                    }
                                    json.put("thermostatOperatingStateReport", jOperatingStateData);
                                    updateTstat(resolver, nodeId, json);
                                    App.sHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkFanMode(context, nodeId);
                                        }
                                    }, 2000);
                                }
                                // In auto mode both blocks run when the reading is at or below the
                                // cooling setpoint. For example, a reading of 71 with setpoints 72
                                // and 70 writes idle twice. Each updateTstat call serializes the
                                // JSON at once, so the first write keeps its own snapshot.
                                if (mode == ThermostatMode.HEAT || (mode == ThermostatMode.AUTO && currentTemp <= coolTemp)) {
                                    if (currentTemp < heatTemp) {
                                        jOperatingStateData.put("operatingState", ThermostatState.HEATING.getValueString());
                                    } else {
                                        jOperatingStateData.put("operatingState", ThermostatState.IDLE.getValueString());
                                    }
                                    json.put("thermostatOperatingStateReport", jOperatingStateData);
                                    updateTstat(resolver, nodeId, json);
                                    App.sHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkFanMode(context, nodeId);
                                        }
                                    }, 2000);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * Serializes the JSON now and writes it to the node's state_data 1.5 seconds later, so
         * later changes to the same JSONObject do not alter this write.
         */
        private static void updateTstat(final ContentResolver resolver, final int nodeId, final JSONObject json) {
            final ContentValues values = new ContentValues();
            values.put("state_data", json.toString());
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resolver.update(ZWaveDevicesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{DEMO_DEVICE_ID, String.valueOf(nodeId)});
                }
            }, 1500);
        }
    }

    // Bumps the panel's config data version once a second.
    private static class DemoRunner implements Runnable {
        private ContentResolver mResolver;
        /**
         * A single ContentValues reused on every tick. Only config_data_version changes.
         */
        private ContentValues mValues = new ContentValues();
        /**
         * The version to write next. It starts at 0 for each new runner, so every start restarts
         * the count.
         */
        private int mVersion = 0;

        /**
         * Keeps only the application context's resolver, so the runner does not hold the context
         * passed to start.
         */
        DemoRunner(Context context) {
            mResolver = context.getApplicationContext().getContentResolver();
        }

        @Override
        public void run() {
            // The post-increment writes the current value, so the first tick writes 0 and the next
            // writes 1.
            mValues.put("config_data_version", mVersion++);
            mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), mValues, null, null);
            // Re-posting itself keeps the loop going. destroy stops it by removing this pending
            // post.
            App.sHandler.postDelayed(this, 1000);
        }
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private Demo() {
    }
}
