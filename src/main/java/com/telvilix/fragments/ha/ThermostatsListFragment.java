/*
 * Lists Z-Wave thermostats by giving the parent list fragment the thermostats content URI, a
 * ThermostatCursorAdapter, the no-thermostats empty text and the "%thermostat%" device filter.
 */
package com.telvilix.fragments.ha;

import com.telvilix.R;
import com.telvilix.adapters.ThermostatCursorAdapter;
import com.telvilix.content.ZWaveDevicesTable;

/**
 * Subclass of {@link HADeviceListFragment} that retrieves the Z-Wave thermostats. 
 */
public class ThermostatsListFragment extends HADeviceListFragment<ThermostatCursorAdapter> {
	
	public ThermostatsListFragment() {
		mUri = ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
	}
	
	@Override
	protected void createAdapter() {
		mAdapter = new ThermostatCursorAdapter(getActivity(), this, this);
	}
	
	@Override
	protected void setHaDeviceListOptions() {
		mEmptyText = getString(R.string.no_thermostats);
		mDeviceFilter = "%thermostat%";
	}
}
