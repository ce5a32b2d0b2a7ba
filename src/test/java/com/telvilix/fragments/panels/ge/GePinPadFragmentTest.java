/*
 * Tests the pin pad of one panel type, the one the "Barn" system uses. It taps keys and reads the
 * LEDs, which are RadioButtons whose checked state counts as lit. Ready stays lit while disarmed.
 * After arming, Armed lights and Ready goes out; after a disarm, Armed goes out again.
 */
package com.telvilix.fragments.panels.ge;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import com.telvilix.AppTestRunner;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GePinPadFragmentTest {

    /** Chime and Bypass light their lights, Stay arms, a code disarms; a wrong code is refused. */
    @Test
    public void keysReachThePanelAndItsLightsShow() {
        Activity main = Screens.open("Barn");
        Screens.expect(main, "READY TO ARM");
        // After Bypass, 2 and #, the two scroll-up presses move the display to zone 2's line.
        Screens.keys(main, "Chime", "Bypass", "2", "#", "Scroll up", "Scroll up");
        Screens.expect(main, "ZONE 2 HAYLOFT WINDOW BYPASSED");
        assertTrue(light(main, R.id.buttonChimeLed) && light(main, R.id.buttonBypassLed) && light(main, R.id.buttonReadyLed));
        Screens.keys(main, "Stay");
        Screens.expect(main, "ARMED STAY");
        assertTrue(light(main, R.id.buttonArmedLed) && !light(main, R.id.buttonReadyLed));
        Screens.keys(main, "9", "9", "9", "9");
        Screens.expect(main, "INVALID CODE");
        Screens.keys(main, "1", "2", "3", "4");
        Screens.expect(main, "READY TO ARM");
        assertTrue(!light(main, R.id.buttonArmedLed));
    }

    /**
     * An LED counts as lit when its RadioButton is checked.
     */
    private static boolean light(Activity main, int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }
}
