/*
 * Creates, configures and migrates the app's local SQLite database through the SQLiteOpenHelper
 * callbacks. The database holds user accounts, locations, devices, device status, Z-Wave nodes,
 * scenes and branding. On every open, onConfigure turns on foreign keys and case-insensitive LIKE.
 * A new install gets the whole current schema from onCreate, while an older file goes through
 * onUpgrade, which walks a fall-through chain of one-step migrations from the stored version up to
 * 14. The steps share one instance flag: the users rebuild sets it so that later steps skip adding
 * columns the rebuilt table already has. Most tables hang off devices or users through ON DELETE
 * CASCADE foreign keys, and many constraints use ON CONFLICT IGNORE so that a duplicate or
 * incomplete row is dropped rather than raising an error.
 */
package com.telvilix.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Package-private, so only code in com.telvilix.content can open the database through it. The
 * framework calls onConfigure on each open, then onCreate for a missing file or onUpgrade when the
 * stored version is below DATABASE_VERSION. Both paths must end at the same schema, because a
 * fresh install never runs any upgrade step. The single instance field carries state between
 * upgrade steps within one onUpgrade call and starts false for each new helper.
 */
class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper keeps this file in the app's database directory. Changing the name opens a
     * separate, empty database through onCreate rather than migrating the old one.
     */
    private static final String DATABASE_NAME = "content.db";

    // Database version. This must be incremented when the schema is changed.
    private static final int DATABASE_VERSION = 14;

    // Set once the 'users' table has been rebuilt, so later upgrades skip adding its columns
    private boolean mUserTableRebuilt;


    /**
     * Only records the name, version and cursor factory. SQLiteOpenHelper does not open the file
     * until a database is first requested, and that request is what triggers onConfigure and then
     * onCreate or onUpgrade.
     */
    DatabaseHelper(Context context)
    {
        // The null factory selects the standard cursors, and DATABASE_VERSION is the value the
        // stored schema version is compared against.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        // Foreign keys must be enabled to support ON DELETE CASCADE for relational table entries
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        // Makes LIKE ignore ASCII letter case. The self-joins in upgradeFrom3to4 rely on this so
        // that 'Bob' LIKE 'bob' pairs up spellings of a name that differ only in case.
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");
    }


    /**
     * Builds the whole version 14 schema in one pass. users is keyed by a case-insensitive unique
     * user name, which locations and device_names reference. Every helix, zwave, scene and lock
     * log table references devices(device_id) with ON DELETE CASCADE, so deleting a device row
     * deletes their rows too. NOT NULL ON CONFLICT IGNORE makes SQLite skip a row that lacks a
     * required value instead of failing. UNIQUE ON CONFLICT IGNORE keeps the first row of a
     * duplicate pair, so a second 'Home' location for one user is dropped. device_users uses
     * REPLACE instead, so a repeated device and user pair overwrites the older row.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        /* Use "CREATE IF NOT EXISTS" to assure onCreate() will never crash if the DB is
         * not properly initialized on device */

        // Contains information of all user accounts that have logged in to the app
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE " +
                "ON CONFLICT IGNORE, api_id TEXT UNIQUE ON CONFLICT IGNORE, first_name TEXT " +
                "COLLATE NOCASE, last_name TEXT COLLATE NOCASE, email TEXT, last_login TEXT, " +
                "user_type INTEGER DEFAULT 0, parent_id TEXT, cell_phone TEXT, prime_phone TEXT, " +
                "second_phone TEXT, street_number TEXT COLLATE NOCASE, " +
                "addr_line_1 TEXT COLLATE NOCASE, addr_line_2 TEXT COLLATE NOCASE, " +
                "city TEXT COLLATE NOCASE, state TEXT COLLATE NOCASE, " +
                "zip_code TEXT COLLATE NOCASE, updated INTEGER DEFAULT 1)");

        // Contains all locations for each user
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, prime INTEGER DEFAULT 0, location_name TEXT NOT NULL " +
                "ON CONFLICT IGNORE DEFAULT 'Home' COLLATE NOCASE, user_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE COLLATE NOCASE, FOREIGN KEY (user_fkey) REFERENCES users " +
                "(user) ON DELETE CASCADE, UNIQUE (location_name, user_fkey) ON CONFLICT IGNORE)");

        // Contains known devices and their status
        db.execSQL("CREATE TABLE IF NOT EXISTS devices (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE " +
                "ON CONFLICT IGNORE, auto_cfg INTEGER DEFAULT 0, consumer_tag TEXT, " +
                "online INTEGER DEFAULT 0, suspended INTEGER DEFAULT 0, mac TEXT, " +
                "lcd_top TEXT, lcd_bottom TEXT, led_armed INTEGER DEFAULT 0, " +
                "led_bypass INTEGER DEFAULT 0, led_chime INTEGER DEFAULT 0, " +
                "led_cancel INTEGER DEFAULT 0, led_exit INTEGER DEFAULT 0, " +
                "led_fire INTEGER DEFAULT 0, led_power INTEGER DEFAULT 0, " +
                "led_ready INTEGER DEFAULT 0, led_stay INTEGER DEFAULT 0, " +
                "led_trouble INTEGER DEFAULT 0)");

        // Contains device names per user and location
        db.execSQL("CREATE TABLE IF NOT EXISTS device_names (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "location_id_fkey INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "user_fkey TEXT NOT NULL NOT NULL ON CONFLICT IGNORE " +
                "COLLATE NOCASE, device_name TEXT NOT NULL ON CONFLICT IGNORE " +
                "COLLATE NOCASE, FOREIGN KEY (user_fkey) REFERENCES users " +
                "(user) ON DELETE CASCADE, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, FOREIGN KEY (location_id_fkey) REFERENCES " +
                "locations (_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, user_fkey) " +
                "ON CONFLICT IGNORE)");

        // Relational table for device and users
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY (user_id_fkey) " +
                "REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");

        // Contains all Helix-related information that cannot be stored in the 'devices' table
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE " +
                "ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery " +
                "INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail " +
                "INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble " +
                "INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble " +
                "INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, " +
                "alarm_type TEXT, alarm_type_memory TEXT, firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper " +
                "INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
                "open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, " +
                "tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, " +
                "enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, siren_trouble INTEGER DEFAULT 0, " +
                "trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, " +
                "ble_enroll_enabled INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, " +
                "helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, " +
                "alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, " +
                "receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, " +
                "config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, " +
                "highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, " +
                "highest_index_scene_action INTEGER DEFAULT 0, " +
                "highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev " +
                "INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, " +
                "highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name " +
                "INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, " +
                "longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) " +
                "ON DELETE CASCADE)");

        // Relational table for Helix mobile devices
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices (mob_dev_index INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, _id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "mob_dev_name TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (mob_dev_index, device_id_fkey) " +
                "ON CONFLICT IGNORE)");

        // Relational table for Helix key fobs
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs (fob_index INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, fob_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, " +
                "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");

        // Relational table for Helix pinpads
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads (pin_pad_index INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, pin_pad_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (pin_pad_index, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        // Relational table for Helix user mappings; associates API user IDs with per-device
        // user information such as names, usernames, user numbers, access rights and
        // arming levels
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT, first_name TEXT, last_name TEXT, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) " +
                "ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users " +
                "(api_id) ON DELETE CASCADE, UNIQUE (user_number, device_id_fkey) " +
                "ON CONFLICT IGNORE)");

        // Relational table for Helix zones
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "active_level_0 INTEGER DEFAULT 0, active_level_1 INTEGER DEFAULT 0, " +
                "active_level_2 INTEGER DEFAULT 0, active_level_3 INTEGER DEFAULT 0, " +
                "active_level_4 INTEGER DEFAULT 0, active_level_5 INTEGER DEFAULT 0, " +
                "active_level_6 INTEGER DEFAULT 0, active_level_7 INTEGER DEFAULT 0, " +
                "alarm INTEGER DEFAULT 0, alarm_memory INTEGER DEFAULT 0, " +
                "alarm_report_delay_enabled INTEGER DEFAULT 0, alarm_type TEXT, " +
                "auto_bypass_enabled INTEGER DEFAULT 0, bypass_allowed INTEGER DEFAULT 1, " +
                "bypassed INTEGER DEFAULT 0, chime_close INTEGER DEFAULT 0, " +
                "chime_open INTEGER DEFAULT 0, cross_zoning_enabled INTEGER DEFAULT 0, " +
                "desired_bypassed INTEGER DEFAULT -1, device_type TEXT, " +
                "device_type_data INTEGER DEFAULT 0, device_data TEXT DEFAULT '{}', " +
                "entry_delay INTEGER DEFAULT 0, entry_delay_type TEXT, fire_alarm_verify " +
                "INTEGER DEFAULT 0, follower_zone INTEGER DEFAULT 0, general_trouble " +
                "INTEGER DEFAULT 0, input_index INTEGER DEFAULT 0, low_battery_detect_enabled " +
                "INTEGER DEFAULT 1, low_battery_trouble INTEGER DEFAULT 0, " +
                "momentary_open INTEGER DEFAULT 0, name TEXT COLLATE NOCASE, nano_low_temp " +
                "INTEGER DEFAULT 0, open INTEGER DEFAULT 0, protesting INTEGER DEFAULT 0, " +
                "report_code INTEGER DEFAULT 0, restoral_report_needed INTEGER DEFAULT 0, " +
                "sensor_eol_trouble INTEGER DEFAULT 0, sensor_malfunction_trouble " +
                "INTEGER DEFAULT 0, supervisory_trouble INTEGER DEFAULT 0, seq_num_out_of_sync " +
                "INTEGER DEFAULT 0, siren_type TEXT, supervision_type TEXT, signal_level " +
                "INTEGER DEFAULT 0, supervisory_received INTEGER DEFAULT 0, " +
                "swinger_bypass_threshold INTEGER DEFAULT 0, tamper INTEGER DEFAULT 0, " +
                "tamper_alarm INTEGER DEFAULT 0, tamper_detection_enabled INTEGER DEFAULT 1, " +
                "test_button INTEGER DEFAULT 0, zone_inactive INTEGER DEFAULT 0, " +
                "zone_source INTEGER DEFAULT 0, zone_index INTEGER, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (zone_index, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        // Relational table for white-label branding information
        db.execSQL("CREATE TABLE IF NOT EXISTS branding (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, dealer_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE " +
                "ON CONFLICT IGNORE, short_name TEXT, long_name TEXT, phone TEXT, " +
                "contact_name TEXT, contact_email TEXT, support_url TEXT, " +
                "enabled INTEGER DEFAULT 0, splash_enabled INTEGER DEFAULT 0, " +
                "splash_bg TEXT, image_splash INTEGER DEFAULT 0, image_url TEXT, " +
                "logo_border TEXT, logo_url TEXT, keypad_logo_enabled INTEGER DEFAULT 0)");

        /*
         * Z-Wave-related tables/relational tables
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices (_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "friendly_name TEXT COLLATE NOCASE, basic_type TEXT, generic_type TEXT, " +
                "specific_type TEXT, state_data TEXT, desired_state_data TEXT, " +
                "static_state_data TEXT, command_data TEXT, error_data TEXT, FOREIGN KEY " +
                "(device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
        // Each user code row points at one Z-Wave node through the pair (zwave_node_id_fkey,
        // device_id_fkey), which matches the UNIQUE (_id, device_id_fkey) of zwave_devices.
        // Deleting either the node or its device removes the codes. Only one row per node, device
        // and user_id is kept, so a repeated slot is ignored.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_device_user_codes " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id INTEGER NOT NULL ON CONFLICT IGNORE, user_code TEXT, " +
                "user_status TEXT NOT NULL ON CONFLICT IGNORE, FOREIGN KEY " +
                "(device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey) REFERENCES zwave_devices " +
                "(_id, device_id_fkey) ON DELETE CASCADE, UNIQUE (zwave_node_id_fkey, " +
                "device_id_fkey, user_id) ON CONFLICT IGNORE)");
        // Holds per-channel data for a Z-Wave node, keyed like its parent node plus
        // channel_number, which is 1 when not given. The same statement appears in
        // upgradeFrom13to14, so the two copies must be changed together.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info " +
                "(_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, channel_number INTEGER NOT NULL DEFAULT 1, " +
                "friendly_name TEXT COLLATE NOCASE, generic_type TEXT, specific_type TEXT, " +
                "state_data TEXT, desired_state_data TEXT, static_state_data TEXT, " +
                "command_data TEXT, error_data TEXT, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY " +
                "(_id, device_id_fkey) REFERENCES zwave_devices " +
                "(_id, device_id_fkey) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey, " +
                "channel_number) ON CONFLICT IGNORE)");
        // Lock history is deduplicated on node, device, timestamp text and record_number, so
        // loading the same record twice leaves one row. timestamp_sort is a separate integer
        // column that defaults to 0 beside the text timestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_event_logs (_id INTEGER " +
                "PRIMARY KEY AUTOINCREMENT, record_number INTEGER NOT NULL ON " +
                "CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, timestamp TEXT " +
                "NOT NULL ON CONFLICT IGNORE, event_desc TEXT NOT NULL ON CONFLICT " +
                "IGNORE, timestamp_sort INTEGER DEFAULT 0, user_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY " +
                "(zwave_node_id_fkey, device_id_fkey) REFERENCES zwave_devices " +
                "(_id, device_id_fkey) ON DELETE CASCADE, UNIQUE (zwave_node_id_fkey, " +
                "device_id_fkey, timestamp, record_number) ON CONFLICT IGNORE)");

        /*
         * Scene controller-related tables/relational tables
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "scene_name TEXT NOT NULL ON CONFLICT IGNORE, active INTEGER DEFAULT 0, " +
                "desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', " +
                "trigger_ids TEXT DEFAULT '[]', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE " +
                "(device_id_fkey, _id) ON CONFLICT IGNORE)");
        // Actions are rows keyed by (_id, device_id_fkey). helix_scenes only holds action_ids and
        // trigger_ids as text defaulting to '[]', with no foreign key to this table or the trigger
        // table, so deleting a scene row leaves its action and trigger rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");
        // Same shape as helix_scene_actions, with trigger_type and trigger_data. trigger_data
        // defaults to '{}', so a row inserted without data still holds a non-null value.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "trigger_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");
    }


    /**
     * The framework runs this inside one transaction, so an exception from any step undoes the
     * whole upgrade and the stored version stays at its old value. upgradeFrom3to4 is called first
     * for every stored version, so the case merge and lowercasing also run when moving from 12 or
     * 13. For a stored version of 1, 2 or 3 it runs once more inside the chain, and for version 1
     * its first run comes before upgradeFrom1to2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrade from version 3 to version 4 always
        upgradeFrom3to4(db);

        // Control enters at the stored version and, with no break anywhere, falls through every
        // later step. A stored version of 11 runs upgradeFrom11to12, upgradeFrom12to13 and
        // upgradeFrom13to14 in that order. A stored version of 8 runs six steps, starting with
        // upgradeFrom8to9.
        switch(oldVersion)
        {   // Assure subsequent version upgrades are completed if the corresponding case
            // evaluates successfully
            case 1:
                // Each step assumes the schema the previous one left. A new step therefore belongs
                // after case 13, under a case for the version it starts from, not between existing
                // cases.
                upgradeFrom1to2(db);
            case 2:
                upgradeFrom2to3(db);
            case 3:
                upgradeFrom3to4(db);
            case 4:
                upgradeFrom4to5(db);
            case 5:
                upgradeFrom5to6(db);
            case 6:
                upgradeFrom6to7(db);
            case 7:
                upgradeFrom7to8(db);
            case 8:
                // Must stay ahead of upgradeFrom9to10 and upgradeFrom10to11 in this chain, because
                // it sets mUserTableRebuilt, which both of them check.
                upgradeFrom8to9(db);
            case 9:
                upgradeFrom9to10(db);
            case 10:
                upgradeFrom10to11(db);
            case 11:
                upgradeFrom11to12(db);
            case 12:
                upgradeFrom12to13(db);
            case 13:
                // Last step; its target of 14 matches DATABASE_VERSION.
                upgradeFrom13to14(db);
        }
    }


    /*
     * Incremental upgrade methods
     */
    private void upgradeFrom10to11(SQLiteDatabase db)
    {
        // Add new column 'device_data' to store serialized JSON data for zone devices
        db.execSQL("ALTER TABLE helix_zones ADD COLUMN device_data TEXT DEFAULT '{}'");
        // Add new column 'mac' to store device MAC addresses
        db.execSQL("ALTER TABLE devices ADD COLUMN mac TEXT");

        // Add new columns to users to store address information
        if (!mUserTableRebuilt)
        {
            // Reached only while the flag is false, which within one onUpgrade pass means the
            // stored version was 9 or 10. For older stores, upgradeFrom8to9 already rebuilt users
            // with city, state, zip_code and updated, and ALTER TABLE fails on a column that
            // already exists.
            db.execSQL("ALTER TABLE users ADD COLUMN city TEXT COLLATE NOCASE");
            db.execSQL("ALTER TABLE users ADD COLUMN state TEXT COLLATE NOCASE");
            db.execSQL("ALTER TABLE users ADD COLUMN zip_code TEXT COLLATE NOCASE");
            db.execSQL("ALTER TABLE users ADD COLUMN updated INTEGER DEFAULT 1");
        }

        // Rebuild device_users
        db.execSQL("DROP TABLE device_users");
        // device_users is dropped and recreated rather than altered, so every row it held is
        // discarded. The DROP has no IF EXISTS, so the table must already be present, as
        // upgradeFrom8to9 leaves it for stores that pass through that step.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY (user_id_fkey) " +
                "REFERENCES users (api_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, user_id_fkey) " +
                "ON CONFLICT REPLACE)");

        // Rebuild helix_users
        db.execSQL("DROP TABLE helix_users");
        // helix_users is rebuilt empty here and again in upgradeFrom11to12, so a stored version of
        // 10 or below goes through both rebuilds. With UNIQUE (user_number, device_id_fkey) and a
        // default user_number of -1, two rows inserted for the same device without a user_number
        // collide, and the second is silently ignored.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT, first_name TEXT, last_name TEXT, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) " +
                "ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users " +
                "(api_id) ON DELETE CASCADE, UNIQUE (user_number, device_id_fkey) " +
                "ON CONFLICT IGNORE)");
    }


    /**
     * Drops and recreates helix_users and helix_key_fobs with the same definitions onCreate uses,
     * discarding their rows. Neither table is the parent of any foreign key here, so the drops
     * remove no rows elsewhere.
     */
    private void upgradeFrom11to12(SQLiteDatabase db)
    {
        // Rebuild helix_users
        db.execSQL("DROP TABLE helix_users");
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT, first_name TEXT, last_name TEXT, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) " +
                "ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users " +
                "(api_id) ON DELETE CASCADE, UNIQUE (user_number, device_id_fkey) " +
                "ON CONFLICT IGNORE)");

        // Rebuild helix_key_fobs
        db.execSQL("DROP TABLE helix_key_fobs");
        // Key fobs are unique both by (_id, device) and by (fob_index, device). A row that clashes
        // on either pair is ignored, so one fob cannot take two indexes on a device and one index
        // cannot hold two fobs.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs (fob_index INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, fob_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) " +
                "ON CONFLICT IGNORE, UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");
    }


    /**
     * Reached only through the chain, for stored versions 12 and below; fresh installs get the
     * column from onCreate.
     */
    private void upgradeFrom12to13(SQLiteDatabase db)
    {
        // Helix pinpad data
        db.execSQL("ALTER TABLE helixes ADD COLUMN highest_index_pinpad INTEGER DEFAULT 0");
    }


    /**
     * IF NOT EXISTS makes this a no-op when the table is already there. The new table starts
     * empty, so no data is copied.
     */
    private void upgradeFrom13to14(SQLiteDatabase db)
    {
        // Z-Wave multichannel information
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info " +
                "(_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, channel_number INTEGER NOT NULL DEFAULT 1, " +
                "friendly_name TEXT COLLATE NOCASE, generic_type TEXT, specific_type TEXT, " +
                "state_data TEXT, desired_state_data TEXT, static_state_data TEXT, " +
                "command_data TEXT, error_data TEXT, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY " +
                "(_id, device_id_fkey) REFERENCES zwave_devices " +
                "(_id, device_id_fkey) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey, " +
                "channel_number) ON CONFLICT IGNORE)");
    }


    /**
     * No default is given, so existing Z-Wave rows read NULL for desired_state_data until it is
     * written.
     */
    private void upgradeFrom1to2(SQLiteDatabase db)
    {
        // Add new column to Z-Wave device data for desired (target) state
        db.execSQL("ALTER TABLE zwave_devices ADD COLUMN desired_state_data TEXT");
    }


    /**
     * Existing zones get -1, the same default onCreate declares, so old and new zone rows start
     * alike.
     */
    private void upgradeFrom2to3(SQLiteDatabase db)
    {
        // Add new column to helix_zones for zone desired (target) state
        db.execSQL("ALTER TABLE helix_zones ADD COLUMN desired_bypassed INTEGER DEFAULT -1");
    }


    /**
     * Merges user names that differ only in letter case across users, locations and device_names.
     * First each table deletes its mixed-case spellings that clash with another spelling, then
     * every remaining name in the three tables is lowercased.
     */
    private void upgradeFrom3to4(SQLiteDatabase db)
    {
        // Enforcement is switched off for the deletes and updates and switched back on in the
        // finally block, whichever way the updates end.
        db.execSQL("PRAGMA foreign_keys = 'OFF'");

        // The self-join pairs each name with every LIKE-equal spelling and keeps A.user when it
        // differs from B.user and is not B.user lowercased. With rows 'Bob' and 'bob', only 'Bob'
        // qualifies and is deleted, so 'bob' stays. With 'Bob' and 'BOB' and no all-lowercase row,
        // both qualify and both are deleted.
        Cursor userCursor = db.query( "users AS A LEFT JOIN users AS B ON A.user LIKE B.user",
                new String[] {"DISTINCT A.user AS user"}, "A.user != B.user AND LOWER (B.user) != A.user",
                null, null, null, null );
        if (userCursor != null)
        {   // Delete users that duplicate another user apart from letter case
            String where;

            // moveToFirst returns false on an empty result, so nothing is deleted when no case
            // clashes exist.
            if (userCursor.moveToFirst())
            {
                do {
                    where = "user = ?";
                    // Deletes every row with exactly that spelling. DISTINCT in the query means
                    // each spelling is deleted once, even when it clashes with several others.
                    db.delete("users", where,  new String[]{ userCursor.getString( userCursor.getColumnIndex( "user" ) ) });

                } while (userCursor.moveToNext());
            }
            userCursor.close();
        }

        // The same rule applied to locations.user_fkey. Every location row whose owner spelling
        // clashes is deleted, not just one, because the delete matches on user_fkey.
        Cursor locCursor = db.query( "locations AS A LEFT JOIN locations AS B ON A.user_fkey LIKE B.user_fkey",
                new String[] {"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey",
                null, null, null, null );
        if (locCursor != null)
        {
            String where;

            if (locCursor.moveToFirst())
            {
                do {
                    where = "user_fkey = ?";
                    db.delete("locations", where,  new String[]{ locCursor.getString( locCursor.getColumnIndex( "user_fkey" ) ) });

                } while (locCursor.moveToNext());
            }
            locCursor.close();
        }

        // The same pass over device_names.user_fkey, deleting all device name rows under a
        // clashing spelling.
        Cursor devCursor = db.query( "device_names AS A LEFT JOIN device_names AS B ON A.user_fkey LIKE B.user_fkey",
                new String[] {"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey",
                null, null, null, null );
        if (devCursor != null)
        {
            String where;

            if (devCursor.moveToFirst())
            {
                do {
                    where = "user_fkey = ?";
                    db.delete("device_names", where,  new String[]{ devCursor.getString( devCursor.getColumnIndex( "user_fkey" ) ) });

                } while (devCursor.moveToNext());
            }
            devCursor.close();
        }

        // Convert all user name columns to lowercase in tables
        try
        {
            // device_names and locations are lowercased before users. An exception from any of the
            // three is caught and dropped, so the statements after it in this try are skipped, but
            // the upgrade chain carries on.
            db.execSQL("UPDATE device_names SET user_fkey = LOWER(user_fkey)");
            db.execSQL("UPDATE locations SET user_fkey = LOWER(user_fkey)");
            db.execSQL("UPDATE users SET user = LOWER(user)");
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Runs even when an update threw, so enforcement is back on before the next upgrade
            // step.
            db.execSQL("PRAGMA foreign_keys = 'ON'");
        }
    }


    /**
     * Creates the three scene tables with IF NOT EXISTS. upgradeFrom5to6 follows next in the chain
     * and drops and recreates all three, so for a stored version of 4 the tables made here are
     * replaced straight away.
     */
    private void upgradeFrom4to5(SQLiteDatabase db)
    {
        // Highest Z-Wave name index
        db.execSQL("ALTER TABLE helixes ADD COLUMN highest_index_zwave_name INTEGER DEFAULT 0");

        // Create scene tables
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "scene_name TEXT NOT NULL ON CONFLICT IGNORE, active INTEGER DEFAULT 0, " +
                "desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', " +
                "trigger_ids TEXT DEFAULT '[]', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE " +
                "(device_id_fkey, _id) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "trigger_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");
    }


    /**
     * Drops the scene tables without IF EXISTS, so they must already exist, as upgradeFrom4to5
     * leaves them for stores from version 4 or below. Any scenes stored before are lost, and the
     * tables restart empty.
     */
    private void upgradeFrom5to6(SQLiteDatabase db)
    {
        // Update helix_scenes format
        db.execSQL("DROP TABLE helix_scenes");
        db.execSQL("DROP TABLE helix_scene_actions");
        db.execSQL("DROP TABLE helix_scene_triggers");

        // Rebuild scene tables
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (_id INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "scene_name TEXT NOT NULL ON CONFLICT IGNORE, active INTEGER DEFAULT 0, " +
                "desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', " +
                "trigger_ids TEXT DEFAULT '[]', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE " +
                "(device_id_fkey, _id) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "trigger_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        // Add new columns to Helixes
        db.execSQL("ALTER TABLE helixes ADD COLUMN zone_alarm INTEGER DEFAULT 0");

        // Z-Wave static device data
        db.execSQL("ALTER TABLE zwave_devices ADD COLUMN static_state_data TEXT");
    }


    /**
     * Existing helixes rows read 0 for latitude and longitude until values are written.
     */
    private void upgradeFrom6to7(SQLiteDatabase db)
    {
        // Location service data
        db.execSQL("ALTER TABLE helixes ADD COLUMN latitude REAL DEFAULT 0");
        db.execSQL("ALTER TABLE helixes ADD COLUMN longitude REAL DEFAULT 0");
    }


    /**
     * Existing helixes rows read 0 for timezone_offset until a value is stored.
     */
    private void upgradeFrom7to8(SQLiteDatabase db)
    {
        // Timezone data
        db.execSQL("ALTER TABLE helixes ADD COLUMN timezone_offset INTEGER DEFAULT 0");
    }


    /**
     * Adds firmware_updating, then rebuilds users so its user column gets the case-insensitive
     * UNIQUE constraint. The steps run in order: names are gathered and normalized, locations and
     * device_names are copied out, users is dropped and recreated, and the names and copied rows
     * go back in. Finally the Helix tables that first appear at this version are created.
     */
    private void upgradeFrom8to9(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE helixes ADD COLUMN firmware_updating INTEGER DEFAULT 0");

        // Verify all user accounts are consolidated to lowercase
        HashSet<String> userNames = new HashSet<>();
        // Reads every user name. Null or empty names are skipped, and the rest are trimmed and
        // lowercased, so the set holds one entry per name regardless of case or surrounding
        // spaces: 'Bob ' and 'bob' both become 'bob' and yield one user. A name made only of
        // spaces passes the empty check and becomes ''.
        Cursor cursor = db.query("users", new String[]{"_id", "user"}, null, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    String user = cursor.getString(cursor.getColumnIndex("user"));
                    if (!TextUtils.isEmpty(user))
                    {
                        user = user.trim().toLowerCase();
                        userNames.add(user);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Rows that the drop below removes through ON DELETE CASCADE are kept and put back
        ArrayList<ContentValues> locationRows = readRows(db, "locations");
        // Both snapshots are taken before the drop so that their full rows, including _id, can be
        // reinserted later. Keeping the _id values means device_names rows still point at the same
        // location _id values.
        ArrayList<ContentValues> deviceNameRows = readRows(db, "device_names");

        // Rebuild users table due to change to unique 'user' constraint
        db.execSQL("PRAGMA foreign_keys = 'OFF'");
        // No IF EXISTS, so the users table must exist. The drop discards every column except the
        // names saved in the set above.
        db.execSQL("DROP TABLE users");
        // Recreated with every column of the version 14 users table, which is why the later steps
        // that add users columns check mUserTableRebuilt.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE " +
                "ON CONFLICT IGNORE, api_id TEXT UNIQUE ON CONFLICT IGNORE, first_name TEXT " +
                "COLLATE NOCASE, last_name TEXT COLLATE NOCASE, email TEXT, last_login TEXT, " +
                "user_type INTEGER DEFAULT 0, parent_id TEXT, cell_phone TEXT, prime_phone TEXT, " +
                "second_phone TEXT, street_number TEXT COLLATE NOCASE, " +
                "addr_line_1 TEXT COLLATE NOCASE, addr_line_2 TEXT COLLATE NOCASE, " +
                "city TEXT COLLATE NOCASE, state TEXT COLLATE NOCASE, " +
                "zip_code TEXT COLLATE NOCASE, updated INTEGER DEFAULT 1)");
        // Set right after the create, so upgradeFrom9to10 and upgradeFrom10to11, which run later
        // in the same chain, skip their ALTERs on users.
        mUserTableRebuilt = true;

        // Only the user column is restored. api_id, names, email, phones and addresses of the old
        // rows start out null, and updated takes its default of 1. One ContentValues is reused and
        // cleared after each insert.
        ContentValues values = new ContentValues();
        for (String userName : userNames)
        {
            values.put("user", userName);
            // Insert order follows HashSet iteration, which is unspecified, so the new
            // AUTOINCREMENT _id values need not match the old ones.
            db.insert("users", null, values);
            values.clear();
        }

        // Restore the location and device name rows now that their users exist again
        for (ContentValues row : locationRows)
        {
            // Locations go back before device_names because device_names.location_id_fkey
            // references locations(_id). If an insert hits a constraint error,
            // SQLiteDatabase.insert returns -1 instead of throwing, so one bad row does not stop
            // the rest.
            db.insert("locations", null, row);
        }
        for (ContentValues row : deviceNameRows)
        {
            db.insert("device_names", null, row);
        }


        // Some additional new Helix tables
        db.execSQL("PRAGMA foreign_keys = 'ON'");

        // Contains all Helix mobile devices
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices (mob_dev_index INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, _id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "mob_dev_name TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (mob_dev_index, device_id_fkey) " +
                "ON CONFLICT IGNORE)");

        // Contains all Helix pinpads
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads (pin_pad_index INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, pin_pad_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (pin_pad_index, " +
                "device_id_fkey) ON CONFLICT IGNORE)");

        // Contains all Helix key fobs
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs (fob_index INTEGER NOT NULL " +
                "ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, fob_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) " +
                "ON CONFLICT IGNORE, UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");

        // Contains all Helix user mappings; associates API user IDs with per-device
        // user information such as names, usernames, user numbers and access rights
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT, first_name TEXT, last_name TEXT, device_id_fkey TEXT NOT NULL " +
                "ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) " +
                "ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users " +
                "(api_id) ON DELETE CASCADE, UNIQUE (user_number, device_id_fkey) " +
                "ON CONFLICT IGNORE)");

        // Relational table for device and users
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (_id TEXT PRIMARY KEY " +
                "NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY (user_id_fkey) " +
                "REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");
    }


    /**
     * Adds the phone and address columns only when users was not rebuilt earlier in this pass. For
     * a stored version of 9 the flag is false and all six columns are added; for 8 or below the
     * early return skips them.
     */
    private void upgradeFrom9to10(SQLiteDatabase db)
    {
        if (mUserTableRebuilt)
        {   // Rebuilt table already contains these columns
            return;
        }

        // Add new columns to users to store addresses, phone information
        db.execSQL("ALTER TABLE users ADD COLUMN cell_phone TEXT");
        db.execSQL("ALTER TABLE users ADD COLUMN prime_phone TEXT");
        db.execSQL("ALTER TABLE users ADD COLUMN second_phone TEXT");
        db.execSQL("ALTER TABLE users ADD COLUMN street_number TEXT COLLATE NOCASE");
        db.execSQL("ALTER TABLE users ADD COLUMN addr_line_1 TEXT COLLATE NOCASE");
        db.execSQL("ALTER TABLE users ADD COLUMN addr_line_2 TEXT COLLATE NOCASE");
    }


    /**
     * Copies every row of the table into memory, one ContentValues per row, for upgradeFrom8to9 to
     * reinsert later. An empty table or a null cursor gives an empty list.
     */
    private static ArrayList<ContentValues> readRows(SQLiteDatabase db, String table)
    {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // A null projection selects all columns, so the snapshot follows whatever columns the
        // table has at the time of the call.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        if (cursor != null)
        {
            // A new cursor sits before the first row, so moveToNext alone visits every row, and
            // the loop body never runs on an empty result.
            while (cursor.moveToNext())
            {
                ContentValues row = new ContentValues();
                // Stores each column under its own name, so the row can be passed straight back to
                // insert on the same table.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
            cursor.close();
        }
        return rows;
    }
}
