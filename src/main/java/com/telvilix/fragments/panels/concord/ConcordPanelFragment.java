/*
 * Routes a navigation menu selection. The status item opens a new ConcordStatusFragment, bound to
 * this panel's device id, in the system frame. Every other item is passed to the inherited
 * handler.
 */
package com.telvilix.fragments.panels.concord;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.telvilix.R;
import com.telvilix.fragments.panels.PanelFragment;

public class ConcordPanelFragment extends PanelFragment
{
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
	{
		if (menuItem.getItemId() == R.id.view_status)
		{
			// set animation for transition
			sNavAnimationDirection = 4;
			// create concord status fragment
			ConcordStatusFragment concordStatusFragment = new ConcordStatusFragment();
			// The status fragment uses this id for its key presses, so it must be set before the
			// fragment is shown.
			concordStatusFragment.setDeviceId(mDeviceId);
			// replace current view with concord status view
			mFragMan.beginTransaction().replace(R.id.system_frame, concordStatusFragment, "status").commitAllowingStateLoss();
			// The fragment is tagged "status" and committed allowing state loss, so the swap still
			// happens after state has been saved.
			return true;
		}
		else if (super.onNavigationItemSelected(menuItem))
			return true;

		return false;
	}
}
