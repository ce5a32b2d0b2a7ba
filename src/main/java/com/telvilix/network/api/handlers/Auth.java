/*
 * Handles an auth event by its name field. An expired token zeroes the saved expiration and queues
 * a refresh job. A rejected token sends a local login-needed broadcast. Any other name changes
 * nothing.
 */
package com.telvilix.network.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telvilix.services.RefreshTokenIntentService;
import com.telvilix.util.Persistence;

import org.json.JSONObject;

public class Auth {

    private Auth() {}

    public static void processEvent(Context context, JSONObject event) {

        // optString gives an empty string when name is absent, so the isEmpty check turns such
        // events into no-ops.
        String eventName = event.optString("name");

        if (!TextUtils.isEmpty(eventName)) {

            if (eventName.equals("accessTokenExpired")) {

                // Invalidate the stored expiration and request a token refresh.
                Persistence.saveTokenExpiration(context, 0L);
                Intent i = new Intent(context, RefreshTokenIntentService.class);
                RefreshTokenIntentService.enqueueWork(context, i);
            }

            else if (eventName.equals("accessTokenRefreshed")) {
            }
            else if (eventName.equals("accessTokenRejected")) {

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                // Only receivers registered with LocalBroadcastManager in this same process get
                // this action.
                Intent i = new Intent("com.telvilix.ACTION_LOGIN_NEEDED");
                lbm.sendBroadcast(i);
            }
        }
    }
}
