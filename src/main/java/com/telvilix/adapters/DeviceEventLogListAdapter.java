/*
 * Shows a list of PanelEvent rows followed by one footer row. The footer shows a loading text with
 * a spinner, or, after setNoMore(true), a no-more-events message with the spinner hidden. The
 * footer sits at position mItems.size(), so event rows use 0..size-1, and the view type is picked
 * by comparing a position with that size. The list is held by reference, so events the caller adds
 * to it appear once the caller notifies the adapter.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.widgets.PanelEvent;

import java.util.ArrayList;

public class DeviceEventLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View type for the footer row; event rows use type 0.
     */
    private static final int FOOTER_VIEW = 1;

    private LayoutInflater mInflater;
    private ArrayList<PanelEvent> mItems;
    /**
     * Chooses which footer content is bound; false until setNoMore(true) is called.
     */
    private boolean mNoMore;

    public DeviceEventLogListAdapter(Context context, ArrayList<PanelEvent> items)
    {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    public PanelEvent getItem(int position)
    {
        return mItems.get(position);
    }

    /**
     * A null list shows no rows at all, not even the footer; a list of 3 events gives 4 rows, with
     * the footer at position 3.
     */
    @Override
    public int getItemCount()
    {
        // Account for footer view when loading more.

        return mItems == null ? 0 : mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == mItems.size() ? FOOTER_VIEW : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int type = getItemViewType(position);
        if (type == FOOTER_VIEW)
        {
            final FooterViewHolder items = (FooterViewHolder) holder;

            if (mNoMore)
            {
                items.mFooterText.setText(R.string.no_more_events);
                items.mFooterProgress.setVisibility(View.GONE);
            }
            else
            {
                // Restores the text captured when the holder was created, since a recycled footer
                // may still show the no-more message.
                items.mFooterText.setText(items.mLoadingText);
                items.mFooterProgress.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            final EventViewHolder items = (EventViewHolder) holder;
            final PanelEvent event = getItem(position);

            items.mEventSummary.setText(event.getEventDescription());
            items.mEventDate.setText(event.getDateEntered().toString());

            final String userZoneType = event.getUserZoneType();
            final String userZoneAlias = event.getUserZoneAlias();

            // The user line is shown only for a non-zero user/zone number with a non-empty type.
            // For example, type T, number 5 and alias A show "T: A", while an empty or literal
            // "null" alias shows "T: 5".
            if (event.getUserZoneNumber() == 0)
            {
                items.mEventUser.setVisibility(View.GONE);
            }
            else if (TextUtils.isEmpty(userZoneType))
            {
                items.mEventUser.setVisibility(View.GONE);
            }
            else
            {
                // setText before append replaces any text left over from the holder's previous
                // binding.
                items.mEventUser.setText(userZoneType);

                if (TextUtils.isEmpty(userZoneAlias) || userZoneAlias.equalsIgnoreCase("null"))
                {
                    items.mEventUser.append(": " + event.getUserZoneNumber());
                }
                else
                {
                    items.mEventUser.append(": " + userZoneAlias);
                }

                items.mEventUser.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == FOOTER_VIEW)
        {
            final View footerView = mInflater.inflate(R.layout.list_footer_device_event, parent, false);

            return new FooterViewHolder(footerView);
        }
        else
        {
            final View view = mInflater.inflate(R.layout.list_item_device_event, parent, false);

            return new EventViewHolder(view);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setNoMore(boolean noMore)
    {
        // Only changes the flag; the adapter must be notified before an already-bound footer shows
        // the new content.
        mNoMore = noMore;
    }

    private final class EventViewHolder extends RecyclerView.ViewHolder
    {
        final TextView mEventSummary;
        final TextView mEventDate;
        final TextView mEventUser;

        EventViewHolder(View view)
        {
            super(view);

            mEventSummary = view.findViewById(R.id.eventSummary);
            mEventDate = view.findViewById(R.id.eventDate);
            mEventUser = view.findViewById(R.id.eventUser);
        }
    }

    private final class FooterViewHolder extends RecyclerView.ViewHolder
    {
        final TextView mFooterText;
        final ProgressBar mFooterProgress;
        final CharSequence mLoadingText;

        FooterViewHolder(View view)
        {
            super(view);

            mFooterText = view.findViewById(R.id.footerText);
            mFooterProgress = view.findViewById(R.id.footerProgress);
            // Captures the layout's initial footer text so the loading message can be put back
            // after the no-more message was shown.
            mLoadingText = mFooterText.getText();
        }
    }
}
