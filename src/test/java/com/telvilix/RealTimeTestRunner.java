package com.telvilix;

import android.os.SystemClock;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * AppTestRunner in whose tests SystemClock.sleep can be a device's: once a test calls
 * sleepInRealTime(), the calling thread waits that long in real time, through interrupts, while
 * the Host moves the looper clock on. Robolectric's moves the looper clock on instead, so work that
 * paces itself with it (a page of lock requests, one a second, then a wait for the user) runs
 * through at once, before the replies it waits for are shown.
 */
public class RealTimeTestRunner extends AppTestRunner {

    public RealTimeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** From now on in this test, SystemClock.sleep waits in real time. */
    public static void sleepInRealTime() {
        ShadowRealTimeSleep.sRealTime = true;
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {ShadowJobIntentService.class, ShadowRealTimeSleep.class};
    }

    @Implements(value = SystemClock.class, shadowPicker = ShadowRealTimeSleep.Picker.class)
    public static class ShadowRealTimeSleep extends ShadowPausedSystemClock {
        static volatile boolean sRealTime;

        public static class Picker implements ShadowPicker<ShadowPausedSystemClock> {
            @Override
            public Class<? extends ShadowPausedSystemClock> pickShadowClass() {
                return ShadowRealTimeSleep.class;
            }
        }

        @Implementation
        protected static void sleep(long ms) {
            if (!sRealTime) {
                ShadowPausedSystemClock.sleep(ms);
                return;
            }
            long end = System.currentTimeMillis() + ms;
            boolean interrupted = false;
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Resetter
        public static synchronized void reset() {
            sRealTime = false;
            ShadowPausedSystemClock.reset();
        }
    }
}
