/*
 * Tests the home screen's Z-Wave device lists. The cases are a rename cut to what the node keeps,
 * a failed node replaced and then dropped from its list until a refresh lists it again, a failed
 * node deleted from its own screen, and a demo rename. The signed-in tests start from Ha.home and
 * change node state through Ha.fail, then read it back through Ha.node.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 49 and 50: rename a node, replace or remove one that stopped answering, refresh a list. */
@RunWith(AppTestRunner.class)
public class HADeviceListFragmentTest {

    @Test
    public void aRenameKeepsWhatTheNodeKeptAndAFailedNodeIsReplacedThenListedAgainOnRefresh() {
        Activity main = Ha.home();
        Ha.row(main, "Porch Light").performLongClick();
        Finger.popup("Rename device");
        Finger.answer("Front Porch Light Outside", DialogInterface.BUTTON_POSITIVE);
        // a node keeps 16 characters; the app asks for the name again and shows what it kept
        Ha.waitFor(() -> Host.describe(main).contains("Front Porch Ligh\n"));
        // Node 3's stored name must match the screen, so the cut happened on the node and not only
        // in the view.
        assertEquals("Front Porch Ligh", Ha.node(3).optString("name"));

        // the basement light lost its power: switched, it does not answer, and may be replaced
        Ha.fail(7);
        // Switches the failed node, which cannot answer; the 3 s run gives that attempt time to
        // play out before the long press.
        Ha.click(Ha.row(main, "Basement Light").findViewById(R.id.state));
        Host.run(3000);
        Ha.row(main, "Basement Light").performLongClick();
        Finger.popup("Replace device");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_success_msg)));
        // The replace must have cleared the node's failed flag.
        assertFalse(Ha.node(7).optBoolean("failed"));
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Once the success dialog is dismissed, the device must leave this list.
        Ha.waitFor(() -> !Host.describe(main).contains("Basement Light"));

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        Finger.swipe(Ha.row(main, "Living Room Dimmer"));
        Ha.waitForRow(main, "Light 7", "Off\n(off)", 25000);
    }

    @Test
    public void aFailedNodeIsRemovedFromItsScreen() {
        Activity main = Ha.home();
        Finger.swipe(Ha.row(main, "Porch Light"));
        // The full refresh must finish first, so the basement light's switch state is known before
        // its node fails.
        Ha.waitForRow(main, "Basement Light", "(off)", 20000);
        Ha.fail(7);
        Finger.tap(main, "Basement Light");
        Activity detail = Host.next(main);
        Ha.click(detail.findViewById(R.id.state));
        // Waits for the delete item, which the detail screen offers after the unanswered switch.
        Ha.waitFor(detail, "menu: Delete device", 10000);
        shadowOf(detail).clickMenuItem(R.id.delete_device);
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Deleting removes node 7 from the panel's nodes, so Ha.node returns null.
        Ha.waitFor(() -> Ha.node(7) == null);
        // Closing the detail returns to the main screen, whose list must then drop the device.
        detail.finish();
        Ha.waitFor(() -> !Host.describe(main).contains("Basement Light"));
    }

    @Test
    public void inDemoModeARenameIsKeptOnThePhone() {
        Activity main = Ha.demo();
        Ha.row(main, "Garage").performLongClick();
        Finger.popup("Rename device");
        Finger.answer("Carport", DialogInterface.BUTTON_POSITIVE);
        Ha.waitForRow(main, "Carport", "Closed", 15000);
        // The old name, matched with its line end, must be gone from the whole screen.
        assertFalse(Host.describe(main).contains("Garage\n"));
    }
}
