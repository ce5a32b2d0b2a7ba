/*
 * Handles the status navigation item by showing the Honeywell status screen for the current device
 * in the system frame; any other item falls through to PanelFragment.
 */
package com.telvilix.fragments.panels.honeywell;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.telvilix.R;
import com.telvilix.fragments.panels.PanelFragment;

public class HoneywellPanelFragment extends PanelFragment
{
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == R.id.view_status) {
			PanelFragment.sNavAnimationDirection = 4;
			HoneywellStatusFragment status = new HoneywellStatusFragment();
			status.setDeviceId(mDeviceId);
			// The new screen replaces whatever is in the system frame under the tag "status", and
			// state loss is allowed so the switch still commits after state has been saved.
			mFragMan.beginTransaction().replace(R.id.system_frame, status, "status")
					.commitAllowingStateLoss();
			return true;
		}
		return super.onNavigationItemSelected(item);
	}
}
