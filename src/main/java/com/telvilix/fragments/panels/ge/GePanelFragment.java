/*
 * Handles bottom-navigation picks for this panel type. Choosing the status item swaps a fresh
 * GeStatusFragment, bound to the current device, into the system frame. Every other item is left
 * to the base PanelFragment.
 */
package com.telvilix.fragments.panels.ge;

import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.telvilix.R;
import com.telvilix.fragments.panels.PanelFragment;

public class GePanelFragment extends PanelFragment {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // The status screen is rebuilt on every pick instead of reused, so it always carries the
        // current mDeviceId.
        if (id == R.id.view_status) {
            sNavAnimationDirection = 4;

            final GeStatusFragment fragment = new GeStatusFragment();
            fragment.setDeviceId(mDeviceId);

            // commitAllowingStateLoss lets the swap go through even after the host has saved its
            // state, where a plain commit would throw.
            mFragMan.beginTransaction()
                    .replace(R.id.system_frame, fragment, "status")
                    .commitAllowingStateLoss();

            return true;
        }

        return super.onNavigationItemSelected(menuItem);
    }

}
