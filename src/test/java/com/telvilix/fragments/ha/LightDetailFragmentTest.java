/*
 * Tests a dimmer's detail screen on node 2. One tap on its state switch turns it on at 60%, which
 * node 2's multilevel report confirms. A second tap takes the report back to 0 and the screen to
 * Off.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 42 on a light's own screen: a dimmer turned on comes back at the level it last had. */
@RunWith(AppTestRunner.class)
public class LightDetailFragmentTest {

    @Test
    public void theDetailScreenTurnsTheDimmerOnAtItsLastLevelAndOffAgain() {
        Activity main = Ha.home();
        Finger.tap(main, "Living Room Dimmer");
        Activity detail = Host.next(main);
        Ha.waitFor(detail, "Off", 15000);
        detail.findViewById(R.id.state).performClick();
        // The screen and node 2's report must agree on 60.
        Ha.waitFor(detail, "60%", 15000);
        assertEquals(60, Ha.report(2, "switchMultilevelReport").optInt("currentValue"));

        detail.findViewById(R.id.state).performClick();
        // Waits for the node first, then for the screen, so the final Off reflects the node's new
        // state.
        Ha.waitFor(() -> Ha.report(2, "switchMultilevelReport").optInt("currentValue") == 0);
        Ha.waitFor(detail, "Off", 15000);
    }
}
