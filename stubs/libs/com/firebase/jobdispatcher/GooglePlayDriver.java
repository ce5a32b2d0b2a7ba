/*
 * Stand-in for Firebase JobDispatcher, whose driver needs Google Play services: the driver only
 * carries the context that starts the job services.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }
}
