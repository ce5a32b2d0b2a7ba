package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccountProfileActivityTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    @Test
    public void aSubUserEditsHisOwnProfile() {
        Activity main = Host.signIn("tgarcia", "Tomas2024!");
        // the account sync is over once the main screen shows a system
        assertTrue(Host.runUntil(() -> ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.main_frame) != null, 15000));
        Finger.drawer(main, R.id.nav_account);
        Activity profile = Host.next(main);
        assertTrue(profile instanceof AccountProfileActivity);
        Host.run(500);
        String screen = Host.describe(profile);
        assertTrue(screen, screen.contains("tomas.garcia@example.com") && screen.contains("Montclair"));

        // Two spaces count as empty, so the save is refused and the required-field error is set on
        // the first-name field.
        Finger.type(profile, R.id.first_name, "  ");
        profile.findViewById(R.id.contact_save).performClick();
        assertEquals(profile.getString(R.string.error_field_required),
                ((TextView) profile.findViewById(R.id.first_name)).getError());

        Finger.type(profile, R.id.first_name, " Tomás ");
        Finger.type(profile, R.id.zip_code, "07043");
        profile.findViewById(R.id.contact_save).performClick();
        State.User tomas = CloudServer.state().user("tgarcia");
        // The server's copy changes only after the save request completes, so the test waits up to
        // 5000 ms for the new zip code before checking the trimmed first name on the server and in
        // the field.
        assertTrue(Host.runUntil(() -> "07043".equals(tomas.address.optString("zipCode")), 5000));
        assertEquals("Tomás", tomas.nameFirst);
        assertEquals("Tomás", ((TextView) profile.findViewById(R.id.first_name)).getText().toString());
    }
}
