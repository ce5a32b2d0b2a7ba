package com.telvilix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;

import java.util.Map;

/**
 * Receives FCM messages and shows their "alert" text as a notification.
 */
public class OurFcmListenerService extends FirebaseMessagingService {
   public static final String TAG = "OurFcmListenerService";
   /**
    * Must match the channel created in onMessageReceived on Android O and later.
    */
   private static String NOTIF_CHANNEL_ID = "alerts";

   /**
    * Called when message is received.
    *
    * @param remoteMessage Object representing the message received from FCM.
    */
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      RemoteMessage.Notification notification = remoteMessage.getNotification();
      /*start: map contains information from the payload's "data" object*/
      Map map = remoteMessage.getData();
      // Only the data payload's "alert" is shown. A message without it posts nothing.
      String fcmMessage = (String) map.get("alert");
      /*end: Map contains information from the payload's "data" object*/

      if (!TextUtils.isEmpty(fcmMessage)) {
         // Only the first ": " is cut, for example "Home: Door opened" becomes "Door opened".
         int index = fcmMessage.indexOf(": ");
         if (index > -1) { /*getting rid of the account's name prefix, like "Name: "*/
            fcmMessage = fcmMessage.substring(index + 2);
         }

         // Creating a channel with an existing id does not add a second channel, so doing this per
         // message is harmless.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
               NOTIF_CHANNEL_ID,
               getString(R.string.notif_channel_alerts),
               NotificationManager.IMPORTANCE_HIGH
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
         }

         sendNotification(fcmMessage);
      }
   }

   /**
    * Create and show a simple notification containing the received FCM message.
    *
    * @param messageBody FCM message body received.
    */
   private void sendNotification(String messageBody) {
      Intent intent = new Intent(this, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
      intent.putExtra("from_notice", true);
      /*a PendingIntent specifies an action to take in the future*/
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      String title = getString(R.string.notification_title, getString(R.string.app_name));
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
         .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(messageBody).setAutoCancel(true)
         .setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_ALL)
         .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // A fixed id means each alert replaces the previous one instead of stacking.
      notificationManager.notify(R.string.app_name, notificationBuilder.build());
   }
}
