/*
 * Shows system troubles and zone troubles in one RecyclerView, each group led by a header row that
 * exists only when the group has items. Positions are mapped by hand: position 0 is the first
 * header, system items follow, then the zone header and the zone items. getItemViewType chooses
 * header or item, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills item
 * rows through getItem. Header text is set once, when the header holder is created.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;

import java.util.ArrayList;

public class HelixTroublesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes; getItemViewType returns 0 for every trouble row.
     */
    private final static int SYSTEM_HEADER = 1, ZONE_HEADER = 2;
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The lists are stored as given, not copied.
     */
    private ArrayList<String> mSystemTroubles;
    private ArrayList<String> mZoneTroubles;

    public HelixTroublesListAdapter(Context context, ArrayList<String> system, ArrayList<String>
            zone) {

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSystemTroubles = system;
        mZoneTroubles = zone;
    }

    /**
     * Maps an item position to its string by removing the header rows ahead of it. Example with
     * system [a, b] and zone [c]: position 1 gives a, position 2 gives b, and position 4 gives
     * zone index (4 - 2) - 2 = 0, which is c. With only zone troubles, position 1 gives zone index
     * 0.
     */
    public String getItem(int position) {
        if (mSystemTroubles.size() > 0 && position - 1 < mSystemTroubles.size()) {
            return mSystemTroubles.get(position - 1);
        }

        if (mSystemTroubles.size() == 0 && mZoneTroubles.size() > 0 && position - 1 < mZoneTroubles.size()) {
            return mZoneTroubles.get(position - 1);
        }

        //zone item
        if (mSystemTroubles.size() > 0 && mZoneTroubles.size() > 0) {
            return mZoneTroubles.get((position - 2) - mSystemTroubles.size());
        }

        return null;
    }

    @Override
    public int getItemCount() {
        // One row per trouble plus one header per non-empty group; 2 system and 1 zone trouble
        // give 3 + 2 = 5 rows.
        int numberOfItems = mSystemTroubles.size() + mZoneTroubles.size();

        if (mSystemTroubles.size() > 0) {
            numberOfItems++;
        }

        if (mZoneTroubles.size() > 0) {
            numberOfItems++;
        }

        return numberOfItems;
    }


    /**
     * Trouble rows get consecutive ids in display order with headers skipped. With 2 system
     * troubles and 1 zone trouble, positions 1, 2 and 4 get ids 0, 1 and 2.
     */
    @Override
    public long getItemId(int position) {

        if (mSystemTroubles.size() > 0 && position - 1 < mSystemTroubles.size()) {
            return position - 1;
        }
        if (mSystemTroubles.size() == 0 && mZoneTroubles.size() > 0 && position - 1 < mZoneTroubles
                .size()) {
            return position - 1;
        }
        if (mSystemTroubles.size() > 0 && mZoneTroubles.size() > 0) {
            return position - 2;
        }

        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the system header when system troubles exist, and otherwise the zone
        // header.
        if (position == 0) {

            if (mSystemTroubles.size() > 0) {
                return SYSTEM_HEADER;
            }

            if (mZoneTroubles.size() > 0) {
                return ZONE_HEADER;
            }

        } else {

            //header for zone
            if (mZoneTroubles.size() > 0 && mSystemTroubles.size() > 0 && position == mSystemTroubles.size() + 1)
                return ZONE_HEADER;
        }


        // Every position that is not a header is a trouble row.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int holderType = getItemViewType(position);

        //headers are set up on creation
        if (holderType == SYSTEM_HEADER || holderType == ZONE_HEADER) {
            // Header text was set when the holder was created, so there is nothing to bind.
            return;
        }

        TroubleViewHolder viewHolder = (TroubleViewHolder) holder;
        String trouble = getItem(position);
        viewHolder.mTrouble.setText(trouble);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int
            viewType) {

        View convertView;

        if (viewType == SYSTEM_HEADER || viewType == ZONE_HEADER) {
            convertView = mInflater.inflate(R.layout.list_header_helix_trouble, parent, false);
            return new TroubleHeaderViewHolder(convertView, viewType);
        }

        convertView = mInflater.inflate(R.layout.list_item_helix_trouble, parent, false);
        return new TroubleViewHolder(convertView);
    }


    private final class TroubleViewHolder extends RecyclerView.ViewHolder {

        final TextView mTrouble;

        TroubleViewHolder(View view) {
            super(view);
            mTrouble = view.findViewById(R.id.trouble);
        }
    }

    /**
     * The title is chosen once from the view type; any type other than SYSTEM_HEADER gets the zone
     * title.
     */
    private final class TroubleHeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView mText;

        TroubleHeaderViewHolder(View view, int viewType) {
            super(view);
            mText = view.findViewById(R.id.text);

            if (viewType == SYSTEM_HEADER) {
                mText.setText(mContext.getString(R.string.system_troubles));
            } else {
                mText.setText(mContext.getString(R.string.zone_troubles));
            }
        }
    }
}
