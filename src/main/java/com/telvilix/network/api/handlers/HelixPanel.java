/*
 * Turns event messages from a Helix panel into rows of the app's content-provider tables, and into
 * follow-up requests back to the panel. processEvent is the single entry point. It drops events
 * that lack a device id or data, sends "nak" replies to processNak, walks the payload array of
 * "sendMfd" replies and hands each named item to a matching process method, and forwards
 * "sendLocalZwave" entries to ZWave. Most handlers build ContentValues and update a row keyed by
 * the device id and a panel index, inserting a row only when the update matched nothing.
 * processPanelIndices compares the panel's highest used indexes with the stored ones and queues
 * paced range requests, whose replies return through processEvent; the static sSceneRunner, shared
 * across calls, holds back the scene-loading-complete broadcast until scene batches stop arriving.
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

import com.telvilix.App;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.api.Api;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler takes the Context and device id as arguments, so no state is kept per panel; the
 * static scene runner is the only mutable field, and calls for different panels share it.
 */
public class HelixPanel {

    /**
     * Holds the pending scene-loading completion broadcast, or null when none is scheduled. Each
     * "localScenes" item cancels the pending runner and posts a new one, so only the runner from
     * the last batch fires; that runner clears this field after it broadcasts. Because the field
     * is static, only one runner can be pending across all panels.
     */
    private static Runnable sSceneRunner;

    /**
     * Pause in milliseconds after each range request that processPanelIndices queues.
     * SystemClock.sleep blocks the thread that called processEvent, so three fob requests hold
     * that thread for 750 ms.
     */
    private static final long COMMAND_SPACING_INTERVAL = 250L;

    /**
     * Dispatches one panel event. Only "deviceId", "data", "data.cmdrsp" and "data.payload" are
     * read. For "nak" the payload must be a JSON object; for every other command it must be an
     * array. A missing or empty piece ends the call silently, and unknown cmdrsp values and item
     * names are ignored.
     */
    public static void processEvent(final Context context, JSONObject event) {

        final String deviceId = event.optString("deviceId");
        final JSONObject data = event.optJSONObject("data");
        // optString returns an empty string, not null, for a missing key, so isEmpty catches both
        // a missing id and a blank one.
        if (TextUtils.isEmpty(deviceId) || data == null) {
            return;
        }

        final String cmdrsp = data.optString("cmdrsp");
        if (TextUtils.isEmpty(cmdrsp)) {
            return;
        }

        // The nak check comes before the array lookup because a nak carries an object payload;
        // optJSONArray on that payload would return null and drop the event.
        if (cmdrsp.equals("nak")) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload == null) {
                return;
            }
            processNak(context, deviceId, payload);
            return;
        }

        // Every other command uses the array form, so an event whose payload is not an array stops
        // here.
        JSONArray dataArray = data.optJSONArray("payload");
        if (dataArray == null) {
            return;
        }

        // Items are handled in array order, each one synchronously. A highestUsedIndexes item
        // sleeps between its requests, so it delays every item after it in the same message.
        if (cmdrsp.equals("sendMfd")) {
            for (int itemIndex = 0; itemIndex < dataArray.length(); itemIndex++) {

                // payload entry
                JSONObject item = dataArray.optJSONObject(itemIndex);
                if (item == null) {
                    continue;
                }
                // See if there is a "name" value
                String name = item.optString("name");
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                // The single-object items, panelStatus through locationCoordinates, carry their
                // data under "value". The list items further down carry an "items" array whose
                // entries pair an "index" with a "value".
                if (name.equals("panelStatus")) {
                    JSONObject panelStatus = item.optJSONObject("value");
                    if (panelStatus == null) {
                        continue;
                    }
                    // Writes every status flag of the device row, and inserts that row if it does
                    // not exist yet.
                    processPanelStatus(context, deviceId, panelStatus);

                } else if (name.equals("gatewayVersions")) {
                    JSONObject firmware = item.optJSONObject("value");
                    if (firmware == null) {
                        continue;
                    }
                    // Stores the dotted firmware version string on the device row; a missing row
                    // is not created.
                    processGatewayVersions(context, deviceId, firmware);

                } else if (name.equals("highestUsedIndexes")) {
                    JSONObject indices = item.optJSONObject("value");
                    if (indices == null) {
                        continue;
                    }
                    // May block for several seconds while it queues and paces range requests; see
                    // processPanelIndices.
                    processPanelIndices(context, deviceId, indices);

                } else if (name.equals("expansionSlot3ModuleInfo")) {
                    JSONObject moduleInfo = item.optJSONObject("value");
                    if (moduleInfo == null) {
                        continue;
                    }
                    // Sets the device row's zwave_installed flag from the module type.
                    processExpModule3Info(context, deviceId, moduleInfo);

                } else if (name.equals("timeOptions")) {
                    JSONObject timeOptions = item.optJSONObject("value");
                    if (timeOptions == null) {
                        continue;
                    }
                    // optInt falls back to 0 when the key is missing or not numeric, so a missing
                    // offset overwrites the stored one with 0.
                    int timeOffset = timeOptions.optInt("timeZoneOffsetFromGmt");
                    ContentValues values = new ContentValues();
                    values.put("timezone_offset", timeOffset);
                    // Update only: if no row exists yet for this device, the offset is not stored
                    // anywhere.
                    context.getContentResolver().update(
                            Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values,
                            null, null
                    );

                } else if (name.equals("locationCoordinates")) {
                    JSONObject coordinates = item.optJSONObject("value");
                    if (coordinates == null) {
                        continue;
                    }
                    // Saves the coordinates and may start a time zone lookup for them.
                    processLocationInfo(context, deviceId, coordinates);

                } else if (name.equals("localScenes")) {
                    JSONArray scenesArray = item.optJSONArray("items");
                    if (scenesArray == null) {
                        continue;
                    }
                    // Removing the earlier runner first is what delays the broadcast. For example,
                    // batches at 0 s and 1.5 s give one broadcast at about 3.5 s, because the
                    // first batch's runner is removed before it can fire.
                    if (sSceneRunner != null) {
                        App.sHandler.removeCallbacks(sSceneRunner);
                        sSceneRunner = null;
                    }
                    for (int sceneIndex = 0; sceneIndex < scenesArray.length(); sceneIndex++) {
                        JSONObject sceneObj = scenesArray.optJSONObject(sceneIndex);
                        if (sceneObj == null) {
                            continue;
                        }
                        // A missing "index" reads as 0, so such an entry writes to scene 0.
                        int sceneNumber = sceneObj.optInt("index");
                        JSONObject sceneInfo = sceneObj.optJSONObject("value");
                        if (sceneInfo == null) {
                            continue;
                        }
                        // Each scene is upserted on its own; the runner is posted only after the
                        // whole batch has been written.
                        processLocalScenes(context, deviceId, sceneNumber, sceneInfo);
                    }
                    // Broadcast completion once no further scene messages arrive in time
                    sSceneRunner = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(
                                    "com.telvilix.SCENE_LOADING_COMPLETE"
                            );
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            sSceneRunner = null;
                        }
                    };
                    // Run after two seconds
                    App.sHandler.postDelayed(sSceneRunner, 2000L);

                } else if (name.equals("localSceneActions")) {
                    JSONArray actionArray = item.optJSONArray("items");
                    if (actionArray == null) {
                        continue;
                    }
                    // Each action is upserted under its panel index. When the highest action index
                    // changes, processPanelIndices deletes the device's actions before requesting
                    // them again, so those replies refill an empty set.
                    for (int arrayIndex = 0; arrayIndex < actionArray.length(); arrayIndex++) {
                        JSONObject actionObj = actionArray.optJSONObject(arrayIndex);
                        if (actionObj == null) {
                            continue;
                        }
                        int actionIndex = actionObj.optInt("index");
                        JSONObject actionInfo = actionObj.optJSONObject("value");
                        if (actionInfo == null) {
                            continue;
                        }
                        // The int index becomes the row's _id when a row is inserted.
                        processLocalSceneActions(context, deviceId, actionIndex, actionInfo);
                    }

                } else if (name.equals("localSceneTriggers")) {
                    JSONArray triggerArray = item.optJSONArray("items");
                    if (triggerArray == null) {
                        continue;
                    }
                    // Triggers follow the same index-to-_id upsert and delete-then-refill cycle as
                    // actions.
                    for (int arrayIndex = 0; arrayIndex < triggerArray.length(); arrayIndex++) {
                        JSONObject triggerObj = triggerArray.optJSONObject(arrayIndex);
                        if (triggerObj == null) {
                            continue;
                        }
                        int triggerIndex = triggerObj.optInt("index");
                        JSONObject triggerInfo = triggerObj.optJSONObject("value");
                        if (triggerInfo == null) {
                            continue;
                        }
                        processLocalSceneTriggers(context, deviceId, triggerIndex, triggerInfo);
                    }

                } else if (name.equals("userConfigurationAll")) {
                    JSONArray usersArray = item.optJSONArray("items");
                    if (usersArray == null) {
                        continue;
                    }
                    // The "index" becomes the user_number used to match existing rows;
                    // processUserConfiguration never inserts, so an index without a row changes
                    // nothing.
                    for (int userIndex = 0; userIndex < usersArray.length() ; userIndex++) {
                        JSONObject userObj = usersArray.optJSONObject(userIndex);
                        if (userObj == null) {
                            continue;
                        }
                        long index = userObj.optLong("index");
                        JSONObject userConfig = userObj.optJSONObject("value");
                        if (userConfig == null) {
                            continue;
                        }
                        processUserConfiguration(context, deviceId, index, userConfig);
                    }

                } else if (name.equals("zoneConfiguration")) {
                    // Zone configuration is the only zone message that can insert or delete a zone
                    // row; zoneOptions and zoneStatus only update rows that already exist.
                    JSONArray zonesArray = item.optJSONArray("items");
                    if (zonesArray == null) {
                        continue;
                    }
                    for (int zoneIndex = 0; zoneIndex < zonesArray.length() ; zoneIndex++) {
                        JSONObject zoneObj = zonesArray.optJSONObject(zoneIndex);
                        if (zoneObj == null) {
                            continue;
                        }
                        long index = zoneObj.optLong("index");
                        JSONObject zoneConfig = zoneObj.optJSONObject("value");
                        if (zoneConfig == null) {
                            continue;
                        }
                        processZoneConfigurations(context, deviceId, index, zoneConfig);
                    }

                } else if (name.equals("zoneOptions")) {
                    // Options reuse the zone_index key. Options for a zone with no configured row
                    // match no row and are dropped.
                    JSONArray zonesArray = item.optJSONArray("items");
                    if (zonesArray == null) {
                        continue;
                    }
                    for (int zoneIndex = 0; zoneIndex < zonesArray.length() ; zoneIndex++) {
                        JSONObject zoneObj = zonesArray.optJSONObject(zoneIndex);
                        if (zoneObj == null) {
                            continue;
                        }
                        long index = zoneObj.optLong("index");
                        JSONObject zoneConfig = zoneObj.optJSONObject("value");
                        if (zoneConfig == null) {
                            continue;
                        }
                        processZoneOptions(context, deviceId, index, zoneConfig);
                    }

                } else if (name.equals("fobId")) {
                    // Fob ids are upserted by fob_index; an id of 0 is skipped inside
                    // processKeyFobIds.
                    JSONArray fobArray = item.optJSONArray("items");
                    if (fobArray == null) {
                        continue;
                    }
                    for (int fobIndex = 0; fobIndex < fobArray.length() ; fobIndex++) {
                        JSONObject fobObj = fobArray.optJSONObject(fobIndex);
                        if (fobObj == null) {
                            continue;
                        }
                        long index = fobObj.optLong("index");
                        JSONObject fobInfo = fobObj.optJSONObject("value");
                        if (fobInfo == null) {
                            continue;
                        }
                        processKeyFobIds(context, deviceId, index, fobInfo);
                    }

                } else if (name.equals("wirelessPinpadConfig")) {
                    // Pinpads follow the same id and hex rules as fobs, keyed by pin_pad_index.
                    JSONArray padArray = item.optJSONArray("items");
                    if (padArray == null) {
                        continue;
                    }
                    for (int padIndex = 0; padIndex < padArray.length() ; padIndex++) {
                        JSONObject padObj = padArray.optJSONObject(padIndex);
                        if (padObj == null) {
                            continue;
                        }
                        long index = padObj.optLong("index");
                        JSONObject padInfo = padObj.optJSONObject("value");
                        if (padInfo == null) {
                            continue;
                        }
                        processPinpadIds(context, deviceId, index, padInfo);
                    }

                } else if (name.equals("mobileDeviceConfig")) {
                    // Each stored config is followed by a name request for the same index, made
                    // inside processMobileDeviceConfigs.
                    JSONArray mobileArray = item.optJSONArray("items");
                    if (mobileArray == null) {
                        continue;
                    }
                    for (int mobileIndex = 0; mobileIndex < mobileArray.length() ; mobileIndex++) {
                        JSONObject mobileObj = mobileArray.optJSONObject(mobileIndex);
                        if (mobileObj == null) {
                            continue;
                        }
                        long index = mobileObj.optLong("index");
                        JSONObject mobileInfo = mobileObj.optJSONObject("value");
                        if (mobileInfo == null) {
                            continue;
                        }
                        processMobileDeviceConfigs(context, deviceId, index, mobileInfo);
                    }

                } else if (name.equals("mobileDeviceName")) {
                    // Names are written only onto existing mobile device rows. When none matches,
                    // the config for this one index is requested (start and end both equal index);
                    // processMobileDeviceConfigs then inserts the row and requests the name again,
                    // so a later name reply can match.
                    JSONArray nameArray = item.optJSONArray("items");
                    if (nameArray == null) {
                        continue;
                    }
                    for (int nameIndex = 0; nameIndex < nameArray.length() ; nameIndex++) {
                        JSONObject nameObj = nameArray.optJSONObject(nameIndex);
                        if (nameObj == null) {
                            continue;
                        }
                        long index = nameObj.optLong("index");
                        String friendlyName = nameObj.optString("value");
                        if (TextUtils.isEmpty(friendlyName)) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("mob_dev_name", friendlyName);
                        // Attempt to see if this already exists
                        ContentResolver resolver = context.getContentResolver();
                        // The update's row count decides the branch: 0 means no row exists for
                        // this device and index.
                        int result = resolver.update(
                                HelixMobileDevicesTable.CONTENT_URI, values,
                                "device_id_fkey = ? AND mob_dev_index = ?",
                                new String[]{deviceId, String.valueOf(index)}
                        );
                        if (result == 0) {
                            // No match; request the device configuration
                            Api.requestHelixMobDeviceConfigs(
                                    deviceId, (int) index, (int) index
                            );
                        }
                    }

                } else if (name.equals("zoneStatus")) {
                    // Status fields update zone rows that zoneConfiguration has already created.
                    JSONArray zoneStatusArray = item.optJSONArray("items");
                    if (zoneStatusArray == null) {
                        continue;
                    }
                    for (int zoneIndex = 0; zoneIndex < zoneStatusArray.length() ; zoneIndex++) {
                        JSONObject statusObj = zoneStatusArray.optJSONObject(zoneIndex);
                        if (statusObj == null) {
                            continue;
                        }
                        long index = statusObj.optLong("index");
                        JSONObject statusInfo = statusObj.optJSONObject("value");
                        if (statusInfo == null) {
                            continue;
                        }
                        processZoneStatus(context, deviceId, index, statusInfo);
                    }

                } else if (name.equals("zwaveDeviceNames")) {
                    JSONArray nameArray = item.optJSONArray("items");
                    if (nameArray == null) {
                        continue;
                    }
                    // One resolver serves every name in the array.
                    ContentResolver resolver = context.getContentResolver();
                    for (int nameIndex = 0; nameIndex < nameArray.length() ; nameIndex++) {
                        JSONObject nameObj = nameArray.optJSONObject(nameIndex);
                        if (nameObj == null) {
                            continue;
                        }
                        long index = nameObj.optLong("index");
                        String friendlyName = nameObj.optString("value");
                        if (TextUtils.isEmpty(friendlyName)) {
                            continue;
                        }
                        // Trimming after the first emptiness check catches whitespace-only names:
                        // "  " becomes "" and is skipped, so a blank name never overwrites a
                        // stored one.
                        friendlyName = friendlyName.trim();
                        if (TextUtils.isEmpty(friendlyName)) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("friendly_name", friendlyName);
                        // Rows are matched on _id equal to the reported index and on the device
                        // key; a name for an index with no row changes nothing.
                        resolver.update(
                                Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, "no_notice"),
                                values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(index)}
                        );
                    }
                    // One change notification on the table's base URI follows the loop. It is sent
                    // even when the array was empty or no row changed.
                    resolver.notifyChange(ZWaveDevicesTable.CONTENT_URI, null);
                }
            }

        } else if (cmdrsp.equals("sendLocalZwave")) {
            // Every payload entry goes, in order, to ZWave.processZwaveMessage. Entries are not
            // checked here, so a non-object entry arrives there as null.
            for (int index = 0; index < dataArray.length(); index++) {
                // payload entry
                JSONObject item = dataArray.optJSONObject(index);
                ZWave.processZwaveMessage(context, deviceId, item);
            }
        }
    }

    /**
     * Stores whether the expansion slot #3 module is a Z-Wave module.
     */
    private static void processExpModule3Info(Context context, String deviceId, JSONObject moduleInfo) {
        // A missing type gives "" and therefore false. The match is a case-insensitive substring
        // search for "zwave": "ZWAVE500" counts and "Z-Wave" does not.
        String deviceType = moduleInfo.optString("deviceType");
        boolean zwaveInstalled = !TextUtils.isEmpty(deviceType) && deviceType.toLowerCase().contains("zwave");
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("zwave_installed", zwaveInstalled);
        // Update only: the flag is stored only if the device row already exists.
        resolver.update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null
        );
    }

    /**
     * Stores the firmware version of a Helix panel
     */
    private static void processGatewayVersions(Context context, String deviceId, JSONObject versions) {

        // Joins five fields with dots and uses "0" for any missing one: major 3 and mid 12 with
        // the rest absent give "3.12.0.0.0". optString also turns numbers into text, so numeric
        // and string fields both work.
        String version =
                versions.optString("major", "0") + "." +
                        versions.optString("mid", "0") + "." +
                        versions.optString("minor", "0") + "." +
                        versions.optString("build", "0") + "." +
                        versions.optString("hardware", "0");
        ContentValues values = new ContentValues();
        values.put("firmware_version", version);
        context.getContentResolver().update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null
        );
    }

    /**
     * Upserts one key fob row keyed by device and fob_index, storing the fob's id in upper-case
     * hex in _id and its type in fob_type.
     */
    private static void processKeyFobIds(
            Context context, String deviceId, long index, JSONObject idInfo
    ) {
        ContentValues values = new ContentValues();
        int id = idInfo.optInt("id");
        // An id of 0, which is also the result for a missing or non-numeric "id", is skipped, and
        // any stored row for that index stays untouched.
        if (id == 0) {
            return;
        }
        // The hex string is padded to an even number of digits: 10 gives "A" and then "0A", while
        // 4660 gives "1234" unchanged. A negative id yields eight digits, for example -1 gives
        // "FFFFFFFF".
        String fobId = Integer.toHexString(id).toUpperCase();
        if (fobId.length() % 2 == 1) {
            fobId = "0" + fobId;
        }
        values.put("_id", fobId);
        String vendorType = idInfo.optString("deviceType");
        values.put("fob_type", vendorType);
        // Attempt to see if this already exists
        ContentResolver resolver = context.getContentResolver();
        // The update also rewrites _id, so a different fob reported at an existing index replaces
        // the old id in place.
        int result = resolver.update(
                HelixKeyFobsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND fob_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        // The key columns are added only for the insert; the update matched on them and did not
        // need to set them.
        if (result == 0) {
            values.put("fob_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene action row whose _id is the panel's action index, keeping the action type
     * and its data.
     */
    private static void processLocalSceneActions(
            Context context, String deviceId, int actionIndex, JSONObject actionInfo
    ) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(
                "action_type", actionInfo.optString("sceneActionType")
        );
        // The action's data object is kept as JSON text. A missing or non-object "data" is stored
        // as "{}", so the column always holds a JSON object.
        JSONObject actionData = actionInfo.optJSONObject("data");
        if (actionData == null) {
            values.put("action_data", "{}");
        } else {
            values.put("action_data", actionData.toString());
        }
        int updatedRows = resolver.update(
                HelixSceneActionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(actionIndex)}
        );
        // No row matched, so the row is inserted with its index and device key.
        if (updatedRows == 0) {
            values.put("_id", actionIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene trigger row whose _id is the panel's trigger index; its structure mirrors
     * processLocalSceneActions.
     */
    private static void processLocalSceneTriggers(
            Context context, String deviceId, int triggerIndex, JSONObject triggerInfo
    ) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("trigger_type",
                triggerInfo.optString("sceneTriggerType"));
        // A missing or non-object trigger "data" is stored as "{}".
        JSONObject triggerData = triggerInfo.optJSONObject("data");
        if (triggerData == null) {
            values.put("trigger_data", "{}");
        } else {
            values.put("trigger_data", triggerData.toString());
        }
        int updatedRows = resolver.update(
                HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(triggerIndex)}
        );
        if (updatedRows == 0) {
            values.put("_id", triggerIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene row keyed by its panel index. The scene's action and trigger index lists
     * are stored as JSON array text, which links it to rows written by the action and trigger
     * handlers.
     */
    private static void processLocalScenes(
            Context context, String deviceId, int sceneIndex, JSONObject sceneInfo
    ) {
        ContentResolver resolver = context.getContentResolver();
        // Create a list of scene items
        JSONArray actionIndices = sceneInfo.optJSONArray("actionIndexes");
        JSONArray triggerIndices = sceneInfo.optJSONArray("triggerIndexes");
        String jsonActions;
        // A missing or empty list becomes "[]", and a list [2, 5] is stored as "[2,5]".
        if (actionIndices != null && actionIndices.length() > 0) {
            jsonActions = actionIndices.toString();
        } else {
            jsonActions = "[]";
        }
        String jsonTriggers;
        if (triggerIndices != null && triggerIndices.length() > 0) {
            jsonTriggers = triggerIndices.toString();
        } else {
            jsonTriggers = "[]";
        }
        ContentValues values = new ContentValues();
        values.put("scene_name", sceneInfo.optString("name"));
        // A missing "active" flag stores false, and a missing name stores "".
        values.put("active", sceneInfo.optBoolean("active"));
        values.put("action_ids", jsonActions);
        values.put("trigger_ids", jsonTriggers);
        int updatedRows = resolver.update(
                HelixScenesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(sceneIndex)}
        );
        if (updatedRows == 0) {
            values.put("_id", sceneIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixScenesTable.CONTENT_URI, values);
        }
    }

    /**
     * Stores the panel's coordinates on the device row and, when they pass the range checks, asks
     * for the time zone offset at that spot.
     */
    private static void processLocationInfo(
            Context context, String deviceId, JSONObject coordinates
    ) {
        // Missing or non-numeric values become 0, which the check below treats as unset.
        double latitude = coordinates.optDouble("latitude", 0);
        double longitude = coordinates.optDouble("longitude", 0);
        // Save location
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        // The coordinates are saved before the validity check, so zero or out-of-range values are
        // still written to the device row.
        resolver.update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null
        );
        // Seek time zone if valid coordinates exist
        if (latitude != 0 && longitude != 0
                && latitude >= -85 && latitude <= 85
                && longitude >= -180 && longitude <= 180) {
            // Get time zone offset for coordinates
            Api.getTimezoneOffsetForCoordinates(context, deviceId, latitude, longitude);
        }
    }

    /**
     * Upserts a mobile device row keyed by device and mob_dev_index, with the hardware id as hex
     * in _id, then requests that index's name every time, whether the row was updated or inserted.
     */
    private static void processMobileDeviceConfigs(
            Context context, String deviceId, long index, JSONObject configInfo
    ) {
        // Convert hardware ID from a JSON array into a hex string
        JSONArray idArray = configInfo.optJSONArray("hardwareId");
        // Without a hardwareId array no row is written and no name is requested.
        if (idArray == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int idIndex = 0; idIndex < idArray.length(); idIndex++) {
            // Each value is cut to one byte and prepended, so the last element ends up most
            // significant: [52, 18, 0] builds "34", then "1234", then "001234". A value of 255
            // wraps to a negative byte but still formats as "FF".
            byte data = (byte) idArray.optInt(idIndex);
            builder.insert(0, String.format("%02X", data));
        }
        String mobileDeviceId = builder.toString().trim();
        // Strip leading zero bytes
        while (mobileDeviceId.startsWith("00")) {
            mobileDeviceId = mobileDeviceId.substring(2);
        }
        if (TextUtils.isEmpty(mobileDeviceId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_id", mobileDeviceId);
        values.put("mob_dev_type",
                configInfo.optString("deviceType"));
        values.put("mob_device_id",
                configInfo.optInt("deviceId"));
        ContentResolver resolver = context.getContentResolver();
        // _id, type and deviceId are overwritten on a matching row, so a different device at the
        // same index replaces the old one.
        int result = resolver.update(
                HelixMobileDevicesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND mob_dev_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        if (result == 0) {
            values.put("mob_dev_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixMobileDevicesTable.CONTENT_URI, values);
        }
        // Always attempt to update mobile device name
        Api.requestHelixMobDeviceNames(deviceId, (int) index, (int) index);
    }
    /**
     * Sends an INVALID_ACCESS_CODE local broadcast carrying the device id for each reason that
     * equals "Invalid Access Code" exactly, case included. A missing or empty list and any other
     * reason do nothing. A list that repeats the reason sends one broadcast per copy.
     */
    private static void processNak(Context context, String deviceId, JSONObject payload) {
        JSONArray reasons = payload.optJSONArray("nakReasons");
        if (reasons == null || reasons.length() == 0) {
            return;
        }
        // The manager is fetched once and reused for every matching reason.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // See if one of the reasons is an invalid access code
        for (int index = 0; index < reasons.length(); index++) {
            String text = reasons.optString(index);
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            if (text.equals("Invalid Access Code")) {
                Intent intent = new Intent("com.telvilix.INVALID_ACCESS_CODE");
                intent.putExtra("device_id", deviceId);
                manager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Compares the panel's highest used indexes with the stored ones, stores the new values, then
     * queues range requests for each category that changed. Each value acts as a count: ranges run
     * from 0 to value - 1, so 0 requests nothing. Each request is followed by a
     * COMMAND_SPACING_INTERVAL sleep on the calling thread.
     */
    private static void processPanelIndices(Context context, String deviceId, JSONObject indices) {
        ContentResolver resolver = context.getContentResolver();
        // See if anything has changed that would require a refresh
        boolean futureRequestRequiredFobs = true;       // fob IDs
        boolean futureRequestRequiredMobDevs = true;    // mob device config
        boolean futureRequestRequiredScenes = true;     // local scenes
        boolean futureRequestRequiredSceneActions = true;   // local scene actions
        boolean futureRequestRequiredSceneTriggers = true;  // local scene triggers
        boolean futureRequestRequiredUsers = true;      // user config
        boolean futureRequestRequiredZones = true;      // zone config
        boolean futureRequestRequiredPinpads = true;    // pinpad IDs

        // Highest used indexes reported by the panel
        int fobIndex = indices.optInt("fobIndex");
        int mobileDeviceIndex = indices.optInt("mobileDeviceIndex");
        // pinpadIndex defaults to 7 when the key is missing, while the others default to 0, so a
        // panel that omits it still gets pinpads 0 to 6 requested in one batch.
        int pinpadIndex = indices.optInt("pinpadIndex", 7);
        int sceneIndex = indices.optInt("localSceneIndex");
        int sceneActionIndex = indices.optInt("localSceneActionIndex");
        int sceneTriggerIndex = indices.optInt("localSceneTriggerIndex");
        int userIndex = indices.optInt("userIndex");
        int zoneIndex = indices.optInt("zoneIndex");
        // The stored row is read before the values below overwrite it. Reversing these steps would
        // make every comparison equal and nothing would be requested.
        Cursor deviceInfo = resolver.query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                null, null, null, null
        );
        if (deviceInfo != null) {
            if (deviceInfo.moveToFirst()) {
                int currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_fob")
                );
                // Any difference counts as a change, whether the panel's index went up or down.
                futureRequestRequiredFobs = currentIndices != fobIndex;
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_mob_dev")
                );
                futureRequestRequiredMobDevs = currentIndices != mobileDeviceIndex;
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_scene_action")
                );
                futureRequestRequiredSceneActions = currentIndices != sceneActionIndex;
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_scene_trigger")
                );
                futureRequestRequiredSceneTriggers = currentIndices != sceneTriggerIndex;
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_user")
                );
                futureRequestRequiredUsers = currentIndices != userIndex;
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_zone")
                );
                futureRequestRequiredZones = currentIndices != zoneIndex;

                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_pinpad")
                );
                futureRequestRequiredPinpads = currentIndices != pinpadIndex;

                // Scenes also need a refresh if their actions or triggers changed
                currentIndices = deviceInfo.getInt(
                        deviceInfo.getColumnIndex("highest_index_scene")
                );
                // Scenes refresh when their own index changed, and also when the action or trigger
                // index changed, because scene rows store lists of action and trigger indexes.
                futureRequestRequiredScenes = currentIndices != sceneIndex ||
                        futureRequestRequiredSceneActions || futureRequestRequiredSceneTriggers;
            }
            // The cursor is closed only when it is not null, on both the found and not-found
            // paths.
            deviceInfo.close();
        }
        ContentValues values = new ContentValues();
        values.put("highest_index_fob", fobIndex);
        values.put("highest_index_mob_dev", mobileDeviceIndex);
        // The pinger and Z-Wave name indexes are stored but take no part in the comparisons or
        // requests here.
        values.put("highest_index_pinger", indices.optInt("pingerIndex"));

        values.put("highest_index_pinpad", pinpadIndex);

        values.put("highest_index_scene", sceneIndex);
        values.put("highest_index_scene_action", sceneActionIndex);
        values.put("highest_index_scene_trigger", sceneTriggerIndex);
        values.put("highest_index_user", userIndex);
        values.put("highest_index_zone", zoneIndex);
        values.put("highest_index_zwave_name", indices.optInt("zwaveNameIndex"));
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        // The new indexes are written before any request is sent, so a repeat of the same message
        // finds no change and queues nothing.
        int result = resolver.update(uri, values, null, null);
        if (result == 0) {
            // Doesn't exist yet; set the device key before insertion
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixesTable.CONTENT_URI, values);
        }
        // Request the ranges that have changed
        if (futureRequestRequiredFobs) {
            // Request fobs six at a time
            for (int id = 0; id < fobIndex; id += 6) {
                // Queue up next message to populate part of key fob table
                Api.requestHelixKeyFobIds(deviceId, id, Math.min((id + 6 - 1), fobIndex - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredMobDevs) {
            // Request mobile devices six at a time
            for (int id = 0; id < mobileDeviceIndex; id += 6) {
               // Queue up next message to populate part of mobile device table
               Api.requestHelixMobDeviceConfigs(deviceId, id, Math.min((id + 6 - 1), mobileDeviceIndex - 1));
               SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredPinpads) {
            // Request pinpads eight at a time
            for (int id = 0; id < pinpadIndex; id += 8) {
                // Queue up next message to populate part of pinpad table
                Api.requestHelixPinpadIds(deviceId, id, Math.min((id + 8 - 1), pinpadIndex - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredZones) {
            // Request zone ID and status at same time
            for (int id = 0; id < zoneIndex; id+= 3) {
                // Queue up next message to populate part of zone table
                Api.requestHelixZoneConfigurations(deviceId, id, Math.min(id + 3 - 1, zoneIndex - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                Api.requestHelixZoneStatuses(deviceId, id, Math.min(id + 3 - 1, zoneIndex - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredSceneActions) {
            // Delete existing actions and get current
            resolver.delete(
                    Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId}
            );
            // Request actions six at a time
            for (int id = 0; id < sceneActionIndex; id += 6) {
                // Queue up next message to populate part of scene action table
                Api.requestHelixLocalSceneActions(
                        deviceId, id, Math.min((id + 6 - 1), sceneActionIndex - 1)
                );
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredSceneTriggers) {
            // Delete existing scene triggers and then get current
            resolver.delete(
                    Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId}
            );
            // Request triggers six at a time
            for (int id = 0; id < sceneTriggerIndex; id += 6) {
                // Queue up next message to populate part of scene trigger table
                Api.requestHelixLocalSceneTriggers(
                        deviceId, id, Math.min((id + 6 - 1), sceneTriggerIndex - 1)
                );
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredUsers) {
            // Request users three at a time
            for (int id = 0; id < userIndex; id += 3) {
                // Queue up next message to populate part of user table
                Api.requestHelixUser(deviceId, id, Math.min((id + 3 - 1), userIndex - 1));
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
        }
        if (futureRequestRequiredScenes) {
            // Delete scenes before requesting present ones
            resolver.delete(
                    Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId}
            );
            // Request scenes six at a time
            for (int id = 0; id < sceneIndex; id += 6) {
                // Queue up next message to populate part of local scene table
                Api.requestHelixLocalScenes(
                        deviceId, id, Math.min((id + 6 - 1), sceneIndex - 1)
                );
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            }
            // If scene list is empty, broadcast completed update
            if (sceneIndex <= 0) {
                Intent intent = new Intent("com.telvilix.SCENE_LOADING_COMPLETE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * This parses the panel status of a Helix gateway.
     */
    private static void processPanelStatus(Context context, String deviceId, JSONObject status) {

        // Get panel's status
        ContentValues values = new ContentValues();
        // Every column is written on each status message. A key missing from the message stores
        // false, 0 or "" in place of the previous value.
        values.put("ac_failure", status.optBoolean("acFailure"));
        values.put("alarm_panel_cover_tamper", status.optBoolean("alarmPanelCoverTamper"));
        values.put("alarm_panel_wall_tamper", status.optBoolean("alarmPanelWallTamper"));
        values.put("alarm_report_aborted", status.optBoolean("alarmReportAborted"));
        values.put("alarm_report_canceled", status.optBoolean("alarmReportCancel"));
        values.put("alarm_type", status.optString("alarmType"));
        values.put("alarm_type_memory", status.optString("alarmTypeMemory"));

        values.put("arming_level", status.optInt("armingLevel"));
        values.put("arming_no_delay", status.optBoolean("armingWithNoDelay"));
        values.put("arming_protest", status.optBoolean("armingProtest"));
        values.put("arming_silent", status.optBoolean("armingSilent"));
        values.put("battery_missing", status.optBoolean("missingBattery"));
        values.put("ble_enroll_enabled", status.optBoolean("btleEnrollModeEnabled"));
        values.put("bypassed_zones", status.optBoolean("bypassedZones"));
        values.put("chime_mode_enabled", status.optBoolean("chimeModeEnabled"));
        values.put("config_data_version", status.optInt("configurationDataVersion"));
        values.put("cs_comm_fail", status.optBoolean("csCommFail"));
        values.put("delay_timer", status.optInt("entryExitDelayTimer"));
        values.put("enroll_mode_active", status.optBoolean("enrollModeActive"));

        values.put("expansion_slot_1_trouble", status.optBoolean("expansionSlot1Trouble"));
        values.put("expansion_slot_2_trouble", status.optBoolean("expansionSlot2Trouble"));
        values.put("expansion_slot_3_trouble", status.optBoolean("expansionSlot3Trouble"));

        values.put("firmware_updating", status.optBoolean("firmwareUpdateInProgress"));
        values.put("helipad_trouble", status.optBoolean("helipadTrouble"));
        values.put("in_comm_delay", status.optBoolean("inCommunicatorDelay"));
        values.put("in_entry_delay", status.optBoolean("inEntryDelay"));
        values.put("in_exit_delay", status.optBoolean("inExitDelay"));
        values.put("local_security_app_device_trouble",
                status.optBoolean("localSecurityAppDeviceTrouble"));
        values.put("low_battery", status.optBoolean("lowBattery"));
        values.put("low_battery_zones", status.optBoolean("lowBatteryZones"));
        values.put("onboard_ethernet_trouble",
                status.optBoolean("onboardEthernetTrouble"));
        values.put("open_zones", status.optBoolean("openZones"));
        values.put("pinpad_trouble", status.optBoolean("pinPadTrouble"));
        values.put("receiver_jam", status.optBoolean("receiverJam"));
        values.put("server_comm_fail", status.optBoolean("serverCommFail"));
        values.put("siren_trouble", status.optBoolean("sirenTroubleCondition"));
        values.put("status_version", status.optInt("statusVersion"));
        values.put("supervisory_zones", status.optBoolean("supervisoryZones"));
        values.put("tamper_zones", status.optBoolean("tamperZones"));
        values.put("trouble_beeps_active", status.optBoolean("troubleBeepsActive"));
        values.put("trouble_zones", status.optBoolean("troubleZones"));
        ContentResolver resolver = context.getContentResolver();
        Uri deviceUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        // The row is addressed by the device id in the URI; when it is missing, the values are
        // inserted with the key added.
        int result = resolver.update(deviceUri, values, null, null);
        if (result == 0) {
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixesTable.CONTENT_URI, values);
        }
    }

    /**
     * Saves/updates wireless pinpad IDs based on response from panel.
     */
    private static void processPinpadIds(
            Context context, String deviceId, long index, JSONObject idInfo
    ) {
        // Same rules as processKeyFobIds, keyed by pin_pad_index. For example, 171 gives "AB", and
        // 2748 gives "ABC" padded to "0ABC"; an id of 0 is skipped.
        ContentValues values = new ContentValues();
        int id = idInfo.optInt("id");
        if (id == 0) {
            return;
        }
        String padId = Integer.toHexString(id).toUpperCase();
        if (padId.length() % 2 == 1) {
            padId = "0" + padId;
        }
        values.put("_id", padId);
        String vendorType = idInfo.optString("deviceType");
        values.put("pin_pad_type", vendorType);
        // Attempt to see if this already exists
        ContentResolver resolver = context.getContentResolver();
        int result = resolver.update(
                HelixPinpadsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND pin_pad_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        if (result == 0) {
            values.put("pin_pad_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixPinpadsTable.CONTENT_URI, values);
        }
    }

    /**
     * Update individual user configurations based on response from panel.
     */
    private static void processUserConfiguration(
            Context context, String deviceId, long index, JSONObject userInfo
    ) {
        // Usernames are stored lower-cased and trimmed; a missing or blank one ends the method
        // without writing.
        String userName = userInfo.optString("userName", "").toLowerCase().trim();
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        ContentValues values = new ContentValues();

        String niceName = userInfo.optString("displayName");
        if (!TextUtils.isEmpty(niceName)) {
            // The display name is split on single spaces. "Ann Lee" sets first "Ann" and last
            // "Lee", while "Ann Marie Lee" keeps "Ann" and "Marie" and drops "Lee". A single word
            // sets only first_name and leaves last_name as stored.
            String[] nameArray = niceName.split(" ");
            if (nameArray != null) {
                if (nameArray.length >= 1) {
                    values.put("first_name", nameArray[0]);
                }
                if (nameArray.length >= 2) {
                    values.put("last_name", nameArray[1]);
                }
            }
        }
        values.put("username", userName);

        // Stored one lower than the panel's number, so fob 1 becomes 0 and a missing value stores
        // -1.
        values.put("fob_id_fkey",
                userInfo.optInt("userFobNumber") - 1);

        // The named permissions map to arming levels in order: disarm to 1, stay to 2, night to 3
        // and away to 4.
        values.put("can_arm_level_1", userInfo.optBoolean("disarm"));
        values.put("can_arm_level_2", userInfo.optBoolean("stay"));
        values.put("can_arm_level_3", userInfo.optBoolean("night"));
        values.put("can_arm_level_4", userInfo.optBoolean("away"));

        values.put("can_arm_level_5", userInfo.optBoolean("level5"));
        values.put("can_arm_level_6", userInfo.optBoolean("level6"));
        values.put("can_arm_level_7", userInfo.optBoolean("level7"));
        values.put("can_arm_level_8", userInfo.optBoolean("level8"));

        values.put("can_bypass_zones", userInfo.optBoolean("bypassZones"));
        values.put("can_edit_user_creds",
                userInfo.optBoolean("editUserCredentials"));
        values.put("is_dealer", userInfo.optBoolean("dealer"));
        values.put("is_installer", userInfo.optBoolean("installer"));
        values.put("is_master", userInfo.optBoolean("master"));
        values.put("is_system", userInfo.optBoolean("systemTest"));
        // Update only: when no row exists for this device and user_number, the user is not added.
        context.getContentResolver().update(
                HelixUsersTable.CONTENT_URI,
                values,
                "device_id_fkey = ? AND user_number = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
    }

    /**
     * Saves/updates zone configurations based on response from panel.
     */
    private static void processZoneConfigurations(
            Context context, String deviceId, long index, JSONObject zoneInfo
    ) {
        // A negative index is ignored before any delete or write.
        if (index < 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // An id of 0, also the default for a missing "id", deletes the zone row at this index.
        int zoneId = zoneInfo.optInt("id", 0);
        if (zoneId == 0) {
            // Zone has been removed
            resolver.delete(
                    HelixZonesTable.CONTENT_URI,
                    "device_id_fkey = ? AND zone_index = ?",
                    new String[]{deviceId, String.valueOf(index)}
            );
            return;
        }
        ContentValues values = new ContentValues();
        values.put("active_level_0", zoneInfo.optBoolean("activeLevel0"));
        values.put("active_level_1", zoneInfo.optBoolean("activeLevel1"));
        values.put("active_level_2", zoneInfo.optBoolean("activeLevel2"));
        values.put("active_level_3", zoneInfo.optBoolean("activeLevel3"));
        values.put("active_level_4", zoneInfo.optBoolean("activeLevel4"));
        values.put("active_level_5", zoneInfo.optBoolean("activeLevel5"));
        values.put("active_level_6", zoneInfo.optBoolean("activeLevel6"));
        values.put("active_level_7", zoneInfo.optBoolean("activeLevel7"));
        values.put("alarm_report_delay_enabled", zoneInfo.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type", zoneInfo.optString("alarmType"));
        values.put("auto_bypass_enabled", zoneInfo.optBoolean("autoBypassEnabled"));
        values.put("bypass_allowed", zoneInfo.optBoolean("bypassAllowed"));
        values.put("chime_close", zoneInfo.optBoolean("chimeClose"));
        values.put("chime_open", zoneInfo.optBoolean("chimeOpen"));
        values.put("cross_zoning_enabled", zoneInfo.optBoolean("crossZoningEnabled"));
        values.put("device_type", zoneInfo.optString("deviceType"));
        values.put("entry_delay_type", zoneInfo.optString("entryDelayType"));
        values.put("fire_alarm_verify", zoneInfo.optBoolean("fireAlarmVerify"));
        values.put("follower_zone", zoneInfo.optBoolean("followerZone"));
        values.put("input_index", zoneInfo.optInt("inputIndex"));
        values.put("low_battery_detect_enabled",
                zoneInfo.optBoolean("lowBatteryDetectionEnabled"));
        values.put("report_code", zoneInfo.optInt("reportCode"));
        values.put("restoral_report_needed",
                zoneInfo.optBoolean("restoralReportNeeded"));
        values.put("siren_type", zoneInfo.optString("sirenType"));
        values.put("supervision_type", zoneInfo.optString("supervisionType"));
        values.put("swinger_bypass_threshold",
                zoneInfo.optInt("swingerBypassThreshold"));
        values.put("tamper_alarm", zoneInfo.optBoolean("tamperAlarm"));
        values.put("tamper_detection_enabled",
                zoneInfo.optBoolean("tamperDetectionEnabled"));
        values.put("zone_inactive", zoneInfo.optBoolean("zoneInactive"));
        String zoneName = zoneInfo.optString("zoneName");
        if (zoneName != null) {
            zoneName = zoneName.trim();
        }
        // A blank name is replaced with "Zone " plus a random UUID. A new UUID is drawn on every
        // message, so an unnamed zone gets a different name each time its configuration arrives.
        if (TextUtils.isEmpty(zoneName)) {
            zoneName = "Zone " + UUID.randomUUID().toString();
        }
        values.put("name", zoneName);
        values.put("zone_source", zoneInfo.optInt("zoneSource"));
        // The update leaves _id alone; only an inserted row takes the panel's zone id as _id, so a
        // changed id at an existing index keeps the old _id.
        int updatedRows = resolver.update(
                HelixZonesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
        if (updatedRows == 0) {
            // zone_index and the device key identify the row on later updates; _id holds the
            // panel's zone id.
            values.put("_id", zoneId);
            values.put("zone_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
    }

    /**
     * This updates the options of an existing zone.
     */
    private static void processZoneOptions(
            Context context, String deviceId, long index, JSONObject zoneInfo
    ) {
        // A negative index is ignored, as in processZoneConfigurations.
        if (index < 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // Only a subset of the configuration columns is rewritten, and no row is inserted, so
        // options affect only zones that are already configured.
        ContentValues values = new ContentValues();
        values.put("alarm_report_delay_enabled", zoneInfo.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type", zoneInfo.optString("alarmType"));
        values.put("bypass_allowed", zoneInfo.optBoolean("bypassAllowed"));
        values.put("chime_close", zoneInfo.optBoolean("chimeClose"));
        values.put("chime_open", zoneInfo.optBoolean("chimeOpen"));
        values.put("restoral_report_needed",
                zoneInfo.optBoolean("restoralReportNeeded"));
        values.put("siren_type", zoneInfo.optString("sirenType"));
        values.put("supervision_type", zoneInfo.optString("supervisionType"));
        resolver.update(
                HelixZonesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
    }

    /**
     * This processes zone status updates from the Helix panel.
     */
    private static void processZoneStatus(
            Context context, String deviceId, long index, JSONObject statusInfo
    ) {
        // A key missing from the message stores false or 0 in place of the previous value.
        ContentValues values = new ContentValues();
        values.put("alarm", statusInfo.optBoolean("alarm"));
        values.put("alarm_memory", statusInfo.optBoolean("alarmMemory"));
        values.put("bypassed", statusInfo.optBoolean("bypassed"));
        values.put("device_type_data",
                statusInfo.optInt("deviceTypeData"));
        // optString turns an object into its JSON text, and a missing "data" stores "{}".
        values.put("device_data", statusInfo.optString("data", "{}"));
        values.put("entry_delay", statusInfo.optBoolean("entryDelay"));
        values.put("general_trouble", statusInfo.optBoolean("generalTrouble"));
        values.put("low_battery_trouble",
                statusInfo.optBoolean("lowBatteryTrouble"));
        values.put("momentary_open", statusInfo.optBoolean("momentaryOpen"));
        values.put("nano_low_temp", statusInfo.optBoolean("nanoLowTemp"));
        values.put("open", statusInfo.optBoolean("open"));
        values.put("protesting", statusInfo.optBoolean("protesting"));
        values.put("sensor_eol_trouble",
                statusInfo.optBoolean("sensorEolTrouble"));
        values.put("sensor_malfunction_trouble",
                statusInfo.optBoolean("sensorMalfunctionTrouble"));
        values.put("seq_num_out_of_sync", statusInfo.optBoolean("seqNumOutOfSync"));
        values.put("signal_level", statusInfo.optInt("signalLevel"));
        values.put("supervisory_received",
                statusInfo.optBoolean("supervisoryRecevied"));
        values.put("supervisory_trouble",
                statusInfo.optBoolean("supervisoryTrouble"));
        values.put("tamper", statusInfo.optBoolean("tamper"));
        values.put("test_button", statusInfo.optBoolean("testButton"));
        ContentResolver resolver = context.getContentResolver();
        // Update only, matched on zone_index, and unlike the two zone configuration handlers there
        // is no negative-index check. Status for an index without a zone row changes nothing.
        resolver.update(
                HelixZonesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND zone_index = ?",
                new String[]{deviceId, String.valueOf(index)}
        );
    }

    /**
     * The class has no instances; every member is static.
     */
    private HelixPanel() {
    }
}
