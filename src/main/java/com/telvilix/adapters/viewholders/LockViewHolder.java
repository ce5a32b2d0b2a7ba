/*
 * Holds a lock row's views (switch, name, status, battery bar and its wrapper, icon) plus flags
 * recording whether the logging and user-code support queries were requested and what they found.
 * reset extends the base reset by clearing the two request flags only; mSupportsUsers and
 * mSupportsLogs keep their values.
 */
package com.telvilix.adapters.viewholders;

import android.content.res.ColorStateList;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public final class LockViewHolder extends BaseHAViewHolder {
    public final SwitchCompat mState;
    public final TextView mName;
    public final TextView mStatus;
    public final ColorStateList mStatusColors;
    public final ProgressBar mBatteryLevel;
    public final RelativeLayout mBatteryWrapper;
    public final ImageView mIcon;
    /**
     * Volatile for cross-thread visibility. Both request flags return to false on reset, so a
     * reused holder starts with neither marked as requested.
     */
    public volatile boolean mDoorLockLoggingSupportedRequested;
    public volatile boolean mUserCodesSupportedRequested;
    public boolean mSupportsUsers;
    public boolean mSupportsLogs;

    public LockViewHolder(View item,
                          OnItemClickListener listener,
                          OnItemLongClickListener longListener) {
        super(item, listener, longListener);

        mBatteryLevel = item.findViewById(R.id.battery_level);
        mBatteryWrapper = item.findViewById(R.id.battery_wrapper);
        mIcon = item.findViewById(R.id.lock_icon);
        mStatus = item.findViewById(R.id.status);
        // This depends on mStatus being found on the line above. The colors are captured at
        // construction, before any binding, so they are the ones defined by the layout.
        mStatusColors = mStatus.getTextColors();
        mState = item.findViewById(R.id.state);
        mName = item.findViewById(R.id.name);
    }

    @Override
    public void reset() {
        // The base reset runs first, which clears the timeouts, retry counter and state data
        // before the lock flags.
        super.reset();
        mDoorLockLoggingSupportedRequested = false;
        mUserCodesSupportedRequested = false;
    }
}
