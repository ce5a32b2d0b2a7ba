package com.telvilix.content;

import android.net.Uri;

/**
 * Helix content provider device names table details.
 *
 * Stores the name a user gives a device and the location it belongs to. Each device has at most
 * one name per user.
 */
public interface DeviceNamesTable {

    /* -- object fields -- */

    // the object's unique identifier (the ROW_ID, not a deviceId)
    String ROW_ID = "_id";

    // the foreign key to the device this name is for
    String DEVICE_ID_FKEY = "device_id_fkey";

    // the foreign key to the location for the room/area this deviceName is for
    String LOCATION_ID_FKEY = "location_id_fkey";

    // the foreign key to the user for whom this device/location name is set
    String USER_FKEY = "user_fkey";

    // the name the user gives the device
    String DEVICE_NAME = "device_name";

    /* -- relative object constraints -- */

    /**
     * The table name supported in the local database.
     */
    String TABLE_NAME = "device_names";

    // the table's content URI
    Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/device_names");

    /**
     * The DDL to create the table.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ROW_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_ID_FKEY
            + " TEXT NOT NULL ON CONFLICT IGNORE, " + LOCATION_ID_FKEY
            + " INTEGER NOT NULL ON CONFLICT IGNORE, " + USER_FKEY
            + " TEXT NOT NULL NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " + DEVICE_NAME
            + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " + "FOREIGN KEY ("
            + USER_FKEY + ") REFERENCES users (user"
            + ") ON DELETE CASCADE, " + "FOREIGN KEY ("
            + DEVICE_ID_FKEY + ") REFERENCES devices ("
            + "device_id) ON DELETE CASCADE, " + "FOREIGN KEY ("
            + LOCATION_ID_FKEY + ") REFERENCES locations ("
            + "_id) ON DELETE CASCADE, " + "UNIQUE (" + DEVICE_ID_FKEY + ", "
            + USER_FKEY + ") ON CONFLICT IGNORE)";
}
