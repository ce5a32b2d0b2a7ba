/*
 * Extends the on/off switch row with a seek bar and a level label. The icon, switch, name and
 * status lookups are reused from BinarySwitchViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public class MultilevelSwitchViewHolder extends BinarySwitchViewHolder {
    public final SeekBar mSeeker;
    public final TextView mLevel;

    public MultilevelSwitchViewHolder(View item, OnItemClickListener listener,
                                      OnItemLongClickListener longListener) {
        super(item, listener, longListener);

        // The superclass constructor has already looked up its ids, so this layout must contain
        // those as well as seeker and level.
        mSeeker = item.findViewById(R.id.seeker);
        mLevel = item.findViewById(R.id.level);
    }
}
