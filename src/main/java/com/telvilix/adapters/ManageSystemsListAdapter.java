/*
 * Lists saved systems below a header row. Adapter position 0 is the header, and every later
 * position maps to list index position minus one, both when binding and when clicks are reported.
 * A null list shows nothing at all, while an empty list shows only the header.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.fragments.ManageSystemsFragment;
import com.telvilix.listeners.OnItemClickListener;

import java.util.ArrayList;

public class ManageSystemsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private ArrayList<ManageSystemsFragment.System> mItems;
    private OnItemClickListener mListener;
    /**
     * This view type is returned only for position 0; every other position uses type 0.
     */
    private static final int HEADER_VIEW = 1;

    public ManageSystemsListAdapter(Context context, ArrayList<ManageSystemsFragment.System> list, OnItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mItems = list;
        mListener = listener;
    }

    /**
     * Removes the header offset: adapter position 1 is list index 0.
     */
    public ManageSystemsFragment.System getItem(int position) {
        return mItems.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // Null list gives 0 rows and no header; a list of three gives 4 rows, header included.
        return mItems == null ? 0 : mItems.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no data to bind.
        if (getItemViewType(position) == HEADER_VIEW) return;
        SystemViewHolder systemHolder = (SystemViewHolder)holder;
        ManageSystemsFragment.System system = getItem(position);
        systemHolder.mSystem.setText(system.getName());
        systemHolder.mLocation.setText(system.getLocation());
        systemHolder.mId = system.getId();
        // Prime locations are shown in bold. The normal branch explicitly resets the typeface, so
        // a recycled view that was bold for another system does not stay bold.
        if (system.isLocationPrime()) {
            systemHolder.mLocation.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            systemHolder.mLocation.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW) {
            View v = mInflater.inflate(R.layout.list_header_systems, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = mInflater.inflate(R.layout.list_item_system, parent, false);
            return new SystemViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return HEADER_VIEW;
        return 0;
    }

    private final class SystemViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mSystem;
        final TextView mLocation;
        long mId;

        SystemViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.system_icon);
            mSystem = view.findViewById(R.id.system_name);
            mLocation = view.findViewById(R.id.system_location);
            if (mListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reported position has the header removed so it matches the list
                        // index, and the id is the one stored at the last bind.
                        mListener.onItemClick(view, getAdapterPosition() - 1, mId);
                    }
                });
            }
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }
    }
}
