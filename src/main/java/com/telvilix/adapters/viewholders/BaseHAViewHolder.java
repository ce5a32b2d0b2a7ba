/*
 * Carries per-row device state shared by the device view holders: ids, cached state data, a retry
 * counter, multi-channel flags and up to three timeout runnables posted on App.sHandler.
 * hasPendingUpdates reports an outstanding get or set timeout. reset clears the refresh flag,
 * counter and state data and removes every posted runnable, so callbacks from an earlier binding
 * cannot run afterwards.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import com.telvilix.App;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.concurrent.atomic.AtomicInteger;

public class BaseHAViewHolder extends BaseViewHolder {
    public String mDeviceId;
    /**
     * Declared volatile so a write is seen by other threads without locking.
     */
    public volatile boolean mRefreshed;
    public int mNodeId;
    public String mStateData;
    public Runnable mErrorTimeoutRunner;
    public Runnable mGetTimeoutRunner;
    public Runnable mSetTimeoutRunner;
    public boolean mSupportsMultiChannel;
    public boolean mMultiChannelInfoRequested;
    /**
     * Atomic so increments need no lock; reset sets it back to 0.
     */
    public AtomicInteger mRetryCounter = new AtomicInteger();

    BaseHAViewHolder(View item,
                     OnItemClickListener listener,
                     OnItemLongClickListener longListener) {
        super(item, listener, longListener);
    }

    public boolean hasPendingUpdates() {
        // The error timeout does not count here; only the get and set runnables mark updates as
        // pending.
        return mGetTimeoutRunner != null || mSetTimeoutRunner != null;
    }

    public void reset() {
        mRefreshed = false;
        mRetryCounter.set(0);
        mStateData = null;
        // Each runnable is removed from the handler and then nulled, so hasPendingUpdates returns
        // false after reset. Ids and the multi-channel flags are not touched.
        if (mErrorTimeoutRunner != null) {
            App.sHandler.removeCallbacks(mErrorTimeoutRunner);
            mErrorTimeoutRunner = null;
        }
        if (mGetTimeoutRunner != null) {
            App.sHandler.removeCallbacks(mGetTimeoutRunner);
            mGetTimeoutRunner = null;
        }
        if (mSetTimeoutRunner != null) {
            App.sHandler.removeCallbacks(mSetTimeoutRunner);
            mSetTimeoutRunner = null;
        }
    }
}
