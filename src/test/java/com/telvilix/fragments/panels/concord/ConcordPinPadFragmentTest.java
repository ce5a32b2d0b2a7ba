package com.telvilix.fragments.panels.concord;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.fragments.panels.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ConcordPinPadFragmentTest {

    /**
     * Code and Stay arm, code and Disarm disarm, down shows the next zone and up the one before; a
     * wrong code is refused.
     */
    @Test
    public void armsAndDisarmsWithTheCodeAndWalksTheZones() {
        Activity main = Screens.open("Shop");
        Screens.expect(main, "READY TO ARM");
        Screens.keys(main, "9", "9", "9", "9", "Stay");
        Screens.expect(main, "INVALID CODE");
        Screens.keys(main, "1", "2", "3", "4", "Stay");
        Screens.expect(main, "ARMED STAY", "ENTER CODE TO DISARM");
        Screens.keys(main, "Scroll down");
        Screens.expect(main, "ZONE 1 SHOP FRONT DOOR CLOSED");
        Screens.keys(main, "Scroll up");
        Screens.expect(main, "ARMED STAY", "ENTER CODE TO DISARM");
        Screens.keys(main, "1", "2", "3", "4", "Disarm");
        Screens.expect(main, "READY TO ARM", "ENTER CODE");
    }
}
