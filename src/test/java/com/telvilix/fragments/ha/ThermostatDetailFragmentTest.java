/*
 * Tests the hallway thermostat, node 6, from its row and its detail screen. Setpoint buttons,
 * system mode and fan mode each change the node's reports, read through setpoint and Ha.report,
 * and the screen must then show the new state. The detail test runs in order, each step starting
 * from what the last one left: heat at 71, auto with both setpoints, a low fan, then Fan Only,
 * where a tap sends nothing. The demo test checks the same menus on screen.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 47 and 48: the thermostat's setpoints, mode and fan mode. */
@RunWith(AppTestRunner.class)
public class ThermostatDetailFragmentTest {

    @Test
    public void setpointsModeAndFanModeReachTheThermostatWhichStartsHeating() {
        Activity main = Ha.home();
        // The row shows the room at 69 and a heating setpoint of 68, so one up step must take
        // heating1 to 69.
        Ha.waitForRow(main, "Hallway Thermostat", "Heat\nIdle\nNow\n69\n68", 10000);
        Ha.click(Ha.row(main, "Hallway Thermostat").findViewById(R.id.buttonUp));
        Ha.waitFor(() -> setpoint("heating1") == 69);

        Finger.tap(main, "Hallway Thermostat");
        Activity detail = Host.next(main);
        Ha.waitFor(detail, "AppCompatTextView: 69\n  AppCompatImageButton: Raise setpoint", 15000);
        Ha.click(detail.findViewById(R.id.buttonUp));
        Ha.click(detail.findViewById(R.id.buttonUp));
        // Two more steps from 69 give 71.
        Ha.waitFor(() -> setpoint("heating1") == 71);
        // above the room's 69 it heats, and its fan runs
        Ha.waitFor(detail, "Status\n  AppCompatTextView: Heating", 15000);
        Ha.waitFor(detail, "Fan\n  AppCompatTextView: On", 15000);
        // The adjusting text must be gone, so the screen is showing the node's answer rather than
        // a pending change.
        assertFalse(Host.describe(detail).contains(detail.getString(R.string.tstat_adjusting)));

        shadowOf(detail).clickMenuItem(R.id.system_mode);
        Finger.popup("Auto");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(detail, "Mode\n  AppCompatTextView: Auto", 15000);
        // In auto the screen shows both setpoints, cooling 76 above heating 71.
        Ha.waitFor(detail, "76\n71", 15000);
        // in auto either button asks for both setpoints, 99 down to 30, from where they are
        Ha.click(detail.findViewById(R.id.buttonDown));
        NumberPicker cooling = Finger.dialog().findViewById(R.id.cooling);
        // The picker lists 99 at index 0 down to 30 at its last index, so its index and the
        // temperature move in opposite directions.
        assertEquals("99 30 76", cooling.getDisplayedValues()[0] + " " + cooling.getDisplayedValues()[cooling.getMaxValue()]
                + " " + cooling.getDisplayedValues()[cooling.getValue()]);
        // Lowering the index by 2 raises the temperature by 2: 76 becomes 78, which node 6's
        // cooling1 setpoint must reach.
        cooling.setValue(cooling.getValue() - 2);
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(() -> setpoint("cooling1") == 78);
        JSONObject sent = CloudServer.state().lastCommand("sendLocalZwave", "thermostatSetpointSet");
        // The setpoint must have been sent in the Fahrenheit scale.
        assertEquals("fahrenheit", sent.optJSONArray("payload").optJSONObject(0).optJSONObject("data").optString("scale"));

        shadowOf(detail).clickMenuItem(R.id.fan_mode);
        Finger.popup("Low");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Low, picked in the menu, must reach the node's report as lowercase low.
        Ha.waitFor(() -> Ha.report(6, "thermostatFanModeReport").optString("fanMode").equals("low"));
        Ha.waitFor(detail, "Fan mode\n  AppCompatTextView: Low", 15000);

        // in Fan Only, idle, there is no setpoint to step: a tap sends nothing
        shadowOf(detail).clickMenuItem(R.id.system_mode);
        Finger.popup("Fan Only");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(detail, "Mode\n  AppCompatTextView: Fan Only", 15000);
        Ha.waitFor(detail, "Status\n  AppCompatTextView: Idle", 15000);
        Ha.click(detail.findViewById(R.id.buttonUp));
        Host.run(2000);
        // Matching the command saved earlier shows that the tap sent no new setpoint.
        assertEquals(sent.toString(), CloudServer.state().lastCommand("sendLocalZwave", "thermostatSetpointSet").toString());
    }

    @Test
    public void inDemoModeTheModeFanModeAndSetpointChange() {
        Activity main = Ha.demo();
        Finger.tap(main, "Main Thermostat");
        Activity detail = Host.next(main);
        Ha.waitFor(detail, "Mode\n  AppCompatTextView: Cool", 15000);
        shadowOf(detail).clickMenuItem(R.id.system_mode);
        Finger.popup("Heat");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        shadowOf(detail).clickMenuItem(R.id.fan_mode);
        Finger.popup("High");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(detail, "Mode\n  AppCompatTextView: Heat", 15000);
        Ha.waitFor(detail, "Fan mode\n  AppCompatTextView: High", 15000);
        // After Heat the demo shows a setpoint of 70; one down step must then show 69.
        Ha.waitFor(detail, "AppCompatTextView: 70\n  AppCompatImageButton: Raise setpoint", 15000);
        Ha.click(detail.findViewById(R.id.buttonDown));
        Host.run(5000);
        Ha.waitFor(detail, "AppCompatTextView: 69\n  AppCompatImageButton: Raise setpoint", 15000);
    }

    /**
     * Reads a setpoint such as heating1 or cooling1 from node 6's setpoint report; optInt gives 0
     * while the value is missing.
     */
    private static int setpoint(String type) {
        return Ha.report(6, "thermostatSetpointReport").optJSONObject(type).optInt("value");
    }
}
