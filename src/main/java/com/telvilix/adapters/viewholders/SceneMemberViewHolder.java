/*
 * Row holder for scene members, showing a name and a detail. It keeps the bound SceneMember and
 * its JSON data string, which adapters such as TriggersCursorAdapter fill in. On click or long
 * click it first stores mSceneMember as the view's tag, then forwards the view, position and id,
 * so listeners can read the member from the tag.
 */
package com.telvilix.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.enums.SceneMember;

public final class SceneMemberViewHolder extends RecyclerView.ViewHolder {

    public final TextView mName;
    public final TextView mDetail;

    public SceneMemberViewHolder(final View item,
                          final OnItemClickListener listener,
                          final OnItemLongClickListener longListener) {
        super(item);
        mName = item.findViewById(R.id.name);
        mDetail = item.findViewById(R.id.detail);
        // The fields are declared after the constructor, but initializers run before the
        // constructor body, so mMemberData is already "{}" here.
        mView = item;

        if (listener != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set at click time, so it carries whichever member the holder is
                    // bound to at that moment.
                    item.setTag(mSceneMember);
                    listener.onItemClick(item, getAdapterPosition(), getItemId());
                }
            });
        }

        if (longListener != null) {
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    item.setTag(mSceneMember);
                    return longListener.onItemLongClick(item, getAdapterPosition(), getItemId());
                }
            });
        }
    }
    public View    mView;
    public SceneMember mSceneMember;
    /**
     * Defaults to an empty JSON object, so the data can be parsed even before any bind.
     */
    public String  mMemberData = "{}";
}
