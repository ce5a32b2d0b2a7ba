/*
 * Sets up, once per process, the static state that the rest of the app reads: the saved username,
 * an HTTP user agent string, a bitmap cache sized from the heap, and a foreground flag kept by
 * process lifecycle callbacks. onCreate also listens for the local login-needed broadcast and
 * hands each one to LogoutIntentService as queued work. The fields are public statics, so any
 * thread can read them without a Context. The two booleans are volatile so that a write on one
 * thread is seen on others; the other fields are filled in onCreate, which runs before activities
 * and services are created.
 */
package com.telvilix;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telvilix.services.LogoutIntentService;
import com.telvilix.util.LocalBroadcasts;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.PanelEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Holds the process-wide state that screens, services and handlers share.
 */
public class App extends Application {

    /**
     * Posts to the main thread; worker threads use it to touch views.
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Recent panel events by device id, filled from AsyncTasks.
     */
    public static final Map<String, ArrayList<PanelEvent>> sPanelEventMap = new ConcurrentHashMap<>();

    /**
     * Created in onCreate and null before it.
     */
    public static BitmapLruCache sBitmapLruCache;
    /**
     * Volatile so that a change made on one thread is seen by background tasks; AddUserActivity
     * reads it to store a user locally instead of calling the server.
     */
    public static volatile boolean sDemoMode;
    /**
     * Written only by the lifecycle observer registered in onCreate, so it reflects the process as
     * a whole rather than any single activity.
     */
    public static volatile boolean sIsInForeground;
    /**
     * Built in onCreate as app name, version, Android release and device model, for example
     * "Name/2.1 (Android 9; model)".
     */
    public static String sUserAgent;
    /**
     * The signed-in username as loaded from Persistence at startup; AddUserActivity and
     * AccountProfileActivity read it to find the current user.
     */
    public static String sUsername;

    /**
     * Tells whether a network connection is up.
     */
    public static boolean isConnected(Context context) {
        // A null manager is treated as no connection.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which also counts as
        // offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only a network able to pass data counts; one that is still connecting gives false.
        return info != null && info.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sUsername = Persistence.getUsername(this);
        // The version part comes from getVersionName, which gives an empty string if the lookup of
        // this package fails.
        sUserAgent = getString(R.string.app_name) + "/" + getVersionName() + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
        // an eighth of the heap for decoded dealer logos
        sBitmapLruCache = new BitmapLruCache(getResources(), (int) (Runtime.getRuntime().maxMemory() / 8));

        // A logout, from any screen or service, ends the session with the server in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast enqueues its own unit of work; the receiver is anonymous and
                // registered on the application, so it lives for the whole process.
                LogoutIntentService.enqueueWork(context, new Intent(context, LogoutIntentService.class));
            }
        }, new IntentFilter(LocalBroadcasts.ACTION_LOGIN_NEEDED));

        // The process lifecycle delivers ON_STOP a short delay after the last activity stops, so a
        // rotation or a switch between this app's own screens does not flip the flag.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onForeground() {
                sIsInForeground = true;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onBackground() {
                sIsInForeground = false;
            }
        });
    }

    /**
     * Reads versionName for this app's own package; the checked NameNotFoundException still has to
     * be caught.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
