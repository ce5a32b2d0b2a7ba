/*
 * Shows user rows from a cursor as list_item_subuser items. The constructor turns on stable ids,
 * and getItemId backs them with the "_id" column. onBindViewHolder builds a display name from the
 * first and last names, falling back to a string resource, and stores username and api_id in the
 * holder's tag. Click and long-click listeners are passed through to each UserViewHolder.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public class UsersCursorAdapter extends CursorRecyclerViewAdapter<UserViewHolder> {
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    private OnItemLongClickListener mLongListener;

    public UsersCursorAdapter(Context context,
                              OnItemClickListener listener,
                              OnItemLongClickListener longListener) {
        // Stable ids depend on getItemId returning the row's _id. It returns -1 when the cursor is
        // missing or cannot move to the position.
        setHasStableIds(true);
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, Cursor cursor) {
        // Example: "Ana" and "Ruiz" give "Ana Ruiz". Only "Ruiz" gives "Ruiz" with no leading
        // space. Both null or empty give the anonymous string.
        StringBuilder name = new StringBuilder();
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        if (!TextUtils.isEmpty(firstName)) {
            name.append(firstName);
        }
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        if (!TextUtils.isEmpty(lastName)) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(lastName);
        }
        String userName = cursor.getString(cursor.getColumnIndex("user"));
        if (name.length() == 0) {
            // The Context is taken from the inflater, so the adapter does not keep a separate
            // reference to it.
            name.append(mInflater.getContext().getString(R.string.anonymous));
        }

        holder.mName.setText(name.toString());
        holder.mUsername.setText(userName);

        // Index 0 holds the username and index 1 holds the api_id; code reading the tag depends on
        // this order.
        holder.mTag = new String[] {
                userName,
                cursor.getString(cursor.getColumnIndex("api_id"))
        };
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; parent still
        // supplies the layout params.
        View item = mInflater.inflate(R.layout.list_item_subuser, parent, false);
        return new UserViewHolder(item, mListener, mLongListener);
    }
}
