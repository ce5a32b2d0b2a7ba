/*
 * Tests the lock's user codes screen, opened from the lock detail that Ha.lock prepares. The
 * signed-in test runs against the Helix panel's node 4 as CloudServer keeps it, and the demo test
 * runs against the demo lock. The signed-in test pages the codes in, tries a code that clashes and
 * then one that does not, and edits and deletes a code. It then reads the node's userCodes back to
 * confirm what reached the lock.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 44: the lock's user codes, read in pages, added, edited and deleted. */
@RunWith(AppTestRunner.class)
public class DeviceUserListFragmentTest {

    @Test
    public void theCodesArePagedAndAddedEditedAndDeletedOnTheLock() {
        Activity detail = Ha.lock();
        Finger.tap(detail, "User codes");
        Activity codes = Host.next(detail);
        // it reads the slots one a second, 20 of them, then waits until more are asked for
        Ha.waitFor(codes, "menu: Get more codes", 30000);
        assertTrue(Host.describe(codes).contains("User 5\n  AppCompatTextView: Code: 9146"));
        shadowOf(codes).clickMenuItem(R.id.get_more);
        Ha.waitFor(() -> !Host.describe(codes).contains("Get more codes"));

        // the box takes 4 digits: 12345 becomes 1234, which user 1 has, and the lock refuses it
        Ha.click(codes.findViewById(R.id.add_user));
        Finger.answer("12345", DialogInterface.BUTTON_POSITIVE);
        // Because the lock refuses the clash, the app must show a dialog titled Duplicate Code;
        // dismissing it with the positive button leaves the screen ready for the next add.
        Ha.waitFor(() -> Finger.dialog() != null && shadowOf(Finger.dialog()).getTitle().toString().equals("Duplicate Code"));
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.click(codes.findViewById(R.id.add_user));
        // With the box still empty the positive button is disabled, so nothing can be sent until
        // digits are typed.
        assertFalse(Finger.dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Finger.answer("4321", DialogInterface.BUTTON_POSITIVE);
        // The new code lands in slot 3, since users 1 and 2 already hold codes (user 2 is deleted
        // below).
        Ha.waitFor(codes, "User 3\n  AppCompatTextView: Code: 4321", 15000);

        Finger.tap(codes, "User 3");
        Finger.popup("Edit code");
        Finger.answer("8765", DialogInterface.BUTTON_POSITIVE);
        // Editing user 3 replaces 4321 with 8765 on screen; the lock's copy is checked in the JSON
        // read below.
        Ha.waitFor(codes, "Code: 8765", 15000);
        Finger.tap(codes, "User 2");
        Finger.popup("Delete code");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(() -> !Host.describe(codes).contains("User 2"));
        JSONObject onTheLock = Ha.node(4).optJSONObject("userCodes");
        // Trace of the lock's codes: slot 1 kept 1234, slot 3 went from 4321 to 8765, slot 5 kept
        // 9146 and slot 2 was deleted, so the length check must find exactly three.
        assertEquals("1234 8765 9146", onTheLock.optString("1") + " " + onTheLock.optString("3") + " " + onTheLock.optString("5"));
        assertEquals(3, onTheLock.length());
    }

    @Test
    public void inDemoModeCodesAreAddedEditedAndDeleted() {
        Activity main = Ha.demo();
        Finger.tap(main, "Front Door");
        Activity detail = Host.next(main);
        Finger.tap(detail, "User codes");
        Activity codes = Host.next(detail);
        Ha.waitFor(codes, "Code: 3702", 15000);
        Ha.click(codes.findViewById(R.id.add_user));
        Finger.answer("5555", DialogInterface.BUTTON_POSITIVE);
        // In the demo the added code takes user 4's slot, and the wait matches that exact row.
        Ha.waitFor(codes, "User 4\n  AppCompatTextView: Code: 5555", 15000);
        Finger.tap(codes, "User 1");
        Finger.popup("Edit code");
        Finger.answer("1111", DialogInterface.BUTTON_POSITIVE);
        Ha.waitFor(codes, "User 1\n  AppCompatTextView: Code: 1111", 15000);
        Finger.tap(codes, "User 2");
        Finger.popup("Delete code");
        Finger.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Demo changes are checked on screen only; no lock node is read back.
        Ha.waitFor(() -> !Host.describe(codes).contains("User 2"));
    }
}
