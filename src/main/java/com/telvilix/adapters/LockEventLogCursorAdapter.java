/*
 * Shows one row per lock event from a cursor, with the event description as the summary and the
 * timestamp text as the date, and adds a positive user id to the summary in parentheses.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;

public class LockEventLogCursorAdapter extends CursorRecyclerViewAdapter {
    Context mContext;
    LayoutInflater mInflater;

    public LockEventLogCursorAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor c) {
        EventViewHolder eventHolder = (EventViewHolder) holder;
        String eventDesc = c.getString(c.getColumnIndex("event_desc"));
        eventHolder.mEventSummary.setText(eventDesc);
        eventHolder.mEventDate.setText(c.getString(c.getColumnIndex("timestamp")));

        int userID = c.getInt(c.getColumnIndex("user_id"));
        // Ids of zero or less add nothing; for example, user 4 appends " (4)" to the description.
        if (userID > 0) eventHolder.mEventSummary.append(" (" + userID + ")");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every row, so viewType is ignored.
        View itemView = mInflater.inflate(R.layout.list_item_lock_event, parent, false);
        return new EventViewHolder(itemView);
    }

    private final class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView mEventSummary;
        final TextView mEventDate;

        EventViewHolder(View itemView) {
            super(itemView);
            mEventSummary = itemView.findViewById(R.id.eventSummary);
            mEventDate = itemView.findViewById(R.id.eventDate);
        }
    }
}
