/*
 * Copies a keypad event for one device into that device's row in the devices content provider. The
 * two LCD text lines are copied when present, and a lights list becomes ten LED flags. Only keys
 * present in data are written, so absent fields keep their stored values. The update addresses the
 * row by appending the device id to the table URI.
 */
package com.telvilix.network.api.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyPad {

    private KeyPad() {}

    public static void processEvent(Context context, JSONObject event) {

        String deviceId = event.optString("deviceId");
        JSONObject data = event.optJSONObject("data");

        // Events with no deviceId or no data object are dropped without any write.
        if (!TextUtils.isEmpty(deviceId) && data != null) {

            ContentValues values = new ContentValues();
            if (data.has("line1")) {
                values.put("lcd_top", data.optString("line1"));
            }
            if (data.has("line2")) {
                values.put("lcd_bottom", data.optString("line2"));
            }
            if (data.has("lights")) {

                // Every LED is set false first so that the list stands for the full set of lit
                // lights. For example, lights ["ready","power"] stores led_ready and led_power as
                // true and the other eight as false.
                values.put("led_armed", false);
                values.put("led_bypass", false);
                values.put("led_cancel", false);
                values.put("led_chime", false);
                values.put("led_exit", false);
                values.put("led_fire", false);
                values.put("led_power", false);
                values.put("led_ready", false);
                values.put("led_stay", false);
                values.put("led_trouble", false);

                // If lights is present but is not an array, optJSONArray gives null and all ten
                // LEDs are written as false.
                JSONArray lights = data.optJSONArray("lights");
                if (lights != null) {
                    for (int i = 0; i < lights.length(); i++) {
                        String light = lights.optString(i);
                        // Empty or unknown names are skipped. A repeated name just sets the same
                        // flag again.
                        if (!TextUtils.isEmpty(light)) {
                            if (light.equals("armed")) {
                                values.put("led_armed", true);
                            }
                            else if (light.equals("ready")) {
                                values.put("led_ready", true);
                            }
                            else if (light.equals("chime")) {
                                values.put("led_chime", true);
                            }
                            else if (light.equals("power")) {
                                values.put("led_power", true);
                            }
                            else if (light.equals("stay")) {
                                values.put("led_stay", true);
                            }
                            else if (light.equals("exit")) {
                                values.put("led_exit", true);
                            }
                            else if (light.equals("bypass")) {
                                values.put("led_bypass", true);
                            }
                            else if (light.equals("cancel")) {
                                values.put("led_cancel", true);
                            }
                            else if (light.equals("fire")) {
                                values.put("led_fire", true);
                            }
                            else if (light.equals("trouble")) {
                                values.put("led_trouble", true);
                            }
                        }
                    }
                }
            }

            // values is empty only when data has none of line1, line2 or lights, and then no
            // update is issued.
            if (values.keySet().size() > 0) {
                ContentResolver resolver = context.getContentResolver();
                // The device id is a path segment of the URI, so no selection is passed.
                Uri u = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
                resolver.update(u, values, null, null);
            }
        }
    }
}
