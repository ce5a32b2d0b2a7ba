/*
 * Binds scene action rows from a cursor. Each row's action_type string is mapped to a SceneAction,
 * and its action_data JSON text is stored on the view holder. Empty data is replaced by an empty
 * object, so later parsing always has valid JSON. Item ids come from the row's _id column, or -1
 * when there is no cursor or no row at that position.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.enums.SceneAction;

public class ActionsCursorAdapter extends BaseSceneMemberCursorAdapter
{
    public ActionsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener)
    {
        super(context, listener, longListener);
    }

    @Override
    public long getItemId(int position)
    {
        final Cursor cursor = getCursor();

        // moveToPosition fails past the last row, so an out-of-range position yields -1 instead of
        // a read error.
        if (cursor != null && cursor.moveToPosition(position))
        {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        return -1;
    }

    @Override
    void getSceneMember(SceneMemberViewHolder holder, Cursor cursor)
    {
        holder.mSceneMember = SceneAction.getFromTypeString(cursor.getString(cursor.getColumnIndex("action_type")));
        holder.mMemberData = cursor.getString(cursor.getColumnIndex("action_data"));

        if (TextUtils.isEmpty(holder.mMemberData))
        {
            // No data, default to empty JSONObject
            holder.mMemberData = "{}";
        }
    }
}
