package com.telvilix.fragments.panels.helix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HelixZoneListFragmentTest {

    /** The open window's switch bypasses it and the panel is then ready; the smoke detector may not be bypassed. */
    @Test
    public void bypassesAnOpenZone() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_zones);
        Screens.expect(main, "Hallway Smoke");
        // The smoke detector's switch is disabled, so it cannot be bypassed.
        assertFalse(zoneSwitch(main, "Hallway Smoke").isEnabled());
        Screens.scrollTo(main, "Kitchen Window");
        // A row's text is the zone name and its status joined by a newline, which zoneSwitch()
        // relies on.
        Screens.expect(main, "Kitchen Window\nDoor/Window: Open");
        Finger.tap(zoneSwitch(main, "Kitchen Window"), "Active");
        Screens.expect(main, "Bypassed");
        assertTrue(CloudServer.state().helix(State.HELIX_ID).zones.get(4).status.optBoolean("bypassed"));
        Screens.nav(main, R.id.view_status);
        // With the only open zone bypassed, the status turns ready to arm.
        Screens.expect(main, "Ready to arm");
    }

    /** The rename dialog refuses an empty name; a new one goes to the panel and comes back. */
    @Test
    public void renamesAZone() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_zones);
        Finger.tap(main, "Back Door");
        Finger.popup("Rename zone");
        rename("  ");
        assertNull(CloudServer.state().lastCommand("setMfd", "zoneConfiguration"));
        Finger.tap(main, "Back Door");
        Finger.popup("Rename zone");
        rename("Patio Door");
        Screens.scrollTo(main, "Patio Door");
        Screens.expect(main, "Patio Door");
        Host.run(2500);
        assertEquals("Patio Door", CloudServer.state().helix(State.HELIX_ID).zones.get(2).config.optString("zoneName"));
        assertFalse(Finger.text(main.getWindow().getDecorView()).contains("Back Door"));
    }

    /** A door's chime on close goes to the panel's zone options; the menu turns all chimes off. */
    @Test
    public void setsTheChimes() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_zones);
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        Finger.tap(main, "Front Door");
        Finger.popup("Chime on close");
        // Zone 1 is the front door; the chime option goes into its config.
        assertTrue(Host.runUntil(() -> panel.zones.get(1).config.optBoolean("chimeClose"), 5000));
        Screens.menu(main, R.id.zone_chimes);
        assertEquals("Zone chimes turned off", ShadowToast.getTextOfLatestToast());
        // The menu item clears the panel's chimeModeEnabled flag.
        assertTrue(Host.runUntil(() -> !panel.status.optBoolean("chimeModeEnabled"), 5000));
    }

    /** In demo mode the switch bypasses, and a zone opened while armed for the night sets off the alarm. */
    @Test
    public void theDemoPanelBypassesAndTripsItsZones() {
        Activity main = Screens.demo();
        Screens.nav(main, R.id.view_zones);
        Screens.expect(main, "Back Door");
        Finger.tap(zoneSwitch(main, "Back Door"), "Active");
        Screens.expect(main, "Bypassed");
        Screens.nav(main, R.id.view_status);
        Finger.tap(main, "Arm Night");
        Screens.expect(main, "Armed Night");
        Screens.nav(main, R.id.view_zones);
        Finger.tap(main, "Front Door");
        // Demo mode offers a popup item that opens or closes the zone.
        Finger.popup("Open or close zone (demo)");
        Screens.expect(main, "Front Door\nDoor/Window: Open");
        Screens.nav(main, R.id.view_status);
        Screens.expect(main, "Intrusion Alarm");
    }

    /**
     * Returns the status view of the last visible row whose text starts with the zone's name and a
     * newline, so "Front Door" never matches "Front Door Lock". Returns null when no such row is
     * visible.
     */
    private static View zoneSwitch(Activity main, String zone) {
        View name = null;
        for (View row : rows(main)) {
            if (Finger.text(row).startsWith(zone + "\n")) {
                name = row.findViewById(R.id.status);
            }
        }
        return name;
    }

    /**
     * A RecyclerView's children are only the rows laid out now, not every item in the adapter.
     */
    private static View[] rows(Activity main) {
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.system_frame).findViewById(R.id.list);
        View[] rows = new View[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getChildAt(i);
        }
        return rows;
    }

    private static void rename(String name) {
        // The rename dialog is the most recent one; the text is set and OK is pressed, with no
        // typing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_box)).setText(name);
        Finger.press(AlertDialog.BUTTON_POSITIVE);
    }
}
