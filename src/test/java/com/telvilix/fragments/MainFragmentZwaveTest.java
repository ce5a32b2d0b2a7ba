/*
 * Drives the add Z-Wave device menu item through its dialogs. The positive choice adds a device
 * and the negative choice removes one, and each waits for the dialog messages in order. Cancelling
 * the include dialog must send a cancel after the add, and the demo answers with a toast instead.
 */
package com.telvilix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.ha.Ha;
import com.telvilix.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Job 13: add and remove a Z-Wave device from the main screen's menu, or cancel. */
@RunWith(AppTestRunner.class)
public class MainFragmentZwaveTest {

    @Test
    public void aDeviceIsAddedWithItsStepsAndRemovedAgain() {
        Activity main = Ha.home();
        shadowOf(main).clickMenuItem(R.id.add_zwave_device);
        // The positive button starts an add.
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_follow_include_instructions_msg)));
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_adding_device_msg)));
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_success_msg)));
        // Dismisses the success dialog; the new device's row then shows as Light 8 and off.
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitForRow(main, "Light 8", "Off\n(off)", 10000);

        shadowOf(main).clickMenuItem(R.id.add_zwave_device);
        // The negative button of the same first dialog starts a removal instead.
        Finger.answer(null, DialogInterface.BUTTON_NEGATIVE);
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_removing_device_msg)));
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_success_msg)));
        Ha.waitFor(() -> !Host.describe(main).contains("Light 8"));
        // The lookup for node 8 must come back null after the removal.
        assertNull(Ha.node(8));
    }

    @Test
    public void cancellingStopsTheAddOnThePanel() {
        Activity main = Ha.home();
        shadowOf(main).clickMenuItem(R.id.add_zwave_device);
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(() -> Finger.message().equals(main.getString(R.string.dialog_zwave_follow_include_instructions_msg)));
        // The negative button here cancels the add in progress and closes the dialog.
        Finger.answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertNull(Finger.dialog());
        // Waits long enough that a node added despite the cancel would show up.
        Host.run(4000);
        assertNull(Ha.node(8));
        String sent = CloudServer.state().commands().toString();
        // The last cancel in the sent command log must come after the last addDevice; a log with
        // no cancel gives -1 and fails.
        assertTrue(sent.lastIndexOf("\"cancel\"") > sent.lastIndexOf("\"addDevice\""));
    }

    @Test
    public void inDemoModeTheMenuSaysItIsNotAvailable() {
        Activity main = Ha.demo();
        shadowOf(main).clickMenuItem(R.id.add_zwave_device);
        // The toast is checked right after the click, with no wait.
        assertEquals(main.getString(R.string.toast_not_available_in_demo), ShadowToast.getTextOfLatestToast());
    }
}
