package com.telvilix.services;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.telvilix.App;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONObject;

/**
 * Handles refreshing of this app's access token. Note: this IntentService is called whenever the
 * job finishes, meaning that there's a new access token, and the JobService is reinitialized with a
 * new job duration for 90% the expiration time.
 */
public class RefreshTokenIntentService extends JobIntentService {
   private static final String TAG = "RefreshTokenService";
   private static final int JOB_ID = 1002;/*a unique ID for this intent service*/
   /**
    * Counted per service instance. Three failures stop further retries.
    */
   private byte mRetryCount;/*the number of times we've attempted to refresh the token*/

   public RefreshTokenIntentService() {
   }

   public static void enqueueWork(Context context, Intent intent) {
      enqueueWork(context, RefreshTokenIntentService.class, JOB_ID, intent);
   }

   @Override
   protected void onHandleWork(@Nullable Intent intent) {

      if (App.sDemoMode) {
         return;
      }

      Intent socketIntent = new Intent(this, SocketService.class);
      // Nothing happens when the token is valid and the socket is connected. No new job is
      // scheduled then either.
      boolean expiredToken = Persistence.isTokenExpired(this);

      if (expiredToken || !SharedWebSocket.isConnected()) {
         // If the token is still valid but the socket is down, only the socket is restarted. The
         // job is then rescheduled from the stored expiration.
         if (!expiredToken) {
            stopService(socketIntent);

            if (App.sIsInForeground) {
               /*give the stopped service time to shut down before restarting it*/
               SystemClock.sleep(2500);
               startService(socketIntent);
            }

            setupRefresh(intent);
            return;
         }

         String refreshToken = Persistence.getRefreshToken(this);

         // With no refresh token the user must log in again. No retry or reschedule follows.
         if (TextUtils.isEmpty(refreshToken)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telvilix.ACTION_LOGIN_NEEDED"));

            return;
         }

         String response = Api.refreshAccessToken(refreshToken);

         if (TextUtils.isEmpty(response)) {
            scheduleRetryAttempt(intent);
            return;
         }

         try {
            JSONObject object = new JSONObject(response);
            String newAccessToken = object.optString("access_token");
            String newRefreshToken = object.optString("refresh_token");

            if (TextUtils.isEmpty(newAccessToken) || TextUtils.isEmpty(newRefreshToken)) {
               scheduleRetryAttempt(intent);
               return;
            }

            /*90 percent of the token lifetime, in milliseconds*/
            long expiry = (long) (object.optInt("expires_in") * .9) * 1000L;
            Persistence.saveAccessToken(this, newAccessToken);
            Persistence.saveRefreshToken(this, newRefreshToken);
            Persistence.saveTokenExpiration(this, System.currentTimeMillis() + expiry);

            if (SharedWebSocket.isConnected()) {
               Api.refreshSocketAccessToken(newAccessToken);
            } else { /*socket wasn't connected, so we restart the service*/
               stopService(socketIntent);

               if (App.sIsInForeground) {
                  /*give the stopped service time to shut down before restarting it*/
                  SystemClock.sleep(2500);
                  startService(socketIntent);
               }
            }

            setupRefresh(intent);
         } catch (Exception e) {
            e.printStackTrace();
            scheduleRetryAttempt(intent);
         }
      }
   }

   /**
    * Retries our access token refresh API call after 5 seconds. Note that we will only do this
    * while fewer than 3 attempts have been counted.
    */
   private void scheduleRetryAttempt(Intent intent) {
      // The first and second failures retry after 5 seconds. The third stops, so there are at most
      // three refresh calls.
      mRetryCount++;

      if (mRetryCount < 3) {
         SystemClock.sleep(5000);
         // Retries run recursively on the same worker thread, each with the same intent.
         onHandleWork(intent);
      }
   }

   private void setupRefresh(Intent intent) {
      // Seconds until the stored expiration.
      long expirationDiff = (Persistence.getTokenExpiration(this) - System.currentTimeMillis()) / 1000;

      if (expirationDiff <= 0) { /*the expiration date passed, but we don't have a new token
                                     so we retry the call*/
         scheduleRetryAttempt(intent);
      } else { /*we have a valid access token, proceed and start the job*/
         FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
         // Replaces any earlier job with the same tag. The window spans 100 to 105 percent of the
         // remaining time, for example 3240 s gives 3240 to 3402 s.
         Job job = dispatcher.newJobBuilder().setService(RefreshTokenJobService.class)
            .setTag(RefreshTokenJobService.TAG).setReplaceCurrent(true).setRecurring(true)
            .setTrigger(Trigger.executionWindow((int) expirationDiff, (int) (long) (expirationDiff * 1.05))).build();
         dispatcher.mustSchedule(job);
      }
   }
}
