/*
 * Performs logout off the main thread. It first resets the shared user, then, outside demo mode,
 * stops token refresh and socket work and deletes the Firebase instance ID. It then unregisters
 * the saved FCM token id with the server, clears the app's notification, and finally wipes the
 * stored credentials.
 */
package com.telvilix.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.util.HelixUser;
import com.telvilix.util.Persistence;

/**
 * Logs the user out in the background
 */
public class LogoutIntentService extends JobIntentService {
   private static final String TAG = "LogoutIntentService";
   private static final int JOB_ID = 1001;/*a unique ID for this intent service*/

   public LogoutIntentService() {
   }

   public static void enqueueWork(Context context, Intent intent) {
      enqueueWork(context, LogoutIntentService.class, JOB_ID, intent);
   }

   @Override
   protected void onHandleWork(@Nullable Intent intent) {
      // The user is reset even in demo mode, which then returns at once without touching services
      // or stored credentials.
      HelixPanelFragment.sHelixUser = new HelixUser();

      if (App.sDemoMode) {
         return;
      }

      stopService(new Intent(this, RefreshTokenIntentService.class));
      stopService(new Intent(this, SocketService.class));
      SharedWebSocket.resetLastConnectTime();
      // Cancels the recurring job under the same tag that RefreshTokenIntentService schedules it
      // with, so no refresh restarts the socket after logout.
      new FirebaseJobDispatcher(new GooglePlayDriver(this)).cancel("RefreshTokenJobService");

      try {
         // The access token is read before the credentials are cleared, so the unregister call can
         // still authenticate.
         String accessToken = Persistence.getAccessToken(this);
         FirebaseInstanceId.getInstance().deleteInstanceId();
         String fcmTokenIdToUnregister = Persistence.getFcmTokenId(LogoutIntentService.this);

         if (!TextUtils.isEmpty(fcmTokenIdToUnregister)) {
            Api.unregisterFcmToken(fcmTokenIdToUnregister, accessToken);
            Persistence.deleteFcmTokenId(LogoutIntentService.this);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the same notification id that FCM alerts are posted under.
            notificationManager.cancel(R.string.app_name);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Also runs when the unregister step throws, so local credentials are cleared whenever demo
      // mode is off.
      Persistence.clearCredentials(this);
   }
}
