/*
 * Base holder that wires optional click and long-click handlers on the row view. The handlers
 * forward the view, its current adapter position and its item id to the listeners. A null listener
 * leaves the view without that handler.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

class BaseViewHolder extends RecyclerView.ViewHolder {

    BaseViewHolder(final View item,
                   final OnItemClickListener listener,
                   final OnItemLongClickListener longListener) {
        super(item);

        if (listener != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position and id are read when the click happens, so they reflect the current
                    // binding. getAdapterPosition can return NO_POSITION (-1) while layout changes
                    // are pending.
                    listener.onItemClick(item, getAdapterPosition(), getItemId());
                }
            });
        }

        if (longListener != null) {
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener's return value decides whether the long press is consumed.
                    return longListener.onItemLongClick(item, getAdapterPosition(), getItemId());
                }
            });
        }
    }
}
