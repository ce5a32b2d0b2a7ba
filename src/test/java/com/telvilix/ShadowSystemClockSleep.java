package com.telvilix;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Lets SystemClock.sleep pass in real time, as on a device, where Robolectric only moves its clock
 * on: the app spaces its panel requests with it, and answers that all arrive at once are handled
 * on concurrent threads in any order.
 */
@Implements(SystemClock.class)
public class ShadowSystemClockSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
