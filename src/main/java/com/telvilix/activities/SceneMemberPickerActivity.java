/*
 * Hosts a scene member picker. It uses the triggers picker when picker_type equals "triggers"
 * ignoring case, and the actions picker otherwise; either way it passes on device_id and scene_id
 * from the intent. The action bar title follows the fragment type, both for a new fragment and for
 * one restored after recreation. An empty device id, an empty picker type or a scene id of -1
 * finishes the activity.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.scenes.BaseSceneMemberPickerFragment;
import com.telvilix.fragments.scenes.SceneActionPickerFragment;
import com.telvilix.fragments.scenes.SceneTriggerPickerFragment;

public class SceneMemberPickerActivity extends BaseActivity {

	/**
	 * Intent extra key naming the picker type; its value is compared to "triggers" ignoring case.
	 */
	public static final String EXTRA_PICKER_TYPE = "picker_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		setSupportActionBar(findViewById(R.id.toolbar));

		FragmentManager manager = getSupportFragmentManager();

		BaseSceneMemberPickerFragment fragment = (BaseSceneMemberPickerFragment) manager.findFragmentById(R.id.content_detail);
		if (fragment == null) {
			// check launch bundle
			Intent intent = getIntent();
			if (intent != null || intent.hasExtra("device_id") && intent.hasExtra("scene_id") && intent.hasExtra(EXTRA_PICKER_TYPE)) {
				String deviceId = intent.getStringExtra("device_id");
				int sceneId = intent.getIntExtra("scene_id", -1);
				String pickerType = intent.getStringExtra(EXTRA_PICKER_TYPE);
				if (TextUtils.isEmpty(deviceId) || sceneId == -1 || TextUtils.isEmpty(pickerType)) {
					finish();
					return;
				}
				// Any other value, such as "actions" or "TRIGGER", falls to the actions picker.
				if (pickerType.equalsIgnoreCase("triggers")) {
					fragment = new SceneTriggerPickerFragment();
					getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
				} else {
					fragment = new SceneActionPickerFragment();
					getSupportActionBar().setTitle(R.string.scene_action_picker_title);
				}
				fragment.setDeviceId(deviceId);
				fragment.setSceneId(sceneId);
				manager.beginTransaction().replace(R.id.content_detail, fragment, "member_picker").commitAllowingStateLoss();
			}
		} else {
			// A restored fragment is kept, so only the title is set, based on its class.
			if (fragment instanceof SceneTriggerPickerFragment) {
				getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
			} else {
				getSupportActionBar().setTitle(R.string.scene_action_picker_title);
			}
		}
	}
}
