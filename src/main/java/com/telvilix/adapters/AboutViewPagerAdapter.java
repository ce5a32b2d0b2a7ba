/*
 * Supplies the tab pages of an about screen. The tab count and titles come from the
 * about_tab_titles string array. Position 0 is an AboutLibraries fragment showing the app name,
 * icon, version and licenses. Positions 1 and 2 are web views for the EULA and privacy-policy
 * URLs. A page is built on the first getItem call for its position and stored in mFragments, so
 * later calls for that position return the same instance.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.telvilix.R;
import com.telvilix.fragments.WebViewFragment;

import java.util.HashMap;

public class AboutViewPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Keyed by page position; entries are only ever added, never removed, for the life of the
     * adapter.
     */
    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();

    private Context mContext;
    private String[] mTitles;

    public AboutViewPagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);

        mContext = context;
        mTitles = mContext.getResources().getStringArray(R.array.about_tab_titles);
    }

    @Override
    public int getCount()
    {
        return mTitles.length;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment frag = mFragments.get(position);

        if (frag == null)
        {
            switch (position)
            {
                case 0:
                    frag = new LibsBuilder()
                            .withAboutAppName(mContext.getString(R.string.app_name))
                            .withAboutIconShown(true)
                            .withAboutVersionShown(true)
                            .withLicenseShown(true)
                            .withLicenseDialog(true)
                            .withFields(R.string.class.getFields())
                            .supportFragment();
                    break;
                case 1:
                    frag = new WebViewFragment();
                    ((WebViewFragment) frag).setUrl(mContext.getString(R.string.eula_url));
                    break;
                case 2:
                    frag = new WebViewFragment();
                    ((WebViewFragment) frag).setUrl(mContext.getString(R.string.privacy_policy_url));
                    break;
                // Reached when the title array holds more than three entries; those extra tabs
                // show a blank fragment.
                default:
                    frag = new Fragment();
                    break;
            }

            mFragments.put(position, frag);
        }

        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // position must lie in 0..getCount()-1, the same title array that sets the tab count.
        return mTitles[position];
    }
}
