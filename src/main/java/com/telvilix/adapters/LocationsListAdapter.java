/*
 * Lists locations under a single header row: adapter position 0 is the header and position n shows
 * list item n - 1, so every position-to-item lookup and click callback shifts by one. Each
 * location row shows its name and a radio button that is checked for the primary location.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.fragments.LocationListFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.ArrayList;

public class LocationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER_VIEW = 1;
    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    private OnItemLongClickListener mLongListener;
    private ArrayList<LocationListFragment.Location> mItems;

    public LocationsListAdapter(Context context, ArrayList<LocationListFragment.Location> items, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mListener = listener;
        mLongListener = longListener;
    }

    /**
     * Takes an adapter position, not a list index; for example, position 1 returns the first
     * location, and position 0 has no item.
     */
    public LocationListFragment.Location getItem(int position) {
        return mItems.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // With no list there are no rows at all, not even the header.
        if (mItems == null) return 0;
        return mItems.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row has no data to bind.
        if (getItemViewType(position) == HEADER_VIEW) {
            return;
        }
        LocationViewHolder locationHolder = (LocationViewHolder) holder;
        LocationListFragment.Location model = getItem(position);
        locationHolder.mLocation.setText(model.getName());
        locationHolder.mPrime.setChecked(model.isPrimary());
        // The id is cached on the holder so click callbacks can pass it without going back to the
        // list.
        locationHolder.mId = getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW) {
            View itemView = mInflater.inflate(R.layout.list_header_locations, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = mInflater.inflate(R.layout.list_item_location, parent, false);
            return new LocationViewHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other row uses view type 0.
        if (position == 0) return HEADER_VIEW;
        else return 0;
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final class LocationViewHolder extends RecyclerView.ViewHolder {
        final TextView mLocation;
        final RadioButton mPrime;
        long mId;

        LocationViewHolder(View itemView) {
            super(itemView);
            mLocation = itemView.findViewById(R.id.location);
            mPrime = itemView.findViewById(R.id.prime);
            // Listeners are attached only when they are given, so without one the row doesn't
            // respond to clicks.
            if (mListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is shifted back to a list index, so the row at adapter
                        // position 3 reports index 2; the id is the one cached at the last bind.
                        mListener.onItemClick(itemView, getAdapterPosition() - 1, mId);
                    }
                });
            }
            if (mLongListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return mLongListener.onItemLongClick(itemView, getAdapterPosition() - 1, mId);
                    }
                });
            }
        }
    }
}
