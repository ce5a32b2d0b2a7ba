/*
 * Checks where the splash start leads: to login when nothing is stored, and to the main screen
 * when a sign-in is followed by a restart with Host.boot.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    @Test
    public void withoutStoredTokensTheSplashLeadsToLogin() {
        Activity screen = Host.start();
        assertTrue(screen instanceof LoginActivity);
        // The described login screen includes a menu line.
        assertTrue(Host.describe(screen).contains("menu: "));
    }

    @Test
    public void onceSignedInTheSplashLeadsToTheMainScreen() {
        Activity main = Host.signIn("tgarcia", "Tomas2024!");
        // The not-ready-to-arm text shows that the panel status has loaded, so the sign-in is
        // complete before the restart.
        assertTrue(Host.runUntil(() -> Host.describe(main).contains(main.getString(R.string.not_ready_to_arm)), 20000));
        // the app is closed and started again later
        Host.boot();
        // After the restart, the kept sign-in sends the start straight to MainActivity.
        assertTrue(Host.start() instanceof MainActivity);
    }
}
