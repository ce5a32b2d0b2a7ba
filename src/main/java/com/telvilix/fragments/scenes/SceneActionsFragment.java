/*
 * Lists one scene's actions for a device and lets the user delete or add them. Loader 0 reads the
 * scene's action_ids JSON and builds the quoted list mSceneMembersList. It then restarts loader 1,
 * which selects those action rows into the ActionsCursorAdapter, so loader 1 depends on loader 0
 * running first. Loader 2 reads the device's online flag into mOnline, which guards deletes, adds
 * and refresh. In demo mode a delete edits the local tables; otherwise it goes through Api.
 */
package com.telvilix.fragments.scenes;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ActionsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.api.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneActionsFragment extends BaseSceneMembersFragment {

	protected void createAdapter()
	{
		mAdapter = new ActionsCursorAdapter(getActivity(), this, null);
	}

	/**
	 * Deletes the action with id mSelectedMemberId.
	 */
	public void deleteSceneMember()
	{
		if (App.sDemoMode)
		{
			ContentResolver resolver = getActivity().getContentResolver();
			Cursor cursor = resolver.query(HelixScenesTable.CONTENT_URI, new String[]{"action_ids"},
					"device_id_fkey = ? AND _id = ?",
					new String[]{mDeviceId, String.valueOf(mSceneId)}, null);
			// Rebuilt from every stored id except the selected one; the update below runs even if
			// parsing fails, writing back only the ids copied before the failure.
			JSONArray ids = new JSONArray();

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex("action_ids");
					String idsStr = cursor.getString(columnIndex);

					if (!TextUtils.isEmpty(idsStr))
					{
						try
						{
							JSONArray idsArray = new JSONArray(idsStr);

							for (int i = 0; i < idsArray.length(); i++)
							{
								int sceneId = idsArray.getInt(i);
								if (sceneId != mSelectedMemberId)
								{
									ids.put(sceneId);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					ContentValues cv = new ContentValues();
					cv.put("action_ids", ids.toString());

					resolver.update(HelixScenesTable.CONTENT_URI, cv, "device_id_fkey = ? AND _id = ?",
							new String[]{mDeviceId, String.valueOf(mSceneId)});
				}

				cursor.close();
			}

			// Runs even when the scene row was not found, so the action row is removed in any
			// case.
			resolver.delete(HelixSceneActionsTable.CONTENT_URI,
					"device_id_fkey = ? AND _id = ?",
					new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});
		}
		else
		{
			// The API takes an array of ids; here it holds just the one selected id.
			JSONArray sceneIds = new JSONArray();
			sceneIds.put(mSelectedMemberId);

			Api.requestHelixLocalSceneDeleteActions(mDeviceId, mSceneId, sceneIds);

			showProgress();
		}
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Uri uri = null;
		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		if (id == 0)
		{
			uri = HelixScenesTable.CONTENT_URI;
			columns = new String[]{"action_ids"};
			selection = "device_id_fkey = ? AND _id = ?";
			selectionArgs = new String[]{mDeviceId, String.valueOf(mSceneId)};
		}
		else if (id == 1)
		{
			uri = HelixSceneActionsTable.CONTENT_URI;
			columns = null;
			// mSceneMembersList is placed directly in the SQL text, so it must already be a
			// quoted, comma-separated list built by loader 0.
			selection = "device_id_fkey = ? AND _id IN (" + mSceneMembersList + ")";
			selectionArgs = new String[]{mDeviceId};
			sortOrder = "_id";
		}
		else
		{
			// Any other id is loader 2: one device row, addressed by appending mDeviceId to the
			// devices URI; the column is read back under the name "online".
			Uri devicesUri = DevicesTable.CONTENT_URI;

			uri = Uri.withAppendedPath(devicesUri, mDeviceId);
			columns = new String[] {"A.online"};
		}

		return new CursorLoader(getActivity(), uri, columns, selection, selectionArgs, sortOrder);
	}

	public void onDestroy()
	{
		if (mWizard != null)
		{
			mWizard.destroy();
			mWizard = null;
		}

		super.onDestroy();
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		int id = loader.getId();

		if (id == 0)
		{
			if (data != null && data.moveToFirst())
			{
				int idsColumnIndex = data.getColumnIndex("action_ids");
				String idsStr = data.getString(idsColumnIndex);
				try
				{
					// Turns a JSON array into an SQL IN list, e.g. [3,8] becomes "'3,8'" and then
					// "'3', '8'"; an empty array becomes "''", which matches no row.
					mSceneMembersList = new JSONArray(idsStr).toString().replace("[", "'").replace("]", "'");
					mSceneMembersList = mSceneMembersList.replace(",", "', '");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					mSceneMembersList = "";
				}
			}
			else
			{
				mSceneMembersList = "";
			}

			// Loader 1 is restarted even after a parse failure, so the list always reflects the
			// latest action_ids.
			getLoaderManager().restartLoader(1, null, this);
		}
		else if (id == 1)
		{
			((ActionsCursorAdapter) mAdapter).swapCursor(data);
			setListShown(true);
			mSwipe.setRefreshing(false);

			// The empty text appears only when loader 1 returned no rows and is cleared otherwise.
			if (mAdapter.getItemCount() == 0)
			{
				setEmptyText(mEmptyText);
			}
			else
			{
				setEmptyText(null);
			}
		}
		else if (id == 2)
		{
			if (data != null && data.moveToFirst())
			{
				int online = data.getInt(data.getColumnIndex("online"));
				mOnline = online == 1;
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Only loader 1's cursor is held by the adapter, so only that one is released.
		if (loader.getId() == 1)
		{
			((ActionsCursorAdapter) mAdapter).swapCursor(null);
		}
	}

	public void onRefresh()
	{
		// When offline, the spinner stops and nothing is reset or reloaded.
		if (!isConnectedAndOnline(mOnline))
		{
			mSwipe.setRefreshing(false);
			return;
		}

		ContentValues values = new ContentValues();
		// highest_index_scene_action is set back to -1 for this device before the superclass
		// refresh runs.
		values.put("highest_index_scene_action", -1);

		getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE, values, "device_id_fkey = ?", new String[]{mDeviceId});

		super.onRefresh();
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mEmptyText = getString(R.string.no_actions);

		super.onViewCreated(view, savedInstanceState);

		IntentFilter filter = new IntentFilter("com.telvilix.SCENE_LOADING_COMPLETE");
		mBroadcastMan.registerReceiver(mReceiver, filter);

		// Resumes an interrupted wizard by replaying a click on the saved action id.
		if (mSelectedMemberId > -1 && mWizardStepResume > -1)
		{
			onItemClick(new View(getActivity()), 0, mSelectedMemberId);
		}
	}

	public void setDeviceId(String deviceId)
	{
		mDeviceId = deviceId;
		((ActionsCursorAdapter) mAdapter).setDeviceId(deviceId);
	}

	void showDeleteConfirmDialog()
	{
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
		confirmDialog.setTitle(R.string.dialog_delete_action_title);
		confirmDialog.setMessage(R.string.dialog_delete_action_msg);
		confirmDialog.setNegativeButton(android.R.string.cancel, null);
		confirmDialog.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Connectivity is checked when the user confirms, so an offline tap deletes
				// nothing, even in demo mode.
				if (isConnectedAndOnline(mOnline))
				{
					deleteSceneMember();
				}
			}
		});

		confirmDialog.show();
	}

	public void wizardComplete(JSONObject memberJson)
	{
		super.wizardComplete(memberJson);

		// Unlike the picker, there is no demo-mode path here; the add is sent only when connected
		// and online.
		if (isConnectedAndOnline(mOnline))
		{
			Api.requestHelixLocalSceneAddAction(mDeviceId, mSceneId, mMemberJson);
		}
	}
}
