/*
 * Lists the triggers attached to one scene and deletes them, either locally in demo mode or
 * through an API request. Loader 0 reads the scene's trigger_ids JSON array, and onLoadFinished
 * turns it into a quoted, comma-separated list in mSceneMembersList. It then restarts loader 1,
 * which selects those trigger rows into the TriggersCursorAdapter. Loader 2 reads the device's
 * online flag into mOnline, which gates refresh, delete confirmation and add requests. Loader 1's
 * query embeds mSceneMembersList, so it depends on loader 0 having finished first.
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
import com.telvilix.adapters.TriggersCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.api.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneTriggersFragment extends BaseSceneMembersFragment {

  @Override
  protected void createAdapter() {
    mAdapter = new TriggersCursorAdapter(getActivity(), this, null);
  }

  @Override
  public void deleteSceneMember() {
    // Demo mode rewrites the scene's trigger_ids without the selected id and then deletes the
    // trigger row. Otherwise a delete request is sent and progress is shown.
    if (App.sDemoMode) {
      ContentResolver contentResolver = getActivity().getContentResolver();
      Cursor cursor = contentResolver.query(
          HelixScenesTable.CONTENT_URI,
          new String[]{"trigger_ids"},
          "device_id_fkey = ? AND _id = ?",
          new String[]{mDeviceId, String.valueOf(mSceneId)},
          null);

      // This starts empty, so a scene whose stored list is empty is written back as "[]".
      JSONArray newTriggerIds = new JSONArray();

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          String triggersJsonString = cursor.getString(cursor.getColumnIndex("trigger_ids"));
          if (!TextUtils.isEmpty(triggersJsonString)) {
            try {
              JSONArray triggerIds = new JSONArray(triggersJsonString);

              for (int i = 0; i < triggerIds.length(); i++) {
                int id = triggerIds.getInt(i);

                // Every occurrence of the selected id is dropped; all other ids keep their order.
                if (id != mSelectedMemberId) {
                  newTriggerIds.put(id);
                }
              }

            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          // The scene row is updated only when it was found.
          ContentValues contentValues = new ContentValues();
          contentValues.put("trigger_ids", newTriggerIds.toString());

          contentResolver.update(
              HelixScenesTable.CONTENT_URI,
              contentValues,
              "device_id_fkey = ? AND _id = ?",
              new String[]{mDeviceId, String.valueOf(mSceneId)});
        }

        cursor.close();
      }

      // The trigger row is deleted even when no scene row matched.
      contentResolver.delete(
          HelixSceneTriggersTable.CONTENT_URI,
          "device_id_fkey = ? AND _id = ?",
          new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});

    } else {
      // The API takes an array of ids; here it holds only the selected one.
      JSONArray triggerIds = new JSONArray();
      triggerIds.put(mSelectedMemberId);

      Api.requestHelixLocalSceneDeleteTriggers(mDeviceId, mSceneId, triggerIds);
      showProgress();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == 0) {
      return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
          new String[]{"trigger_ids"}, "device_id_fkey = ? AND _id = ?",
          new String[]{mDeviceId, String.valueOf(mSceneId)}, null);

    } else if (id == 1) {
      // The IN list is spliced into the SQL text from mSceneMembersList; only the device id is a
      // bound argument, and rows are ordered by _id.
      return new CursorLoader(getActivity(), HelixSceneTriggersTable.CONTENT_URI, null,
          "device_id_fkey = ? AND _id IN (" + mSceneMembersList + ")", new String[]{mDeviceId}, "_id");
    }

    // Load the device data because we need to determine if it's currently online
    Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);

    // Any other id, which is 2 in onLoadFinished, loads the device row through its appended-path
    // URI and reads only the online column.
    return new CursorLoader(getActivity(), uri, new String[]{"A.online"}, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    int id = loader.getId();

    if (id == 0) {
      if (data != null && data.moveToFirst()) {
        String triggerIds = data.getString(data.getColumnIndex("trigger_ids"));

        try {
          JSONArray idsArray = new JSONArray(triggerIds);
          // For example, [3,7] becomes '3,7' and then '3', '7', ready for the IN clause; an empty
          // array becomes ''.
          mSceneMembersList = idsArray.toString().replace("[", "'").replace("]", "'");
          mSceneMembersList = mSceneMembersList.replace(",", "', '");

        } catch (JSONException e) {
          e.printStackTrace();
          mSceneMembersList = "";
        }

      } else {
        mSceneMembersList = "";
      }

      // Restarting makes loader 1 rebuild its query with the new list.
      getLoaderManager().restartLoader(1, null, this);

    } else if (id == 1) {
      ((TriggersCursorAdapter) mAdapter).swapCursor(data);

      setListShown(true);
      mSwipe.setRefreshing(false);

      // The empty message is shown only when the adapter has no items, and cleared otherwise.
      if (mAdapter.getItemCount() == 0) {
        setEmptyText(mEmptyText);
      } else {
        setEmptyText(null);
      }

    } else if (id == 2 && data != null && data.moveToFirst()) {
      // An online value of 1 means online; anything else means offline.
      int online = data.getInt(data.getColumnIndex("online"));
      mOnline = online == 1;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    int id = loader.getId();

    // Only loader 1 supplies the adapter's cursor, so only its reset clears it.
    if (id == 1) {
      ((TriggersCursorAdapter) mAdapter).swapCursor(null);
    }
  }

  @Override
  public void onRefresh() {
    // When offline, the spinner is stopped and nothing is refreshed.
    if (!isConnectedAndOnline(mOnline)) {
      mSwipe.setRefreshing(false);
      return;
    }

    ContentValues contentValues = new ContentValues();
    // highest_index_scene_trigger is set to -1 for this device through the no-notice URI before
    // the base class refresh runs.
    contentValues.put("highest_index_scene_trigger", -1);
    getActivity().getContentResolver().
        update(HelixesTable.CONTENT_URI_NO_NOTICE, contentValues, "device_id_fkey = ?",
            new String[]{mDeviceId});

    super.onRefresh();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mEmptyText = getString(R.string.no_triggers);

    super.onViewCreated(view, savedInstanceState);

    IntentFilter filter = new IntentFilter("com.telvilix.SCENE_LOADING_COMPLETE");
    mBroadcastMan.registerReceiver(mReceiver, filter);

    // When a wizard step is being resumed, the saved member id is replayed as a click on a
    // throwaway view.
    if (mSelectedMemberId > -1 && mWizardStepResume > -1) {
      View tempView = new View(getActivity());
      onItemClick(tempView, 0, mSelectedMemberId);
    }
  }

  @Override
  public void setDeviceId(String deviceId) {
    mDeviceId = deviceId;
    ((TriggersCursorAdapter) mAdapter).setDeviceId(deviceId);
  }

  @Override
  void showDeleteConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.dialog_delete_trigger_title);
    builder.setMessage(R.string.dialog_delete_trigger_msg);
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Deletion runs only when online, and this check applies in demo mode too.
            if (isConnectedAndOnline(mOnline)) {
              deleteSceneMember();
            }
          }
        });

    builder.show();
  }

  @Override
  public void wizardComplete(JSONObject sceneMemberJson) {
    super.wizardComplete(sceneMemberJson);

    // Here the add request is sent only when online; this method has no demo-mode branch.
    if (isConnectedAndOnline(mOnline)) {
      Api.requestHelixLocalSceneAddTrigger(mDeviceId, mSceneId, mMemberJson);
    }
  }
}
