package com.telvilix.fragments.panels.helix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.panels.Screens;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class HelixStatusFragmentTest {

    /**
     * Arming away with a window open: the panel protests, force arm bypasses it, the exit delay
     * counts down; a door then opens, the entry delay counts down and the alarm goes off.
     */
    @Test
    public void armsAwayThroughTheProtestAndTheDelaysToTheAlarm() {
        Activity main = Screens.open("Home");
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        panel.exitDelay = 5;
        panel.entryDelay = 5;
        Screens.expect(main, "Not ready to arm");
        Finger.tap(main, "Arm Away");
        assertTrue(Host.runUntil(() -> Finger.dialogText().contains("Open Zones"), 5000));
        assertTrue(Finger.dialogText().contains("Kitchen Window"));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        Screens.expect(main, "Exit delay");
        Screens.expect(main, "Armed Away");

        panel.sensor(1, true);
        Screens.expect(main, "Entry delay");
        Screens.expect(main, "Intrusion Alarm", "Disarm to silence the alarm");
    }

    /** The status follows the open zones: ready to arm once the last open zone closes. */
    @Test
    public void turnsReadyToArmWhenTheLastOpenZoneCloses() {
        Activity main = Screens.open("Home");
        Screens.expect(main, "Not ready to arm");
        CloudServer.state().helix(State.HELIX_ID).sensor(4, false);
        Screens.expect(main, "Ready to arm");
    }

    /** A PIN of 4 or more digits is sent; one that matches no user brings the invalid code dialog. */
    @Test
    public void disarmsWithThePinAfterAWrongOne() {
        Activity main = withTheWindowClosed();
        Finger.tap(main, "Arm Night");
        Screens.expect(main, "Armed Night");
        Screens.keys(main, "9", "9", "9");
        assertFalse(main.findViewById(R.id.buttonSend).isEnabled());
        Screens.keys(main, "9", "Send");
        assertTrue(Host.runUntil(() -> Finger.dialogText().contains("Invalid Access Code"), 5000));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        Screens.keys(main, "1", "2", "3", "4", "Send");
        Screens.expect(main, "Disarmed", "Arm Stay");
    }

    /** Arm silently and no entry delay go with the next arming command, and the panel keeps them. */
    @Test
    public void armingOptionsGoWithTheNextArmingCommand() throws Exception {
        Activity main = withTheWindowClosed();
        Screens.menu(main, R.id.arm_silent);
        Screens.menu(main, R.id.arm_no_entry_delay);
        Host.run(1000);
        Finger.tap(main, "Arm Night");
        Screens.expect(main, "Armed Night");
        JSONObject value = CloudServer.state().lastCommand("setMfd", "armingLevel").getJSONArray("payload")
                .getJSONObject(0).getJSONObject("value");
        assertEquals(3, value.getInt("level"));
        assertTrue(value.getBoolean("silent") && value.getBoolean("noEntryDelay"));
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        assertTrue(panel.status.optBoolean("armingSilent") && panel.status.optBoolean("armingWithNoDelay"));
    }

    /** With troubles the menu offers to silence their beeps, and the panel silences them. */
    @Test
    public void silencesTheTroubleBeeps() throws Exception {
        Activity main = Screens.open("Home");
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        synchronized (CloudServer.state()) {
            panel.status.put("acFailure", true).put("troubleBeepsActive", true);
            CloudServer.sendEvent("device.helix", State.HELIX_ID, panel.sendMfd(panel.get("panelStatus", -1, -1)));
        }
        Screens.expect(main, "AC power failure");
        Screens.menu(main, R.id.silence_trouble);
        assertEquals("Trouble beeps silenced", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(() -> !panel.status.optBoolean("troubleBeepsActive"), 5000));
    }

    /** The Home panel opened with its kitchen window closed. */
    private static Activity withTheWindowClosed() {
        Host.fresh();
        CloudServer.state().helix(State.HELIX_ID).sensor(4, false);
        Activity main = Screens.signIn("Home");
        Screens.expect(main, "Ready to arm");
        return main;
    }

    /** A user's arming rights decide: Elena may arm stay, but not away or night. */
    @Test
    public void aUserArmsOnlyTheLevelsSheMay() throws Exception {
        Host.fresh();
        Activity main = Host.signIn("egarcia", "Elena2024!");
        Screens.settle();
        Screens.expect(main, "Disarmed");
        Finger.tap(main, "Arm Away");
        assertTrue(Finger.dialogText().contains("You do not have permission to arm Away."));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        Finger.tap(main, "Arm Night");
        assertTrue(Finger.dialogText().contains("You do not have permission to arm Night."));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(CloudServer.state().lastCommand("setMfd", "armingLevel"));
        Finger.tap(main, "Arm Stay");
        assertTrue(Host.runUntil(() -> CloudServer.state().lastCommand("setMfd", "armingLevel") != null, 5000));
        assertEquals(2, CloudServer.state().lastCommand("setMfd", "armingLevel").getJSONArray("payload")
                .getJSONObject(0).getJSONObject("value").getInt("level"));
    }

    /** In demo mode arming counts the exit delay down, and the demo user's PIN disarms. */
    @Test
    public void theDemoPanelArmsAndDisarmsWithItsPin() {
        Activity main = Screens.demo();
        Finger.tap(main, "Arm Stay");
        Screens.expect(main, "Arming Stay…", "Exit delay 5");
        Screens.keys(main, "9", "9", "9", "9", "Send");
        assertTrue(Host.runUntil(() -> Finger.dialogText().contains("Invalid Access Code"), 5000));
        Finger.press(AlertDialog.BUTTON_POSITIVE);
        Screens.keys(main, "1", "2", "3", "4", "Send");
        Screens.expect(main, "Disarmed", "Ready to arm");
    }
}
