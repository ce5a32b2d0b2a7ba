package com.telvilix.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Row holder for an account user. The row's tag is set to mTag ({username, api id}) before a
 * click or long-click reaches the listener, which reads it from the row view.
 */
public final class UserViewHolder extends RecyclerView.ViewHolder {
    public final TextView mName;
    public final TextView mUsername;
    public String[] mTag;

    public UserViewHolder(final View item,
                          final OnItemClickListener listener,
                          final OnItemLongClickListener longListener) {
        super(item);
        mName = item.findViewById(R.id.name);
        mUsername = item.findViewById(R.id.username);

        if (listener != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setTag(mTag);
                    listener.onItemClick(item, getAdapterPosition(), getItemId());
                }
            });
        }

        if (longListener != null) {
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    item.setTag(mTag);
                    return longListener.onItemLongClick(item, getAdapterPosition(), getItemId());
                }
            });
        }
    }
}
