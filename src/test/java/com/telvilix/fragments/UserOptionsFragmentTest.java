/*
 * Checks the user options screen of a Helix panel. A PIN is checked for length and availability
 * before the save is enabled, and the save sends the PIN, arming rights and fob to CloudServer or,
 * in the demo, to the local helix users table. The helper waits for the key fobs before opening
 * the screen, and validate waits for either result of the check.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.ManageUserActivityTest;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UserOptionsFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    private static Activity userOptions(Activity users, String name, String system) {
        // Opens the named user's screen; the fob wait follows.
        Activity manage = ManageUserActivityTest.manage(users, name);
        // the panel's key fobs have come (the picker needs them to show the user's fob)
        assertTrue(Host.runUntil(() -> {
            Cursor fobs = manage.getContentResolver().query(HelixKeyFobsTable.CONTENT_URI, null, null, null, null);
            boolean some = fobs.getCount() > 0;
            fobs.close();
            return some;
        }, 10000));
        // Taps the User Options entry in the named system's row.
        Finger.tap(Finger.row(manage.findViewById(R.id.list), system), "User Options");
        Activity options = Host.next(manage);
        // Gives the options screen time to load the user's values.
        Host.run(500);
        return options;
    }

    /** Types the PIN and validates it; returns the PIN box's error, null when the PIN is free. */
    private static CharSequence validate(Activity options, String pin) {
        Finger.type(options, R.id.user_pin, pin);
        options.findViewById(R.id.validate_pin).performClick();
        // Stops once the save button turns on or the box shows an error; the result is ignored, so
        // after a timeout the error read below is whatever the box shows then.
        Host.runUntil(() -> options.findViewById(R.id.options_save).isEnabled()
                || ((TextView) options.findViewById(R.id.user_pin)).getError() != null, 5000);
        return ((TextView) options.findViewById(R.id.user_pin)).getError();
    }

    @Test
    public void theOwnerChecksANewPinAndSavesAHelixUsersOptions() {
        Activity options = userOptions(ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!"), "Tomas Garcia", "Home");
        // The current PIN fills the box once it has loaded.
        assertTrue(Host.runUntil(() -> "2345".equals(((TextView) options.findViewById(R.id.user_pin)).getText().toString()), 5000));
        // The fob picker shows fob 2 for this user.
        assertTrue(Host.describe(options).contains("2 ("));

        // A three-digit PIN fails on length.
        assertEquals(options.getString(R.string.error_pin_length), validate(options, "123"));
        // Rosa's PIN
        assertEquals(options.getString(R.string.error_pin_not_available), validate(options, "1234"));
        assertFalse(options.findViewById(R.id.options_save).isEnabled());
        // A free PIN clears the error and enables the save.
        assertEquals(null, validate(options, "9876"));
        assertTrue(options.findViewById(R.id.options_save).isEnabled());

        // Turns arm away off for the user while night stays on.
        options.findViewById(R.id.can_arm_away).performClick();
        options.findViewById(R.id.options_save).performClick();
        HelixPanelState.PanelUser tomas = CloudServer.state().helix(State.HELIX_ID).userFor(State.TOMAS_ID);
        // The fields of the fetched panel user are read once the save has reached CloudServer.
        assertTrue(Host.runUntil(() -> "9876".equals(tomas.pin), 5000));
        assertFalse(tomas.away);
        assertTrue(tomas.night);
        // The fob chosen earlier is kept.
        assertEquals(2, tomas.fobNumber);
        // The screen closes after a successful save.
        assertTrue(Host.runUntil(options::isFinishing, 8000));
    }

    @Test
    public void theDemoChecksThePinAndSavesTheOptionsLocally() {
        Activity options = userOptions(ManageUserActivityTest.accountUsers("johndoe", null), "Jack Doe",
                "Connect+ Demo Panel");
        // John's PIN
        assertEquals(options.getString(R.string.error_pin_not_available), validate(options, "1234"));
        // In the demo a PIN of the demo owner is taken too, and a free one passes.
        assertEquals(null, validate(options, "8642"));
        options.findViewById(R.id.master_user).performClick();
        options.findViewById(R.id.options_save).performClick();
        // The demo save finishes the screen at once, with no wait.
        assertTrue(options.isFinishing());

        Cursor jack = options.getContentResolver().query(HelixUsersTable.CONTENT_URI, new String[] {"pin", "is_master"},
                "username = ?", new String[] {"jackdoe"}, null);
        assertTrue(jack.moveToFirst());
        assertEquals("8642", jack.getString(0));
        // is_master reads 1 after the master box was clicked.
        assertEquals(1, jack.getInt(1));
        jack.close();
    }
}
