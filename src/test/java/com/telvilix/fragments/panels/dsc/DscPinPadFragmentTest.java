package com.telvilix.fragments.panels.dsc;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.fragments.panels.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DscPinPadFragmentTest {

    /** Away arms at once, a code disarms, the arrows walk the zones; a wrong code is refused. */
    @Test
    public void armsWithAwayAndDisarmsWithTheCode() {
        Activity main = Screens.open("Office");
        Screens.expect(main, "READY TO ARM");
        Screens.keys(main, "Away");
        Screens.expect(main, "ARMED AWAY");
        Screens.keys(main, "9", "9", "9", "9");
        Screens.expect(main, "INVALID CODE");
        Screens.keys(main, "1", "2", "3", "4");
        Screens.expect(main, "READY TO ARM");
        Screens.keys(main, ">", ">");
        Screens.expect(main, "ZONE 2 OFFICE WINDOW CLOSED");
    }
}
