package com.telvilix.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.boot();
    }

    @Test
    public void withoutStoredTokensTheSplashLeadsToLogin() {
        Activity screen = Host.start();
        assertTrue(screen instanceof LoginActivity);
        assertTrue(Host.describe(screen).contains("menu: "));
    }
}
