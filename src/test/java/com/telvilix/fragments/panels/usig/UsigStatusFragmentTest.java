/*
 * Opens the Dock system's status screen and taps its single button twice. After each tap it checks
 * that the panel's first line and the button label changed together, so the arm and disarm round
 * trip ends on the starting text.
 */
package com.telvilix.fragments.panels.usig;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.fragments.panels.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UsigStatusFragmentTest {

    /** The one button arms and disarms, and its label follows the panel's first line. */
    @Test
    public void theButtonTogglesTheArmingAndFollowsTheFirstLine() {
        Activity main = Screens.open("Dock");
        Screens.expect(main, "DISARMED READY TO ARM", "Arm");
        Finger.tap(main, "Arm");
        Screens.expect(main, "ARMED AWAY", "Disarm");
        Finger.tap(main, "Disarm");
        Screens.expect(main, "DISARMED READY TO ARM", "Arm");
    }
}
