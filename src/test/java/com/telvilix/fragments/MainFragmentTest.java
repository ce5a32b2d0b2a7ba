/*
 * Checks renaming a system from the main screen's menu. Blank input leaves the name unchanged,
 * disallowed characters are dropped, and a user who is not a master user never sees the entry.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MainFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    @Test
    public void renamingASystemDropsQuotesBracketsAndCaretsAndIgnoresABlankName() {
        // Signs in as the owner, whose Home system is renamed below.
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Home") != null, 10000));
        Finger.tap(main.findViewById(R.id.list), "Home");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Disarmed"), 10000));

        assertTrue(Host.runUntil(() -> Host.describe(main).contains("menu: Rename system"), 5000));
        shadowOf(main).clickMenuItem(R.id.rename_panel);
        // A blank answer must leave the server's name as Home.
        Finger.answer("  ");
        Host.run(500);
        assertEquals("Home", CloudServer.state().device(State.HELIX_ID).friendlyName);

        shadowOf(main).clickMenuItem(R.id.rename_panel);
        Finger.answer(" Rosa's \"<Home>\" ^2 ");
        // The apostrophe, double quotes, angle brackets, caret and outer spaces are dropped and
        // single spaces between words remain, so the title and server name equal the checked
        // string.
        assertTrue(Host.runUntil(() -> "Rosas Home 2".equals(((MainActivity) main).getSupportActionBar().getTitle()), 5000));
        assertEquals("Rosas Home 2", CloudServer.state().device(State.HELIX_ID).friendlyName);
    }

    @Test
    public void onlyAMasterUserOfThePanelMayRenameIt() {
        Activity main = Host.signIn("tgarcia", "Tomas2024!");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Disarmed"), 20000));
        // Extra time lets the menu fill, so a missing entry cannot just be one that is late.
        Host.run(3000);
        // The description is used as the failure message, to show what the screen held.
        assertFalse(Host.describe(main), Host.describe(main).contains("menu: Rename system"));
    }
}
