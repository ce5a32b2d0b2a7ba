/*
 * Routes a navigation menu selection for a Dsc panel. The status item opens a new
 * DscStatusFragment, bound to this panel's device id, in the system frame. Every other item falls
 * through to PanelFragment's handler.
 */
package com.telvilix.fragments.panels.dsc;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.telvilix.R;
import com.telvilix.fragments.panels.PanelFragment;

public class DscPanelFragment extends PanelFragment
{
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
	{
		if (menuItem.getItemId() == R.id.view_status)
		{
			// set animation for transition
			sNavAnimationDirection = 4;
			// create dsc status fragment
			DscStatusFragment dscStatusFragment = new DscStatusFragment();
			dscStatusFragment.setDeviceId(mDeviceId);
			// replace current view with dsc status view
			mFragMan.beginTransaction().replace(R.id.system_frame, dscStatusFragment, "status").commitAllowingStateLoss();
			return true;
		}
		else if (super.onNavigationItemSelected(menuItem))
			return true;

		// Reached only when neither this method nor the base class handled the item.
		return false;
	}
}
