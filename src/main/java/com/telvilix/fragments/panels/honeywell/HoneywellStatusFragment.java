/*
 * Status screen for a Honeywell panel that supplies its own layout and then starts loader 0 with
 * itself as the callbacks, so StatusFragment's loader callbacks handle the status cursor.
 */
package com.telvilix.fragments.panels.honeywell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.StatusFragment;

public class HoneywellStatusFragment extends StatusFragment
{
//------------------------------------------------------------------------------
// INTERFACES
//------------------------------------------------------------------------------
// FRAGMENT METHODS

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_honeywell_status, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// initLoader reuses loader 0 if it already exists instead of starting a new query, so
		// recreating the view does not run the query again.
		getLoaderManager().initLoader(0, null, this);
	}

//------------------------------------------------------------------------------
}
