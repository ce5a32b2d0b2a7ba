/*
 * Builds the list of scene trigger types that can be offered for one Helix device and records
 * which one the user picks. Loaders 3, 4 and 5 are created here and query mobile devices, pinpads
 * and zones; any other loader id is created by the base class. onLoadFinished turns each result
 * into has-flags on the TriggersEnumAdapter, and sets them all to false when a cursor is null,
 * closed or empty. onItemClick stores the picked trigger type in mMemberJson before handing off to
 * the base class. wizardComplete later reads that JSON to write the trigger into the local tables
 * in demo mode, or to send an add-trigger request when online.
 */
package com.telvilix.fragments.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.TriggersEnumAdapter;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SceneMember;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.network.api.enums.ZoneDeviceType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneTriggerPickerFragment extends BaseSceneMemberPickerFragment {

  @Override
  protected void createAdapter() {
    mAdapter = new TriggersEnumAdapter(getActivity(), this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Each of loaders 3 to 5 is filtered to the current device through mDeviceId.
    if (id == 3) {
      // We're loading distinct mobile devices to determine if any are helitouch or helipads
      return new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI,
          new String[]{"DISTINCT mob_dev_type"},
          "device_id_fkey = ?", new String[]{mDeviceId}, null);

    } else if (id == 4) {
      // We're loading pinpads to determine if this Helix has any
      return new CursorLoader(getActivity(), HelixPinpadsTable.CONTENT_URI,
          new String[]{"_id"}, "device_id_fkey = ?",
          new String[]{mDeviceId}, null);

    } else if (id == 5) {
      // We're loading zones to determine if this Helix has any
      return new CursorLoader(getActivity(), HelixZonesTable.CONTENT_URI,
          new String[]{"device_type"},
          "device_id_fkey = ?",
          new String[]{mDeviceId}, null);
    }

    // Other ids, including 0 to 2 whose results onLoadFinished reads, come from the base class.
    return super.onCreateLoader(id, args);
  }

  @Override
  public void onItemClick(View view, int position, long id) {
    // The view's tag must hold a SceneMember; onViewCreated relies on this when it replays a
    // selection through a throwaway View tagged with the resumed trigger.
    mSelectedMember = (SceneMember) view.getTag();
    mSelectedMemberType = mSelectedMember.getTypeString();

    // For the two timed switch triggers, "_fake" is removed from the type string, so the stored
    // sceneTriggerType is the type string without that part.
    if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED
        || mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED) {
      mSelectedMemberType = mSelectedMemberType.replace("_fake", "");
    }

    // A new object on each click means nothing from an earlier selection carries over;
    // wizardComplete reads sceneTriggerType from it.
    mMemberJson = new JSONObject();
    try {
      mMemberJson.put("sceneTriggerType", mSelectedMemberType);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The base class runs last, so mSelectedMember, mSelectedMemberType and mMemberJson are
    // already set when it proceeds.
    super.onItemClick(view, position, id);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    int loaderId = loader.getId();
    TriggersEnumAdapter adapter = (TriggersEnumAdapter) mAdapter;

    // With no usable row, every flag the loader controls is reset to false; loader 0 only affects
    // mOnline.
    if (data == null || data.isClosed() || !data.moveToFirst()) {
      if (loaderId == 0) {
        mOnline = false;

      } else if (loaderId == 1) {
        adapter.setHasAudio(false);
        adapter.setHasFob(false);
        adapter.setHasPinger(false);
        adapter.setHasPosition(false);
        adapter.notifyDataSetChanged();

      } else if (loaderId == 2) {
        adapter.setHasBarrier(false);
        adapter.setHasBattery(false);
        adapter.setHasDimmer(false);
        adapter.setHasLock(false);
        adapter.setHasSensor(false);
        adapter.setHasSwitch(false);
        adapter.setHasTStat(false);
        adapter.notifyDataSetChanged();

      } else if (loaderId == 3) {
        adapter.setHasHelipad(false);
        adapter.setHasHelitouch(false);
        adapter.notifyDataSetChanged();

      } else if (loaderId == 4) {
        adapter.setHasPinpad(false);
        adapter.notifyDataSetChanged();

      } else if (loaderId == 5) {
        adapter.setHasZone(false);
        adapter.setHasZoneDws(false);
        adapter.setHasZoneMotion(false);
        adapter.setHasZoneTemp(false);
        adapter.notifyDataSetChanged();
      }

      return;
    }

    if (loaderId == 0) {
      int online = data.getInt(data.getColumnIndex("online"));
      // An online column value of 1 means online; any other value is treated as offline.
      mOnline = online == 1;

    } else if (loaderId == 1) {
      int fob = data.getInt(data.getColumnIndex("highest_index_fob"));
      // A highest index above 0 counts as having at least one fob; 0 or less means none. Pingers
      // are handled the same way.
      boolean hasFob = fob > 0;

      int pinger = data.getInt(data.getColumnIndex("highest_index_pinger"));
      boolean hasPinger = pinger > 0;

      double latitude = data.getDouble(data.getColumnIndex("latitude"));
      double longitude = data.getDouble(data.getColumnIndex("longitude"));

      // Both coordinates must be non-zero and in range, with latitude capped at ±85. For example,
      // 40.7 and -74.0 give true, while a latitude of 0 gives false because 0 is treated as unset.
      boolean hasPosition = (latitude != 0 && latitude >= -85 && latitude <= 85)
          && (longitude != 0 && longitude >= -180 && longitude <= 180);

      // Audio is set false on this path as well as on the empty-cursor path.
      adapter.setHasAudio(false);
      adapter.setHasFob(hasFob);
      adapter.setHasPinger(hasPinger);
      adapter.setHasPosition(hasPosition);
      adapter.notifyDataSetChanged();

    } else if (loaderId == 2) {
      String specificType;
      String genericType;
      String commandData;

      // Z-Wave availability depends only on whether any rows came back.
      adapter.setHasZwave(data.getCount() > 0);

      boolean barrier = false;
      boolean battery = false;
      boolean dimmer = false;
      boolean lock = false;
      boolean sensor = false;
      boolean hasSwitch = false;
      boolean thermostat = false;

      // A do-while is valid here because moveToFirst already succeeded above, so the first row is
      // read before advancing.
      do {
        specificType = data.getString(data.getColumnIndex("specific_type"));
        genericType = data.getString(data.getColumnIndex("generic_type"));
        commandData = data.getString(data.getColumnIndex("command_data"));

        String type = null;

        // The specific type is preferred; the generic type is used only when the specific one is
        // empty.
        if (!TextUtils.isEmpty(specificType)) {
          type = specificType;
        }

        if (TextUtils.isEmpty(type) && !TextUtils.isEmpty(genericType)) {
          type = genericType;
        }

        if (!TextUtils.isEmpty(type)) {
          type = type.toLowerCase();

          // Each flag only goes from false to true, so one matching row anywhere is enough.
          if (!barrier && type.contains("barrier")) {
            barrier = true;
          }

          if (!hasSwitch && type.contains("switch")) {
            hasSwitch = true;
          }

          // "switchmulti" also contains "switch", so a multilevel switch sets both dimmer and
          // hasSwitch.
          if (!dimmer && type.contains("switchmulti")) {
            dimmer = true;
          }

          if (!lock && type.contains("lock")) {
            lock = true;
          }

          if (!thermostat && type.contains("thermostat")) {
            thermostat = true;
          }

          // Battery and sensor are checked only when command data is non-empty. A type containing
          // "sensor" with empty command data does not set sensor.
          if (!TextUtils.isEmpty(commandData)) {
            commandData = commandData.toLowerCase();

            if (!battery && commandData.contains("battery")) {
              battery = true;
            }

            if (!sensor) {
              if (commandData.contains("sensor")) {
                sensor = true;

              } else if (type.contains("sensor")) {
                sensor = true;
              }
            }
          }
        }
      } while (data.moveToNext());

      // The flags are applied once, after every row has been scanned.
      adapter.setHasBarrier(barrier);
      adapter.setHasBattery(battery);
      adapter.setHasDimmer(dimmer);
      adapter.setHasLock(lock);
      adapter.setHasSensor(sensor);
      adapter.setHasSwitch(hasSwitch);
      adapter.setHasTStat(thermostat);
      adapter.notifyDataSetChanged();

    } else if (loaderId == 3) {
      String type;
      boolean helipad = false;
      boolean helitouch = false;

      do {
        type = data.getString(data.getColumnIndex("mob_dev_type"));

        if (!TextUtils.isEmpty(type)) {
          // Matching ignores case. After a helipad has been found, later "helitouch" rows fall
          // through to the else-if and can still set helitouch.
          if (!helipad && type.equalsIgnoreCase("helipad")) {
            helipad = true;

          } else if (!helitouch && type.equalsIgnoreCase("helitouch")) {
            helitouch = true;
          }
        }
      } while (data.moveToNext());

      adapter.setHasHelipad(helipad);
      adapter.setHasHelitouch(helitouch);
      adapter.notifyDataSetChanged();

    } else if (loaderId == 4) {
      // Only the row count matters; the _id values are not read.
      adapter.setHasPinpad(data.getCount() > 0);
      adapter.notifyDataSetChanged();

    } else if (loaderId == 5) {
      String deviceType;
      // The zone flag comes from the row count. The three subtype flags are reset first, and the
      // loop below only ever sets them to true.
      adapter.setHasZone(data.getCount() > 0);
      adapter.setHasZoneDws(false);
      adapter.setHasZoneMotion(false);
      adapter.setHasZoneTemp(false);

      do {
        deviceType = data.getString(data.getColumnIndex("device_type"));

        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValueString(deviceType);

        // Device types with no matching ZoneDeviceType come back as null and are skipped.
        if (zoneDeviceType != null) {
          switch (zoneDeviceType) {
            case DWS:
            case EIGHT_ZONE:
            case MICRO:
              adapter.setHasZoneDws(true);
              break;
            case INDOOR_PIR:
            case OPTEX_360_PIR:
            case PIR:
            case OUTDOOR_PIR:
              adapter.setHasZoneMotion(true);
              break;
            case FLOOD_SENSOR:
            case HOME_DISASTER:
            case TEMPERATURE:
              // Zone types not listed in any case leave every flag unchanged.
              adapter.setHasZoneTemp(true);
          }
        }
      } while (data.moveToNext());

      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStart() {
    // restartLoader is used here, not initLoader, so loader 1 reruns its query each time the
    // fragment starts instead of reusing a cached result.
    super.onStart();

    // Reload the device's fob, pinger and position data
    getLoaderManager().restartLoader(1, null, this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    mEmptyText = getString(R.string.no_triggers);

    super.onViewCreated(view, savedInstanceState);

    // initLoader reuses an existing loader with the same id if one is already running.
    getLoaderManager().initLoader(3, null, this);
    getLoaderManager().initLoader(4, null, this);
    getLoaderManager().initLoader(5, null, this);

    // When a wizard step is being resumed, the saved type string is mapped back to a SceneTrigger
    // and the selection is replayed as a synthetic click.
    if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1) {
      SceneTrigger trigger = SceneTrigger.getFromTypeString(mSelectedMemberType);
      View v = new View(getActivity());
      v.setTag(trigger);

      onItemClick(v, 0, -1);
    }
  }


  @Override
  public void wizardComplete(JSONObject sceneMemberJson) {
    super.wizardComplete(sceneMemberJson);

    // Demo mode writes the trigger directly into the local tables instead of sending a request.
    if (App.sDemoMode) {
      ContentResolver contentResolver = getActivity().getContentResolver();
      Cursor cursor = contentResolver.query(
          HelixScenesTable.CONTENT_URI,
          new String[]{"trigger_ids"},
          "device_id_fkey = ? AND _id = ?",
          new String[]{mDeviceId, String.valueOf(mSceneId)},
          null);

      // This stays null if there is no scene row, if trigger_ids is empty, or if it is not valid
      // JSON; in each case nothing is inserted.
      JSONArray triggerIds = null;

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          String triggersJsonString = cursor.getString(cursor.getColumnIndex("trigger_ids"));

          if (!TextUtils.isEmpty(triggersJsonString)) {
            try {
              triggerIds = new JSONArray(triggersJsonString);

            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }

        cursor.close();
      }

      if (triggerIds == null) {
        // We can't add this trigger to the scene trigger array, so stop processing
        return;
      }

      // The new id is the device's highest trigger _id plus one. For example, a highest id of 7
      // gives 8; if the cursor has no row, lastSceneMemberId stays -1 and the id is 0.
      cursor = contentResolver.query(
          HelixSceneTriggersTable.CONTENT_URI,
          new String[]{"MAX(_id) AS _id"},
          "device_id_fkey = ?",
          new String[]{mDeviceId},
          null);

      int lastSceneMemberId = -1;

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          lastSceneMemberId = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        cursor.close();
      }

      ContentValues contentValues = new ContentValues();
      int sceneMemberId = lastSceneMemberId + 1;

      contentValues.put("_id", sceneMemberId);
      contentValues.put("device_id_fkey", mDeviceId);
      // The trigger type comes from the JSON that onItemClick built.
      contentValues.put("trigger_type", mMemberJson.optString("sceneTriggerType"));

      // When there is no member JSON, trigger_data is stored as SQL NULL.
      if (sceneMemberJson == null) {
        contentValues.putNull("trigger_data");

      } else {
        contentValues.put("trigger_data", sceneMemberJson.toString());
      }

      Uri insert = contentResolver.insert(HelixSceneTriggersTable.CONTENT_URI, contentValues);

      if (insert == null) {
        // Scene member insert failed so stop processing
        return;
      }

      // The id is appended only after the insert succeeds, so the scene's list only gains ids of
      // rows that were inserted.
      triggerIds.put(sceneMemberId);

      // The values object is cleared and reused, so only trigger_ids is written to the scene row.
      contentValues.clear();
      contentValues.put("trigger_ids", triggerIds.toString());

      contentResolver.update(
          HelixScenesTable.CONTENT_URI,
          contentValues,
          "device_id_fkey = ? AND _id = ?",
          new String[]{mDeviceId, String.valueOf(mSceneId)});

    } else if (isConnectedAndOnline(mOnline)) {
      // The request carries mMemberJson, which holds the selected sceneTriggerType.
      Api.requestHelixLocalSceneAddTrigger(mDeviceId, mSceneId, mMemberJson);

    } else {
      // Offline and not in demo mode, so no request was sent
      Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
      // Returning here leaves the activity open without a result.
      return;
    }

    // Both the demo path and the online path end here with RESULT_OK. When offline, no request
    // is sent and this point is not reached.
    getActivity().setResult(Activity.RESULT_OK);
    getActivity().finish();
  }
}
