package com.telvilix.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.ManageUserActivityTest;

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
}
