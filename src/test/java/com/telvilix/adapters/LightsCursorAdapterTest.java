/*
 * Exercises a light switch and a dimmer slider on the Lights tab, both live and in the demo. The
 * live test checks the values read back, that one slider move sends exactly one multilevel set
 * command, and the percent text on the dimmer row.
 */
package com.telvilix.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.R;
import com.telvilix.fragments.ha.Ha;
import com.telvilix.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 42 on the Lights tab: a light's switch and a dimmer's slider. */
@RunWith(AppTestRunner.class)
public class LightsCursorAdapterTest {

    @Test
    public void theSwitchTurnsALightOnAndTheSliderSetsTheDimmersLevel() {
        Activity main = Ha.home();
        Ha.waitForRow(main, "Porch Light", "Off", 10000);
        // Clicking the row's state view turns the light on.
        Ha.row(main, "Porch Light").findViewById(R.id.state).performClick();
        Ha.waitFor(() -> "on".equals(Ha.report(3, "switchBinaryReport").optString("currentValue")));
        Ha.waitForRow(main, "Porch Light", "On\n(on)", 5000);

        // Drags the dimmer's seek bar to half its width.
        Ha.drag(Ha.row(main, "Living Room Dimmer").findViewById(R.id.seeker), 0.5f);
        Ha.waitFor(() -> Ha.report(2, "switchMultilevelReport").optInt("currentValue") > 0);
        int level = Ha.report(2, "switchMultilevelReport").optInt("currentValue");
        // The ints widen to doubles here, so any level from 48 to 52 passes.
        assertEquals(50, level, 2);
        // the slider sends its level alone, not also the full-on of the switch that it turns on
        assertEquals(1, CloudServer.state().commands().stream()
                .filter(command -> command.optString("payload").contains("\"switchMultilevelSet\"")).count());
        // Integer division scales the level: 50 gives 5000 / 99 = 50 and 99 gives 100, so the
        // label is matched exactly.
        Ha.waitForRow(main, "Living Room Dimmer", "On\n(on)\n" + level * 100 / 99 + "%", 5000);
    }

    @Test
    public void inDemoModeTheSwitchAndTheSliderChangeTheDemoLights() {
        Activity main = Ha.demo();
        Ha.row(main, "Lamp - Study").findViewById(R.id.state).performClick();
        // Both changes are made before either one is checked.
        Ha.drag(Ha.row(main, "Living Room Dimmer").findViewById(R.id.seeker), 0.5f);
        Ha.waitForRow(main, "Lamp - Study", "On\n(on)", 5000);
        Ha.waitForRow(main, "Living Room Dimmer", "On\n(on)", 5000);
    }
}
