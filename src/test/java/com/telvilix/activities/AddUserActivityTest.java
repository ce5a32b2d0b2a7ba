package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AddUserActivityTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    /**
     * Opens the account's users screen from the given main screen's drawer and lets 1000 ms run so
     * its list can load before the caller uses it.
     */
    private static Activity accountUsers(Activity main) {
        Finger.drawer(main, R.id.nav_account);
        Activity users = Host.next(main);
        Host.run(1000);
        return users;
    }

    /**
     * Types every field of the add-user form, with a fixed first name and password, then presses
     * save; the caller decides what the outcome must be.
     */
    private static void fill(Activity add, String username, String last, String email) {
        Finger.type(add, R.id.username, username);
        Finger.type(add, R.id.first_name, "Marco");
        Finger.type(add, R.id.last_name, last);
        Finger.type(add, R.id.email, email);
        Finger.type(add, R.id.password, "Marco2024!");
        add.findViewById(R.id.add_user_save).performClick();
    }

    @Test
    public void theOwnerAddsAUserWhoThenShowsInTheList() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        Activity users = accountUsers(main);
        users.findViewById(R.id.add_user).performClick();
        Activity add = Host.next(users);

        // An empty last name and an email with no domain suffix must set the required and invalid
        // errors on their wrappers, and no user may reach the server.
        fill(add, " MGarcia ", "", "marco@example");
        Host.run(500);
        assertEquals(add.getString(R.string.error_field_required),
                ((TextInputLayout) add.findViewById(R.id.last_name_wrapper)).getError());
        assertEquals(add.getString(R.string.error_field_invalid),
                ((TextInputLayout) add.findViewById(R.id.email_wrapper)).getError());
        assertNull(CloudServer.state().user("mgarcia"));

        // the server refuses a username that is taken
        fill(add, "tgarcia", "Garcia", "marco@example.com");
        assertTrue(Host.runUntil(() -> add.getString(R.string.toast_please_retry).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(add.isFinishing());

        // The padded, mixed-case username is found on the server under its trimmed lower-case form
        // once the add screen has closed, and the new name then shows in the users list.
        fill(add, " MGarcia ", "Garcia", "marco@example.com");
        assertTrue(Host.runUntil(add::isFinishing, 5000));
        assertEquals("Marco", CloudServer.state().user("mgarcia").nameFirst);
        assertTrue(Host.runUntil(() -> Host.describe(users).contains("Marco Garcia"), 5000));
    }

    @Test
    public void theDemoAddsAUserLocally() {
        Activity main = Host.demo();
        Host.run(1000);
        Activity users = accountUsers(main);
        users.findViewById(R.id.add_user).performClick();
        Activity add = Host.next(users);
        fill(add, "jimdoe", "Doe", "jim@example.com");
        assertTrue(add.isFinishing());
        // the fifth row is below the fold: the user scrolls down
        RecyclerView list = users.findViewById(R.id.list);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 5, 5000));
        list.scrollToPosition(4);
        Host.run(300);
        assertTrue(Host.describe(users).contains("Marco Doe"));
    }
}
