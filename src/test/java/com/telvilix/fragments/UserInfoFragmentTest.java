/*
 * Checks the contact info tab of the manage user screen. The owner's edits are validated and saved
 * to CloudServer, while the demo saves them to the local users table. The helper opens a user's
 * screen and switches to the contact tab first.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.ManageUserActivityTest;
import com.telvilix.content.UsersTable;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UserInfoFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    /**
     * Opens the named user's screen and selects the contact tab, giving it time to show.
     */
    private static Activity contactInfo(Activity users, String name) {
        Activity manage = ManageUserActivityTest.manage(users, name);
        ((BottomNavigationView) manage.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.contact_info);
        Host.run(300);
        return manage;
    }

    @Test
    public void theOwnerEditsASubUsersContactInfo() {
        Activity manage = contactInfo(ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!"), "Tomas Garcia");
        // The stored phone number is shown when the tab opens.
        assertTrue(Host.describe(manage).contains("201-555-0159"));

        Finger.type(manage, R.id.email, "tomas@example");
        manage.findViewById(R.id.contact_save).performClick();
        // An email without a top-level domain is refused with the invalid-field error.
        assertEquals(manage.getString(R.string.error_field_invalid), ((TextView) manage.findViewById(R.id.email)).getError());

        Finger.type(manage, R.id.email, "tomas@example.com");
        Finger.type(manage, R.id.city, " Newark ");
        // An emptied field is sent as null rather than an empty string, as the isNull check below
        // shows.
        Finger.type(manage, R.id.cell_phone, "");
        Finger.type(manage, R.id.second_phone, "973-555-0100");
        manage.findViewById(R.id.contact_save).performClick();
        // The user is fetched once before the wait, so the checks read that object's fields as the
        // save updates them.
        State.User tomas = CloudServer.state().user("tgarcia");
        // The city is trimmed both on the server and in the field.
        assertTrue(Host.runUntil(() -> "Newark".equals(tomas.address.optString("city")), 5000));
        assertEquals("tomas@example.com", tomas.email);
        assertTrue(tomas.phones.isNull("cellText"));
        assertEquals("973-555-0100", tomas.phones.optString("phoneSecContact"));
        assertEquals("Newark", ((TextView) manage.findViewById(R.id.city)).getText().toString());
    }

    @Test
    public void theDemoSavesContactInfoLocally() {
        Activity manage = contactInfo(ManageUserActivityTest.accountUsers("johndoe", null), "Jack Doe");
        Finger.type(manage, R.id.city, "Topeka");
        manage.findViewById(R.id.contact_save).performClick();
        Host.run(300);
        // Reads the city back from the local users table, where the demo user's row is found by
        // login.
        Cursor jack = manage.getContentResolver().query(UsersTable.CONTENT_URI, new String[] {"city"}, "user = ?",
                new String[] {"jackdoe"}, null);
        assertTrue(jack.moveToFirst());
        assertEquals("Topeka", jack.getString(0));
        jack.close();
    }
}
