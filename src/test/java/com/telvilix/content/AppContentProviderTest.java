/*
 * Exercises AppContentProvider directly through the ContentResolver that Robolectric sets up. The
 * devices query joins names, locations and users and drops devices that have no name row, and an
 * item URI can take a device id. The no-notice URI writes without a change notification, while the
 * plain URI sends one.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {
    /**
     * The test application's resolver, set again before each test.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority so that resolver calls with its URIs reach
        // it.
        Robolectric.setupContentProvider(AppContentProvider.class, AppContentProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds ContentValues from alternating key and value arguments, inserts them at uri and
     * returns the new row's URI.
     */
    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Pairs must come in twos: an odd count throws ArrayIndexOutOfBoundsException at the last
        // key, and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as a string, so 270 goes in as "270" and is read back below
            // with getInt.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return mResolver.insert(uri, values);
    }

    @Test
    public void devicesQueryJoinsNameLocationAndUserAndSkipsUnnamedDevices() {
        insert(UsersTable.CONTENT_URI, "user", "bob", "api_id", "u-1");
        // The name row links to the new location through this row id, taken from the returned URI.
        long home = ContentUris.parseId(insert(LocationsTable.CONTENT_URI, "location_name", "Cabin", "user_fkey", "bob"));
        insert(DevicesTable.CONTENT_URI, "device_id", "dev-1", "auto_cfg", 270, "online", 1);
        // This device gets no name row, so the join leaves it out.
        insert(DevicesTable.CONTENT_URI, "device_id", "dev-2", "auto_cfg", 9);
        insert(DeviceNamesTable.CONTENT_URI, "device_id_fkey", "dev-1", "location_id_fkey", home,
                "user_fkey", "bob", "device_name", "Front panel");

        // The selection's column carries a table prefix, so it depends on how the provider names
        // the joined tables; only dev-1 matches, because dev-2 has no name row.
        try (Cursor all = mResolver.query(DevicesTable.CONTENT_URI, null, "B.user_fkey = ?", new String[]{"bob"}, null)) {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("dev-1", all.getString(all.getColumnIndex("device_id")));
            assertEquals("Front panel", all.getString(all.getColumnIndex("device_name")));
            assertEquals("Cabin", all.getString(all.getColumnIndex("location_name")));
            assertEquals(270, all.getInt(all.getColumnIndex("auto_cfg")));
        }
        // an item URI finds the device by its device id as well as its row id
        try (Cursor one = mResolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "dev-1"), null, null, null, null)) {
            assertEquals(1, one.getCount());
        }
        // An item URI for the unnamed device finds nothing, the same as the list query.
        try (Cursor unnamed = mResolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "dev-2"), null, null, null, null)) {
            assertEquals(0, unnamed.getCount());
        }
    }

    @Test
    public void noNoticeUriWritesWithoutChangeNotice() {
        insert(DevicesTable.CONTENT_URI, "device_id", "dev-1");
        insert(HelixesTable.CONTENT_URI, "device_id_fkey", "dev-1");
        // The baseline is taken after the inserts, so their notices are not counted.
        int notices = shadowOf(mResolver).getNotifiedUris().size();

        ContentValues values = new ContentValues();
        values.put("arming_level", 4);
        // Exactly one row is updated, and the count of notified URIs must not change.
        assertEquals(1, mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI_NO_NOTICE, "dev-1"), values, null, null));
        assertEquals(notices, shadowOf(mResolver).getNotifiedUris().size());
        try (Cursor helix = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "dev-1"), null, null, null, null)) {
            assertTrue(helix.moveToFirst());
            assertEquals(4, helix.getInt(helix.getColumnIndex("arming_level")));
        }

        values.put("arming_level", 1);
        // The plain URI with a selection sends exactly one notice.
        mResolver.update(HelixesTable.CONTENT_URI, values, "device_id_fkey = ?", new String[]{"dev-1"});
        assertEquals(notices + 1, shadowOf(mResolver).getNotifiedUris().size());
        // get(notices) is the first notice added after the baseline, and it must name the plain
        // table URI, not the no-notice one.
        assertFalse(shadowOf(mResolver).getNotifiedUris().get(notices).uri.toString().contains("no_notice"));
    }
}
