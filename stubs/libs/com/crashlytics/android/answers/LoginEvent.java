/*
 * Stand-in for Answers' login event (Fabric telemetry, not served): whether the login succeeded.
 */
package com.crashlytics.android.answers;

public class LoginEvent {
    private boolean mSuccess;

    public LoginEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }
}
