/*
 * Robolectric tests of the user management screen opened from Account, covering its two bottom
 * tabs and deleting a user. The two public static helpers are reused by the other user-screen
 * tests: accountUsers signs in or enters the demo, waits for the systems, then opens Account, and
 * manage taps a user and waits for the system access list. Each step waits for a visible condition
 * before the next one, because the next screen depends on what the earlier steps loaded.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ManageUserActivityTest {

    @Before
    public void setUp() {
        // Runs before every test here, so each one starts from Host.fresh().
        Host.fresh();
    }

    /**
     * Signs in as the owner, or enters the demo when password is null, and opens Account; returns
     * the account users screen.
     */
    public static Activity accountUsers(String username, String password) {
        // A null password picks the demo; any other value signs in with the given name.
        Activity main = password == null ? Host.demo() : Host.signIn(username, password);
        // the account sync is over once the main screen shows the systems
        assertTrue(Host.runUntil(() -> ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.main_frame) != null, 15000));
        // Host.next(main) then yields the screen that the drawer's Account entry started.
        Finger.drawer(main, R.id.nav_account);
        return Host.next(main);
    }

    /** Taps the user shown as name; returns the manage user screen once its systems show. */
    public static Activity manage(Activity users, String name) {
        // Waits for the row first, since a name the list does not show yet cannot be tapped.
        assertTrue(Host.runUntil(() -> Finger.find(users.findViewById(R.id.list), name) != null, 5000));
        Finger.tap(users.findViewById(R.id.list), name);
        Activity manage = Host.next(users);
        // Returns only when at least one system row reads Granted, so callers can rely on the
        // access list being loaded.
        assertTrue(Host.runUntil(() -> Finger.find(manage.findViewById(R.id.system_access), "Granted") != null, 5000));
        return manage;
    }

    @Test
    public void itsTwoTabsShowSystemAccessAndContactInfo() {
        Activity manage = manage(accountUsers("rgarcia", "Garcia2024!"), "Tomas Garcia");
        View access = manage.findViewById(R.id.system_access);
        View contact = manage.findViewById(R.id.user_info);
        // The title carries the user's login name, not the display name that was tapped.
        assertEquals("Manage User - tgarcia", ((ManageUserActivity) manage).getSupportActionBar().getTitle());
        assertTrue(access.isShown());
        assertFalse(contact.isShown());

        ((BottomNavigationView) manage.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.contact_info);
        // Gives the tab switch time to settle before visibility is checked.
        Host.run(300);
        assertTrue(contact.isShown());
        assertFalse(access.isShown());
        assertEquals(manage.getString(R.string.contact_info), ((ManageUserActivity) manage).getSupportActionBar().getSubtitle());
        // The contact tab shows the user's stored email.
        assertTrue(Host.describe(manage).contains("tomas.garcia@example.com"));

        ((BottomNavigationView) manage.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.system_access);
        Host.run(300);
        assertTrue(access.isShown());
    }

    @Test
    public void theOwnerDeletesTheUserSheManagesButNotHerself() {
        Activity users = accountUsers("rgarcia", "Garcia2024!");
        Activity own = manage(users, "Rosa Garcia");
        // The owner's own entry has its delete item disabled.
        assertFalse(deletable(own));
        // Closing it returns to the users list, so the next tap and Host.next start from there.
        own.finish();

        Activity manage = manage(users, "Elena Garcia");
        assertTrue(deletable(manage));
        shadowOf(manage).clickMenuItem(R.id.delete_user);
        // Confirms the dialog that the delete item opens.
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        // Passes only once CloudServer's state no longer holds the deleted login.
        assertTrue(Host.runUntil(() -> CloudServer.state().user("egarcia") == null, 5000));
        manage.finish();
        // After the manage screen closes, the users list must also drop the deleted row.
        assertTrue(Host.runUntil(() -> Finger.find(users.findViewById(R.id.list), "Elena Garcia") == null, 5000));
    }

    /**
     * True when the toolbar's delete item is enabled; the item must be in the menu, because
     * findItem's result is used without a null check.
     */
    private static boolean deletable(Activity manage) {
        return ((Toolbar) manage.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete_user).isEnabled();
    }
}
