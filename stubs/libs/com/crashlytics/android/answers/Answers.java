/*
 * Stand-in for Answers (Fabric telemetry, not served): it records the events that the app logs,
 * and sends nothing.
 */
package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {
    private static final Answers sInstance = new Answers();

    private final List<LoginEvent> mLogins = new CopyOnWriteArrayList<>();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logLogin(LoginEvent event) {
        mLogins.add(event);
    }
}
