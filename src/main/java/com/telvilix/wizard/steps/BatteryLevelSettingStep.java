/*
 * Collects a battery level between 20 and 80 through a NumberPicker in a non-cancelable dialog and
 * stores it as an integer under "level" in the shared wizard JSON. showStep fills the picker with
 * the levels as display strings and preselects the stored level, defaulting to 40. updateJsonData
 * converts the picker's index back through the same array. Previous, Next and Finish each save the
 * value before notifying the listener, while Cancel does not.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelSettingStep extends WizardStep {
	
	private AlertDialog mAlert;
	private NumberPicker mBatteryLevel;
	/**
	 * Display strings in descending order, from "80" at index 0 to "20" at index 60; the picker's
	 * value is an index into this array, so showStep must fill it before updateJsonData runs.
	 */
	private String[] mBatteryLevelValues;

	public BatteryLevelSettingStep(Context context) {
		super(context);
	}

	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	@Override
	public void showStep() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_battery_level_setting_input, null, false);
		mBatteryLevel = v.findViewById(R.id.batt_level);
		
		JSONObject jsonObject = Wizard.getJsonData();
		
		ArrayList<String> valuesList = new ArrayList<String>();
		// Counts down so the list reads from high to low, giving 61 entries.
		for (int k=80; k>=20; k--) {
			valuesList.add(String.valueOf(k));
		}
		mBatteryLevelValues = valuesList.toArray(new String[valuesList.size()]);
		
		// Maps a level to its index: the default 40 sits at index 40, and a stored 75 at index 5.
		int defaultLevel = valuesList.indexOf(String.valueOf(jsonObject.optInt("level", 40)));
		
		mBatteryLevel.setDisplayedValues(mBatteryLevelValues);
		// The index range 0 to 60 matches the array, with the minimum left at NumberPicker's
		// default of 0.
		mBatteryLevel.setMaxValue(mBatteryLevelValues.length - 1);
		mBatteryLevel.setValue(defaultLevel);
		// Without wrapping, scrolling stops at 80 and 20 instead of jumping from one end to the
		// other.
		mBatteryLevel.setWrapSelectorWheel(false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_battery_level_setting_title);
		builder.setView(v);
				
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Going back also keeps the chosen level in the JSON.
					updateJsonData();
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
					mAlert = null;
				}
			});
		}
		
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
			}
		});
		
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener() {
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
		mAlert.show();
	}

	@Override
	void updateJsonData() {
		JSONObject jsonObject = Wizard.getJsonData();
		
		try {
            // Reverses the mapping: picker index 5 yields "75", which is stored as the integer 75.
            jsonObject.put("level", Integer.parseInt(mBatteryLevelValues[mBatteryLevel.getValue()]));
        } catch (JSONException e) {
        	e.printStackTrace();
        }
	}

}
