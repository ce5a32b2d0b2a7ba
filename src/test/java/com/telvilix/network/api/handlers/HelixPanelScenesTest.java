/*
 * Feeds sendMfd events for device dev-1 straight into HelixPanel.processEvent and reads the
 * resulting rows back through the app's content provider. panelSends wraps a payload list in the
 * event shape. rows() flattens one table's rows for that device into a single string, so each test
 * can assert a whole table at once. The tests cover how panel indexes become row ids, when the
 * scene-loading-complete broadcast fires, and which tables a change in highestUsedIndexes clears.
 */
package com.telvilix.network.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telvilix.content.AppContentProvider;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the Helix panel's scene answers land in the phone's tables. */
@RunWith(RobolectricTestRunner.class)
public class HelixPanelScenesTest {
    private Context mContext;

    @Before
    public void setUp() {
        // The provider is registered under its authority before any query runs. The device row is
        // the dev-1 that the queries in rows() match through device_id_fkey.
        Robolectric.setupContentProvider(AppContentProvider.class, "com.telvilix.SYSTEM_CONTENT");
        mContext = RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("device_id", "dev-1");
        mContext.getContentResolver().insert(DevicesTable.CONTENT_URI, device);
    }

    private void panelSends(String payload) throws JSONException {
        // org.json accepts unquoted keys and values, so the payloads are written without quotes.
        HelixPanel.processEvent(mContext, new JSONObject(
                "{deviceId: dev-1, data: {cmdrsp: sendMfd, payload: " + payload + "}}"));
    }

    /** The rows of uri for the panel: columns joined by "|", rows by ", ". */
    private String rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Rows are ordered by _id, which holds the panel index, so the output order is stable. A
        // table with no rows for the device gives an empty string.
        Cursor cursor = mContext.getContentResolver().query(uri, columns, "device_id_fkey = ?",
                new String[]{"dev-1"}, "_id");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return String.join(", ", rows);
    }

    @Test
    public void scenesTriggersAndActionsAreKeptByTheirPanelIndex() throws JSONException {
        // The first batch sends scenes 3 and 4, trigger 5 and action 7; action 8 is referenced but
        // never sent.
        panelSends("[{name: localScenes, items: [{index: 3, value: {name: Party, active: true, triggerIndexes: [5],"
                + " actionIndexes: [7, 8]}}, {index: 4, value: {name: Empty, triggerIndexes: []}}]},"
                + " {name: localSceneTriggers, items: [{index: 5, value: {sceneTriggerType: sysAcFail}}]},"
                + " {name: localSceneActions, items: [{index: 7, value: {sceneActionType: zwOn, data: {nodeId: 3}}}]}]");
        // The second batch rewrites scene 3 alone. The expected table still has one row per index,
        // and scene 4 is untouched.
        panelSends("[{name: localScenes, items: [{index: 3, value: {name: 'Late Party', active: false,"
                + " triggerIndexes: [5], actionIndexes: [7]}}]}]");

        // A missing active reads 0 and a missing actionIndexes reads []. A trigger sent with no
        // data is stored as {}.
        assertEquals("3|Late Party|0|[5]|[7], 4|Empty|0|[]|[]", rows(HelixScenesTable.CONTENT_URI,
                "_id", "scene_name", "active", "trigger_ids", "action_ids"));
        assertEquals("5|sysAcFail|{}", rows(HelixSceneTriggersTable.CONTENT_URI, "_id", "trigger_type", "trigger_data"));
        assertEquals("7|zwOn|{\"nodeId\":3}", rows(HelixSceneActionsTable.CONTENT_URI, "_id", "action_type", "action_data"));
    }

    @Test
    public void sceneLoadingCompletesTwoSecondsAfterTheLastBatch() throws JSONException {
        // Batches arrive at 0 and 1.5 s. At 3.4 s, 1.9 s after the second batch, nothing has
        // fired, although 2 s from the first has passed, so each batch restarts the timer. The
        // later idle then yields exactly one broadcast.
        final int[] completions = {0};
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions[0]++;
            }
        }, new IntentFilter("com.telvilix.SCENE_LOADING_COMPLETE"));

        panelSends("[{name: localScenes, items: [{index: 0, value: {name: A}}]}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        panelSends("[{name: localScenes, items: [{index: 1, value: {name: B}}]}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, completions[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, completions[0]);
    }

    @Test
    public void changedIndexesDropOnlyTheListsToReload() throws JSONException {
        // Only localSceneTriggerIndex varies, through %d; the other highest indexes stay the same
        // in every send.
        String indexes = "{name: highestUsedIndexes, value: {localSceneIndex: 1, localSceneActionIndex: 1,"
                + " localSceneTriggerIndex: %d, pinpadIndex: 0}}";
        String lists = "{name: localScenes, items: [{index: 0, value: {name: A, triggerIndexes: [0], actionIndexes: [0]}}]},"
                + " {name: localSceneTriggers, items: [{index: 0, value: {sceneTriggerType: sysAcFail}}]},"
                + " {name: localSceneActions, items: [{index: 0, value: {sceneActionType: zwAllOn}}]}";
        // Stores scene A, trigger sysAcFail and action zwAllOn along with the indexes.
        panelSends("[" + String.format(indexes, 1) + ", " + lists + "]");

        // Sending the same indexes again leaves the tables as they were.
        panelSends("[" + String.format(indexes, 1) + "]");
        assertEquals("A", rows(HelixScenesTable.CONTENT_URI, "scene_name"));
        assertEquals("sysAcFail", rows(HelixSceneTriggersTable.CONTENT_URI, "trigger_type"));

        // a new trigger: the triggers and the scenes that hold them are asked for again
        panelSends("[" + String.format(indexes, 2) + "]");
        assertEquals("", rows(HelixScenesTable.CONTENT_URI, "scene_name"));
        assertEquals("", rows(HelixSceneTriggersTable.CONTENT_URI, "trigger_type"));
        // The actions table keeps its row, since localSceneActionIndex did not change.
        assertEquals("zwAllOn", rows(HelixSceneActionsTable.CONTENT_URI, "action_type"));
    }
}
