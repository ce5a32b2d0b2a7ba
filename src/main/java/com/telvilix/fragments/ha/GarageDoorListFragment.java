/*
 * Lists garage doors by pointing the base device list at the garage-door content URI with a
 * garage-door cursor adapter.
 */
package com.telvilix.fragments.ha;

import com.telvilix.R;
import com.telvilix.adapters.GarageDoorsCursorAdapter;
import com.telvilix.adapters.LightsCursorAdapter;
import com.telvilix.content.ZWaveDevicesTable;

public class GarageDoorListFragment extends HADeviceListFragment<LightsCursorAdapter> {
    public GarageDoorListFragment() {
        super();
        mUri = ZWaveDevicesTable.CONTENT_URI_GARAGE_DOORS;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new GarageDoorsCursorAdapter(getActivity(), this, this);
    }

    @Override
    protected void setHaDeviceListOptions() {
        mEmptyText = getString(R.string.no_garage_doors);
        // The "%barrier%" filter and the empty-list text are handed to the base list fragment.
        mDeviceFilter = "%barrier%";
    }
}
