/*
 * Shows a wizard dialog where the user picks one thermostat fan mode from the modes a node reports
 * as supported. The chosen key is stored in the shared wizard JSON under "mode". showStep reads
 * "nodeId" and any stored "mode" from Wizard.getJsonData(), then reads the node's static state row
 * and builds two lists in step: raw mode keys in mKeyList and their labels for the dialog.
 * Previous, Next and Finish call updateJsonData before handing control to the wizard listener,
 * while Cancel does not. The positive button stays disabled until a mode is preselected from the
 * stored value or tapped.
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
import com.telvilix.network.api.enums.ThermostatFanMode;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatFanModePickerStep extends WizardStep {
    private AlertDialog mAlert;
    /**
     * Positive button, looked up only in onShow; the item click handler uses it and so relies on
     * the dialog having been shown first.
     */
    private Button mButton;
    private String mDeviceId;
    /**
     * Raw supported-mode keys in the same order as the labels shown, so a dialog position indexes
     * straight into it; rebuilt on each showStep.
     */
    private ArrayList<String> mKeyList;
    /**
     * Position of the chosen mode in mKeyList, or -1 for none; passing -1 to setSingleChoiceItems
     * leaves every item unchecked.
     */
    private int mSelectedIndex = -1;

    public ThermostatFanModePickerStep(Context context, String deviceId) {
        super(context);
        mDeviceId = deviceId;
    }

    @Override
    public void destroyStep() {
        // Button handlers set mAlert to null as they close the dialog, so this only dismisses a
        // dialog still on screen.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject rootTree = Wizard.getJsonData();
        int nodeId = rootTree.optInt("nodeId");
        // optInt yields 0 when "nodeId" is missing or not numeric, so without a positive node id
        // showStep returns and shows nothing.
        if (nodeId <= 0) {
            return;
        }

        // Stored fan mode, compared case-insensitively with each supported key below to preselect
        // it.
        String fanMode = rootTree.optString("mode");

        mKeyList = new ArrayList<>();
        ThermostatFanMode thermostatFanMode;
        List<CharSequence> keyNamesList = new ArrayList<>();
        // The row is matched on both the device id and the node id used as the row _id.
        Cursor cursor = mContext.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI,
                new String[] { "static_state_data" },
                "device_id_fkey = ? AND _id = ?",
                new String[] { mDeviceId, String.valueOf(nodeId) }, null);

        if (cursor != null) {
            // Only the first matching row is read; with no row both lists stay empty and showStep
            // returns below.
            if (cursor.moveToFirst()) {
                String stateData = cursor.getString(cursor.getColumnIndex(
                        "static_state_data"));
                if (!TextUtils.isEmpty(stateData)) {
                    try {
                        // Malformed state JSON is logged in the catch below and handled like a
                        // node with no supported modes.
                        JSONObject staticTree = new JSONObject(stateData);
                        JSONObject thermostatFanModeSupportedReport =
                                staticTree.optJSONObject("thermostatFanModeSupportedReport");
                        // The report maps mode keys to flags; only keys whose flag reads true are
                        // offered, in the order keys() yields them. Example:
                        // {"auto":true,"low":false,"high":true} with stored mode "HIGH" gives
                        // mKeyList [auto, high] and mSelectedIndex 1, if both keys are recognized
                        // and labelled.
                        if (thermostatFanModeSupportedReport != null) {
                            int index = -1;
                            Iterator<String> keys = thermostatFanModeSupportedReport.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (thermostatFanModeSupportedReport.optBoolean(key, false)) {
                                    thermostatFanMode = ThermostatFanMode.getFromValueString
                                            (key);
                                    // Keys that ThermostatFanMode does not recognize come back
                                    // null and are left out of the list.
                                    if (thermostatFanMode != null) {
                                        String stringResId = mContext.getString
                                                (thermostatFanMode.getStringResourceId());
                                        if (!TextUtils.isEmpty(stringResId)) {
                                            // Count only modes with a label so the index matches
                                            // both mKeyList and the labels shown
                                            index++;
                                            if (key.equalsIgnoreCase(fanMode)) {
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

        // With nothing to pick, no dialog appears and this step makes no listener call.
        if (keyNamesList.size() == 0) {
            return;
        }

        CharSequence keyNames[] = new CharSequence[keyNamesList.size()];
        keyNamesList.toArray(keyNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the dialog can only close through one of its buttons, each of which
        // clears mAlert and informs the listener.
        builder.setCancelable(false);
        builder.setTitle(R.string.set_thermostat_fan_mode);
        builder.setSingleChoiceItems(keyNames, mSelectedIndex, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping any item records its position and enables the positive button.
                mSelectedIndex = which;
                mButton.setEnabled(true);
            }
        });

        // Previous is added only after the first step; it also saves the current pick, so coming
        // back to this step preselects it again.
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

        // Cancel leaves the wizard JSON untouched and asks the listener to abandon the wizard.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlert = null;
                if (mListener != null) {
                    mListener.cancelWizard();
                }
            }
        });

        // The last step finishes the wizard, while any other step moves on; both save the choice
        // first.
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
                // Dialog buttons exist only once the dialog is shown, so the button is fetched
                // here and enabled only if a stored mode was found.
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedIndex > -1);
            }
        });

        mAlert.show();
    }

    @Override
    void updateJsonData() {
        JSONObject rootTree = Wizard.getJsonData();
        // With no selection the existing "mode" value is left as it was.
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
