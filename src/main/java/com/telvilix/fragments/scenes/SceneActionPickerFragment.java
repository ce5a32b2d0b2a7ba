/*
 * Lets the user pick an action type for one device's scene, then adds that action when the wizard
 * completes. onItemClick stores the chosen type in mMemberJson under "sceneActionType", and
 * wizardComplete reads that value back. onLoadFinished turns loader results into flags on the
 * ActionsEnumAdapter, which control which action kinds it offers. In demo mode the action is
 * written to the local tables. Otherwise it is sent through Api only when connected and online.
 */
package com.telvilix.fragments.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ActionsEnumAdapter;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneActionPickerFragment extends BaseSceneMemberPickerFragment
{
	protected void createAdapter()
	{
		mAdapter = new ActionsEnumAdapter(getActivity(), this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Loader 3 looks for thermostat setback actions already stored for this device; only
		// whether a row exists matters, so only _id is fetched.
		if (id == 3)
		{
			return new CursorLoader(getActivity(), HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"},
			                        "device_id_fkey = ? AND action_type = ?",
			                        new String[]{mDeviceId, "zwThermostatSetpointSetback"}, null);
		}
		else
		{
			return super.onCreateLoader(id, args);
		}
	}

	public void onItemClick(View view, int position, long id)
	{
		// The view's tag must hold a SceneMember; onViewCreated replays a saved choice by tagging
		// a bare View with a SceneAction.
		mSelectedMember = (SceneMember) view.getTag();
		mSelectedMemberType = mSelectedMember.getTypeString();

		// A fresh object on each click, so fields from an earlier choice do not carry over into
		// the new action.
		mMemberJson = new JSONObject();

		try
		{
			mMemberJson.put("sceneActionType", mSelectedMemberType);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		super.onItemClick(view, position, id);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		int id = loader.getId();
		ActionsEnumAdapter adapter = (ActionsEnumAdapter) mAdapter;

		// A null, closed or empty cursor falls to the else branch, which clears every flag for
		// that loader.
		if (data != null && !data.isClosed() && data.moveToFirst())
		{
			if (id == 0)
			{
				int online = data.getInt(data.getColumnIndex("online"));
				mOnline = online == 1;
			}
			else if (id == 1)
			{
				adapter.setHasVideo(false);
				adapter.setHasVoice(false);
				adapter.notifyDataSetChanged();
			}
			else if (id == 2)
			{
				String specificType;
				String genericType;

				boolean hasSwitch = false;
				boolean hasDimmer = false;
				boolean hasThermostat = false;
				boolean hasBarrier = false;
				boolean hasLock = false;

				// Scans every row; each flag turns true once any single row matches and stays true
				// for the rest of the scan.
				do
				{
					specificType = data.getString(data.getColumnIndex("specific_type"));
					genericType = data.getString(data.getColumnIndex("generic_type"));

					if (TextUtils.isEmpty(specificType)) specificType = null;

					// An empty specific type falls back to the generic type; if both are empty,
					// the row sets no flag.
					if (TextUtils.isEmpty(specificType) && !TextUtils.isEmpty(genericType))
					{
						specificType = genericType;
					}

					if (!TextUtils.isEmpty(specificType))
					{
						// Matching is a case-insensitive substring test, so one type can set
						// several flags: "SwitchMultilevel" becomes "switchmultilevel", which sets
						// both hasDimmer and hasSwitch.
						specificType = specificType.toLowerCase();

						if (!hasBarrier && specificType.contains("barrier"))
						{
							hasBarrier = true;
						}

						if (!hasDimmer && specificType.contains("switchmulti"))
						{
							hasDimmer = true;
						}

						if (!hasSwitch && specificType.contains("switch"))
						{
							hasSwitch = true;
						}

						if (!hasLock && specificType.contains("lock"))
						{
							hasLock = true;
						}

						if (!hasThermostat && specificType.contains("thermostat"))
						{
							hasThermostat = true;
						}
					}
				}
				while (data.moveToNext());

				adapter.setHasBarrier(hasBarrier);
				adapter.setHasDimmer(hasDimmer);
				adapter.setHasLock(hasLock);
				adapter.setHasSwitch(hasSwitch);
				adapter.setHasTStat(hasThermostat);
				adapter.notifyDataSetChanged();
			}
			else if (id == 3)
			{
				// Reached only after moveToFirst succeeded, so at least one setback row exists
				// here.
				adapter.setHasTstatSetback(data.getCount() > 0);
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (id == 0)
			{
				mOnline = false;
			}
			else if (id == 1)
			{
				adapter.setHasVideo(false);
				adapter.setHasVoice(false);
				adapter.notifyDataSetChanged();
			}
			else if (id == 2)
			{
				adapter.setHasBarrier(false);
				adapter.setHasDimmer(false);
				adapter.setHasLock(false);
				adapter.setHasSwitch(false);
				adapter.setHasTStat(false);
				adapter.notifyDataSetChanged();
			}
			else if (id == 3)
			{
				adapter.setHasTstatSetback(false);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onStart()
	{
		super.onStart();
		// restartLoader rather than initLoader, so loader 1 queries again each time the fragment
		// starts.
		getLoaderManager().restartLoader(1, null, this);
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mEmptyText = getString(R.string.no_actions);

		super.onViewCreated(view, savedInstanceState);

		getLoaderManager().initLoader(3, null, this);

		// When a wizard step is being resumed and a type was saved, the click is replayed so the
		// wizard continues from that type.
		if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1)
		{
			SceneAction type = SceneAction.getFromTypeString(mSelectedMemberType);

			View v = new View(getActivity());
			v.setTag(type);
			onItemClick(v, 0, -1L);
		}
	}

	public void wizardComplete(JSONObject memberJson)
	{
		// The superclass runs first; the code below reads the sceneActionType that onItemClick put
		// into mMemberJson.
		super.wizardComplete(memberJson);

		if (App.sDemoMode)
		{
			ContentResolver resolver = getActivity().getContentResolver();
			Cursor cursor = resolver.query(HelixScenesTable.CONTENT_URI, new String[]{"action_ids"},
					"device_id_fkey = ? AND _id = ?", new String[]{mDeviceId, String.valueOf(mSceneId)}, null);
			// Stays null if the scene row is missing, has no action_ids, or holds invalid JSON; in
			// that case nothing is written and the activity stays open.
			JSONArray ids = null;

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String idsStr = cursor.getString(cursor.getColumnIndex("action_ids"));

					if (!TextUtils.isEmpty(idsStr))
					{
						try
						{
							ids = new JSONArray(idsStr);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}

				cursor.close();
			}

			if (ids == null)
			{
				return;
			}

			// demo mode: the new action gets the next free id for this device
			Cursor maxCursor = resolver.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"MAX(_id) AS _id"},
					"device_id_fkey = ?", new String[]{mDeviceId}, null);
			int maxId;

			if (maxCursor != null)
			{
				// An empty result gives -1, so the device's first action gets id 0; a highest id
				// of 7 gives the new action id 8.
				maxId = maxCursor.moveToFirst() ? maxCursor.getInt(maxCursor.getColumnIndex("_id")) : -1;
				maxCursor.close();
			}
			else
			{
				maxId = -1;
			}

			ContentValues cv = new ContentValues();
			int newId = maxId + 1;
			cv.put("_id", newId);
			cv.put("device_id_fkey", mDeviceId);
			cv.put("action_type", mMemberJson.optString("sceneActionType"));

			if (memberJson == null)
			{
				cv.putNull("action_data");
			}
			else
			{
				cv.put("action_data", memberJson.toString());
			}

			// Returns before the scene is changed, so the scene's id list never points at an
			// action row that was not inserted.
			if (resolver.insert(HelixSceneActionsTable.CONTENT_URI, cv) == null)
			{
				return;
			}

			// The new id goes at the end of the list, so [3,7] becomes [3,7,8].
			ids.put(newId);
			cv.clear();
			cv.put("action_ids", ids.toString());

			resolver.update(HelixScenesTable.CONTENT_URI, cv, "device_id_fkey = ? AND _id = ?",
					new String[]{mDeviceId, String.valueOf(mSceneId)});
		}
		else if (isConnectedAndOnline(mOnline))
		{
			// The activity finishes right after the request is sent, without waiting for a reply.
			Api.requestHelixLocalSceneAddAction(mDeviceId, mSceneId, mMemberJson);
		}
		else
		{
			// Offline and not in demo mode, so no request was sent
			Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
			return;
		}

		// Reached by the demo path and the online path only; the early returns above leave the
		// activity open.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
