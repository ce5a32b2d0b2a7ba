package com.telvilix.listeners;

import android.view.View;

/**
 * Called when a list row is long-pressed; returns true when the press was consumed.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position, long id);
}
