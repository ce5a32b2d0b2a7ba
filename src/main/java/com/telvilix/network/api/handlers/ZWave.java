/*
 * Converts Z-Wave messages from a helix hub into rows in several content-provider tables and into
 * local broadcasts. processZwaveMessage is the entry point. It branches first on the message's
 * "cmd" and then on its "status". It does one of three things: it broadcasts add/remove progress,
 * it turns get/set replies into report-shaped objects, or it hands reports to the per-node
 * writers. Node state is kept as JSON text in three columns: state_data, static_state_data and
 * desired_state_data. The writers read the stored JSON, merge in one command's data under the
 * command name, and write it back. Some handlers send follow-up Api requests and then block the
 * calling thread with SystemClock.sleep, so they must not run on the main thread.
 */
package com.telvilix.network.api.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.network.api.Api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static handlers that turn helix Z-Wave messages into content-provider rows and local broadcasts.
 * Each node row is keyed by device_id_fkey and by _id, which holds the node id. Each message is
 * handled on its own thread, so the handlers that read and rewrite a node's state columns are
 * synchronized: two rewrites at once would drop one's change.
 */
public class ZWave {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ZWave() {
    }

    /**
     * Maps a numeric alarm type to one of three lock-state strings. For example, 21 returns
     * "secured", 25 returns "unsecured" and 9 returns "jammed". Any code not listed, such as 0 or
     * -1, returns null, and processNotificationData then skips the state write.
     */
    private static String getLockState(int alarmType) {
        switch (alarmType) {
            case 18:
            case 21:
            case 24:
            case 27:
                return "secured";
            case 19:
            case 22:
            case 25:
                return "unsecured";
            case 9:
            case 17:
            case 20:
            case 23:
            case 26:
                return "jammed";
            default:
                return null;
        }
    }

    /**
     * Both queries cover only rows that belong to the given helix and whose type column starts
     * with the "zw" prefix. Scene triggers and actions of other kinds are not selected.
     */
    private static void deleteZwaveTriggersAndActions(Context context, String helixDeviceId) {
        ContentResolver cr = context.getContentResolver();
        //collect ids of triggers associated with any zwave device of the helix
        Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI,
                new String[]{"_id"},
                "device_id_fkey = ? AND trigger_type LIKE 'zw%'",
                new String[]{helixDeviceId}, null);

        // The cursor is closed whether or not it had rows. A null cursor from the provider skips
        // the step.
        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray trigIDs = new JSONArray();
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    trigIDs.put(id);
                } while (c.moveToNext());
            }
            c.close();
        }

        //collect ids of actions associated with any zwave device of the helix
        c = cr.query(HelixSceneActionsTable.CONTENT_URI,
                new String[]{"_id"},
                "device_id_fkey = ? AND action_type LIKE 'zw%'",
                new String[]{helixDeviceId}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray actionIDs = new JSONArray();
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    actionIDs.put(id);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Sends two requests for a node, protocol info first and then its command classes, with a
     * one-second pause after each. The caller's thread blocks for about two seconds per node.
     * processNodeList adds a further three-second pause per node when it calls this method in a
     * loop.
     */
    private static void getNodeDetails(String helixDeviceId, int nodeId) {
        Api.requestHelixZwaveNodeProtocolInfo(helixDeviceId, nodeId);
        SystemClock.sleep(1000);
        Api.requestHelixZwaveNodeCommandClasses(helixDeviceId, nodeId);
        SystemClock.sleep(1000);
    }

    /**
     * Finds the table URI for an existing node. It reads the stored generic and specific types
     * from the node's row in the general devices table and maps them to a typed table with the
     * private overload. If the cursor is null or the node has no row, it returns the node's path
     * under the general devices table.
     */
    public static Uri getZwaveNodeUri(ContentResolver cr, String helixDeviceId, int nodeId) {
        Uri zwaveNodeUri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));
        Cursor c = cr.query(zwaveNodeUri, new String[]{"generic_type", "specific_type"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            // When a row exists but both type columns are empty, the private overload also falls
            // through to its default. The result is still the general-table node path, built again
            // from nodeId.
            if (c.moveToFirst()) {
                String genericType = c.getString(c.getColumnIndex("generic_type"));
                String specificType = c.getString(c.getColumnIndex("specific_type"));
                zwaveNodeUri = getZwaveNodeUri(genericType, specificType, nodeId);
            }
            c.close();
        }
        return zwaveNodeUri;
    }

    /**
     * Lowercases only the type strings that are non-empty, so the contains checks below are
     * case-insensitive. For example, a specific type "Secure Keypad Door Lock" becomes "secure
     * keypad door lock", matches "lock", and maps to the locks table.
     */
    private static Uri getZwaveNodeUri(String genericType, String specificType, int nodeId) {
        //picks the table for a node from its device types. should be called to determine
        //table to operate on when its otherwise not known such as when adding devices

        if (!TextUtils.isEmpty(genericType) || !TextUtils.isEmpty(specificType)) {
            //convert to lower case and check names
            if(TextUtils.isEmpty(genericType)) {
                specificType = specificType.toLowerCase();
            }
            else if(TextUtils.isEmpty(specificType)) {
                genericType = genericType.toLowerCase();
            }
            else {
                genericType = genericType.toLowerCase();
                specificType = specificType.toLowerCase();
            }
        }

        final String THRMSTAT = "thermostat";
        final String LOCK = "lock";
        final String GRDDOOR = "barrier";
        final String LGHT_SW = "switch";

        int type = 0;

        // The specific type is checked first and takes priority. The generic type is used only
        // when the specific type is empty or matches none of the four keywords.
        if(!TextUtils.isEmpty(specificType)) {
            // The order of the checks decides ties. A string that contains both "switch" and
            // "lock" maps to lights, because "switch" is tested first. Likewise "barrier" wins
            // over every other keyword.
            if (specificType.contains(GRDDOOR))
                type = 1;
            else if (specificType.contains(LGHT_SW))
                type = 2;
            else if (specificType.contains(LOCK))
                type = 3;
            else if (specificType.contains(THRMSTAT))
                type = 4;
        }

        // This branch is reached only when the specific type gave no match. For example, specific
        // "" with generic "Thermostat" gives type 4 and the thermostats table.
        if(type == 0) 	{
            if(!TextUtils.isEmpty(genericType)) {
                if (genericType.contains(GRDDOOR))
                    type = 1;
                else if (genericType.contains(LGHT_SW))
                    type = 2;
                else if (genericType.contains(LOCK))
                    type = 3;
                else if (genericType.contains(THRMSTAT))
                    type = 4;
            }
        }

        // The typed table URIs are returned as the shared constant objects, without the node id
        // appended. Callers select the row with the device_id_fkey and _id where clause.
        // processNotificationData compares the result by reference against the locks constant.
        switch (type) {
            case 1:
                return ZWaveDevicesTable.CONTENT_URI_GARAGE_DOORS;
            case 2:
                return ZWaveDevicesTable.CONTENT_URI_LIGHTS;
            case 3:
                return ZWaveDevicesTable.CONTENT_URI_LOCKS;
            case 4:
                return ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
            default:
                // A node whose types match no keyword, or are both empty, is addressed by its node
                // path under the general devices table.
                return Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));
        }
    }

    /**
     * Reads errorType from the object passed in. Callers pass either the whole message or its data
     * object. A "nodeNotFound" error deletes the node's row and writes nothing else.
     */
    private static void handleCmdError(Context context, String helixDeviceId, int nodeId, JSONObject data) {
        String errorType = data.optString("errorType");
        if(!TextUtils.isEmpty(errorType) && errorType.equals("nodeNotFound")){
            processRemoveDevice(context, helixDeviceId, nodeId);
            return;
        }

        // Stores the whole error object as JSON text. It also clears any pending desired state, so
        // a command that failed no longer shows as wanted.
        ContentValues values = new ContentValues();
        values.put("error_data", data.toString());
        values.putNull("desired_state_data");
        ContentResolver cr = context.getContentResolver();
        // The node's current row decides which typed table gets the update, through the stored
        // generic and specific types.
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        cr.update(zwaveNodeUri,
                values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)});
    }

    /**
     * Handles a completed add or replace. It removes any existing row for the node and then
     * inserts a fresh row. The insert goes to the table chosen from the types in the message.
     */
    private static void processAddedDevice(
            Context context,
            String helixDeviceId,
            int nodeId,
            JSONObject info) {

        //just to be safe. If node is on a table then delete it
        processRemoveDevice(context, helixDeviceId, nodeId);

        // optString returns an empty string for a missing key, so a node that reports no types is
        // stored with empty strings. getZwaveNodeUri then maps it to the general table path.
        String basicType = info.optString("basicDeviceType");
        String genericType = info.optString("genericDeviceType");
        String specificType = info.optString("specificDeviceType");
        JSONArray cmdClasses = info.optJSONArray("supportedCommandClasses");

        //use content provider to insert
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("device_id_fkey", helixDeviceId);
        values.put("basic_type", basicType);
        values.put("generic_type", genericType);
        values.put("specific_type", specificType);
        // A missing or non-array supportedCommandClasses is stored as null, not as the text
        // "null".
        values.put("command_data", cmdClasses != null ? cmdClasses.toString() : null);
        values.putNull("error_data");

        ContentResolver cr = context.getContentResolver();
        // The table comes from the message's own types, not from a stored row, because the removal
        // above has just deleted that row.
        Uri zwaveNodeUri = getZwaveNodeUri(genericType, specificType, nodeId);
        cr.insert(zwaveNodeUri, values);
    }

    /**
     * Writes the node's supported command classes and clears error_data. A missing or empty array
     * writes nothing, so an empty reply cannot wipe a list that is already stored.
     */
    private static void processCommandClasses(
            Context context,
            String helixDeviceId,
            int nodeId,
            JSONObject info) {

        JSONArray cmdClasses = info.optJSONArray("supportedCommandClasses");
        if(cmdClasses != null && cmdClasses.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("command_data", cmdClasses.toString());
            values.putNull("error_data");
            ContentResolver cr = context.getContentResolver();
            Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
            cr.update(zwaveNodeUri, values,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{helixDeviceId, String.valueOf(nodeId)}
            );
        }
    }

    /**
     * Records a requested value for a node by adding the command's data to desired_state_data
     * under the command name. For example, {"command":"basicReport","data":{...}} sets
     * desired_state_data.basicReport. A later report with the same command key removes that entry
     * again through updateDesiredStateElement.
     */
    public static synchronized void processCompoundDesiredState(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        // This method always uses the node's path under the general devices table, unlike the
        // report writers, which pick a typed table through getZwaveNodeUri.
        Uri zwaveNodeUri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));

        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr = c.getString(
                        c.getColumnIndex("desired_state_data"));
                try {
                    JSONObject stateInfo;
                    // A null or empty stored column starts from an empty JSON object, so the first
                    // desired value still produces valid JSON.
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }

                    String dataField = cmdObj.optString("command");
                    JSONObject data = cmdObj.optJSONObject("data");
                    // A command with no name, or with data that is not a JSON object, leaves the
                    // row unchanged.
                    if (!TextUtils.isEmpty(dataField) && data != null) {
                        stateInfo.put(dataField, data);
                        ContentValues values = new ContentValues();
                        values.put("desired_state_data",
                                stateInfo.toString());
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Merges one report into state_data. The report's data object replaces the entry stored under
     * its command name, and the other entries are kept. For example, a stored
     * {"batteryReport":{...}} plus a new basicReport gives both keys. The reformatted get/set
     * replies in processZwaveMessage all end up here.
     */
    public static synchronized void processCompoundStateReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }

                    String dataField = cmdObj.optString("command");
                    JSONObject data = cmdObj.optJSONObject("data");
                    // Before the write, updateDesiredStateElement reads desired_state_data again
                    // and returns it without this command's key. The new state, the trimmed
                    // desired state and the cleared error are then written in a single update.
                    if (!TextUtils.isEmpty(dataField) && data != null) {
                        // Update desired state: drop the element now reported
                        String newDesiredStateStr = updateDesiredStateElement(context,
                                helixDeviceId, nodeId, dataField);

                        stateInfo.put(dataField, data);
                        ContentValues values = new ContentValues();
                        values.put("state_data",
                                stateInfo.toString());
                        values.putNull("error_data");
                        values.put("desired_state_data",
                                newDesiredStateStr);
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Works like processCompoundStateReport but writes static_state_data. It is used for
     * capability reports such as supported modes or user counts. It clears error_data but leaves
     * desired_state_data unchanged.
     */
    public static synchronized void processCompoundStaticStateReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr =
                        c.getString(c.getColumnIndex("static_state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }

                    String dataField = cmdObj.optString("command");
                    JSONObject data = cmdObj.optJSONObject("data");
                    if (!TextUtils.isEmpty(dataField) && data != null) {
                        stateInfo.put(dataField, data);
                        ContentValues values = new ContentValues();
                        values.put("static_state_data",
                                stateInfo.toString());
                        values.putNull("error_data");
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Routes a generalGetValue payload by its "command" field. The type argument is the message
     * status, and only "data" and "dataUnsolicited" are handled. Any other status returns without
     * effect. Each branch checks that the payload carries data before it calls its writer.
     */
    private static void processGeneralGetValue(
            Context context, String helixDeviceId,
            int nodeId, String type, JSONObject cmdObj) {

        if (type.equals("dataUnsolicited") || type.equals("data")) {
            String command = cmdObj.optString("command");
            if (TextUtils.isEmpty(command))
                return;
            if (command.equals("nodeNamingNodeNameReport")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                processNodeNaming(context, helixDeviceId, nodeId, data);
            } else if (command.equals("thermostatSetpointReport")) {
                // has("data") only checks that the key exists. The called writer reads the value
                // with optJSONObject and skips the write itself when it is not an object.
                if(!cmdObj.has("data"))
                    return;
                processThermostatSetpointReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("switchMultilevelReport")) {
                if(!cmdObj.has("data"))
                    return;
                processSwitchMultilevelReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("switchBinaryReport")) {
                if(!cmdObj.has("data"))
                    return;
                processSwitchBinaryReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("versionCommandClassReport")) {
                if(!cmdObj.has("data"))
                    return;
                processVersionCommandClassReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("userCodeReport")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                processUserCodeReport(context, helixDeviceId, nodeId, data);
            } else if (command.equals("sensorMultilevelReport")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                processSensorMultiLevelReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("thermostatModeReport") ||
                    command.equals("thermostatOperatingStateReport") ||
                    command.equals("thermostatFanStateReport") ||
                    command.equals("thermostatFanModeReport") ||
                    command.equals("batteryReport") ||
                    command.equals("basicReport") ||
                    command.equals("doorLockOperationReport") ||
                    command.equals("barrierOperatorReport") ||
                    command.equals("notificationReport") ||
                    command.equals("timeOffsetReport") ||
                    command.equals("timeParametersReport")) {
                if(!cmdObj.has("data"))
                    return;

                // An errorType inside data sends the whole cmdObj to handleCmdError instead of
                // storing it as state.
                JSONObject data = cmdObj.optJSONObject("data");
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }

                // A notificationReport is not stored under its own key. processNotificationData
                // turns lock alarms into a doorLockOperationReport instead.
                if(command.equals("notificationReport")) {
                    processNotificationData(context, helixDeviceId, nodeId, data);
                    return;
                }

                // The remaining commands in this group are stored unchanged under their command
                // name in state_data.
                processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("doorLockLoggingRecordsSupportedReport")
                    || command.equals("usersNumberReport") ||
                    //static data processing
                    command.equals("thermostatModeSupportedReport") ||
                    command.equals("thermostatFanModeSupportedReport") ||
                    command.equals("thermostatSetpointSupportedReport")) {
                // These capability reports are stored in static_state_data, so later state reports
                // in state_data never overwrite them.
                if(!cmdObj.has("data"))
                    return;
                JSONObject data = cmdObj.optJSONObject("data");
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                processCompoundStaticStateReport(context, helixDeviceId, nodeId, cmdObj);
            } else if (command.equals("multiCmdEncap")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;

                JSONArray cmds = data.optJSONArray("commands");
                if(cmds == null || cmds.length() == 0)
                    return;

                processMultiCommands(context, helixDeviceId, nodeId, cmds);
            } else {
                // Commands not listed above are matched on commandClass as well. Only
                // doorLockLogging recordReport is stored. Everything else falls through and is
                // ignored.
                String zwaveCmdClass = cmdObj.optString("commandClass");
                if (TextUtils.isEmpty(zwaveCmdClass))
                    return;
                if (zwaveCmdClass.equals("doorLockLogging") && command.equals("recordReport")) {
                    ContentResolver cr = context.getContentResolver();
                    JSONObject record = cmdObj.optJSONObject("data");
                    // When there is no record, or the record has no event type, the lock log URI
                    // is still notified, so observers refresh without a new row.
                    if (record == null) {
                        cr.notifyChange(LockEventLogTable.CONTENT_URI, null);
                        return;
                    }

                    String eventDesc = record.optString("eventType");
                    if (TextUtils.isEmpty(eventDesc)) {
                        cr.notifyChange(LockEventLogTable.CONTENT_URI, null);
                        return;
                    }

                    // A missing date or time field reads as 0 through optInt. A missing month
                    // becomes -1, which Calendar then rolls back into the previous year.
                    int year = record.optInt("year");
                    // For example, a record month of 3 becomes Calendar month index 2.
                    int month = record.optInt("month") - 1; // -1 because jan == 0
                    int day = record.optInt("day");
                    int hour = record.optInt("hourLocalTime");
                    int minute = record.optInt("minuteLocalTime");
                    int second = record.optInt("secondLocalTime");

                    // Clearing the calendar first means that fields not set below, such as
                    // milliseconds, are zero and not taken from the current time.
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    // The local-time fields are read as GMT. timestamp_sort therefore holds the
                    // millis of that wall-clock time as if it were UTC, which still orders records
                    // correctly against each other.
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    //Calendar.set api takes care of normalizing the date
                    c.set(year, month, day, hour, minute, second);

                    ContentValues values = new ContentValues();
                    values.put("record_number", record.optInt("recordNumber"));
                    values.put("device_id_fkey", helixDeviceId);
                    values.put("zwave_node_id_fkey", nodeId);
                    values.put("event_desc", eventDesc);
                    // timestamp keeps Date.toString text for display. timestamp_sort keeps the
                    // numeric millis so that rows can be ordered by time.
                    values.put("timestamp", c.getTime().toString());
                    values.put("timestamp_sort", c.getTimeInMillis());
                    values.put("user_id", record.optInt("userIdentifier"));

                    cr.insert(LockEventLogTable.CONTENT_URI, values);
                }
            }
        }
    }

    /**
     * Fills in one endpoint's row, which processMultiChannelNumEndpointsGet inserted earlier, with
     * its device classes and command classes. The row is matched on helix, node and channel
     * number. It then asks for that endpoint's binary switch state.
     */
    private static void processMultiChannelCapsGet(Context context, String helixDeviceId, int nodeId, JSONObject data) {
        int endPoint = data.optInt("endPoint");
        ContentValues values = new ContentValues();
        values.put("generic_type", data.optString("genericDeviceClass"));
        values.put("specific_type", data.optString("specificDeviceClass"));
        // commandClass is stored as the string optString returns. An array value is therefore kept
        // as its JSON text, and a missing value as an empty string.
        values.put("command_data", data.optString("commandClass"));
        ContentResolver cr = context.getContentResolver();
        // If the endpoint row does not exist, the update matches nothing and the data is dropped.
        // The state request is sent anyway.
        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ? AND channel_number = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId), String.valueOf(endPoint)});

        //get initial switch binary state
        Api.requestHelixZwaveMultiChannelCommand(helixDeviceId, nodeId, endPoint,
                "switchBinaryGetState", null);
    }

    /**
     * Inserts one multichannel row per endpoint and requests capabilities for each. Endpoints are
     * numbered from 1. For example, individualEndPoints 3 gives channels 1, 2 and 3, each with its
     * own request. A missing or zero count inserts nothing.
     */
    private static void processMultiChannelNumEndpointsGet(Context context, String helixDeviceId, int nodeId, JSONObject data) {
        int numEndPoints = data.optInt("individualEndPoints");
        ContentResolver cr = context.getContentResolver();
        for (int i = 1; i <= numEndPoints; i++) {
            ContentValues values = new ContentValues();
            values.put("device_id_fkey", helixDeviceId);
            values.put("_id", nodeId);
            values.put("channel_number", i);
            cr.insert(ZWaveMultiChannelInfoTable.CONTENT_URI, values);
            //get caps for each ep
            Api.requestHelixZwaveMultiChannelGetCapabilities(helixDeviceId, nodeId, i);
            // The 250 ms pause spaces the capability requests, so three endpoints block the caller
            // for about 750 ms.
            SystemClock.sleep(250);
        }
    }

    /**
     * Applies every command in a multiCmdEncap array to state_data with one read and one write.
     * Entries that are not objects are skipped.
     */
    private static synchronized void processMultiCommands(Context context, String helixDeviceId, int nodeId, JSONArray cmds) {
        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr =
                        c.getString(
                                c.getColumnIndex("state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }

                    for (int i = 0; i < cmds.length(); i++) {
                        JSONObject cmdObj = cmds.optJSONObject(i);
                        if (cmdObj == null)
                            continue;

                        String dataField = cmdObj.optString("command");
                        JSONObject data = cmdObj.optJSONObject("data");
                        // Later entries with the same command name replace earlier ones, so the
                        // last one in the array wins.
                        if (!TextUtils.isEmpty(dataField) && data != null)
                            stateInfo.put(dataField, data);

                        if (dataField.equals("thermostatModeReport")) {
                            data.optString("mode");
                        }
                    }

                    // The row is rewritten and error_data is cleared even when no entry carried
                    // usable data.
                    ContentValues values = new ContentValues();
                    values.put("state_data", stateInfo.toString());
                    values.putNull("error_data");
                    cr.update(zwaveNodeUri, values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{helixDeviceId, String.valueOf(nodeId)});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Syncs the stored node rows for a helix with the node list the hub reports. It inserts bare
     * rows for new ids, deletes rows for ids that are no longer listed, and then requests details
     * for every row still missing a type or command data.
     */
    private static void processNodeList(
            Context context, String helixDeviceId, JSONArray nodeIDs) {

        ContentResolver cr = context.getContentResolver();

        // The delete filter grows one exclusion per listed node. For example, ids [1, 2, 5] give
        // "device_id_fkey = ? AND _id != ? AND _id != ?" with args [helix, "2", "5"]. The delete
        // below then removes every other row of this helix.
        StringBuilder where = new StringBuilder("device_id_fkey = ?");
        ArrayList<String> whereArgs = new ArrayList<>();
        whereArgs.add(helixDeviceId);

        //add all nodes to assemble delete query and make sure they don't have nulls
        for (int i = 0; i < nodeIDs.length(); i++) {
            // A non-numeric entry reads as 0 and, like ids 0 and 1, is neither kept nor looked up.
            // If every listed id is 0 or 1, the delete removes all of this helix's rows.
            int nodeId = nodeIDs.optInt(i, 0);
            if (nodeId <= 1) {
                //devices 0 and 1 are not real devices
                continue;
            }

            //add node id to not remove selection
            whereArgs.add(String.valueOf(nodeId));
            where.append(" AND _id != ?");

            Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"_id",
                            "basic_type",
                            "generic_type",
                            "specific_type",
                            "command_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
            // A null cursor is treated the same as an unknown node, so a bare row is inserted.
            if (c != null && c.getCount() != 0) {
                if (c.moveToFirst()) {
                    String basicType = c.getString(
                            c.getColumnIndex("basic_type"));
                    String genericType = c.getString(
                            c.getColumnIndex("generic_type"));
                    String specificType = c.getString(
                            c.getColumnIndex("specific_type"));
                    String commandData = c.getString(
                            c.getColumnIndex("command_data"));
                    if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType)
                            || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                        //get node details now without waiting for remove
                        getNodeDetails(helixDeviceId, nodeId);
                    }
                }
            } else {
                //doesnt know about device. store
                ContentValues values = new ContentValues();
                // A new node gets only its keys. Its types and command data stay empty until the
                // detail requests fill them in.
                values.put("device_id_fkey", helixDeviceId);
                values.put("_id", nodeId);
                cr.insert(ZWaveDevicesTable.CONTENT_URI, values);
            }
            if (c != null) {
                c.close();
            }
        }

        //remove devices no longer associated
        if (whereArgs.size() > 0) {
            // whereArgs always holds at least the helix id, so the delete always runs.
            String[] whereArgsArray = new String[whereArgs.size()];
            whereArgs.toArray(whereArgsArray);
            cr.delete(ZWaveDevicesTable.CONTENT_URI, where.toString(), whereArgsArray);
        }

        //get extra information for devices missing extra details
        Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"_id",
                        "basic_type",
                        "generic_type",
                        "specific_type",
                        "command_data"},
                "device_id_fkey = ?",
                new String[]{helixDeviceId}, null);
        // This second pass also covers the rows inserted above, whose type and command columns are
        // empty. Each incomplete node blocks for about two seconds in getNodeDetails plus the
        // three seconds here.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int nodeId = c.getInt(c.getColumnIndex("_id"));
                    String basicType = c.getString(
                            c.getColumnIndex("basic_type"));
                    String genericType = c.getString(
                            c.getColumnIndex("generic_type"));
                    String specificType = c.getString(
                            c.getColumnIndex("specific_type"));
                    String commandData = c.getString(
                            c.getColumnIndex("command_data"));

                    if (TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType)
                            || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                        getNodeDetails(helixDeviceId, nodeId);
                        SystemClock.sleep(3000);//wait for get node details to be complete for device
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Stores the name the node reports as friendly_name and clears error_data. An empty or missing
     * name leaves the row unchanged.
     */
    private static void processNodeNaming(
            Context context, String helixDeviceId, int nodeId, JSONObject data) {

        String name = data.optString("nodeNameChar");
        if (TextUtils.isEmpty(name)) {
            return;
        } else {
            ContentValues values = new ContentValues();
            values.put("friendly_name", name);
            values.putNull("error_data");

            ContentResolver cr = context.getContentResolver();
            Uri zWaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
            cr.update(zWaveNodeUri, values,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{helixDeviceId, String.valueOf(nodeId)}
            );
        }
    }

    /**
     * Handles notification reports for lock nodes only. Other node types return early. A v1 alarm
     * is turned into a lock state and stored as a doorLockOperationReport, and a broadcast is sent
     * for each v1 alarm seen.
     */
    private static void processNotificationData(
            Context context, String helixDeviceId, int nodeId, JSONObject data) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);

        // Reference comparison works here because getZwaveNodeUri returns the locks constant
        // object itself for lock nodes.
        if (zwaveNodeUri != ZWaveDevicesTable.CONTENT_URI_LOCKS)
            return;

        // A notification with no v1Alarm entry causes neither a state write nor a broadcast.
        if (data.has("v1Alarm")) {
            JSONObject v1AlarmReport = data.optJSONObject("v1Alarm");
            if (v1AlarmReport == null)
                return;

            String notificationTypeStr = v1AlarmReport.optString("type");
            int notificationTypeInt = -1;
            // An empty or all-digit type is read as a number and mapped with getLockState. When
            // type is missing, optInt's default of -1 gives a null state, so nothing is stored.
            if (TextUtils.isEmpty(notificationTypeStr)
                    || TextUtils.isDigitsOnly(notificationTypeStr)) {
                // optInt also parses a numeric string, so a type given as "21" becomes 21 and then
                // "secured".
                notificationTypeInt = v1AlarmReport.optInt("type", -1);
                //get lock state and convert to notificationTypeStr
                notificationTypeStr = getLockState(notificationTypeInt);
            } else {
                //type may be given as a name instead of a numeric code
                if (notificationTypeStr.endsWith("unlock"))
                    notificationTypeStr = "unsecured";
                else if (notificationTypeStr.endsWith("lock"))
                    notificationTypeStr = "secured";
                else if (notificationTypeStr.endsWith("jammed"))
                    notificationTypeStr = "jammed";
            }

            // A named type that matches none of the three suffixes is kept unchanged and stored as
            // the lock mode. The endsWith("unlock") check runs first, because "unlock" also ends
            // with "lock".
            if (!TextUtils.isEmpty(notificationTypeStr)) {
                // The lock state is wrapped in the same shape a doorLockOperationReport has, so it
                // lands in the same state_data key as a polled lock state.
                JSONObject cmdObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                try {
                    dataObj.put("currentDoorLockMode", notificationTypeStr);
                    cmdObj.put("commandClass", "doorLock");
                    cmdObj.put("command", "doorLockOperationReport");
                    cmdObj.put("data", dataObj);
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("device_id", helixDeviceId);
            intent.putExtra("node_id", nodeId);
            // notification_type is the numeric alarm code only when the type was numeric. When the
            // type was given as a name, the extra is still -1.
            intent.putExtra("notification_type", notificationTypeInt);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Updates a node's type columns from a protocol-info reply and clears error_data. The typed
     * table is chosen from the new types in the reply, not from the values stored in the row.
     */
    private static void processProtocolInfo(
            Context context, String helixDeviceId,
            int nodeId, JSONObject data) {

        String basicType = data.optString("basicDeviceType");
        String genericType = data.optString("genericDeviceType");
        String specificType = data.optString("specificDeviceType");

        //use content provider to update information for node
        ContentValues values = new ContentValues();
        values.put("basic_type", basicType);
        values.put("generic_type", genericType);
        values.put("specific_type", specificType);
        values.putNull("error_data");

        Uri zwaveNodeUri = getZwaveNodeUri(genericType, specificType, nodeId);
        context.getContentResolver().update(zwaveNodeUri, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)});
    }

    /**
     * Deletes the node's row from whatever table its stored types map to. A node without a row
     * still gets a delete on its general-table path, which matches nothing.
     */
    private static void processRemoveDevice(Context context, String helixDeviceId, int nodeId) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(getZwaveNodeUri(cr, helixDeviceId, nodeId),
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)});
    }

    /**
     * Stores sensor readings in state_data.sensorMultilevelReport, with one entry per sensorType.
     * For example, data {"sensorType":"temperature","value":21} sets
     * sensorMultilevelReport.temperature to {"value":21}, and readings for other sensor types are
     * kept.
     */
    private static synchronized void processSensorMultiLevelReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }
                    // Readings keyed by type are merged into the existing map, not replaced, so
                    // each sensor type keeps its latest value.
                    JSONObject sensorMultiLevelReport = stateInfo.optJSONObject("sensorMultilevelReport");
                    if (sensorMultiLevelReport == null)
                        sensorMultiLevelReport = new JSONObject();
                    JSONObject data = cmdObj.optJSONObject("data");
                    if (data != null) {
                        String sensorType = data.optString("sensorType");
                        // The cursor is closed before the early return, because the close at the
                        // end is skipped on this path.
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }
                        // sensorType is removed from data because it is already the map key. This
                        // changes the caller's cmdObj in place.
                        data.remove("sensorType");
                        sensorMultiLevelReport.put(sensorType, data);
                        stateInfo.put("sensorMultilevelReport", sensorMultiLevelReport);

                        ContentValues values = new ContentValues();
                        values.put("state_data", stateInfo.toString());
                        values.putNull("error_data");
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Rewrites a binary-switch report as a basicReport and then stores it. "off", or a missing
     * value, becomes 0 and any other value becomes 255. For example, "on" gives 255 and a numeric
     * 255 (read as "255") gives 255.
     */
    private static void processSwitchBinaryReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        try {
            //format to basic report
            cmdObj.remove("cmd");
            cmdObj.put("commandClass", "basic");
            cmdObj.put("command", "basicReport");
            JSONObject data = cmdObj.optJSONObject("data");
            //add rest of data according to basic report format
            if (data.optString("currentValue", "off").equals("off")) {
                data.put("currentValue", 0);
            } else {
                data.put("currentValue", 255);
            }
            data.put("currentUnknown", false);

            //process basic report
            processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A multilevel report is renamed to basicReport, but its level is kept as reported. It shares
     * the basicReport key with binary switches.
     */
    private static void processSwitchMultilevelReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        try {
            //format to basic report
            cmdObj.remove("cmd");
            cmdObj.put("commandClass", "basic");
            cmdObj.put("command", "basicReport");

            //process data
            processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores setpoints in state_data.thermostatSetpointReport, with one entry per setpointType. It
     * removes the whole thermostatSetpointReport key from desired_state_data, not only the type
     * reported.
     */
    public static synchronized void processThermostatSetpointReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr =
                        c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }
                    // Setpoints of other types stay stored. For example, a stored heating entry is
                    // kept when a cooling setpoint arrives.
                    JSONObject tsrReport = stateInfo.optJSONObject("thermostatSetpointReport");
                    if (tsrReport == null)
                        tsrReport = new JSONObject();

                    JSONObject data = cmdObj.optJSONObject("data");
                    if (data != null) {
                        String type = data.optString("setpointType");
                        // Reports with no setpoint type, or with "n/a" in any letter case, are
                        // dropped. The cursor is closed first because the early return skips the
                        // close at the end.
                        if (TextUtils.isEmpty(type) || type.equalsIgnoreCase("n/a")) {
                            c.close();
                            return;
                        }

                        // Update desired state: drop the element now reported
                        String newDesiredStateStr = updateDesiredStateElement(context, helixDeviceId,
                                nodeId, "thermostatSetpointReport");

                        // For example, data {"setpointType":"heating","value":68} becomes the
                        // entry heating = {"value":68} inside thermostatSetpointReport.
                        data.remove("setpointType");
                        tsrReport.put(type, data);
                        stateInfo.put("thermostatSetpointReport", tsrReport);
                        ContentValues values = new ContentValues();
                        values.put("state_data", stateInfo.toString());
                        values.putNull("error_data");
                        values.put("desired_state_data", newDesiredStateStr);
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Stores the status of one user slot on a lock, and its code when present, in the user-codes
     * table. It also broadcasts a notification_type chosen by status. The slot is identified by
     * userIdentifier. A missing identifier, empty status or reservedByAdministrator status returns
     * without any effect.
     */
    private static void processUserCodeReport(
            Context context, String helixDeviceId,
            int nodeId, JSONObject data) {

        // The default of -1 marks a missing identifier, so slot 0 is still accepted.
        int userID = data.optInt("userIdentifier", -1);
        if (userID == -1)
            return;

        String status = data.optString("userIdStatus");
        if (TextUtils.isEmpty(status) || status.equals("reservedByAdministrator")) {
            return;
        } else {
            String userCode = data.optString("userCode");
            int transferStat = 0;

            //update last report info.
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("user_status", status);

            // An occupied slot that comes with a code stores the code and broadcasts 112.
            if (!TextUtils.isEmpty(userCode) && status.equals("occupied")) {
                values.put("user_code", userCode);
                transferStat = 112;
                Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
                intent.putExtra("device_id", helixDeviceId);
                intent.putExtra("node_id", nodeId);
                intent.putExtra("notification_type", transferStat);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (TextUtils.isEmpty(userCode) && status.equals("availableNotSet")) {
                //send broadcast to say available for use
                transferStat = 113;
                // An unset slot with no code broadcasts 113. The stored user_code is left
                // unchanged in this branch, and only user_status is written.
                Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
                intent.putExtra("device_id", helixDeviceId);
                intent.putExtra("node_id", nodeId);
                intent.putExtra("notification_type", transferStat);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (TextUtils.isEmpty(userCode) && status.equals("occupied")) {
                //make another request to check for user code
                Api.requestHelixZwaveDeviceUserCode(helixDeviceId, nodeId, userID);
                // An occupied slot reported without its code stores nothing. It asks the hub for
                // that slot's code again, and the reply comes back through this method.
                return;
            } else {
                //any other status: clear the stored code
                values.putNull("user_code");
                // Every other combination, such as an occupied status with a code but a different
                // status string, clears user_code and broadcasts 33.
                transferStat = 33;
                Intent intent = new Intent("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION");
                intent.putExtra("device_id", helixDeviceId);
                intent.putExtra("node_id", nodeId);
                intent.putExtra("notification_type", transferStat);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            //store info to db
            int n = cr.update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                    new String[]{helixDeviceId, String.valueOf(nodeId), String.valueOf(userID)});
            // This makes the write an upsert. If no row matched the helix, node and slot, the key
            // columns are added to the same values and a new row is inserted.
            if (n == 0) {
                values.put("user_id", userID);
                values.put("device_id_fkey", helixDeviceId);
                values.put("zwave_node_id_fkey", nodeId);
                cr.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Stores version replies in state_data.versionCommandClassReport, keyed by the command class
     * each reply answers, so each class keeps its own entry.
     */
    private static synchronized void processVersionCommandClassReport(
            Context context, String helixDeviceId, int nodeId, JSONObject cmdObj) {

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String dataStr = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(dataStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(dataStr);
                    }
                    JSONObject versionCCReport = stateInfo.optJSONObject("versionCommandClassReport");
                    if (versionCCReport == null)
                        versionCCReport = new JSONObject();
                    JSONObject data = cmdObj.optJSONObject("data");
                    if (data != null) {
                        // A reply that does not name its command class is dropped, and the cursor
                        // is closed before the early return.
                        String typeStr = data.optString("requestedCommandClass");
                        if (TextUtils.isEmpty(typeStr)) {
                            c.close();
                            return;
                        }
                        data.remove("requestedCommandClass");
                        versionCCReport.put(typeStr, data);
                        stateInfo.put("versionCommandClassReport", versionCCReport);

                        ContentValues values = new ContentValues();
                        values.put("state_data", stateInfo.toString());
                        values.putNull("error_data");
                        cr.update(zwaveNodeUri, values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{helixDeviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Entry point for one hub message. A message with no "cmd" or "status" is ignored. The add,
     * replace and remove branches come before the general error branch, so their failures become
     * broadcasts. Any other command with status "error" or "failed" goes to handleCmdError before
     * its own branch is reached.
     */
    static void processZwaveMessage(Context context, String helixDeviceId, JSONObject cmdObj) {
        if (cmdObj == null) {
            return;
        }

        //may be any of types below
        String cmdType = cmdObj.optString("cmd");
        if (TextUtils.isEmpty(cmdType))
            return;

        String cmdStatus = cmdObj.optString("status");
        if (TextUtils.isEmpty(cmdStatus))
            return;

        int nodeId;
        // Adding and replacing share one status flow. waiting, inProgress, canceled and
        // failed/error are each passed to the UI as a broadcast, and data/complete store the
        // result.
        if (cmdType.equals("addDevice") || cmdType.equals("replaceFailedNode")) {
            if (TextUtils.isEmpty(cmdStatus))
                return;

            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            if (cmdStatus.equals("waiting")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_WAITING");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("inProgress")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_IN_PROG");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("canceled")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_CANCELLED");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("failed") || cmdStatus.equals("error")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_FAILED");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("data") || cmdStatus.equals("complete")) {
                // nodeId defaults to 0 here when missing, because these branches do not check for
                // ids 0 and 1.
                nodeId = cmdObj.optInt("nodeId");
                if (cmdType.equals("addDevice")) {
                    JSONObject data = cmdObj.optJSONObject("data");
                    if (data == null)
                        return;
                    // An addDevice completion without a data object returns before the completion
                    // broadcast, so the UI gets no ZWAVE_COMPLETE for it.
                    processAddedDevice(context, helixDeviceId, nodeId, data);
                } else if (cmdType.equals("replaceFailedNode")) {
                    //for replace failed node command, delete the failed node's entry
                    processRemoveDevice(context, helixDeviceId, nodeId);
                }
                // The completion broadcast carries the node id, so listeners can tell which node
                // was added or replaced.
                Intent intent = new Intent("com.telvilix.ZWAVE_COMPLETE");
                intent.putExtra("node_id", nodeId);
                broadcaster.sendBroadcast(intent);
            }

        } else if (cmdType.equals("removeDevice")) {
            // Removal uses the same status-to-broadcast mapping as adding.
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            if (cmdStatus.equals("waiting")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_WAITING");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("inProgress")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_IN_PROG");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("canceled")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_CANCELLED");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("failed") || cmdStatus.equals("error")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_FAILED");
                broadcaster.sendBroadcast(intent);
            } else if (cmdStatus.equals("complete") || cmdStatus.equals("data")) {
                // The node row is deleted first. Then the scene triggers and actions that mention
                // the node are found and their deletion is requested from the hub.
                nodeId = cmdObj.optInt("nodeId");
                processRemoveDevice(context, helixDeviceId, nodeId);
                //request deletion of scene triggers and actions that reference the node
                ContentResolver cr = context.getContentResolver();
                // The GLOB pattern matches "nodeId": followed by the id and then a non-digit. For
                // node 5 it matches "nodeId":5, but not "nodeId":52. It assumes no space after the
                // colon. nodeId is an int, so only digits are added to the SQL.
                Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI,
                        new String[]{"_id"},
                        "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data GLOB '*\"nodeId\":"
                                + nodeId + "[^0-9]*'",
                        new String[]{helixDeviceId}, null);
                if (c != null) {
                    JSONArray trigIDs = new JSONArray();
                    if (c.moveToFirst()) {
                        do {
                            int id = c.getInt(c.getColumnIndex("_id"));
                            trigIDs.put(id);
                        } while (c.moveToNext());
                    }
                    c.close();

                    // A delete request is sent only when at least one trigger matched, so removing
                    // a node with no scenes sends no request.
                    if (trigIDs.length() > 0) {
                        Api.requestHelixLocalSceneDeleteTriggers(helixDeviceId, trigIDs);
                    }
                }

                c = cr.query(HelixSceneActionsTable.CONTENT_URI,
                        new String[]{"_id"},
                        "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data GLOB '*\"nodeId\":"
                                + nodeId + "[^0-9]*'",
                        new String[]{helixDeviceId}, null);
                if (c != null) {
                    JSONArray actionIDs = new JSONArray();
                    if (c.moveToFirst()) {
                        do {
                            int id = c.getInt(c.getColumnIndex("_id"));
                            actionIDs.put(id);
                        } while (c.moveToNext());
                    }
                    c.close();
                    if (actionIDs.length() > 0) {
                        Api.requestHelixLocalSceneDeleteActions(helixDeviceId, actionIDs);
                    }
                }

                // ZWAVE_COMPLETE is sent after the local delete and the scene requests have been
                // issued.
                Intent intent = new Intent("com.telvilix.ZWAVE_COMPLETE");
                intent.putExtra("node_id", nodeId);
                broadcaster.sendBroadcast(intent);
            }

        } else if (cmdStatus.equals("error") || cmdStatus.equals("failed")) {
            // Errors for nodes 0 and 1, or without a data object, are dropped. Otherwise the whole
            // message, with its data, is stored as the node's error.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;

            JSONObject data = cmdObj.optJSONObject("data");
            if (data == null)
                return;

            handleCmdError(context, helixDeviceId, nodeId, cmdObj);

        } else if (cmdType.equals("hardReset")) {
            if (cmdStatus.equals("complete")) {
                // After a completed hard reset, the scene triggers and actions of Z-Wave type on
                // this helix are looked up before the UI is notified.
                deleteZwaveTriggersAndActions(context, helixDeviceId);

                //notify ui
                Intent intent = new Intent("com.telvilix.ZWAVE_RESET_COMPLETE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } else if (cmdType.equals("softReset")) {
            if (cmdStatus.equals("complete")) {
                //send reset complete to UI
                Intent intent = new Intent("com.telvilix.ZWAVE_RESET_COMPLETE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } else if (cmdType.equals("nodeList")) {
            // A node list without data or with no ids is ignored, so an empty reply never deletes
            // stored nodes.
            JSONObject data = cmdObj.optJSONObject("data");
            if (data == null)
                return;
            JSONArray nodeIDs = data.optJSONArray("nodeIds");
            if (nodeIDs == null || nodeIDs.length() == 0)
                return;
            processNodeList(context, helixDeviceId, nodeIDs);

        } else if (cmdType.equals("generalGetValue")) {
            JSONObject data = cmdObj.optJSONObject("data");
            if (data == null)
                return;
            // ids 0 and 1 are skipped here too. The missing-id default of 0 falls under the same
            // check.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            // The status is passed as the type, so processGeneralGetValue acts only on "data" and
            // "dataUnsolicited".
            processGeneralGetValue(context, helixDeviceId, nodeId, cmdStatus, data);

        } else if (cmdType.equals("generalSetValue")) {
            // A set only broadcasts completion. Stored state changes when the matching report
            // arrives.
            nodeId = cmdObj.optInt("nodeId");
            //operation complete
            if (cmdStatus.equalsIgnoreCase("complete")) {
                Intent intent = new Intent("com.telvilix.ZWAVE_COMPLETE");
                intent.putExtra("node_id", nodeId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } else if (cmdType.equals("getProtocolInfo")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            // Only the "data" status carries the node's types. Other statuses for this command are
            // ignored.
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                processProtocolInfo(context, helixDeviceId, nodeId, data);
            }

        } else if (cmdType.equals("getNodeCmdClasses")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                processCommandClasses(context, helixDeviceId, nodeId, data);
            }

        } else if (cmdType.equals("removeFailedNode")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            // The node's row is deleted only on completion, matched in any letter case.
            if (cmdStatus.equalsIgnoreCase("complete")) {
                ContentResolver cr = context.getContentResolver();
                Uri zwaveNodeUri = getZwaveNodeUri(cr, helixDeviceId, nodeId);
                cr.delete(zwaveNodeUri,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{helixDeviceId, String.valueOf(nodeId)});
            }

        } else if (cmdType.equals("thermostatSetpointGet") ||
                cmdType.equals("thermostatSetpointSet") ||
                cmdType.equals("thermostatHeatSetpointGet") ||
                cmdType.equals("thermostatHeatSetpointGetState") ||
                cmdType.equals("thermostatCoolSetpointGet") ||
                cmdType.equals("thermostatCoolSetpointGetState")) {
            // All six setpoint commands are reformatted into a thermostatSetpointReport. Replies
            // to gets and sets then update the same setpoint entries as unsolicited reports.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                // An error inside data is recorded with handleCmdError, and no state is written.
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }

                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatSetpoint");
                    cmdObj.put("command", "thermostatSetpointReport");
                    processThermostatSetpointReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("doorLockUserCodeSet") ||
                cmdType.equals("doorLockUserCodeGet")) {
            // User-code set and get replies are renamed to userCodeReport. They are sent back
            // through processGeneralGetValue with status "data", which reaches the userCodeReport
            // branch.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "userCode");
                    cmdObj.put("command", "userCodeReport");
                    // The whole reformatted message is passed as the payload, so the branch reads
                    // the slot fields from its data object.
                    processGeneralGetValue(context, helixDeviceId, nodeId, cmdStatus, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatModeGetState") ||
                cmdType.equals("thermostatModeGet") ||
                cmdType.equals("thermostatModeSet")) {
            // Mode get, get-state and set replies all land in state_data.thermostatModeReport, the
            // same key unsolicited mode reports use.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatMode");
                    cmdObj.put("command", "thermostatModeReport");
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatModeSupportedGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatMode");
                    cmdObj.put("command", "thermostatModeSupportedReport");
                    // Supported-mode replies go to static_state_data under
                    // thermostatModeSupportedReport.
                    processCompoundStaticStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatFanSupportedGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatFanMode");
                    cmdObj.put("command", "thermostatFanModeSupportedReport");
                    // Supported fan-mode replies go to static_state_data under
                    // thermostatFanModeSupportedReport.
                    processCompoundStaticStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatSetpointSupportedGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatSetpoint");
                    cmdObj.put("command", "thermostatSetpointSupportedReport");
                    // Supported-setpoint replies go to static_state_data under
                    // thermostatSetpointSupportedReport.
                    processCompoundStaticStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatStateGetState") ||
                cmdType.equals("thermostatStateGet") ||
                cmdType.equals("thermostatStateSet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatOperatingState");
                    cmdObj.put("command", "thermostatOperatingStateReport");
                    // Thermostat state replies are stored under thermostatOperatingStateReport.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatFanModeGetState") ||
                cmdType.equals("thermostatFanModeSet") ||
                cmdType.equals("thermostatFanModeGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatFanMode");
                    cmdObj.put("command", "thermostatFanModeReport");
                    // Fan-mode replies are stored under thermostatFanModeReport.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("thermostatFanStateGetState") ||
                cmdType.equals("thermostatFanStateGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "thermostatFanState");
                    cmdObj.put("command", "thermostatFanStateReport");
                    // Fan-state replies are stored under thermostatFanStateReport.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("temperatureGetState") ||
                cmdType.equals("temperatureGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "sensorMultilevel");
                    cmdObj.put("command", "sensorMultilevelReport");
                    // Temperature replies become sensorMultilevelReport entries, so they need a
                    // sensorType in data to be stored.
                    processSensorMultiLevelReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("doorLockGetState") ||
                cmdType.equals("doorLockSet") ||
                cmdType.equals("doorLockGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "doorLock");
                    cmdObj.put("command", "doorLockOperationReport");
                    // Lock get and set replies share the doorLockOperationReport key with lock
                    // notifications from processNotificationData.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("garageDoorGetState") ||
                cmdType.equals("garageDoorSet") ||
                cmdType.equals("garageDoorGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "barrierOperator");
                    cmdObj.put("command", "barrierOperatorReport");
                    // Garage-door replies are stored under barrierOperatorReport.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("batteryGetState") ||
                cmdType.equals("batteryGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }
                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "battery");
                    cmdObj.put("command", "batteryReport");
                    // Battery replies are stored under batteryReport.
                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("switchBinaryGet") ||
                cmdType.equals("switchBinaryGetState") ||
                cmdType.equals("switchBinarySet") ||
                cmdType.equals("switchMultilevelGet") ||
                cmdType.equals("switchMultilevelGetState") ||
                cmdType.equals("switchMultilevelSet") ||
                cmdType.equals("basicSet")) {
            // Binary switch, multilevel switch and basicSet replies are all stored under
            // basicReport, so a light's state has one key whatever the command was.
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, helixDeviceId, nodeId, cmdObj);
                    return;
                }

                try {
                    //reformat cmdObj and process
                    cmdObj.remove("cmd");
                    cmdObj.put("commandClass", "basic");
                    cmdObj.put("command", "basicReport");

                    // Only the three binary-switch commands get the off-to-0, otherwise-255
                    // conversion. Multilevel and basicSet replies keep their reported level.
                    if (!cmdType.equals("switchMultilevelGet") &&
                            !cmdType.equals("switchMultilevelGetState") &&
                            !cmdType.equals("switchMultilevelSet") &&
                            !cmdType.equals("basicSet")) {
                        //process value for binary switch messages
                        if (data.optString("currentValue", "off").equals("off")) {
                            data.put("currentValue", 0);
                        } else {
                            data.put("currentValue", 255);
                        }
                        data.put("currentUnknown", false);
                    }

                    processCompoundStateReport(context, helixDeviceId, nodeId, cmdObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (cmdType.equals("multichannelNumEndpointsGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                // The endpoint count reply starts the per-endpoint inserts and capability
                // requests, and blocks for 250 ms per endpoint.
                processMultiChannelNumEndpointsGet(context, helixDeviceId, nodeId, data);
            }

        } else if (cmdType.equals("multichannelCapsGet")) {
            nodeId = cmdObj.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (cmdStatus.equals("data")) {
                JSONObject data = cmdObj.optJSONObject("data");
                if (data == null)
                    return;
                // Each endpoint's capability reply fills its row and then requests the endpoint's
                // binary switch state.
                processMultiChannelCapsGet(context, helixDeviceId, nodeId, data);
            }
        }
    }

    /**
     * Returns the node's desired_state_data with fieldName removed, as JSON text. It does not
     * write anything itself. The caller stores the result in the same update as the new state. It
     * reads from the general devices table path of the node.
     */
    private static String updateDesiredStateElement(Context context, String helixDeviceId,
                                                    int nodeId, String fieldName) {
        // "{}" is returned when the cursor is null, the row is missing, or the stored text fails
        // to parse. In those cases the caller resets desired_state_data to an empty object.
        String newDesiredStateStr = "{}";

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{helixDeviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String desiredStateStr =
                        c.getString(c.getColumnIndex("desired_state_data"));
                try {
                    JSONObject stateInfo;
                    if (TextUtils.isEmpty(desiredStateStr)) {
                        stateInfo = new JSONObject();
                    } else {
                        stateInfo = new JSONObject(desiredStateStr);
                    }

                    // An empty field name returns the stored desired state unchanged. Only a key
                    // that is present is removed.
                    if (!TextUtils.isEmpty(fieldName))
                        stateInfo.remove(fieldName);

                    // The returned text is the re-serialized object, so a stored value that was
                    // empty becomes "{}".
                    newDesiredStateStr = stateInfo.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        return newDesiredStateStr;
    }
}
