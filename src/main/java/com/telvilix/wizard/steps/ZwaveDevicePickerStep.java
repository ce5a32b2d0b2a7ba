/*
 * Shows a wizard step in which the user picks one Z-Wave device that belongs to a given parent
 * device, from a single-choice dialog, and writes the choice into the shared wizard JSON. showStep
 * queries the devices content provider using the parent id, optional type substrings and an
 * optional extra clause. It keeps the cursor open so updateJsonData can map the chosen list
 * position back to a row id. Each navigation button calls updateJsonData, then notifies the
 * listener, then calls destroyStep, which dismisses the dialog and closes the cursor.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveDevicePickerStep extends WizardStep {
  /**
   * Bound to the device_id_fkey placeholder, so only rows of this parent device are listed.
   */
  private String mDeviceId;

  /**
   * Substrings matched against both generic and specific type; null or empty applies no type
   * restriction.
   */
  private String[] mDeviceTypes;
  /**
   * Opened in showStep and left open until destroyStep, because updateJsonData reads the chosen
   * row's _id by position.
   */
  private Cursor mCursor;
  /**
   * -1 means nothing chosen; other values are cursor positions, or the cursor count for the "any"
   * entry.
   */
  private int mSelectedItem = -1;
  private AlertDialog mAlert;
  private Button mButton;
  /**
   * Trigger steps offer an extra "any" entry after the device rows.
   */
  private boolean mIsTrigger;
  private String mFilter;

  public ZwaveDevicePickerStep(final Context context, final String deviceId,
      final String[] deviceTypes, final boolean isTrigger) {
    super(context);
    mDeviceId = deviceId;
    mDeviceTypes = deviceTypes;
    mIsTrigger = isTrigger;
  }

  @Override
  public void destroyStep() {
    // Each button handler nulls mAlert before calling this, so a dialog that is already closing is
    // not dismissed twice.
    if (mAlert != null) {
      mAlert.dismiss();
      mAlert = null;
    }

    if (mCursor != null) {
      mCursor.close();
    }
  }

  /**
   * Only non-empty inputs are lower-cased, so null types never throw; the specific type is matched
   * first and the generic type only when it gave no match. Example: generic "Switch", specific
   * "SwitchMultilevel" becomes "switchmultilevel", which contains "switchmulti", giving the dimmer
   * label.
   */
  private String getDefaultName(String genericType, String specificType) {
    if (!TextUtils.isEmpty(genericType) || !TextUtils.isEmpty(specificType)) {
      if (TextUtils.isEmpty(genericType)) {
        specificType = specificType.toLowerCase();
      }
      else if (TextUtils.isEmpty(specificType)) {
        genericType = genericType.toLowerCase();
      }
      else {
        genericType = genericType.toLowerCase();
        specificType = specificType.toLowerCase();
      }
    }

    // 0 means no keyword matched; 1 to 5 pick the labels in the switch below, checked in the order
    // listed, so the first hit wins.
    int type = 0;
    if (!TextUtils.isEmpty(specificType)) {
      if (specificType.contains("barrier")) {
        type = 1;
      }
      else if (specificType.contains("switchbinary")) {
        type = 2;
      }
      else if (specificType.contains("switchmulti")) {
        type = 3;
      }
      else if (specificType.contains("lock")) {
        type = 4;
      }
      else if (specificType.contains("thermostat")) {
        type = 5;
      }
    }

    if (type == 0 && !TextUtils.isEmpty(genericType)) {
      if (genericType.contains("barrier")) {
        type = 1;
      }
      else if (genericType.contains("switchbinary")) {
        type = 2;
      }
      else if (genericType.contains("switchmulti")) {
        type = 3;
      }
      else if (genericType.contains("lock")) {
        type = 4;
      }
      else if (genericType.contains("thermostat")) {
        type = 5;
      }
    }

    switch (type) {
    case 1:
      return mContext.getString(R.string.door_controller);
    case 2:
      return mContext.getString(R.string.light);
    case 3:
      return mContext.getString(R.string.dimmer);
    case 4:
      return mContext.getString(R.string.lock);
    case 5:
      return mContext.getString(R.string.thermostat);
    default:
      return mContext.getString(R.string.unknown_type);

    }
  }

  /**
   * The fragment is ANDed into the selection as given, so it only takes effect if set before
   * showStep.
   */
  public void setAdditionalFilter(final String filter) {
    mFilter = filter;
  }

  @Override
  public void showStep() {
    final ArrayList<String> deviceNames = new ArrayList<String>();

    final ContentResolver resolver = mContext.getContentResolver();
    final StringBuilder where = new StringBuilder();
    final ArrayList<String> selectionArgs = new ArrayList<String>();
    where.append("device_id_fkey").append(" = ?");
    selectionArgs.add(mDeviceId);

    if (mDeviceTypes != null && mDeviceTypes.length > 0) {
      where.append(" AND (");
      // Each type adds two LIKE placeholders. Example: types {"lock","door"} give "device_id_fkey
      // = ? AND (generic_type LIKE ? OR specific_type LIKE ? OR generic_type LIKE ? OR
      // specific_type LIKE ?)" with args [id, %lock%, %lock%, %door%, %door%].
      for (int nIndex = 0; nIndex < mDeviceTypes.length; nIndex++) {
        final String deviceType = mDeviceTypes[nIndex];
        if (nIndex > 0) {
          where.append(" OR ");
        }
        where.append("generic_type").append(" LIKE ?");
        selectionArgs.add("%" + deviceType + "%");
        where.append(" OR ");
        where.append("specific_type").append(" LIKE ?");
        selectionArgs.add("%" + deviceType + "%");
      }
      where.append(")");
    }

    if (!TextUtils.isEmpty(mFilter)) {
      where.append(" AND (");
      where.append(mFilter);
      where.append(")");
    }

    // List positions are built in cursor order, so a dialog index equals a cursor position, which
    // updateJsonData relies on.
    mCursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[] { "_id",
        "friendly_name", "generic_type",
        "specific_type" }, where.toString(),
        selectionArgs.toArray(new String[selectionArgs.size()]),
        "friendly_name");

    if (mCursor != null) {
      final JSONObject json = Wizard.getJsonData();

      if (mCursor.moveToFirst()) {
        // A nodeId saved on an earlier pass through the wizard preselects the matching row.
        final int nodeId = json.optInt("nodeId", -1);
        do {
          final int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
          if (id == nodeId) {
            mSelectedItem = mCursor.getPosition();
          }
          String name = mCursor.getString(mCursor.getColumnIndex("friendly_name"));
          // An unnamed device shows its type label, a space and its row id.
          if (TextUtils.isEmpty(name)) {
            name = getDefaultName(
                mCursor.getString(mCursor.getColumnIndex("generic_type")),
                mCursor.getString(mCursor.getColumnIndex("specific_type"))) + " "
                + id;
          }

          deviceNames.add(name);
        } while (mCursor.moveToNext());

        // A single result is selected automatically, overriding any saved choice.
        if (mCursor.getCount() == 1) {
          mSelectedItem = 0;
        }
      }

      // The "any" entry lands at index equal to the cursor count, and is only offered when there
      // is a real choice between devices.
      if (mIsTrigger && deviceNames.size() > 1) {
        deviceNames.add(mContext.getString(R.string.keyfob_any));
      }

      final CharSequence[] items = new CharSequence[deviceNames.size()];
      deviceNames.toArray(items);

      final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setSingleChoiceItems(items, mSelectedItem, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          mSelectedItem = which;
          mButton.setEnabled(true);
        }
      });
      // Not cancelable, so the dialog can only be left through a button, and each button cleans
      // up.
      builder.setCancelable(false);
      builder.setTitle(R.string.dialog_wizard_select_zwave_device_title);
      if (!mIsFirstStep) {
        builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Saving on Previous as well lets the step restore the choice when shown again.
            updateJsonData();

            if (mListener != null) {
              mListener.showPreviousWizardStep();
            }
            mAlert = null;
            destroyStep();
          }
        });
      }
      builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          mAlert = null;
          if (mListener != null) {
            mListener.cancelWizard();
          }
          destroyStep();
        }
      });
      if (mIsLastStep) {
        builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            updateJsonData();

            if (mListener != null) {
              mListener.wizardComplete();
            }

            mAlert = null;
            destroyStep();
          }
        });
      }
      else {
        builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            updateJsonData();

            if (mListener != null) {
              mListener.showNextWizardStep();
            }

            mAlert = null;
            destroyStep();
          }
        });
      }

      mAlert = builder.create();
      mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(final DialogInterface dialogInterface) {
          // The button exists only once the dialog is shown, so it is fetched here rather than
          // after create.
          mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
          // Next or Finish stays disabled until an item is selected.
          mButton.setEnabled(mSelectedItem != -1);
        }
      });

      mAlert.show();
    }
  }

  @Override
  void updateJsonData() {
    final JSONObject json = Wizard.getJsonData();

    try {
      // The endpoint is written as 0 on every save.
      json.put("endpoint", 0);

      if (mCursor != null) {
        // moveToPosition fails for -1 and for the "any" index, so with nothing chosen nodeId keeps
        // its previous value.
        if (mCursor.moveToPosition(mSelectedItem)) {
          json.putOpt("nodeId", mCursor.getInt(mCursor.getColumnIndex("_id")));
        }
        // the "any" entry sits right after the last device row
        else if (mSelectedItem == mCursor.getCount()) {
          json.putOpt("nodeId", 255);
        }
      }
    }
    catch (final JSONException e) {
      e.printStackTrace();
    }
  }

}
