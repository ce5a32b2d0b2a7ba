package com.telvilix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Hands the work that the app enqueues for its JobIntentServices to the Host, which runs it as
 * Android's job scheduler would; Robolectric's scheduler keeps the jobs but drops their work. It
 * is a ShadowService, so that the Host can also destroy a JobIntentService the app stopped.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService extends ShadowService {

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        // work from an earlier test's app (a process that is gone) isn't run
        if (context.getApplicationContext() == RuntimeEnvironment.getApplication()) {
            Host.enqueueWork(component, work);
        }
    }
}
