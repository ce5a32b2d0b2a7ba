/*
 * Applies a device status event. The online flag is written to the device's row. When the device
 * is online and also has a row in the panels table, a fresh panel status is requested from the
 * API.
 */
package com.telvilix.network.api.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.api.Api;

import org.json.JSONObject;

public class Status {

    private Status() {}

    public static void processEvent(Context context, JSONObject event) {

        String device_id = event.optString("deviceId");
        JSONObject status = event.optJSONObject("status");

        if (! TextUtils.isEmpty(device_id) && status != null) {

            // A status with no online field counts as offline, and that false is still written.
            boolean isOnline = status.optBoolean("online", false);

            ContentValues values = new ContentValues();
            values.put("online", isOnline);

            ContentResolver resolver = context.getContentResolver();
            Uri u = Uri.withAppendedPath(DevicesTable.CONTENT_URI, device_id);
            resolver.update(u, values, null, null);

            if (isOnline) {

                // The query only checks whether a panel row exists for this device. The returned
                // column is never read.
                Cursor c = resolver.query(HelixesTable.CONTENT_URI, new String[]{"device_id_fkey"}, "device_id_fkey = ?", new String[] {device_id}, null);
                if (c != null) {
                    // An offline device, or a device with no panel row, triggers no status
                    // request.
                    if (c.getCount() > 0) {
                        Api.requestHelixPanelStatus(device_id);
                    }
                    c.close();
                }
            }
        }
    }
}
