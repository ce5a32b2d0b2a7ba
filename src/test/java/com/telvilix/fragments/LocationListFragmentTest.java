/*
 * Takes the demo's location manager through adding, making prime, renaming and deleting a
 * location. It then checks through the provider that the deleted location's system moved to the
 * prime location. Which location is prime decides what the long-press menu offers.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.RadioButton;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.DevicesTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LocationListFragmentTest {

    @Before
    public void setUp() {
        // Each test starts from Host.boot(), not Host.fresh(), before entering the demo.
        Host.boot();
    }

    @Test
    public void locationsAreAddedMadePrimeRenamedAndDeleted() {
        Activity main = Host.demo();
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Connect+ Demo Panel"), 5000));
        Finger.drawerHeader(main);
        Finger.drawer(main, R.id.manage_locations);
        Activity screen = Host.next(main);
        View list = screen.findViewById(R.id.list);

        assertTrue(Host.runUntil(() -> screen.findViewById(R.id.add_location).isShown(), 3000));
        screen.findViewById(R.id.add_location).performClick();
        // The padded name is found as Cabin, and the exact-match query at the end shows that it is
        // stored without the spaces.
        Finger.answer(" Cabin ");
        assertTrue(Host.runUntil(() -> Finger.find(list, "Cabin") != null, 3000));
        // Adding a location leaves the prime one unchanged.
        assertTrue(prime(list, "Home"));

        Finger.tap(list, "Cabin");
        // Tapping a row makes that location prime and sets the current location name.
        assertTrue(Host.runUntil(() -> prime(list, "Cabin"), 3000));
        assertFalse(prime(list, "Home"));
        assertEquals("Cabin", MainActivity.sCurrentLocationName);

        // the prime location cannot be deleted
        Finger.hold(list, "Cabin");
        // The prime location is offered only a rename.
        assertEquals("Rename location\n", Finger.popupEntries());
        Finger.hold(list, "Home");
        Finger.popup("Rename location");
        Finger.answer("Casa");
        assertTrue(Host.runUntil(() -> Finger.find(list, "Casa") != null, 3000));

        Finger.hold(list, "Casa");
        Finger.popup("Delete location");
        assertTrue(Host.runUntil(() -> Finger.find(list, "Casa") == null, 3000));
        // the demo panel moved to the prime location
        Cursor systems = screen.getContentResolver().query(DevicesTable.CONTENT_URI, null, "C.location_name = ?",
                new String[] {"Cabin"}, null);
        // One device row must name Cabin, the only location left.
        assertEquals(1, systems.getCount());
        systems.close();
    }

    /**
     * True when the row's prime radio button is checked.
     */
    private static boolean prime(View list, String location) {
        return ((RadioButton) Finger.row(list, location).findViewById(R.id.prime)).isChecked();
    }
}
