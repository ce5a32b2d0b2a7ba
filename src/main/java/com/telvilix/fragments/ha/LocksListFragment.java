/*
 * Lists Z-Wave locks by giving the parent list fragment the locks content URI, a
 * LocksCursorAdapter, the no-locks empty text and the "%lock%" device filter.
 */
package com.telvilix.fragments.ha;

import com.telvilix.R;
import com.telvilix.adapters.LocksCursorAdapter;
import com.telvilix.content.ZWaveDevicesTable;

/**
 * Subclass of {@link HADeviceListFragment} that retrieves the Z-Wave locks. 
 */
public class LocksListFragment extends HADeviceListFragment<LocksCursorAdapter> {
	
	public LocksListFragment() {
		mUri = ZWaveDevicesTable.CONTENT_URI_LOCKS;
	}

	@Override
	protected void createAdapter() {
		mAdapter = new LocksCursorAdapter(getActivity(), this, this);
	}

	@Override
	protected void setHaDeviceListOptions() {
		mEmptyText = getString(R.string.no_locks);
		mDeviceFilter = "%lock%";
	}
}
