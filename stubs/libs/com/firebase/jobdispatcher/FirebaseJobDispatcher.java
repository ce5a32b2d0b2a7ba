/*
 * Stand-in for Firebase JobDispatcher, whose scheduler lives in Google Play services: jobs wait on
 * the main looper until their window opens, then their JobService is started with the job's tag;
 * a recurring job is scheduled again each time it runs. The schedule is shared by all dispatchers.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {
    static final String EXTRA_TAG = "tag";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> sScheduled = new HashMap<>();

    private final Context mContext;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mContext = driver.mContext;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        synchronized (sScheduled) {
            if (sScheduled.containsKey(job.mTag)) {
                if (!job.mReplaceCurrent) {
                    return;
                }
                cancel(job.mTag);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (sScheduled) {
                        sScheduled.remove(job.mTag);
                    }
                    mContext.startService(new Intent(mContext, job.mService)
                            .setAction("com.firebase.jobdispatcher.ACTION_EXECUTE").putExtra(EXTRA_TAG, job.mTag));
                    if (job.mRecurring) {
                        mustSchedule(job);
                    }
                }
            };
            sScheduled.put(job.mTag, run);
            sHandler.postDelayed(run, job.mTrigger.mWindowStart * 1000L);
        }
    }

    public void cancel(String tag) {
        synchronized (sScheduled) {
            Runnable run = sScheduled.remove(tag);
            if (run != null) {
                sHandler.removeCallbacks(run);
            }
        }
    }
}
