/*
 * Keeps the shared web socket open while the app is in the foreground and holds a valid token.
 * onStartCommand connects once if no socket exists. On each network change, the connectivity
 * receiver drops a connected socket and schedules mConnectRunner, which polls every 5 seconds
 * until the device is online with no socket connected, then opens a new one. onDestroy undoes
 * everything that onCreate registers.
 */
package com.telvilix.services;

import android.app.PendingIntent;
import android.app.Service;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.util.Persistence;

/**
 * Keeps our shared web-socket connection alive, reconnecting when connectivity changes.
 */
public class SocketService extends Service implements LifecycleObserver {
   private static final String TAG = "SocketService";
   private static String NOTIF_CHANNEL_ID = "default";
   private LocalBinder mBinder;/*used to get an instance of this service*/
   private WifiManager.WifiLock mWifiLock;
   private PowerManager.WakeLock mWakeLock;
   private SharedWebSocket mSharedSocket;
   /**
    * Runs on App.sHandler. While the device is offline or a socket is already connected, it
    * reposts itself every 5 seconds. Otherwise it creates a socket with the application context
    * and stops rescheduling.
    */
   private final Runnable mConnectRunner = new Runnable() {
      @Override
      public void run() {
         if (!App.isConnected(SocketService.this) || SharedWebSocket.isConnected()) {
            /*recheck 5 seconds from now*/
            App.sHandler.postDelayed(this, 5000);
         } else {
            mSharedSocket = new SharedWebSocket(getApplicationContext());
            mSharedSocket.connectAsync();
         }
      }
   };

   private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (mSharedSocket != null && SharedWebSocket.isConnected()) {
            mSharedSocket.disconnectSocket();
            mSharedSocket = null;
         }

         // Removing first leaves at most one pending run of mConnectRunner, so rapid network
         // changes don't stack up polling loops.
         App.sHandler.removeCallbacks(mConnectRunner); /*remove old callbacks*/
         App.sHandler.postDelayed(mConnectRunner, 5000);
      }
   };

   @Override
   public IBinder onBind(Intent intent) {
      return mBinder;
   }

   @Override
   public void onCreate() {
      mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
         PowerManager.PARTIAL_WAKE_LOCK, "TelviLix SocketService");
      mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
         WifiManager.WIFI_MODE_FULL, "TelviLix SocketService");
      // The receiver and lifecycle observer registered here are removed in onDestroy, so the two
      // places must stay matched.
      registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      mBinder = new LocalBinder();
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
   }

   @Override
   public void onDestroy() {
      // Each lock release is guarded separately, so a failure on one lock doesn't stop the rest of
      // the teardown.
      try {
         if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
         }
      } catch (Exception e) {
      }

      try {
         if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
         }
      } catch (Exception e) {
      }

      if (mSharedSocket != null) {
         mSharedSocket.disconnectSocket();
         mSharedSocket = null;
      }

      // Cancels any pending connect poll, so mConnectRunner can't open a socket after the service
      // is gone.
      App.sHandler.removeCallbacks(mConnectRunner);
      unregisterReceiver(mConnectivityReceiver);
      ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
      stopForeground(true);
      super.onDestroy();
   }

   /**
    * Occurs when the main application has entered the foreground. This isn't called when the app
    * closed, only brought into focus.
    */
   @OnLifecycleEvent(Lifecycle.Event.ON_START)
   protected void onStart() {
      // Drops foreground status and its notification whenever the app returns to the foreground.
      stopForeground(true);
   }

   /**
    * Occurs when the main application has entered the background.
    */
   @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
   protected void onStop() {
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      boolean expiredToken = Persistence.isTokenExpired(this);

      // With an expired token, or with the app in the background, the service stops itself instead
      // of connecting. START_STICKY asks the system to recreate the service, and each restart
      // rechecks these conditions.
      if (expiredToken || !App.sIsInForeground) {
         stopSelf();
      } else if (mSharedSocket == null && App.isConnected(this)) {
         mSharedSocket = new SharedWebSocket(this);
         mSharedSocket.connectAsync();
      }

      return START_STICKY;
   }

   /**
    * Displays a notification appropriate for running in the background.
    */
   private void showBackgroundNotification() {
      PendingIntent pendingIntent = PendingIntent.getActivity(
         this,
         0,
         new Intent(this, MainActivity.class),
         PendingIntent.FLAG_UPDATE_CURRENT
      );
      String title = getString(R.string.notif_monitoring_background_title);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
         .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setTicker(title)
         .setContentText(getString(R.string.notif_monitoring_background_content)).setAutoCancel(true)
         .setContentIntent(pendingIntent);
      // Shares the R.string.app_name notification id with the FCM alert notification.
      startForeground(R.string.app_name, notificationBuilder.build());
   }

   /**
    * Lets clients in the same process that bind to the service get the running instance directly.
    */
   public class LocalBinder extends Binder {
      public SocketService getService() {
         return SocketService.this;
      }
   }
}
