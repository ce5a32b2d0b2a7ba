/*
 * Shows a fixed array of navigation labels in a RecyclerView, pairing each position with an icon.
 * Clicks are passed to the OnItemClickListener with the clicked adapter position, and the same
 * position is used as the item id.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

public class MainNavListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private String[] mNavItems;
    private OnItemClickListener mListener;

    public MainNavListAdapter(Context context, String[] items, OnItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mNavItems = items;
        mListener = listener;
    }

    /**
     * There is no bounds check; callers pass positions below getItemCount.
     */
    public String getItem(int position) {
        return mNavItems[position];
    }

    @Override
    public int getItemCount() {
        return mNavItems.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NavViewHolder nHolder = (NavViewHolder) holder;
        String item = getItem(position);
        nHolder.mNavText.setText(item);
        // Icons are tied to positions 0 to 5, not to the label text, so reordering the label array
        // changes which icon each label gets. A position past 5 sets no icon and keeps whatever
        // image the view already shows.
        switch (position) {
            case 0:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_keypad);
                break;
            case 1:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_lock_locked);
                break;
            case 2:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_light);
                break;
            case 3:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_garage);
                break;
            case 4:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_temperature);
                break;
            case 5:
                nHolder.mNavIcon.setImageResource(R.drawable.ic_movie_grey600_36dp);
                break;
        }
    }

    @Override
    public MainNavListAdapter.NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_nav, parent, false);
        return new NavViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, e.g. the third item has id 2.
        return position;
    }

    private class NavViewHolder extends RecyclerView.ViewHolder {
        final ImageView mNavIcon;
        final TextView mNavText;

        NavViewHolder(View v) {
            super(v);
            mNavIcon = v.findViewById(R.id.nav_icon);
            mNavText = v.findViewById(R.id.nav_item);
            // With a null listener, no click handler is attached and rows are not clickable
            // through this adapter.
            if (mListener != null) {
                v.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // The position is read when the click happens, so the row's current
                        // adapter position is reported.
                        mListener.onItemClick(v, getAdapterPosition(),
                                MainNavListAdapter.this.getItemId(getAdapterPosition()));
                    }
                });
            }
        }
    }
}
