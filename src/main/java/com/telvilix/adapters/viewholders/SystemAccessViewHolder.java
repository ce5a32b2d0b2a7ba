/*
 * Holds a row for a system's access setting: name, MAC text, options text and an access switch,
 * plus device and API ids. It takes no listeners, so any click handling is left to the code that
 * binds it.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;

public final class SystemAccessViewHolder extends RecyclerView.ViewHolder {
    public final TextView mName;
    public final SwitchCompat mAccess;
    public final TextView mMac;
    public final TextView mOptions;
    public String  mDeviceId;
    public String  mApiId;

    public SystemAccessViewHolder(View item) {
        super(item);
        ImageView icon = item.findViewById(R.id.nav_icon);
        // The icon is fixed to ic_keypad at construction and is not stored in a field, so binding
        // code has no handle to change it.
        icon.setImageResource(R.drawable.ic_keypad);
        mName = item.findViewById(R.id.system_name);
        mMac = item.findViewById(R.id.system_mac);
        mOptions = item.findViewById(R.id.user_options);
        mAccess = item.findViewById(R.id.access);
    }
}
