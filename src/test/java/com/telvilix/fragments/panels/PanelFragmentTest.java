/*
 * Tests how PanelFragment picks a screen for a device. The first test writes an auto_cfg value the
 * code does not handle and expects newInstance to throw. It also asks for a row id with no device
 * behind it and expects the unsupported screen. The second test opens each system in turn from the
 * systems list and checks that its own screen's texts show.
 */
package com.telvilix.fragments.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.content.DevicesTable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PanelFragmentTest {

    /** A type auto_cfg doesn't name is refused; a device that isn't there gets the unsupported screen. */
    @Test
    public void anUnknownPanelTypeIsRefused() {
        Activity main = Screens.demo();
        ContentValues values = new ContentValues();
        // The value is written to one device through the content resolver, so the next query reads
        // it back from the first row.
        values.put("auto_cfg", 0x10F);
        main.getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "bc61be21-9b27-4b2d-8d96-277e050ff8d7"), values, null, null);
        Cursor device = main.getContentResolver().query(DevicesTable.CONTENT_URI, null, null, null, null);
        assertTrue(device.moveToFirst());
        long row = device.getLong(device.getColumnIndex("_id"));
        device.close();
        try {
            // The call must throw; reaching fail() means the type was accepted.
            PanelFragment.newInstance(main, row);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unhandled panel type: 15", e.getMessage());
        }
        // The row after the only device's row has no device, which gives the unsupported screen
        // and no exception.
        assertTrue(PanelFragment.newInstance(main, row + 1) instanceof UnsupportedPanelFragment);
    }

    /** Each system opens the screen of its panel type, as auto_cfg names it. */
    @Test
    public void eachPanelTypeGetsItsOwnScreen() {
        Activity main = Screens.open("Home");
        Screens.expect(main, "Disarmed", "Arm Stay", "Arm Away", "Arm Night");
        // Each row starts with a system's name, followed by texts its screen must show; shows()
        // gets the whole row, so the name must show too.
        String[][] systems = {
                {"Shop", "READY TO ARM", "Stay", "Away", "Disarm", "C", "D"},
                {"Office", "READY TO ARM", "Stay", "Away", "<", ">"},
                {"Barn", "READY TO ARM", "Armed", "Ready", "Bypass", "Chime", "Exit"},
                {"Studio", "READY TO ARM", "*", "#"},
                {"Dock", "DISARMED READY TO ARM", "Arm"},
                {"Cabin", "This system is not supported by this app."}};
        for (String[] system : systems) {
            // Back leads to the systems list before the next system is picked.
            main.onBackPressed();
            Host.run(500);
            Screens.pick(main, system[0]);
            assertTrue(Host.describe(main), Screens.shows(main, system));
            assertFalse(Finger.text(main.getWindow().getDecorView()).contains("Arm Stay"));
        }
    }
}
