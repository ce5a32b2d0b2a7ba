package com.telvilix.fragments.panels.helix;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HelixTroublesListFragmentTest {

    /** The panel's own troubles and its zones' troubles are listed; without any, none are. */
    @Test
    public void listsThePanelsAndTheZonesTroubles() throws Exception {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_troubles);
        Screens.expect(main, "No troubles");
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        synchronized (CloudServer.state()) {
            // the power goes out and the smoke detector's battery runs low
            panel.status.put("acFailure", true);
            panel.zones.get(5).status.put("lowBatteryTrouble", true);
            CloudServer.sendEvent("device.helix", State.HELIX_ID,
                    panel.sendMfd(panel.get("zoneStatus", 5, 5), panel.get("panelStatus", -1, -1)));
        }
        Screens.expect(main, "AC power failure", "Hallway Smoke Trouble Low Battery");
    }
}
