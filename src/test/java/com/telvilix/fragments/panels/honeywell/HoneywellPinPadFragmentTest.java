/*
 * Opens the system named Studio, whose pin pad screen shows the Honeywell panel's text lines, and
 * presses keys as a user would. The shared Screens helpers check the shown text after each key
 * sequence.
 */
package com.telvilix.fragments.panels.honeywell;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.fragments.panels.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HoneywellPinPadFragmentTest {

    /** Code then 3 arms stay, code then 1 disarms, * walks the zones, # then 2 arms away. */
    @Test
    public void armsAndDisarmsWithTheCodeAndAFunctionDigit() {
        Activity main = Screens.open("Studio");
        Screens.expect(main, "READY TO ARM");
        // A wrong four-digit code before the function digit gets INVALID CODE. The accepted code,
        // 1234, is the one entered next.
        Screens.keys(main, "9", "9", "9", "9", "1");
        Screens.expect(main, "INVALID CODE");
        Screens.keys(main, "1", "2", "3", "4", "3");
        Screens.expect(main, "ARMED STAY");
        Screens.keys(main, "1", "2", "3", "4", "1", "*");
        Screens.expect(main, "READY TO ARM", "ZONE 1 STUDIO DOOR CLOSED");
        Screens.keys(main, "#", "2");
        Screens.expect(main, "ARMED AWAY");
    }
}
