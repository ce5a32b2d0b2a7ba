package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;

/**
 * Lists the names of the Helix zones that block arming, for the force arm dialog. The cursor needs
 * the _id and name columns. It is swapped in by the owner's loader, so this adapter neither
 * requeries nor observes it.
 */
public class HelixProtestingZonesCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    public HelixProtestingZonesCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row layout's root is the name TextView itself.
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.list_item_protesting_zone, parent, false);
    }
}
