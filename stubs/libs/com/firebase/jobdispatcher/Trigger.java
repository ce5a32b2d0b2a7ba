/*
 * Stand-in for Firebase JobDispatcher: the window, in seconds from scheduling, in which a job runs.
 */
package com.firebase.jobdispatcher;

public class Trigger {
    final int mWindowStart;
    final int mWindowEnd;

    private Trigger(int windowStart, int windowEnd) {
        mWindowStart = windowStart;
        mWindowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
