/*
 * Shows the location list screen: it sets its layout, installs the toolbar as action bar and turns
 * on the up button.
 */
package com.telvilix.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.telvilix.R;

public class LocationListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
