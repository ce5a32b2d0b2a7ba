/*
 * Binds each system row's device name and an online/offline label into navigation list items,
 * passing the click listener through to each holder.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SystemViewHolder;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Adapter to bind systems data to list items in a RecyclerView.
 */
public class SystemsCursorAdapter extends CursorRecyclerViewAdapter<SystemViewHolder> {

    private LayoutInflater mInflater;

    private OnItemClickListener mListener;



    public SystemsCursorAdapter(Context context, OnItemClickListener listener) {
        setHasStableIds(true);
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(SystemViewHolder holder, Cursor cursor) {
        holder.mSystem.setText(cursor.getString(cursor.getColumnIndex("device_name")));
        // Only a stored value of 1 counts as online; any other value is shown as offline.
        boolean online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
        if (online) {
            holder.mOnline.setText(R.string.online);
        } else {
            holder.mOnline.setText(R.string.offline);
        }
    }

    @Override
    public SystemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_nav, parent, false);
        return new SystemViewHolder(view, mListener);
    }
}
