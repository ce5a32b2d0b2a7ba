package com.telvilix.fragments.ha;

import com.telvilix.R;
import com.telvilix.adapters.LightsCursorAdapter;
import com.telvilix.content.ZWaveDevicesTable;

/**
 * Lists the lights.
 *
 */
public class LightsListFragment extends HADeviceListFragment<LightsCursorAdapter> {

    public LightsListFragment() {
        // The URI is fixed at construction, before the list loads.
        mUri = ZWaveDevicesTable.CONTENT_URI_LIGHTS;
    }

    /**
     * Creates the specified adapter class.
     */
    @Override
    protected void createAdapter() {
        mAdapter = new LightsCursorAdapter(getActivity(), this, this);
    }

    /**
     * Gets the device type for this list and sets the appropriate strings.
     */
    @Override
    protected void setHaDeviceListOptions() {
        mEmptyText = getString(R.string.no_lights);
        // The % wildcards on both sides match "switch" anywhere in the filtered value, so binary
        // and multi-level switches are both listed.
        mDeviceFilter = "%switch%";
    }
}
