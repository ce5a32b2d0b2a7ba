/*
 * Checks the access switches on the manage user screen. An owner can grant and revoke a sub-user's
 * access to a system but cannot change her own, and User Options appears only for a Helix panel
 * with access granted. The demo toggles access without CloudServer. Each test reaches the screen
 * through the ManageUserActivityTest helpers and finds rows by system name.
 */
package com.telvilix.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.ManageUserActivityTest;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SystemsAccessCursorAdapterTest {

    @Before
    public void setUp() {
        // Each test starts from Host.fresh() before signing in.
        Host.fresh();
    }

    /**
     * Returns the access switch in the named system's row.
     */
    private static CompoundButton access(View list, String system) {
        return Finger.row(list, system).findViewById(R.id.access);
    }

    /**
     * True when that row shows a User Options entry.
     */
    private static boolean options(View list, String system) {
        return Finger.find(Finger.row(list, system), "User Options") != null;
    }

    @Test
    public void theOwnerGrantsAndRevokesASubUsersAccessButNotHerOwn() {
        Activity users = ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!");
        Activity own = ManageUserActivityTest.manage(users, "Rosa Garcia");
        // The owner's own switch is disabled.
        assertFalse(access(own.findViewById(R.id.list), "Shop").isEnabled());
        // Closes that screen so the next one opens from the users list.
        own.finish();

        Activity manage = ManageUserActivityTest.manage(users, "Tomas Garcia");
        View list = manage.findViewById(R.id.list);
        access(list, "Shop").performClick();
        // the switch reads Granted once the server made the link
        assertTrue(Host.runUntil(() -> access(list, "Shop").getText().equals(manage.getString(R.string.granted)), 5000));
        // only a Helix panel has user options
        assertFalse(options(list, "Shop"));

        assertTrue(options(list, "Home"));
        access(list, "Home").performClick();
        // The revoke is confirmed on CloudServer first, and the row is read only after the list
        // has had time to redraw.
        assertTrue(Host.runUntil(() -> CloudServer.state().helix(State.HELIX_ID).userFor(State.TOMAS_ID) == null, 5000));
        Host.run(300);
        assertFalse(access(list, "Home").isChecked());
        assertFalse(options(list, "Home"));
    }

    @Test
    public void aHelixPanelOffersUserOptionsWhateverTheHighByteOfItsAutoCfg() {
        // 0x00E is a Helix panel as much as 0x10E (270) is
        CloudServer.state().device(State.HELIX_ID).autoCfg = 0x0E;
        Activity manage = ManageUserActivityTest.manage(
                ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!"), "Tomas Garcia");
        assertTrue(options(manage.findViewById(R.id.list), "Home"));
    }

    @Test
    public void theDemoGrantsAccessLocallyWithUserOptions() {
        Activity manage = ManageUserActivityTest.manage(ManageUserActivityTest.accountUsers("johndoe", null), "Jack Doe");
        View list = manage.findViewById(R.id.list);
        access(list, "Connect+ Demo Panel").performClick();
        Host.run(300);
        // The demo panel starts with access granted, so the first click revokes it and its options
        // disappear.
        assertFalse(access(list, "Connect+ Demo Panel").isChecked());
        assertFalse(options(list, "Connect+ Demo Panel"));

        access(list, "Connect+ Demo Panel").performClick();
        Host.run(300);
        // A second click grants access again and the options come back.
        assertTrue(access(list, "Connect+ Demo Panel").isChecked());
        assertTrue(options(list, "Connect+ Demo Panel"));
    }
}
