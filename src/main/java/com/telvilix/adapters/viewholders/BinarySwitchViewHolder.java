/*
 * Holds an on/off switch row's views (light icon, switch, name and status), found once in the
 * constructor. MultilevelSwitchViewHolder extends it, and device state and reset come from
 * BaseHAViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public class BinarySwitchViewHolder extends BaseHAViewHolder {
    public final ImageView mIcon;
    public final SwitchCompat mState;
    public final TextView mName;
    public final TextView mStatus;

    public BinarySwitchViewHolder(View item, OnItemClickListener listener,
                                  OnItemLongClickListener longListener) {
        super(item, listener, longListener);

        // The icon id is light_icon, so any layout used with this holder or its subclass must
        // define it.
        mIcon = item.findViewById(R.id.light_icon);
        mStatus = item.findViewById(R.id.status);
        mState = item.findViewById(R.id.state);
        mName = item.findViewById(R.id.name);
    }
}
