/*
 * Drives a garage door row through opening and then closing, checking the row text, the detail
 * screen text and the state string read back for the door. The live test waits for the transient
 * Opening… and Closing… texts before the final ones, so the order of the waits matters; the demo
 * test only checks that the door ends open.
 */
package com.telvilix.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.ha.Ha;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 46: the garage door opens from the Garage Doors tab and closes from its own screen. */
@RunWith(AppTestRunner.class)
public class GarageDoorsCursorAdapterTest {

    @Test
    public void theDoorReportsOpeningThenOpenAndClosesFromItsScreen() {
        Activity main = Ha.home();
        Ha.waitForRow(main, "Garage Door", "Closed\n(off)", 10000);
        // The click goes to the row's state view; tapping the row itself opens the detail screen,
        // as the later tap shows.
        Ha.row(main, "Garage Door").findViewById(R.id.state).performClick();
        Ha.waitFor(() -> Ha.report(5, "barrierOperatorReport").optString("state").equals("opening"));
        // The transient text has to be waited for before the final Open text, or it would already
        // be gone.
        Ha.waitForRow(main, "Garage Door", "Opening…\n(on)", 5000);
        Ha.waitForRow(main, "Garage Door", "Open\n(on)", 10000);

        Finger.tap(main, "Garage Door");
        Activity detail = Host.next(main);
        Ha.waitFor(detail, "Open", 5000);
        detail.findViewById(R.id.state).performClick();
        Ha.waitFor(detail, "Closing…", 5000);
        // Closing… is seen first, and the state read back afterwards must be closed.
        Ha.waitFor(detail, "AppCompatTextView: Closed", 10000);
        assertEquals("closed", Ha.report(5, "barrierOperatorReport").optString("state"));
    }

    @Test
    public void inDemoModeTheDoorOpens() {
        Activity main = Ha.demo();
        // The demo names its door row Garage, not Garage Door.
        Ha.row(main, "Garage").findViewById(R.id.state).performClick();
        Ha.waitForRow(main, "Garage", "Open\n(on)", 10000);
    }
}
