package com.telvilix.services;

import android.content.Intent;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telvilix.App;

/**
 * A job service used for access token refreshing, so that it's run every time the access token is
 * about to expire. The job is scheduled to run at 90 percent of the token expiration time.
 */
public class RefreshTokenJobService extends JobService {
   public static final String TAG = "RefreshTokenJobService";/*the tag of the scheduled job*/

   @Override
   public boolean onStartJob(JobParameters params) {
      // In the background the job still fires but does no refresh.
      if (App.sIsInForeground) {
         RefreshTokenIntentService.enqueueWork(this, new Intent(this, RefreshTokenIntentService.class));
      }

      // false: this run is not rescheduled as a failure. The recurring trigger still fires again.
      jobFinished(params, false);
      return false; /*the work is handed off to RefreshTokenIntentService*/
   }

   @Override
   public boolean onStopJob(JobParameters params) {
      return false;
   }
}
