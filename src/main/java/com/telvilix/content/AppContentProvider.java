/*
 * Exposes the app's local SQLite tables to content resolvers under one authority, mapping each URI
 * path to an integer code and each code to a table. Every table has a pair of codes: the
 * collection code, and that code plus one for a single row. insert, bulkInsert, update and delete
 * write through getSimpleTableName, while query reads through getQueryTableName, which swaps in a
 * join for device and device-name URIs. For single-row codes the caller's selection is replaced by
 * one built from the last path segment. Change notifications go through the resolver saved in
 * onCreate and are skipped for any URI whose text contains "no_notice".
 */
package com.telvilix.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

public class AppContentProvider extends ContentProvider {

    /* -- constants -- */

    // application content provider authority identifier
    static final String AUTHORITY = "com.telvilix.SYSTEM_CONTENT";

    // helix scene actions
    private static final int ACTIONS = 100;
    /**
     * Each group is spaced 100 apart so a collection code and its single-row code, for example
     * ACTIONS 100 and ACTION 101, never collide with the next group's 200 and 201.
     */
    private static final int ACTION = ACTIONS + 1;

    // dealer branding
    private static final int DEALER_BRANDS = ACTIONS + 100;
    private static final int DEALER_BRAND = DEALER_BRANDS + 1;

    // device info
    private static final int DEVICES = DEALER_BRANDS + 100;
    private static final int DEVICE = DEVICES + 1;

    // device naming information
    private static final int DEVICE_NAMES = DEVICES + 100;
    private static final int DEVICE_NAME = DEVICE_NAMES + 1;

    // device users
    private static final int DEVICE_USERS = DEVICE_NAMES + 100;
    private static final int DEVICE_USER = DEVICE_USERS + 1;

    // helixes
    private static final int HELIXES = DEVICE_USERS + 100;
    private static final int HELIX = HELIXES + 1;

    // helix key fobs
    private static final int HELIX_KEY_FOBS = HELIXES + 100;
    private static final int HELIX_KEY_FOB = HELIX_KEY_FOBS + 1;

    // helix mobile devices
    private static final int HELIX_MOB_DEVS = HELIX_KEY_FOBS + 100;
    private static final int HELIX_MOB_DEV = HELIX_MOB_DEVS + 1;

    // helix pin pads
    private static final int HELIX_PIN_PADS = HELIX_MOB_DEVS + 100;
    private static final int HELIX_PIN_PAD = HELIX_PIN_PADS + 1;

    // helix users
    private static final int HELIX_USERS = HELIX_PIN_PADS + 100;
    private static final int HELIX_USER = HELIX_USERS + 1;

    // helix zones
    private static final int HELIX_ZONES = HELIX_USERS + 100;
    private static final int HELIX_ZONE = HELIX_ZONES + 1;

    // user locations
    private static final int LOCATIONS = HELIX_ZONES + 100;
    private static final int LOCATION = LOCATIONS + 1;

    // lock event logs
    private static final int LOCK_EVENTS = LOCATIONS + 100;
    private static final int LOCK_EVENT = LOCK_EVENTS + 1;

    // helix scenes
    private static final int SCENES = LOCK_EVENTS + 100;
    private static final int SCENE = SCENES + 1;

    // helix scene triggers
    private static final int TRIGGERS = SCENES + 100;
    private static final int TRIGGER = TRIGGERS + 1;

    // app users
    private static final int USERS = TRIGGERS + 100;
    private static final int USER = USERS + 1;

    // Z-Wave devices
    private static final int ZWAVE_DEVICES = USERS + 100;
    private static final int ZWAVE_DEVICE = ZWAVE_DEVICES + 1;

    // Z-Wave device user codes
    private static final int ZWAVE_DEVICE_USER_CODES = ZWAVE_DEVICES + 100;
    private static final int ZWAVE_DEVICE_USER_CODE = ZWAVE_DEVICE_USER_CODES + 1;

    // Z-Wave multichannel endpoint information
    private static final int ZWAVE_MULTICHANNEL_INFOS = ZWAVE_DEVICE_USER_CODES + 100;
    /**
     * The chain ends at 1900 and 1901. These codes are used as case labels in several switches, so
     * any two must differ or those switches will not compile.
     */
    private static final int ZWAVE_MULTICHANNEL_INFO = ZWAVE_MULTICHANNEL_INFOS + 1;

    /* -- static properties -- */

    // URI match for this content provider
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /* -- instance properties -- */
    private DatabaseHelper mDbHelper;
    /**
     * This is the cached connection shared by every operation. getDatabase replaces it whenever it
     * is missing, closed or read-only.
     */
    private SQLiteDatabase mDb;
    /**
     * This is set in onCreate and used for notifyChange and setNotificationUri. Any write or query
     * reaches it only after onCreate has run.
     */
    private ContentResolver mResolver;

    /* -- static constructor -- */

    // define URI match pattern for each object type
    static {
        // UriMatcher treats "#" as a run of digits and "*" as any single segment. Several patterns
        // deliberately share one code, so different paths address the same table with the same
        // behaviour.
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/#", ACTION);
        // "no_notice" is not numeric, so the earlier "#" pattern does not claim it. The path
        // resolves to the whole actions table, with notifications suppressed.
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/no_notice", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "branding", DEALER_BRANDS);
        // For branding, the numeric and text forms both give DEALER_BRAND. The generated selection
        // then tests the segment against both _id and dealer_id, so "branding/12" matches row 12
        // or a dealer whose id is "12".
        sUriMatcher.addURI(AUTHORITY, "branding/#", DEALER_BRAND); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "branding/*", DEALER_BRAND); // non-numeric dealerId
        sUriMatcher.addURI(AUTHORITY, "devices", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/#", DEVICE); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "devices/*", DEVICE); // non-numeric deviceId
        sUriMatcher.addURI(AUTHORITY, "device_names", DEVICE_NAMES);
        sUriMatcher.addURI(AUTHORITY, "device_names/#", DEVICE_NAME); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "device_names/*", DEVICE_NAME); // non-numeric deviceId
        sUriMatcher.addURI(AUTHORITY, "device_users", DEVICE_USERS);
        sUriMatcher.addURI(AUTHORITY, "device_users/*", DEVICE_USER);
        // The literal "no_notice" child is added before the "#" and "*" children of "helixes".
        // UriMatcher tries children in the order added, so "helixes/no_notice" yields HELIXES
        // rather than being read by "*" as a device id. "helixes/no_notice/5" yields HELIX with
        // last segment "5".
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/#", HELIX); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/*", HELIX); // non-numeric deviceId
        sUriMatcher.addURI(AUTHORITY, "helixes", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/#", HELIX); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helixes/*", HELIX); // non-numeric deviceId
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs", HELIX_KEY_FOBS);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs/*", HELIX_KEY_FOB);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices", HELIX_MOB_DEVS);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices/*", HELIX_MOB_DEV);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads", HELIX_PIN_PADS);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads/*", HELIX_PIN_PAD);
        sUriMatcher.addURI(AUTHORITY, "helix_users", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/no_notice", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/*", HELIX_USER);
        sUriMatcher.addURI(AUTHORITY, "helix_zones", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/no_notice", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/#", HELIX_ZONE); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helix_zones/*", HELIX_ZONE); // non-numeric deviceId
        sUriMatcher.addURI(AUTHORITY, "locations", LOCATIONS);
        sUriMatcher.addURI(AUTHORITY, "locations/#", LOCATION); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs", LOCK_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs/#", LOCK_EVENT); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helix_scenes", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/#", SCENE); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/no_notice", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/#", TRIGGER); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/no_notice", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "zwave_devices", ZWAVE_DEVICES);
        // The category subpaths all map to the plain collection code. They select no rows by
        // themselves: the caller's selection passes through unchanged, and the path only changes
        // the URI that is notified or watched.
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/garage_doors", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/lights", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/locks", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/thermostats", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/no_notice", ZWAVE_DEVICES); // no notifications
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/#", ZWAVE_DEVICE); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "zwave_device_user_codes", ZWAVE_DEVICE_USER_CODES);
        sUriMatcher.addURI(AUTHORITY, "zwave_device_user_codes/#", ZWAVE_DEVICE_USER_CODE); // numeric rowId
        sUriMatcher.addURI(AUTHORITY, "zwave_multichannel_info", ZWAVE_MULTICHANNEL_INFOS);
        sUriMatcher.addURI(AUTHORITY, "zwave_multichannel_info/#", ZWAVE_MULTICHANNEL_INFO); // numeric rowId
    }

    /**
     * Inserts every ContentValues into the URI's table inside one transaction and returns how many
     * inserts gave a row id. A failed insert (-1) is not counted, and the loop goes on to the next
     * row.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = getDatabase();
        String tableName;
        int result = 0;
        // get table from uri
        tableName = getSimpleTableName(uri);
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long rowId = db.insert(tableName, null, value);
                if (rowId > -1) {
                    result++;
                }
            }
            // Marking success lets endTransaction commit. If anything in the loop throws, the
            // finally block ends the transaction unmarked, so none of the batch is kept.
            db.setTransactionSuccessful();
            if (shouldNotify(uri)) {
                // A single notification covers the whole batch instead of one per row.
                mResolver.notifyChange(uri, null);
            }
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Deletes rows from the URI's table and returns SQLiteDatabase.delete's count. For collection
     * codes the caller's selection is used as given; a null selection removes every row in the
     * table. For single-row codes the selection is rebuilt from the URI.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        // get target table
        String tableName = getSimpleTableName(uri);
        // make sure there's a table
        if (TextUtils.isEmpty(tableName))
            return 0;

        // Only single-row codes have cases here. Collection codes and anything unmatched skip the
        // switch, keeping the caller's selection and arguments.
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
            case HELIX_PIN_PAD:
            case LOCK_EVENT:
            case HELIX_USER:
            case TRIGGER:
            case HELIX_MOB_DEV:
            case SCENE:
            case ACTION:
            case USER:
            case HELIX_ZONE:
            case HELIX_KEY_FOB:
            case ZWAVE_DEVICE_USER_CODE:
            case ZWAVE_MULTICHANNEL_INFO:
            case DEVICE_USER:
                // handle object by rowId
                selection = "_id = ?";
                // The last path segment is bound as a parameter rather than concatenated, so
                // "users/9" gives "_id = ?" with argument "9".
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case DEVICE_NAME:
                // handle name by either rowId or deviceId
                selection = "_id = ? OR " + DeviceNamesTable.DEVICE_ID_FKEY + " = ?";
                // The same segment is bound twice so either a row id or a device id works.
                // "device_names/7" deletes the row whose _id is 7 or whose device_id_fkey is "7".
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE:
                // handle device by either rowId or deviceId
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEALER_BRAND:
                // handle brand by either rowId or dealerId
                selection = "_id = ? OR " + BrandingTable.DEALER_ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case HELIX:
                // handle helix by either rowId or deviceId
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
        }

        // perform delete
        int result = getDatabase().delete(tableName, selection, selectionArgs);

        // Unlike update, delete notifies even when no row was removed.
        if (shouldNotify(uri)) {
            mResolver.notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Lazily creates the helper and a writable connection, and returns the cached one on later
     * calls. It is synchronized because onCreate's background thread and provider calls can arrive
     * at the same time, and without it two helpers or connections could be created.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(getContext());
            // Any connection held before the helper existed is closed, so the cached connection
            // always comes from the current helper.
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }
        }
        // A read-only handle is replaced because insert, update and delete on it would fail.
        if (mDb == null || !mDb.isOpen() || mDb.isReadOnly()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        return mDb;
    }

    /**
     * Gives the FROM clause for query only. Writes use getSimpleTableName because SQLite cannot
     * insert, update or delete through a join.
     */
    private String getQueryTableName(Uri uri) {
        // handle complex deviceNames join selection
        switch (sUriMatcher.match(uri)) {
            case DEVICES:
            case DEVICE:
                // The aliases A to D here are the ones the default projections and single-row
                // selections in query refer to. These are inner joins, so a device lacking a name
                // row, or whose name row lacks a matching location or user, does not appear in
                // results.
                return "devices AS A INNER JOIN device_names AS B ON A.device_id"
                        + " = B." + DeviceNamesTable.DEVICE_ID_FKEY + " JOIN locations AS C ON B."
                        + DeviceNamesTable.LOCATION_ID_FKEY + " = C._id"
                        + " JOIN users AS D ON B." + DeviceNamesTable.USER_FKEY + " = D.user";

            case DEVICE_NAMES:
            case DEVICE_NAME:
                // Here the aliases are A for device_names, B for locations and C for users. The
                // projections for DEVICE_NAMES and DEVICE_NAME depend on exactly these letters.
                return "device_names AS A INNER JOIN locations AS B ON A."
                        + DeviceNamesTable.LOCATION_ID_FKEY + " = B._id JOIN users AS C ON A."
                        + DeviceNamesTable.USER_FKEY + " = C.user";
            default:
                return getSimpleTableName(uri);
        }
    }

    /**
     * Maps both codes of each pair to the same bare table name. Unmatched URIs (NO_MATCH) hit no
     * case and give null. insert, update, delete and query test the result with TextUtils.isEmpty
     * and then return null or 0.
     */
    @Nullable
    private String getSimpleTableName(Uri uri) {
        String tableName = null;
        // get table name
        switch (sUriMatcher.match(uri)) {
            case ACTIONS:
            case ACTION:
                tableName = "helix_scene_actions";
                break;

            case DEVICES:
            case DEVICE:
                tableName = "devices";
                break;

            case DEVICE_NAMES:
            case DEVICE_NAME:
                tableName = DeviceNamesTable.TABLE_NAME;
                break;

            case DEVICE_USERS:
            case DEVICE_USER:
                tableName = "device_users";
                break;

            case DEALER_BRANDS:
            case DEALER_BRAND:
                tableName = BrandingTable.TABLE_NAME;
                break;

            case HELIXES:
            case HELIX:
                tableName = "helixes";
                break;

            case HELIX_KEY_FOBS:
            case HELIX_KEY_FOB:
                tableName = "helix_key_fobs";
                break;

            case HELIX_MOB_DEVS:
            case HELIX_MOB_DEV:
                tableName = "helix_mobile_devices";
                break;

            case HELIX_PIN_PADS:
            case HELIX_PIN_PAD:
                tableName = "helix_pin_pads";
                break;

            case HELIX_USERS:
            case HELIX_USER:
                tableName = "helix_users";
                break;

            case HELIX_ZONES:
            case HELIX_ZONE:
                tableName = "helix_zones";
                break;

            case LOCATIONS:
            case LOCATION:
                tableName = "locations";
                break;

            case LOCK_EVENTS:
            case LOCK_EVENT:
                tableName = "lock_event_logs";
                break;

            case SCENES:
            case SCENE:
                tableName = "helix_scenes";
                break;

            case TRIGGERS:
            case TRIGGER:
                tableName = "helix_scene_triggers";
                break;

            case USERS:
            case USER:
                tableName = "users";
                break;

            case ZWAVE_DEVICES:
            case ZWAVE_DEVICE:
                tableName = "zwave_devices";
                break;

            case ZWAVE_DEVICE_USER_CODES:
            case ZWAVE_DEVICE_USER_CODE:
                tableName = "zwave_device_user_codes";
                break;

            case ZWAVE_MULTICHANNEL_INFOS:
            case ZWAVE_MULTICHANNEL_INFO:
                tableName = "zwave_multichannel_info";
                break;
        }
        // return table name
        return tableName;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Inserts one row and returns the caller's URI with the new row id appended; for example
     * "helix_scenes" plus id 15 gives "helix_scenes/15". Null or empty values, an unknown table,
     * or a failed insert return null without notifying.
     */
    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (values == null || values.size() == 0)
            return null;
        String tableName;

        // get table from uri
        tableName = getSimpleTableName(uri);

        // make sure there's a table
        if (TextUtils.isEmpty(tableName))
            return null;

        long rowId = getDatabase().insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure. A positive id is required before notifying
        // and building the result URI.
        if (rowId > 0) {
            if (shouldNotify(uri)) {
                mResolver.notifyChange(uri, null);
            }
            return ContentUris.withAppendedId(uri, rowId);
        }
        return null;
    }

    /**
     * Starts opening the database on a separate thread so onCreate returns without waiting for
     * disk work. Because getDatabase is synchronized, a call that arrives before that thread
     * finishes either waits for it or opens the database itself.
     */
    @Override
    public boolean onCreate() {
        // open the database on a non-UI thread
        new Thread() {
            @Override
            public void run() {
                getDatabase();
            }
        }.start();
        // keep content resolver
        mResolver = getContext().getContentResolver();
        return true;
    }

    /**
     * Returns a cursor over the bare table or the device joins. For single-row codes the caller's
     * selection is replaced, and for the joins a default projection is supplied when the caller
     * gives none. The cursor watches the URI unless it contains "no_notice".
     */
    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
            @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String tableName;
        // get sqlite table name or source from uri
        tableName = getQueryTableName(uri);

        // make sure there's a table
        if (TextUtils.isEmpty(tableName))
            return null;

        // Only single-row codes and the two join collection codes have cases. Other collection
        // URIs run with the caller's projection and selection as given.
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
            case HELIX_PIN_PAD:
            case LOCK_EVENT:
            case HELIX_USER:
            case TRIGGER:
            case HELIX_MOB_DEV:
            case SCENE:
            case ACTION:
            case USER:
            case HELIX_ZONE:
            case HELIX_KEY_FOB:
            case ZWAVE_DEVICE_USER_CODE:
            case ZWAVE_MULTICHANNEL_INFO:
            case DEVICE_USER:
                // handle object by rowId
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            // HELIX reads the bare helixes table, so its columns need no alias.
            case HELIX:
                // handle helix by either rowId or deviceId
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;

            // The columns are qualified with A because device_names and locations in the join also
            // have _id. An unqualified "_id" would be ambiguous to SQLite.
            case DEVICE:
                // handle join query by main rowId or deviceId
                selection = "A._id = ? OR A.device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // default projection mapping if none specified
                if (projection == null || projection.length == 0) {
                    // Each joined column is aliased back to a plain name, so cursors from this URI
                    // expose the same column names as the bare tables. The DEVICES case repeats
                    // this list, so the two must be changed together.
                    projection = new String[]{"A._id AS _id",
                            "A.consumer_tag AS consumer_tag",
                            "A.device_id AS device_id",
                            "B." + DeviceNamesTable.DEVICE_NAME + " AS "
                                    + DeviceNamesTable.DEVICE_NAME,
                            "A.auto_cfg AS auto_cfg",
                            "A.online AS online",
                            "B." + DeviceNamesTable.USER_FKEY + " AS " + DeviceNamesTable.USER_FKEY,
                            "B." + DeviceNamesTable.LOCATION_ID_FKEY + " AS "
                                    + DeviceNamesTable.LOCATION_ID_FKEY,
                            "C.location_name AS location_name",
                            "C.prime AS prime",
                            "A.mac AS mac",
                            "A.lcd_bottom AS lcd_bottom",
                            "A.lcd_top AS lcd_top",
                            "A.led_armed AS led_armed",
                            "A.led_bypass AS led_bypass",
                            "A.led_cancel AS led_cancel",
                            "A.led_chime AS led_chime",
                            "A.led_exit AS led_exit",
                            "A.led_fire AS led_fire",
                            "A.led_power AS led_power",
                            "A.led_ready AS led_ready",
                            "A.led_stay AS led_stay",
                            "A.led_trouble AS led_trouble"};
                }
                break;

            // The caller's selection goes straight into the four-table join. Any column that
            // exists in more than one table, such as _id, must be qualified with A, B, C or D.
            case DEVICES:
                // join query with the caller's selection
                // default projection mapping if none specified
                if (projection == null || projection.length == 0) {
                    projection = new String[]{"A._id AS _id",
                            "A.consumer_tag AS consumer_tag",
                            "A.device_id AS device_id",
                            "B." + DeviceNamesTable.DEVICE_NAME + " AS "
                                    + DeviceNamesTable.DEVICE_NAME,
                            "A.auto_cfg AS auto_cfg",
                            "A.online AS online",
                            "B." + DeviceNamesTable.USER_FKEY + " AS " + DeviceNamesTable.USER_FKEY,
                            "B." + DeviceNamesTable.LOCATION_ID_FKEY + " AS "
                                    + DeviceNamesTable.LOCATION_ID_FKEY,
                            "C.location_name AS location_name",
                            "C.prime AS prime",
                            "A.mac AS mac",
                            "A.lcd_bottom AS lcd_bottom",
                            "A.lcd_top AS lcd_top",
                            "A.led_armed AS led_armed",
                            "A.led_bypass AS led_bypass",
                            "A.led_cancel AS led_cancel",
                            "A.led_chime AS led_chime",
                            "A.led_exit AS led_exit",
                            "A.led_fire AS led_fire",
                            "A.led_power AS led_power",
                            "A.led_ready AS led_ready",
                            "A.led_stay AS led_stay",
                            "A.led_trouble AS led_trouble"};
                }
                break;

            // As with DEVICE, A is device_names and B is locations here, so _id must be qualified
            // to stay unambiguous.
            case DEVICE_NAME:
                // handle join query by main rowId or deviceId
                selection = "A._id = ? OR A." + DeviceNamesTable.DEVICE_ID_FKEY + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // default projection mapping if none specified
                if (projection == null || projection.length == 0) {
                    projection = new String[]{"A._id AS _id",
                            "A." + DeviceNamesTable.DEVICE_ID_FKEY + " AS "
                                    + DeviceNamesTable.DEVICE_ID_FKEY,
                            "A." + DeviceNamesTable.DEVICE_NAME + " AS "
                                    + DeviceNamesTable.DEVICE_NAME,
                            "A." + DeviceNamesTable.LOCATION_ID_FKEY + " AS "
                                    + DeviceNamesTable.LOCATION_ID_FKEY,
                            "A." + DeviceNamesTable.USER_FKEY + " AS " + DeviceNamesTable.USER_FKEY,
                            "B.location_name AS location_name",
                            "B.prime AS prime"};
                }
                break;

            case DEVICE_NAMES:
                // join query with the caller's selection
                // default projection mapping if none specified
                if (projection == null || projection.length == 0) {
                    projection = new String[]{"A._id AS _id",
                            "A." + DeviceNamesTable.DEVICE_ID_FKEY + " AS "
                                    + DeviceNamesTable.DEVICE_ID_FKEY,
                            "A." + DeviceNamesTable.DEVICE_NAME + " AS "
                                    + DeviceNamesTable.DEVICE_NAME,
                            "A." + DeviceNamesTable.LOCATION_ID_FKEY + " AS "
                                    + DeviceNamesTable.LOCATION_ID_FKEY,
                            "A." + DeviceNamesTable.USER_FKEY + " AS " + DeviceNamesTable.USER_FKEY,
                            "B.location_name AS location_name",
                            "B.prime AS prime"};
                }
                break;

            // Branding is not joined, so the unqualified _id and dealer_id columns are
            // unambiguous.
            case DEALER_BRAND:
                // handle brand by either rowId or dealerId
                selection = "_id = ? OR " + BrandingTable.DEALER_ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
        }

        // track current query parameters for crash log
        Crashlytics.setString("uri", uri.toString());
        if (!TextUtils.isEmpty(tableName)) {
            Crashlytics.setString("tableName", tableName);
        }
        // The query parameters are stored as crash-report keys before the query runs, so a crash
        // inside it reports the URI, table, projection and selection involved.
        if (projection != null) {
            Crashlytics.setString("projection", TextUtils.join(",", projection));
        }
        if (!TextUtils.isEmpty(selection)) {
            Crashlytics.setString("selection", selection);
        }
        if (selectionArgs != null) {
            Crashlytics.setString("selectionArgs", TextUtils.join(",", selectionArgs));
        }
        // perform query
        Cursor c = getDatabase().query(tableName, projection, selection, selectionArgs, null, null,
                sortOrder);
        // set notification for content
        if (shouldNotify(uri)) {
            // Attaches the cursor to the requested URI, so a later notifyChange on that URI from
            // insert, update, delete or bulkInsert tells its observers to reload.
            c.setNotificationUri(mResolver, uri);
        }
        // The keys are cleared only after the query returns, so they stay set if it throws.
        Crashlytics.setString("uri", null);
        Crashlytics.setString("tableName", null);
        Crashlytics.setString("projection", null);
        Crashlytics.setString("selection", null);
        Crashlytics.setString("selectionArgs", null);
        // return result set
        return c;
    }

    /**
     * Performs a substring test on the whole URI text, not a path-segment match. Any URI
     * containing "no_notice" anywhere, including inside an id segment, neither notifies nor sets a
     * notification URI.
     */
    private boolean shouldNotify(Uri uri) {
        return !uri.toString().contains("no_notice");
    }

    /**
     * Updates rows in the URI's table and returns SQLiteDatabase.update's count. Null or empty
     * values return 0 before any database work. Single-row codes get a selection built from the
     * URI, using the same rules as delete.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        if (values == null || values.size() == 0)
            return 0;
        String tableName;

        // get table from uri
        tableName = getSimpleTableName(uri);
        // make sure there's a table
        if (TextUtils.isEmpty(tableName))
            return 0;

        // This mirrors delete's selection rules. Collection codes keep the caller's selection, and
        // a null selection updates every row in the table.
        switch (sUriMatcher.match(uri)) {
            case LOCATION:
            case HELIX_PIN_PAD:
            case LOCK_EVENT:
            case HELIX_USER:
            case TRIGGER:
            case HELIX_MOB_DEV:
            case SCENE:
            case ACTION:
            case USER:
            case HELIX_ZONE:
            case HELIX_KEY_FOB:
            case ZWAVE_DEVICE_USER_CODE:
            case ZWAVE_MULTICHANNEL_INFO:
            case DEVICE_USER:
                // handle object by rowId
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case DEVICE_NAME:
                // handle name by either rowId or deviceId
                selection = "_id = ? OR " + DeviceNamesTable.DEVICE_ID_FKEY + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE:
                // handle device by either rowId or deviceId
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEALER_BRAND:
                // handle brand by either rowId or dealerId
                selection = "_id = ? OR " + BrandingTable.DEALER_ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case HELIX:
                // handle helix by either rowId or deviceId
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
        }

        // perform update and cache number of updated rows
        int result = getDatabase().update(tableName, values, selection, selectionArgs);
        // make sure we updated a row and the content notification criteria is met
        if (result > 0 && shouldNotify(uri)) {
            mResolver.notifyChange(uri, null);
        }
        // return row update result
        return result;
    }
}
