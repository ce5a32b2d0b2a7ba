/*
 * Robolectric tests of the account users screen, which is opened from the navigation drawer after
 * signing in or entering demo mode. Each signed-in test reaches the screen through accountUsers,
 * which returns only once the owner's entry is listed. The test then acts through Finger and
 * checks either the list or the CloudServer state the app talks to. setUp runs before each test,
 * ahead of any sign-in.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class UsersFragmentTest {

    @Before
    public void setUp() {
        // Runs before every test and before any sign-in, the same call Ha.home and Ha.demo make
        // first.
        Host.fresh();
    }

    /**
     * Opens the users screen from main's drawer and returns it only once the owner's entry is
     * listed, so callers search a loaded list; fails the test if that takes more than 5 s.
     */
    private static Activity accountUsers(Activity main) {
        Finger.drawer(main, R.id.nav_account);
        Activity users = Host.next(main);
        assertTrue(Host.runUntil(() -> Finger.find(users.findViewById(R.id.list), "Rosa Garcia") != null, 5000));
        return users;
    }

    @Test
    public void aRefreshReadsEveryPageOfTheAccountUsersAgain() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        // The main list must show its first entry before the drawer is used, so the drawer acts on
        // a settled screen.
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        Activity users = accountUsers(main);
        View list = users.findViewById(R.id.list);
        // the stand-in sends 3 users a page: Elena is on the second
        assertNotNull(Finger.find(list, "Elena Garcia"));

        // Changes a first name on the server side only, so the list can show it only if the
        // refresh reads the users again.
        CloudServer.state().user("tgarcia").nameFirst = "Tom";
        Finger.swipe(users.findViewById(R.id.content_detail).findViewById(R.id.swiperefresh));
        // the refresh shows its progress until it is done
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // Gives the list time to redraw after the progress dialog closes, before searching it.
        Host.run(300);
        // The changed name proves the data was read again, and the later checks include an entry
        // beyond the first page, so a refresh that stopped after one page would fail here.
        assertNotNull(Finger.find(list, "Tom Garcia"));
        assertNotNull(Finger.find(list, "Elena Garcia"));
        assertNotNull(Finger.find(list, "Lucia Garcia"));
    }

    /** A refresh's progress moves to the screen that a rotation makes; leaving the screen ends it quietly. */
    @Test
    public void aRefreshShowsItsProgressAfterARotationAndEndsWithTheScreen() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        Activity users = accountUsers(main);
        // The rotation and leave steps are shared with the system access list test, given this
        // screen and its detail pane.
        SystemAccessListFragmentTest.rotateAndLeaveDuringARefresh(users, users.findViewById(R.id.content_detail));
    }

    @Test
    public void theOwnerDeletesASubUserButNotHerself() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        Activity users = accountUsers(main);
        View list = users.findViewById(R.id.list);

        // Holding the owner's own entry must offer an empty popup, so she has no way to delete
        // herself.
        Finger.hold(list, "Rosa Garcia");
        assertEquals("", Finger.popupEntries());
        Finger.hold(list, "Lucia Garcia");
        Finger.popup(users.getString(R.string.menu_item_delete_user));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        // First the entry must leave the list, then the server must no longer hold the user, so
        // the delete reached the server and not just the screen.
        assertTrue(Host.runUntil(() -> Finger.find(list, "Lucia Garcia") == null, 5000));
        assertNull(CloudServer.state().user("lgarcia"));
    }

    @Test
    public void theDemoListsItsUsersAndDeletesOneLocally() {
        Activity main = Host.demo();
        // Gives demo mode a second to load before the drawer is used.
        Host.run(1000);
        Finger.drawer(main, R.id.nav_account);
        Activity users = Host.next(main);
        View list = users.findViewById(R.id.list);
        assertTrue(Host.runUntil(() -> Finger.find(list, "Jill Doe") != null, 5000));
        String screen = Host.describe(users);
        // Passing the whole screen text as the message shows what was listed when one of the demo
        // users is missing.
        assertTrue(screen, screen.contains("John Doe") && screen.contains("Jane Doe") && screen.contains("Jack Doe"));

        Finger.hold(list, "Jane Doe");
        Finger.popup(users.getString(R.string.menu_item_delete_user));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        // Unlike the signed-in delete, nothing on the server is checked: the demo delete is judged
        // by the list alone.
        assertTrue(Host.runUntil(() -> Finger.find(list, "Jane Doe") == null, 5000));
    }
}
