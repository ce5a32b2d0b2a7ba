package com.telvilix.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.telvilix.R;
import com.telvilix.adapters.AboutViewPagerAdapter;

/**
 * Libraries, terms of use and privacy policy, one tab each. The tab titles come from the pager
 * adapter's page titles.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = findViewById(R.id.about_pager);
        pager.setAdapter(new AboutViewPagerAdapter(this, getSupportFragmentManager()));

        // Builds one tab per page from getPageTitle and keeps tabs and pages in step.
        TabLayout tabs = findViewById(R.id.about_tabs);
        tabs.setupWithViewPager(pager);
    }
}
