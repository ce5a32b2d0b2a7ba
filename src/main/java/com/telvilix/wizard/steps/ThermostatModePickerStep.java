/*
 * Shows a wizard dialog for choosing a thermostat operating mode from those a node reports as
 * supported, and saves the chosen key under "mode" in the wizard JSON. showStep takes "nodeId" and
 * the current "mode" from Wizard.getJsonData(), reads the node's static state JSON from the device
 * table, and fills mKeyList with raw keys while a matching list holds the labels shown. The
 * navigation buttons save through updateJsonData and then call the listener; Cancel exits without
 * saving. Until an item is selected, either from the stored value or by a tap, the positive button
 * is disabled.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.api.enums.ThermostatMode;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatModePickerStep extends WizardStep {
    private AlertDialog mAlert;
    /**
     * Set in onShow; the item click handler calls it, so it needs the dialog to have been shown.
     */
    private Button mButton;
    private String mDeviceId;
    /**
     * Keys kept in step with the labels, so the index from the dialog picks the matching key.
     */
    private ArrayList<String> mKeyList;
    /**
     * Index into mKeyList of the chosen mode; -1 means nothing chosen and no item checked.
     */
    private int mSelectedIndex = -1;

    public ThermostatModePickerStep(Context context, String deviceId) {
        super(context);
        mDeviceId = deviceId;
    }

    @Override
    public void destroyStep() {
        // Closes a dialog still showing; handlers null mAlert when a button closes it.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject rootTree = Wizard.getJsonData();
        int nodeId = rootTree.optInt("nodeId");
        // A missing or non-numeric "nodeId" reads as 0, so the step shows nothing when no node is
        // set.
        if (nodeId <= 0) {
            return;
        }

        // Stored mode, matched case-insensitively against supported keys to set the starting
        // selection.
        String mode = rootTree.optString("mode");

        mKeyList = new ArrayList<>();
        ThermostatMode thermostatMode;
        List<CharSequence> keyNamesList = new ArrayList<>();
        // Selects the static state of one node, keyed by device id plus node id as _id.
        Cursor cursor = mContext.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI,
                new String[] { "static_state_data" },
                "device_id_fkey = ? AND _id = ?",
                new String[] { mDeviceId, String.valueOf(nodeId) }, null);

        if (cursor != null) {
            // An empty result leaves no modes, which ends showStep below.
            if (cursor.moveToFirst()) {
                String stateData = cursor.getString(cursor.getColumnIndex(
                        "static_state_data"));
                if (!TextUtils.isEmpty(stateData)) {
                    try {
                        // A parse failure is only logged below, leaving the lists empty.
                        JSONObject staticTree = new JSONObject(stateData);
                        JSONObject thermostatModeSupportedReport = staticTree.optJSONObject
                                ("thermostatModeSupportedReport");
                        // Each key maps to a flag; only flags reading true are listed. Example:
                        // {"heat":true,"cool":true,"off":false} with stored mode "cool" gives keys
                        // [heat, cool] and mSelectedIndex 1, provided both are recognized and have
                        // labels.
                        if (thermostatModeSupportedReport != null) {
                            int index = -1;
                            Iterator<String> keys = thermostatModeSupportedReport.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (thermostatModeSupportedReport.optBoolean(key, false)) {
                                    thermostatMode = ThermostatMode.getFromValueString(key);
                                    // Unrecognized keys return null from getFromValueString and
                                    // are skipped.
                                    if (thermostatMode != null) {
                                        String stringResId = mContext.getString(thermostatMode
                                                .getStringResourceId());
                                        if (!TextUtils.isEmpty(stringResId)) {
                                            // Count only modes with a label so the index matches
                                            // both mKeyList and the labels shown
                                            index++;
                                            if (key.equalsIgnoreCase(mode)) {
                                                mSelectedIndex = index;
                                            }
                                            mKeyList.add(key);
                                            keyNamesList.add(stringResId);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        // No supported modes means no dialog and no listener callback from this step.
        if (keyNamesList.size() == 0) {
            return;
        }

        CharSequence keyNames[] = new CharSequence[keyNamesList.size()];
        keyNamesList.toArray(keyNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Back press and outside touches cannot close the dialog, so each exit goes through a
        // button handler.
        builder.setCancelable(false);
        builder.setTitle(R.string.set_thermostat_mode);
        builder.setSingleChoiceItems(keyNames, mSelectedIndex, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any tap stores the position and enables the positive button.
                mSelectedIndex = which;
                mButton.setEnabled(true);
            }
        });

        // Previous is shown only when an earlier step exists and saves the pick before going back.
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }
                    mAlert = null;
                }
            });
        }

        // Cancel does not save and ends the wizard through the listener.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlert = null;
                if (mListener != null) {
                    mListener.cancelWizard();
                }
            }
        });

        // On the last step the positive button finishes; otherwise it advances. Either way the
        // pick is saved first.
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener
                    () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.wizardComplete();
                    }
                    mAlert = null;
                }
            });
        } else {
            builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showNextWizardStep();
                    }
                    mAlert = null;
                }
            });
        }

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons can only be fetched after show; it starts enabled only when a stored
                // mode was matched.
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedIndex > -1);
            }
        });

        mAlert.show();
    }

    @Override
    void updateJsonData() {
        JSONObject rootTree = Wizard.getJsonData();
        // Leaves "mode" unchanged if nothing was picked.
        if (mSelectedIndex > -1) {
            String mode = mKeyList.get(mSelectedIndex);
            try {
                rootTree.put("mode", mode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
