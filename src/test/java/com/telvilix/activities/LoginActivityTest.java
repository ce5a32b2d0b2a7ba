package com.telvilix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Host.boot();
    }

    @Test
    public void demoModeOpensTheMainScreenWithTheDemoPanelAndItsStatus() {
        Activity login = Host.start();
        assertTrue(shadowOf(login).clickMenuItem(R.id.demo_mode));
        final Activity main = Host.next(login);
        assertTrue(main instanceof MainActivity);
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Connect+ Demo Panel"), 5000));
        String screen = Host.describe(main);
        assertTrue(screen, screen.contains(main.getString(R.string.ready_to_arm)));
    }
}
