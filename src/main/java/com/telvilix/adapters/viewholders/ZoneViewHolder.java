package com.telvilix.adapters.viewholders;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Row holder for a Helix zone: name, up to two state lines and the bypass switch. mBypassed starts
 * at -1, which matches no reported bypass value (0 or 1), so the first bind always sets up the
 * switch.
 */
public final class ZoneViewHolder extends BaseViewHolder {
    public final TextView mZoneName;
    public final TextView mState;
    public final TextView mState2;
    public final SwitchCompat mStatus;
    public int mZoneIndex;
    public int mBypassed = -1;
    /**
     * The pending reset of the zone's momentary open flag, or null when none is posted.
     */
    public Runnable mMomentaryRunnable;

    public ZoneViewHolder(View item, OnItemClickListener listener) {
        super(item, listener, null);
        mZoneName = item.findViewById(R.id.zone_name);
        mState = item.findViewById(R.id.state);
        mState2 = item.findViewById(R.id.state2);
        mStatus = item.findViewById(R.id.status);
    }
}
