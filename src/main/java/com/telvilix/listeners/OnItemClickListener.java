package com.telvilix.listeners;

import android.view.View;

/**
 * Called when a list row is tapped, with the row view, its adapter position and its item id.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position, long id);
}
