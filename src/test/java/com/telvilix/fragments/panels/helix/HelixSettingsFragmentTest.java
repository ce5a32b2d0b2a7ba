package com.telvilix.fragments.panels.helix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CompoundButton;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;
import com.telvilix.util.Persistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HelixSettingsFragmentTest {

    /** The master user's settings show the panel's firmware and location. */
    @Test
    public void showsThePanelsFirmwareAndLocationToTheMasterOnly() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_settings);
        Screens.expect(main, "Require PIN", "Panel Location", "40.735700, -74.172400", "Reset panel");
        // The firmware row sits below the first screenful, so the list is scrolled to it first.
        Screens.scrollTo(main, "Firmware version");
        Screens.expect(main, "Reset Z-Wave module", "3.4.1.212.7");
    }

    @Test
    public void aUserWhoIsNotMasterHasNoSettings() {
        // The user signs in without picking a system, and settle() waits for the app to stop
        // sending commands.
        Host.fresh();
        Activity main = Host.signIn("tgarcia", "Tomas2024!");
        Screens.settle();
        Screens.expect(main, "Disarmed");
        assertNotNull(main.findViewById(R.id.view_zones));
        // A tab the user does not have is missing from the view tree, not just hidden.
        assertNull(main.findViewById(R.id.view_settings));
    }

    /**
     * Turning the PIN off needs the user's PIN: a wrong one keeps it on, the right one turns it
     * off, and then a button disarms.
     */
    @Test
    public void turningThePinOffTakesTheUsersPin() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_settings);
        // This is the first switch widget found in the view tree, taken here to be the Require PIN
        // switch.
        CompoundButton pin = (CompoundButton) main.findViewById(android.R.id.switch_widget);
        Finger.tap(main, "Require PIN");
        pinPad("9", "9", "9", "9", "Done");
        assertEquals("Incorrect PIN. You cannot change this setting.", ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows a toast and leaves the switch on.
        assertTrue(pin.isChecked());
        Finger.tap(main, "Require PIN");
        pinPad("1", "2", "3", "4", "Done");
        assertFalse(pin.isChecked());
        // The change is saved, not only shown on the switch.
        assertFalse(Persistence.helixRequiresPin(main));

        // the armed panel now disarms with a button instead of the pin pad
        CloudServer.state().helix(State.HELIX_ID).exitDelay = 1;
        Screens.nav(main, R.id.view_status);
        Finger.tap(main, "Arm Away");
        // Arming with a zone open brings the Open Zones dialog; its positive button arms anyway.
        assertTrue(Host.runUntil(() -> Finger.dialogText().contains("Open Zones"), 5000));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        Screens.expect(main, "Armed Away");
        // With no PIN required, the PIN pad's Send button is not shown, and a Disarm button is
        // tapped instead.
        assertFalse(main.findViewById(R.id.buttonSend).isShown());
        Finger.tap(main, "Disarm");
        Screens.expect(main, "Disarmed", "Not ready to arm");
    }

    /** The PIN, then the confirmation, restart the panel: it goes offline and comes back. */
    @Test
    public void resetsThePanel() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_settings);
        Finger.tap(main, "Reset panel");
        pinPad("1", "2", "3", "4", "Done");
        assertTrue(Finger.dialogText().contains("Restart the panel?"));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> !CloudServer.state().device(State.HELIX_ID).online, 5000));
        assertTrue(Host.runUntil(() -> !main.findViewById(R.id.system_frame).findViewById(android.R.id.title).isEnabled(), 5000));
        assertTrue(Host.runUntil(() -> CloudServer.state().device(State.HELIX_ID).online
                && main.findViewById(R.id.system_frame).findViewById(android.R.id.title).isEnabled(), 10000));
    }

    /** A soft reset restarts the Z-Wave module; a hard one, once confirmed, also forgets its devices. */
    @Test
    public void resetsTheZwaveModule() {
        Activity main = Screens.open("Home");
        Screens.nav(main, R.id.view_settings);
        Screens.scrollTo(main, "Reset Z-Wave module");
        Finger.tap(main, "Reset Z-Wave module");
        // The neutral button is the soft reset, checked by the last sendLocalZwave softReset
        // command.
        Finger.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Host.runUntil(() -> "Z-Wave module reset complete".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNotNull(CloudServer.state().lastCommand("sendLocalZwave", "softReset"));
        ShadowToast.reset();
        Screens.scrollTo(main, "Reset Z-Wave module");
        Finger.tap(main, "Reset Z-Wave module");
        // The positive button is the hard reset; it needs a second confirmation.
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Finger.dialogText().contains("Confirm Hard Reset"));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(() -> "Z-Wave module reset complete".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, CloudServer.state().helix(State.HELIX_ID).zwaveNodes.size());
    }

    /** The demo panel's settings show its firmware; the resets aren't offered there. */
    @Test
    public void theDemoPanelsResetsAreNotAvailable() {
        Activity main = Screens.demo();
        Screens.nav(main, R.id.view_settings);
        Finger.tap(main, "Reset panel");
        assertEquals("Not available in demo mode", ShadowToast.getTextOfLatestToast());
        Screens.scrollTo(main, "Reset Z-Wave module");
        Finger.tap(main, "Reset Z-Wave module");
        assertEquals("Not available in demo mode", ShadowToast.getTextOfLatestToast());
        Screens.scrollTo(main, "Firmware version");
        Screens.expect(main, "1.0.3.53.10");
    }

    /** Types on the PIN pad of the sheet on top. */
    private static void pinPad(String... keys) {
        // Taps are searched only inside the top dialog, so keys with the same labels elsewhere on
        // screen are not hit.
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (String key : keys) {
            Finger.tap(sheet.getWindow().getDecorView(), key);
        }
    }
}
