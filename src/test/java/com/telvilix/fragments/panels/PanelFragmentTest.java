package com.telvilix.fragments.panels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PanelFragmentTest {

    /** Each system opens the screen of its panel type, as auto_cfg names it. */
    @Test
    public void eachPanelTypeGetsItsOwnScreen() {
        Activity main = Screens.open("Home");
        Screens.expect(main, "Disarmed", "Arm Stay", "Arm Away", "Arm Night");
        String[][] systems = {
                {"Shop", "READY TO ARM", "Stay", "Away", "Disarm", "C", "D"},
                {"Office", "READY TO ARM", "Stay", "Away", "<", ">"},
                {"Barn", "READY TO ARM", "Armed", "Ready", "Bypass", "Chime", "Exit"},
                {"Studio", "READY TO ARM", "*", "#"},
                {"Dock", "DISARMED READY TO ARM", "Arm"},
                {"Cabin", "This system is not supported by this app."}};
        for (String[] system : systems) {
            main.onBackPressed();
            Host.run(500);
            Screens.pick(main, system[0]);
            assertTrue(Host.describe(main), Screens.shows(main, system));
            assertFalse(Screens.text(main.getWindow().getDecorView()).contains("Arm Stay"));
        }
    }
}
