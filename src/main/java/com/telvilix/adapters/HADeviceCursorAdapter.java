/*
 * Base adapter for device lists that keeps track of the view holders currently bound, so
 * forceRefresh can reset them all before a full rebind. It also runs per-holder timeouts that put
 * the "not responding" text on a state view when good data does not arrive. Subclasses call
 * verifyStateData and verifyNoErrorData while binding. Each of these posts a TimeoutRunner on
 * App.sHandler after TIMEOUT_PERIOD and cancels it once good data comes back. The holder's retry
 * counter allows one retry, and success sets it back to zero.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseHAViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashSet;

/**
 * Abstract class for all HA device adapters
 */

public abstract class HADeviceCursorAdapter<T extends BaseHAViewHolder> extends CursorRecyclerViewAdapter<T> {

    static final long COMMAND_SPACING_INTERVAL = 250;
    /**
     * Delay in milliseconds (20 seconds) before a TimeoutRunner marks a holder as not responding.
     */
    static final long TIMEOUT_PERIOD = 20000;

    Context mContext;
    LayoutInflater mInflater;
    OnItemClickListener mListener;
    OnItemLongClickListener mLongListener;

    int mMultiplier;
    /**
     * Holds only bound holders: onBindViewHolder adds them and onViewRecycled removes them, so
     * forceRefresh does not reset holders the RecyclerView has let go.
     */
    private HashSet<T> mViewHolderSet = new HashSet<>();
    /**
     * Written by setOnline; volatile, so a write from another thread is seen by later binds.
     */
    volatile boolean mOnline;
    String mNotResponding;
    String mRefreshing;

    HADeviceCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longPressListener) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longPressListener;

        mNotResponding = mContext.getString(R.string
                .not_responding);
        mRefreshing = mContext.getString(R.string.refreshing);
        // Stable ids let RecyclerView keep rows matched to their items across the
        // notifyDataSetChanged in forceRefresh.
        setHasStableIds(true);
    }

    /**
     * Resets every tracked holder before the full rebind, so no stale per-holder state survives
     * it.
     */
    public void forceRefresh() {

        for (T holder : mViewHolderSet) {
            holder.reset();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {

        super.onBindViewHolder(holder, position);
        // Added after the base bind; rebinding a holder that is already tracked leaves the set
        // unchanged.
        mViewHolderSet.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull T holder) {
        super.onViewRecycled(holder);
        // Reset comes before untracking, so the holder brings no old state to the row it is reused
        // for.
        holder.reset();
        mViewHolderSet.remove(holder);
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    abstract void setListeners(T holder);

    /**
     * Schedules a single retry timeout on the first "nodeOutOfRange" report while none is pending.
     * getAndIncrement lets only a counter of 0 pass: the first report moves it 0 to 1 and
     * schedules, and a second report finds 1 and does nothing. Later data without the marker
     * cancels the pending timeout and sets the counter back to 0.
     */
    void verifyNoErrorData(String data, T holder, TextView stateView) {
        //node out of range reported, schedule a single retry timeout

        if (!TextUtils.isEmpty(data) && data.contains("nodeOutOfRange") && holder
                .mErrorTimeoutRunner == null &&
                holder.mRetryCounter.getAndIncrement() < 1) {
            holder.mRefreshed = false;
            holder.mErrorTimeoutRunner = new TimeoutRunner(holder, stateView);
            App.sHandler.postDelayed(holder.mErrorTimeoutRunner, TIMEOUT_PERIOD);

        } else if (holder.mErrorTimeoutRunner != null
                && (TextUtils.isEmpty(data) || !data.contains("nodeOutOfRange"))) {
            //worked first time no need for retries

            App.sHandler.removeCallbacks(holder.mErrorTimeoutRunner);
            holder.mErrorTimeoutRunner = null;
            holder.mRetryCounter.set(0);
        }
    }

    /**
     * Returns "{}" in place of empty data, so the caller always gets a JSON object string. A get
     * timeout is posted only while the counter is below 1 and none is pending. Here the counter is
     * read, not incremented. Non-empty data cancels a pending get timeout and resets the counter.
     */
    String verifyStateData(String data, T holder, TextView stateView) {
        //no state data yet, schedule a timeout

        if (TextUtils.isEmpty(data)) {
            data = "{}";

            if (holder.mRetryCounter.get() < 1) {
                holder.mRefreshed = false;

                if (holder.mGetTimeoutRunner == null) {
                    holder.mGetTimeoutRunner = new TimeoutRunner(holder, stateView);
                    App.sHandler.postDelayed(holder.mGetTimeoutRunner, TIMEOUT_PERIOD);
                }
            }
        } else if (holder.mGetTimeoutRunner != null) {

            //worked first time no need for retries
            App.sHandler.removeCallbacks(holder.mGetTimeoutRunner);
            holder.mGetTimeoutRunner = null;
            holder.mRetryCounter.set(0);
        }
        return data;
    }

    /**
     * Creating a runner cancels and clears any pending get timeout on the holder, so a new error
     * timeout replaces it. When the runner fires, it shows the not-responding text and clears each
     * holder slot that still points to it.
     */
    class TimeoutRunner implements Runnable {

        private T mHolder;
        private TextView mTextView;

        public TimeoutRunner(T holder, TextView stateView) {
            mTextView = stateView;
            mHolder = holder;

            if (mHolder.mGetTimeoutRunner != null) {
                App.sHandler.removeCallbacks(mHolder.mGetTimeoutRunner);
                mHolder.mGetTimeoutRunner = null;
            }
        }

        @Override
        public void run() {
            mTextView.setText(mNotResponding);
            // Identity checks leave a slot alone if a newer runner has already replaced this one.
            if (mHolder.mErrorTimeoutRunner == this) {
                mHolder.mErrorTimeoutRunner = null;
            }
            if (mHolder.mGetTimeoutRunner == this) {
                mHolder.mGetTimeoutRunner = null;
            }
            if (mHolder.mSetTimeoutRunner == this) {
                mHolder.mSetTimeoutRunner = null;
            }
        }
    }
}
