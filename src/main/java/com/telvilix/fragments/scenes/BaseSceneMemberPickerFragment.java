/*
 * Shared base for screens that pick a member to add to a scene on one device. onViewCreated starts
 * three cursor loaders together: the device's online column, its Helix rows and selected Z-Wave
 * device columns, all filtered by mDeviceId, so setDeviceId must run first. Clicking a list item
 * builds a wizard for mSelectedMember, and a completed wizard's non-empty result is stored in
 * mMemberJson under "data". The device id, scene id, wizard step and wizard data are saved, so
 * that after a restart the next click reopens the saved step.
 */
package com.telvilix.fragments.scenes;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.api.enums.SceneMember;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.wizard.Wizard;
import com.telvilix.wizard.WizardCompleteListener;
import com.telvilix.wizard.WizardFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSceneMemberPickerFragment extends CustomListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, WizardCompleteListener
{
//------------------------------------------------------------------------------
// CONSTANTS
//------------------------------------------------------------------------------

	private static final String TAG = "SceneMemberPicker";

//------------------------------------------------------------------------------
// VARIABLES
//------------------------------------------------------------------------------

	// App state
	String mEmptyText;
	boolean mOnline;

	private Wizard mWizard;
	/**
	 * This is the saved wizard step to reopen on the next item click. -1 means there is none, and
	 * the value returns to -1 once it has been used.
	 */
	int mWizardStepResume = -1;

	// App data
	String mDeviceId;
	/**
	 * This member is the one the click builds a wizard for, and wizardComplete compares it with
	 * the two timed switch triggers.
	 */
	SceneMember mSelectedMember;
	String mSelectedMemberType;

	JSONObject mMemberJson;
	int mSceneId;

//------------------------------------------------------------------------------
// INTERFACES
//------------------------------------------------------------------------------
// LOADER CALLBACKS

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Loader ids: 0 reads only the online column of this device's row, 1 reads its Helix rows
		// and 2 reads three Z-Wave columns. Any other id gets null.
		if (id == 0) {
			return new CursorLoader(getActivity(),
					Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
					new String[] { "A.online" }, null, null, null);
		} else if (id == 1) {
			return new CursorLoader(getActivity(), HelixesTable.CONTENT_URI,
					null, "device_id_fkey = ?", new String[] { mDeviceId }, null);
		} else if (id == 2) {
			return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI,
					new String[] {
					"command_data", "generic_type",
					"specific_type"
					},
					"device_id_fkey = ?", new String[] { mDeviceId }, null);
		}
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The adapter is only told to redraw; no cursor is handed to it here.
		mAdapter.notifyDataSetChanged();
	}

//------------------------------------------------------------------------------
// LIST METHODS

	@Override
	public void onItemClick(View view, int position, long id)
	{
		// A fresh wizard is built on every click from mSelectedMember, not from the clicked
		// position or id.
		mWizard = WizardFactory.getWizardSteps(getActivity(), mDeviceId, mSelectedMember);

		if (mWizard.hasWizardSteps()) {
			mWizard.setWizardCompleteListener(this);
			if (mWizard.hasWizardSteps()) {
				// After a restore, the saved step is reopened once; later clicks start through
				// showNextWizardStep.
				if (mWizardStepResume == -1) {
					mWizard.showNextWizardStep();
				} else {
					mWizard.showWizardStep(mWizardStepResume);
					mWizardStepResume = -1;
				}
			} else {
				Toast.makeText(getActivity(), "Not implemented yet", Toast.LENGTH_LONG).show();
				mWizard = null;
			}
		} else {
			// When there are no steps, completion runs at once with null, so nothing is stored
			// under "data".
			wizardComplete(null);
		}
	}

//------------------------------------------------------------------------------
// WIZARD COMPLETE LISTENER

	@Override
	public void wizardCancelled()
	{
		mWizard = null;
	}

	@Override
	public void wizardComplete(JSONObject data)
	{
		try {
			// Store the data. If there is none, there will not be a data object for this member.
			if (data != null && data.keys().hasNext()) {
				// The timed switch triggers get a fixed level, 0 for ZW_SWITCH_ON_TIMED and 1 for
				// ZW_SWITCH_OFF_TIMED. put overwrites any level the wizard returned.
				if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED) {
					data.put("level", 0);
				} else if (mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED) {
					data.put("level", 1);
				}
				// mMemberJson must be non-null here. put replaces any earlier "data" entry, so
				// only the latest completed wizard's result is kept.
				mMemberJson.put("data", data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Nullify the wizard
		mWizard = null;
	}

//------------------------------------------------------------------------------
// CLASS METHODS
//------------------------------------------------------------------------------
// FRAGMENT METHODS

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each key is restored only if present, and the wizard keys exist only when a wizard was
		// open at save time.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id")) {
				mDeviceId = savedInstanceState.getString("device_id");
			}
			if (savedInstanceState.containsKey("scene_id")) {
				mSceneId = savedInstanceState.getInt("scene_id");
			}
			if (savedInstanceState.containsKey("wizard_step")) {
				mWizardStepResume = savedInstanceState.getInt("wizard_step");
			}
			if (savedInstanceState.containsKey("selected_type")) {
				mSelectedMemberType = savedInstanceState.getString("selected_type");
			}
			if (savedInstanceState.containsKey("wizard_data")) {
				String data = savedInstanceState.getString("wizard_data");
				JSONObject obj;
				try {
					obj = new JSONObject(data);
					// The saved wizard answers are put back through the static Wizard.setJsonData.
					// A parse failure is only printed, and the wizard data is left unchanged.
					Wizard.setJsonData(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// A retained instance does not get onCreate again on rotation, so the bundle restore above
		// applies only when the fragment is created anew.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy()
	{
		// An open wizard is destroyed along with the fragment.
		if (mWizard != null) {
			mWizard.destroy();
			mWizard = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("device_id", mDeviceId);
		outState.putInt("scene_id", mSceneId);
		// Wizard state is written only while a wizard is open, so an idle picker saves only the
		// device and scene ids.
		if (mWizard != null) {
			outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
			outState.putString("selected_type", mSelectedMemberType);
			outState.putString("wizard_data", Wizard.getJsonData().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Pull-to-refresh is turned off for this list.
		mSwipe.setEnabled(false);

		// All three queries filter by mDeviceId, so it must already be set when they start.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
	}

//------------------------------------------------------------------------------
// SETTERS

	public void setDeviceId(String deviceId)
	{
		mDeviceId = deviceId;
	}

	public void setSceneId(int sceneId)
	{
		mSceneId = sceneId;
	}

//------------------------------------------------------------------------------
}
