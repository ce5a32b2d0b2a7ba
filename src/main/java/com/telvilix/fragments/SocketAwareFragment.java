/*
 * Base fragment that forwards two local broadcasts about the WebSocket to the subclass's
 * onSocketConnected and onSocketDisconnected. It also offers a check that shows a toast explaining
 * why an action cannot run. The receiver is registered in onViewCreated and unregistered in
 * onDestroyView, so callbacks arrive only while the view exists. Subclasses that override
 * onViewCreated must call super to get that registration.
 */
package com.telvilix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.telvilix.R;
import com.telvilix.network.SharedWebSocket;

/**
 * Fragment subclass interested in listening to changes to WebSocket state.
 */
public abstract class SocketAwareFragment extends Fragment {

    protected LocalBroadcastManager mBroadcastMan;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once the fragment is detached or its activity is finishing,
            // so subclass callbacks can use the activity.
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The filter admits only the two actions below; anything else would fall through
            // without a callback.
            String action = intent.getAction();
            if (action.equals("com.telvilix.SOCKET_CONNECTED")) {
                onSocketConnected();
            }
            else if (action.equals("com.telvilix.SOCKET_DISCONNECTED")) {
                onSocketDisconnected();
            }
        }
    };

    protected abstract void onSocketConnected();

    protected abstract void onSocketDisconnected();

    /**
     * The socket is checked first, so when both checks fail the user sees only the not-connected
     * toast; returns true only when both pass.
     */
    protected boolean isConnectedAndOnline(boolean deviceOnline) {
        if (! SharedWebSocket.isConnected()) {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            return false;
        }

        if (! deviceOnline) {
            Toast.makeText(getActivity(), R.string.device_offline, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed without onViewCreated having registered anything.
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvilix.SOCKET_CONNECTED");
        filter.addAction("com.telvilix.SOCKET_DISCONNECTED");
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }
}
