/*
 * Supplies the fragments and tab titles for one system's main pager. The constructor reads that
 * row's device id and auto config through the content resolver. It then chooses between the full
 * tab title array and a single security tab, and getCount follows the title count. getItem builds
 * the fragment for a position on its first request and passes it the device id. It also keeps the
 * fragment in a map, so later requests for that position return the same instance.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.ha.GarageDoorListFragment;
import com.telvilix.fragments.ha.HADeviceListFragment;
import com.telvilix.fragments.ha.LightsListFragment;
import com.telvilix.fragments.ha.LocksListFragment;
import com.telvilix.fragments.ha.ThermostatsListFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.scenes.SceneListFragment;
import com.telvilix.network.api.enums.SecurityPanelType;

import java.util.HashMap;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter {
    private String mDeviceId;
    private Context mContext;
    private long mRowId;
    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();
    private String[] mTitles;

    public MainViewPagerAdapter(Context context, FragmentManager fm, long rowid) {
        super(fm);
        mContext = context;
        mRowId = rowid;
        // Query the device_id and auto config of this system once
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, String.valueOf(rowid));
        // The columns are requested with an "A." prefix but read back below by their plain names.
        String[] projection = {"A.device_id", "A.auto_cfg"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, "device_name");
        // The value 127 is kept when the cursor is null or empty; in that case mDeviceId also
        // stays null and is handed to the device fragments as null.
        int auto_cfg = 127;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                auto_cfg = cursor.getInt(cursor.getColumnIndex("auto_cfg"));
                mDeviceId = cursor.getString(cursor.getColumnIndex("device_id"));
            }
            cursor.close();
        }
        SecurityPanelType type = SecurityPanelType.getTypeFromAutoCfg(auto_cfg);
        boolean hasHa = context.getResources().getBoolean(R.bool.show_ha);
        // The full title array is used only when the panel type is HELIX and the show_ha resource
        // flag is true; otherwise there is a single tab, so only position 0 is requested.
        if (type == SecurityPanelType.HELIX && hasHa) {
            mTitles = mContext.getResources().getStringArray(R.array.main_tab_titles);
        } else {
            mTitles = new String[]{mContext.getString(R.string.security)};
        }
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public Fragment getItem(int position) {
        // Check that the fragment exists
        Fragment f = mFragments.get(position);
        // If not, then create it
        if (f == null) {
            // Positions map to the panel, then locks, lights, garage doors, thermostats and
            // scenes; every tab after the panel receives the device id read in the constructor.
            switch (position) {
                case 0:
                    f = PanelFragment.newInstance(mContext, mRowId);
                    break;
                case 1:
                    f = new LocksListFragment();
                    ((HADeviceListFragment)f).setDeviceId(mDeviceId);
                    break;

                case 2:
                    f = new LightsListFragment();
                    ((HADeviceListFragment)f).setDeviceId(mDeviceId);
                    break;
                case 3:
                    f = new GarageDoorListFragment();
                    ((HADeviceListFragment)f).setDeviceId(mDeviceId);
                    break;
                case 4:
                    f = new ThermostatsListFragment();
                    ((HADeviceListFragment)f).setDeviceId(mDeviceId);
                    break;
                case 5:
                    f = new SceneListFragment();
                    ((SceneListFragment)f).setDeviceId(mDeviceId);
                    break;
                default:
                    // A position with no mapped screen gets an empty Fragment.
                    f = new Fragment();
                    break;
            }
            mFragments.put(position, f);
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
