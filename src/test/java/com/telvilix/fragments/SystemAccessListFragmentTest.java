package com.telvilix.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.ManageUserActivityTest;
import com.telvilix.standin.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class SystemAccessListFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    @Test
    public void aRefreshReadsEveryPageOfTheSystemsAndTheirUsers() {
        Activity manage = ManageUserActivityTest.manage(
                ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!"), "Elena Garcia");
        View list = manage.findViewById(R.id.list);
        Finger.swipe(manage.findViewById(R.id.system_access).findViewById(R.id.swiperefresh));
        // the refresh shows its progress until it is done
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        Host.run(300);
        // the stand-in sends 2 systems a page (Cabin is on the second) and 3 users of a system a
        // page (Elena's access to Home is on the second)
        assertNotNull(Finger.find(list, "Cabin"));
        assertTrue(((CompoundButton) Finger.row(list, "Home").findViewById(R.id.access)).isChecked());
        assertNotNull(Finger.find(Finger.row(list, "Home"), "User Options"));
    }

    /** A refresh's progress moves to the screen that a rotation makes; leaving the screen ends it quietly. */
    @Test
    public void aRefreshShowsItsProgressAfterARotationAndEndsWithTheScreen() {
        Activity manage = ManageUserActivityTest.manage(
                ManageUserActivityTest.accountUsers("rgarcia", "Garcia2024!"), "Elena Garcia");
        rotateAndLeaveDuringARefresh(manage, manage.findViewById(R.id.system_access));
    }

    /**
     * Starts the refresh of the list in content, rotates screen while the refresh waits for the
     * stand-in and checks that the progress moved to the new screen, then leaves that one.
     */
    public static void rotateAndLeaveDuringARefresh(Activity screen, View content) {
        // the stand-in answers nothing while its state is held, so the refresh goes on
        synchronized (CloudServer.state()) {
            Finger.swipe(content.findViewById(R.id.swiperefresh));
            Dialog progress = ShadowDialog.getLatestDialog();
            Activity rotated = Host.rotate(screen);
            assertFalse(progress.isShowing());
            assertNotSame(progress, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Host.leave(rotated);
        }
        Host.run(2000);
    }
}
