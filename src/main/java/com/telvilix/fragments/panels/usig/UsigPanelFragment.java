/*
 * Handles the status navigation item by placing a UsigStatusFragment for the current device in the
 * system frame; every other item goes to PanelFragment.
 */
package com.telvilix.fragments.panels.usig;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.telvilix.R;
import com.telvilix.fragments.panels.PanelFragment;

// ----- Usig Panel Screen -----

public class UsigPanelFragment extends PanelFragment
{
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == R.id.view_status) {
			PanelFragment.sNavAnimationDirection = 4;
			UsigStatusFragment status = new UsigStatusFragment();
			status.setDeviceId(mDeviceId);
			mFragMan.beginTransaction().replace(R.id.system_frame, status, "status")
					.commitAllowingStateLoss();
			return true;
		}
		return super.onNavigationItemSelected(item);
	}
}
