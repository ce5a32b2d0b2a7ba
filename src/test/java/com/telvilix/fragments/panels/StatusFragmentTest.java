package com.telvilix.fragments.panels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StatusFragmentTest {

    /** The key pad's two lines show; when the panel goes offline the screen says so and the keys stop. */
    @Test
    public void showsTheKeypadLinesAndWhetherThePanelIsOnline() throws Exception {
        Activity main = Screens.open("Shop");
        Screens.expect(main, "READY TO ARM", "ENTER CODE");
        assertTrue(main.findViewById(R.id.buttonUp).isEnabled());

        online(false);
        Screens.expect(main, main.getString(R.string.device_offline));
        // Keys are disabled while the panel is offline, not just hidden.
        assertFalse(main.findViewById(R.id.button1).isEnabled());

        online(true);
        Screens.expect(main, "READY TO ARM", "ENTER CODE");
        assertTrue(main.findViewById(R.id.button1).isEnabled());
    }

    private static void online(boolean online) throws Exception {
        CloudServer.state().device(State.CONCORD_ID).online = online;
        CloudServer.sendEvent("device.status", State.CONCORD_ID,
                new JSONObject().put("status", new JSONObject().put("online", online)));
    }
}
