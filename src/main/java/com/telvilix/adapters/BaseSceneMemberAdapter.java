/*
 * Shared RecyclerView adapter for lists of SceneMember entries. Subclasses supply getItem and
 * isEnabled; this class inflates list_item_scene_member rows and binds them. Binding stores the
 * member on the holder, shows its string resource as the name, and enables or disables both the
 * name and the whole row from isEnabled applied to the member's filter. Item ids are simply
 * positions.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.api.enums.SceneMember;
import com.telvilix.network.api.enums.SceneMemberFilter;

abstract class BaseSceneMemberAdapter extends RecyclerView.Adapter<SceneMemberViewHolder>
{
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;

    BaseSceneMemberAdapter(Context context, OnItemClickListener listener)
    {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(SceneMemberViewHolder holder, int position)
    {
        final SceneMember member = getItem(position);

        holder.mSceneMember = member;

        holder.mName.setText(member.getStringResourceId());

        final boolean checkEnabled = isEnabled(member.getMemberFilter());

        holder.mName.setEnabled(checkEnabled);
        holder.mView.setEnabled(checkEnabled);
    }

    @Override
    public SceneMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = mInflater.inflate(R.layout.list_item_scene_member, parent, false);

        // Every holder gets the same click listener and no long-click listener.
        return new SceneMemberViewHolder(view, mListener, null);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    abstract SceneMember getItem(int position);

    abstract boolean isEnabled(SceneMemberFilter filter);
}
