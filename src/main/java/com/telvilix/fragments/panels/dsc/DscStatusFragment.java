/*
 * Inflates the Dsc status layout and, once the view exists, starts loader 0 with this fragment as
 * callbacks, leaving status loading and display to StatusFragment.
 */
package com.telvilix.fragments.panels.dsc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.StatusFragment;

public class DscStatusFragment extends StatusFragment
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_dsc_status, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The base view setup completes before the loader starts.
		super.onViewCreated(view, savedInstanceState);
		// start the status loader
		getLoaderManager().initLoader(0, null, this);
	}
}
