/*
 * Opens a SceneDetailFragment for the device_id and scene_id extras, with the result preset to
 * RESULT_CANCELED. An empty device id or a scene id of -1 finishes the activity. If either extra
 * is absent, the screen is left without a fragment. A fragment restored after recreation is kept
 * as it is.
 */
package com.telvilix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.scenes.SceneDetailFragment;

public class SceneDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result stays RESULT_CANCELED unless setResult is called again later.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_scene_detail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager manager = getSupportFragmentManager();
		SceneDetailFragment fragment = (SceneDetailFragment) manager.findFragmentById(R.id.content_detail);
		if (fragment == null){
			// check launch bundle
			Intent intent = getIntent();
			if (intent != null){
				if (intent.hasExtra("device_id") && intent.hasExtra("scene_id")){
					String deviceId = intent.getStringExtra("device_id");
					// The default of -1 makes a scene_id of the wrong type fail the check below.
					int sceneId = intent.getIntExtra("scene_id", -1);
					if (TextUtils.isEmpty(deviceId) || sceneId == -1) {
						finish();
						return;
					}
					fragment = new SceneDetailFragment();
					fragment.setDeviceId(deviceId);
					fragment.setSceneId(sceneId);
					manager.beginTransaction().replace(R.id.content_detail, fragment, "scene_detail").commitAllowingStateLoss();
				}
			}
		}
	}
}
