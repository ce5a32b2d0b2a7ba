/*
 * Row holder for a system entry: a fixed keypad icon, the system name and an online status text
 * made visible at construction. An optional click listener receives the view, the adapter position
 * and the item id.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

public final class SystemViewHolder extends RecyclerView.ViewHolder {
    public final TextView mSystem;
    public final TextView mOnline;

    public SystemViewHolder(final View item, final OnItemClickListener listener) {
        super(item);
        ImageView icon = item.findViewById(R.id.nav_icon);
        icon.setImageResource(R.drawable.ic_keypad);
        mSystem = item.findViewById(R.id.nav_item);
        mOnline = item.findViewById(R.id.nav_info);
        // nav_info is forced visible here, so the status line shows on every row this holder
        // creates unless binding hides it.
        mOnline.setVisibility(View.VISIBLE);

        if (listener != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position and id are read at click time, so they match the holder's
                    // current binding.
                    listener.onItemClick(item, getAdapterPosition(), getItemId());
                }
            });
        }
    }
}
