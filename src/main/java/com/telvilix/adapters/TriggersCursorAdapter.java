/*
 * Binds scene trigger rows from a cursor into SceneMemberViewHolder instances, on top of the list
 * plumbing in BaseSceneMemberCursorAdapter. getItemId maps a position to the row's "_id" column.
 * getSceneMember reads the trigger type and its JSON data into the holder, and swaps the two timed
 * switch-level triggers for their "_fake" variant when the stored level is 0 or 1.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.enums.SceneTrigger;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggersCursorAdapter extends BaseSceneMemberCursorAdapter {

    public TriggersCursorAdapter(Context context,
                                 OnItemClickListener listener,
                                 OnItemLongClickListener longListener) {
        super(context, listener, longListener);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        // moveToPosition returns false for a position outside the cursor, and that case yields -1
        // instead of throwing.
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1;
    }

    @Override
    void getSceneMember(SceneMemberViewHolder holder, Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("trigger_type"));
        holder.mSceneMember = SceneTrigger.getFromTypeString(type);
        holder.mMemberData = cursor.getString(cursor.getColumnIndex("trigger_data"));

        // Example: a timed level-above trigger with data {"level":1} is looked up again as type +
        // "_fake". Data of {"level":5}, or with no level key (which gives -1), keeps the original
        // trigger.
        if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED
                || holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
            try {
                // Null or empty data is parsed as an empty object, so optInt falls back to -1 and
                // no swap happens.
                JSONObject json = new JSONObject(TextUtils.isEmpty(holder.mMemberData) ? "{}" : holder.mMemberData);
                int level = json.optInt("level", -1);
                if (level > -1) {
                    if (level == 0 || level == 1) {
                        holder.mSceneMember = SceneTrigger.getFromTypeString(type + "_fake");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // This normalisation runs after the level check, so mMemberData never holds null or an
        // empty string once binding is done.
        if (TextUtils.isEmpty(holder.mMemberData)) {
            holder.mMemberData = "{}";
        }
    }
}
