/*
 * Checks that assigning a system to another location in Manage Systems moves it there: the owner
 * adds a location, assigns a system to it, then opens that location from the drawer.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ManageSystemsFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    @Test
    public void aSystemAssignedToAnotherLocationOpensThere() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        Finger.drawerHeader(main);
        Finger.drawer(main, R.id.add_location);
        // Adds the Workshop location through the drawer's dialog.
        Finger.answer("Workshop");

        Finger.drawer(main, R.id.manage_systems);
        Activity screen = Host.next(main);
        View list = screen.findViewById(R.id.list);
        assertTrue(Host.runUntil(() -> Finger.find(list, "Shop") != null, 3000));
        Finger.tap(list, "Shop");
        // the system's own location is not offered
        assertEquals("Assign to Workshop\n", Finger.popupEntries());
        Finger.popup("Assign to Workshop");
        // contentEquals compares the row's CharSequence text with the new location name.
        assertTrue(Host.runUntil(() ->
                "Workshop".contentEquals(((TextView) Finger.row(list, "Shop").findViewById(R.id.system_location)).getText()), 3000));

        // Returns to the main screen so its drawer can be used.
        screen.finish();
        Finger.drawerHeader(main);
        // Opening location_0 must bring Shop up as the title, so that entry leads to the location
        // the system was moved to.
        Finger.drawer(main, R.id.location_0);
        assertTrue(Host.runUntil(() -> "Shop".equals(((MainActivity) main).getSupportActionBar().getTitle()), 10000));
    }
}
