/*
 * Sets the manage-systems layout and makes its toolbar the action bar, with the up arrow shown;
 * the rest of the screen comes from the layout.
 */
package com.telvilix.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.telvilix.R;

public class ManageSystemsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_systems);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
