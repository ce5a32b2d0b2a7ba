/*
 * Shared base for listing the members of one scene on a device and removing them. For master
 * users, clicking a row opens a popup whose delete item calls the subclass's
 * showDeleteConfirmDialog, and the subclass supplies deleteSceneMember. showProgress covers an
 * update with a dialog. It closes either when mReceiver gets a broadcast or ten seconds after
 * showing through mDismissRunner, whichever comes first, and both paths also stop the refresh
 * spinner. onResume restarts loaders 0 and 2, each socket connect or disconnect restarts loader 0,
 * and wizard state is saved and restored across recreation.
 */
package com.telvilix.fragments.scenes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.api.Api;
import com.telvilix.wizard.Wizard;
import com.telvilix.wizard.WizardCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSceneMembersFragment extends CustomListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener, WizardCompleteListener
{
//------------------------------------------------------------------------------
// CONSTANTS
//------------------------------------------------------------------------------

	private static final String TAG = "SceneMembersFragment";

//------------------------------------------------------------------------------
// VARIABLES
//------------------------------------------------------------------------------

	// App state
	protected String mDeviceId;
	/**
	 * Starts at -1, and in this class only the saved-state restore assigns it.
	 */
	protected int mSceneId = -1;
	boolean mOnline;

	ProgressDialog mProgress;

	Wizard mWizard;
	String mEmptyText;
	String mSceneMembersList = "";

	/**
	 * Row id of the member picked in the popup, cast to int; it is -1 before any selection.
	 */
	int mSelectedMemberId = -1;
	int mWizardStepResume = -1;

	// App data
	JSONObject mMemberJson = new JSONObject();

	/**
	 * Timeout closer, posted 10 seconds after the progress dialog shows; it dismisses the dialog
	 * and stops the refresh spinner.
	 */
	Runnable mDismissRunner = new Runnable()
	{
		@Override
		public void run()
		{
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			mSwipe.setRefreshing(false);
		}
	};

	/**
	 * Same closing steps as mDismissRunner, but triggered by a broadcast. Dismissing fires the
	 * dialog's dismiss listener, which also cancels the pending timeout.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			mSwipe.setRefreshing(false);
		}
	};

//------------------------------------------------------------------------------
// INTERFACES
//------------------------------------------------------------------------------
// SWIPE REFRESH METHODS

	@Override
	public void onRefresh()
	{
		// Only the request is sent here; mReceiver stops the spinner when a broadcast arrives.
		Api.requestHelixPanelIndices(mDeviceId);
	}

//------------------------------------------------------------------------------
// LIST METHODS

	@Override
	public void onItemClick(View view, int position, long id)
	{
		// Non-master users get no popup, so only master users can reach the delete action.
		if (HelixPanelFragment.sHelixUser.isMasterUser()) {
			// The row id is kept so the delete call knows which member to remove.
			mSelectedMemberId = (int) id;

			// The popup is anchored to the row's name view, not to the whole row.
			PopupMenu popUp = new PopupMenu(getActivity(), view.findViewById(R.id.name));
			popUp.inflate(R.menu.delete_scene_member_menu);
			popUp.setOnMenuItemClickListener(this);
			popUp.show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == R.id.delete_item) {
			showDeleteConfirmDialog();
			return true;
		}
		// Other menu items are left unhandled.
		return false;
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
				// An object with no keys counts as having no data.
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
// UI METHODS

	@Override
	protected void onSocketConnected()
	{
		// Connecting and disconnecting both rerun loader 0's query, so the list follows each
		// change in connection.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onSocketDisconnected()
	{
		getLoaderManager().restartLoader(0, null, this);
	}

//------------------------------------------------------------------------------
// FRAGMENT METHODS

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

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
			if (savedInstanceState.containsKey("selected_id")) {
				mSelectedMemberId = savedInstanceState.getInt("selected_id");
			}
			if (savedInstanceState.containsKey("wizard_data")) {
				String data = savedInstanceState.getString("wizard_data");
				JSONObject obj;
				try {
					obj = new JSONObject(data);
					Wizard.setJsonData(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		setRetainInstance(true);
	}

	@Override
	public void onDestroy()
	{
		// Dismissing here also removes the pending timeout, through the dialog's dismiss listener.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		if (mWizard != null) {
			mWizard.destroy();
			mWizard = null;
		}
		// The receiver is removed from mBroadcastMan before the fragment goes away.
		mBroadcastMan.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// restartLoader is used rather than initLoader, so both queries rerun every time the
		// screen returns.
		getLoaderManager().restartLoader(0, null, this);
		getLoaderManager().restartLoader(2, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("device_id", mDeviceId);
		outState.putInt("scene_id", mSceneId);
		// The wizard keys, including the selected member id, are saved only while a wizard is
		// open.
		if (mWizard != null) {
			outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
			outState.putInt("selected_id", mSelectedMemberId);
			outState.putString("wizard_data", Wizard.getJsonData().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Pull-to-refresh is enabled here, and the list starts hidden until data arrives.
		mSwipe.setEnabled(true);
		setListShown(false);
	}

//------------------------------------------------------------------------------
// SETTERS

	public void setDeviceId(String deviceId)
	{
		mDeviceId = deviceId;
	}

//------------------------------------------------------------------------------
// DIALOG METHODS

	/**------------------------------------------------
	 * Ask the user to confirm deleting the selected member.
	 * ------------------------------------------------*/
	abstract void showDeleteConfirmDialog();

	/**------------------------------------------------
	 * Show a wait dialog while the scenes are updated; it is dismissed
	 * automatically after a timeout.
	 * ------------------------------------------------*/
	void showProgress()
	{
		// Any dialog already showing is dismissed first, which cancels its timeout, so at most one
		// dialog and one timeout are live at a time.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		mProgress = new ProgressDialog(getActivity());
		// The user cannot cancel it, so it closes only through the receiver, the timeout or
		// onDestroy.
		mProgress.setCancelable(false);
		mProgress.setTitle(R.string.dialog_updating_scenes_title);
		mProgress.setMessage(getString(R.string.dialog_updating_scenes_msg));

		mProgress.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Whatever closes the dialog cancels the pending timeout, so a stale runner cannot
				// close a later dialog early.
				App.sHandler.removeCallbacks(mDismissRunner);
			}
		});

		mProgress.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The 10000 ms timeout starts when the dialog is actually shown, not when it is
				// built.
				App.sHandler.postDelayed(mDismissRunner, 10000L);
			}
		});
		mProgress.show();
	}

//------------------------------------------------------------------------------
// API METHODS

	/**------------------------------------------------
	 * Send the API call for deleting the selected member from the scene.
	 * ------------------------------------------------*/
	abstract void deleteSceneMember();

//------------------------------------------------------------------------------
}
