/*
 * Binds device user rows from a cursor. Each row shows its user_id and user_code through the
 * user_index and user_code format strings. Item ids are the user_id column, not the position, and
 * with stable ids these are the ids the click listener receives. Each row view gets a click
 * handler only when a listener was passed to the constructor.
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
import com.telvilix.listeners.OnItemClickListener;

public class DeviceUserCursorAdapter extends CursorRecyclerViewAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;

    public DeviceUserCursorAdapter(Context context, OnItemClickListener listener)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mListener = listener;
        // Rows report their user_id (getItemId below) to the click listener as the item id.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position)
    {
        final Cursor cursor = getCursor();
        if (cursor.moveToPosition(position))
        {
            // Returns -1 when the cursor cannot move to the position, for example past the last
            // row.
            return cursor.getLong(cursor.getColumnIndex("user_id"));
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        final UserViewHolder items = (UserViewHolder) holder;

        final int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
        // user_index and user_code are format strings; the id and the code fill their
        // placeholders.
        final String userIdText = mContext.getString(R.string.user_index, userId);
        items.mUserId.setText(userIdText);

        final String userCode = cursor.getString(cursor.getColumnIndex("user_code"));
        final String userCodeText = mContext.getString(R.string.user_code, userCode);
        items.mUserCode.setText(userCodeText);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = mInflater.inflate(R.layout.list_item_device_user, parent, false);

        return new UserViewHolder(view);
    }

    private final class UserViewHolder extends RecyclerView.ViewHolder
    {
        final TextView mUserId;
        final TextView mUserCode;

        UserViewHolder(final View view)
        {
            super(view);

            mUserId = view.findViewById(R.id.userId);
            mUserCode = view.findViewById(R.id.userCode);

            if (mListener != null)
            {
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // getAdapterPosition is read at click time, so it reflects the row's
                        // current position after inserts or removals. getItemId gives the stable
                        // id recorded when the holder was last bound.
                        mListener.onItemClick(view, getAdapterPosition(), getItemId());
                    }
                });
            }
        }
    }
}
