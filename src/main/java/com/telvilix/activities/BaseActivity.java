/*
 * Base for the app's signed-in screens: it keeps the static App username and demo flag across
 * process recreation, locks small screens to portrait, and handles Up navigation. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, turns login-needed
 * broadcasts into forceLogout and socket connect or disconnect broadcasts into binding to or
 * unbinding from SocketService. onStart queues a token refresh and binds at once if the shared
 * socket is already connected, so a screen started after the connect broadcast still gets the
 * service.
 */
package com.telvilix.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.services.RefreshTokenIntentService;
import com.telvilix.services.SocketService;

@SuppressLint("Registered")
class BaseActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Set just before finish() in forceLogout, so teardown code can tell a forced logout from an
     * ordinary close.
     */
    boolean mForceLogout;
    /**
     * Read from the R.bool.is_large resource in onCreate; when false the screen is locked to
     * portrait.
     */
    boolean mIsLarge;
    LocalBroadcastManager mBroadcastMan;
    /**
     * Non-null only between onServiceConnected and the next unbind in onSocketDisconnected or
     * onDestroy.
     */
    SocketService mService;
    /**
     * True as soon as bindService has been requested; it guards unbindService in onDestroy, which
     * throws IllegalArgumentException for a connection that was never bound.
     */
    private boolean mBound;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored; the isEmpty check also covers null, so the
            // equals calls below cannot fail.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("com.telvilix.ACTION_LOGIN_NEEDED")) {
                forceLogout();
            } else if (action.equals("com.telvilix.SOCKET_CONNECTED")) {
                onSocketConnected();
            } else if (action.equals("com.telvilix.SOCKET_DISCONNECTED")) {
                onSocketDisconnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App.sUsername and App.sDemoMode are static and lost if the process is killed; they are
        // restored from the bundle written in onSaveInstanceState, and only when the key exists,
        // so a fresh start keeps whatever App already holds.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("username")) {
                App.sUsername = savedInstanceState.getString("username");
            }
            if (savedInstanceState.containsKey("demo_mode")) {
                App.sDemoMode = savedInstanceState.getBoolean("demo_mode");
            }
        }
        mIsLarge = getResources().getBoolean(R.bool.is_large);
        if (!mIsLarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mBroadcastMan = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvilix.ACTION_LOGIN_NEEDED");
        filter.addAction("com.telvilix.SOCKET_CONNECTED");
        filter.addAction("com.telvilix.SOCKET_DISCONNECTED");
        // Registered for the whole life of the activity, including while stopped, so a
        // login-needed broadcast finishes even a background screen.
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    void forceLogout() {
        mForceLogout = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        // Clearing mService here lets a recreated path through onStart bind again instead of
        // reusing a dead reference.
        if (mBound) {
            unbindService(this);
            mBound = false;
            mService = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // If this activity's parent is not in the current task, a new back stack is built with
        // TaskStackBuilder; otherwise navigateUpTo returns to the existing parent, which CLEAR_TOP
        // reuses instead of stacking a new copy.
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Paired with the restore in onCreate.
        outState.putString("username", App.sUsername);
        outState.putBoolean("demo_mode", App.sDemoMode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only SocketService is bound with this connection, so the binder is always its
        // LocalBinder.
        SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
        mService = binder.getService();

        // we shouldn't need to be foreground in this case - the socket should be connected
        mService.stopForeground(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) { }

    private void onSocketConnected() {
        Intent intent = new Intent(this, SocketService.class);
        // mBound is set right after the request, before onServiceConnected delivers mService.
        bindService(intent, this, Context.BIND_IMPORTANT);
        mBound = true;
    }

    private void onSocketDisconnected() {
        // Unbinds only once the service has been delivered.
        if (mService != null) {
            unbindService(this);
            mBound = false;
            mService = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When App.isConnected reports a connection, every screen except MainActivity queues a
        // token refresh on each start; otherwise a long toast reports no network.
        if (App.isConnected(this)) {
            if (!(this instanceof MainActivity)) {
                Intent intent = new Intent(this, RefreshTokenIntentService.class);
                RefreshTokenIntentService.enqueueWork(this, intent);
            }
        } else {
            Toast.makeText(this, R.string.toast_no_network, Toast.LENGTH_LONG).show();
        }

        // An already bound service gets stopForeground again, so returning to any screen takes it
        // out of the foreground.
        if (SharedWebSocket.isConnected() && mService == null) {
            onSocketConnected();
        } else if (mService != null) {
            mService.stopForeground(true);
        }
    }
}
