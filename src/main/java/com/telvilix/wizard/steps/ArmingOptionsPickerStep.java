/*
 * Shows the ArmingOptions as a non-cancelable multi-choice dialog whose checked states mirror
 * boolean keys in the shared wizard JSON, each stored under the option's value string. Before
 * building the dialog, showStep reads the stored flags and writes every option back as an explicit
 * boolean. The first option's label depends on the arming level picked earlier. Each check or
 * uncheck goes straight into the JSON, and the buttons only move the wizard through the listener.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvilix.R;
import com.telvilix.network.api.enums.ArmingLevel;
import com.telvilix.network.api.enums.ArmingOptions;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmingOptionsPickerStep extends WizardStep {

	private AlertDialog mAlert;
	
	public ArmingOptionsPickerStep(Context context) {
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
		final JSONObject jsonObject = Wizard.getJsonData();
		
		// Reads the level stored by an earlier step; its action label is needed for the first
		// option's text.
		ArmingLevel armingLevel = ArmingLevel.getFromValueString(jsonObject.optString("armingLevel"));
		int hiddenItemCount = 0;
		
		// the last option is not offered when disarming
		if (armingLevel == ArmingLevel.DISARM || armingLevel == ArmingLevel.ALL_OFF) {
			hiddenItemCount = 1;
		}
		
		final ArmingOptions[] armingOptions = ArmingOptions.values();
		// Only the first armingOptions.length - hiddenItemCount options are listed, so a dialog
		// index equals the ArmingOptions position and which can index armingOptions directly
		// below.
		CharSequence[] optionNames = new CharSequence[armingOptions.length - hiddenItemCount];	
		// Sized for all options so the write-back loop also covers a hidden one; entries past the
		// shown range stay false.
		boolean[] checkedItems = new boolean[armingOptions.length];
		
		for (int k=0; k<optionNames.length; k++) {
			checkedItems[k] = jsonObject.optBoolean(armingOptions[k].getValueString(), false);
			
			if (k == 0) {
				String armLevel = mContext.getString(armingLevel.getActionStringResourceId());
				// The first label is a formatted string with the stored level's action text
				// inserted into action_silently.
				optionNames[0] = mContext.getString(R.string.action_silently, armLevel);
			} else {
				optionNames[k] = mContext.getString(armingOptions[k].getStringResourceId());
			}
		}
		
		// Runs over every option, including a hidden last one, so with hiddenItemCount 1 that
		// option is stored as false, and options with no stored key become an explicit false.
		for (int k=0; k<armingOptions.length; k++) {
			try {
				jsonObject.put(armingOptions[k].getValueString(), checkedItems[k]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_arming_options_title);
		// The dialog toggles entries in checkedItems as the user clicks, and the listener mirrors
		// each change into the JSON.
		builder.setMultiChoiceItems(optionNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				try {
					jsonObject.put(armingOptions[which].getValueString(), isChecked);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
					if (mListener != null) {
						mListener.showNextWizardStep();
					}
					mAlert = null;
				}
			});
		}
		
		// There is no positive-button gating here, so any combination, including none checked, may
		// proceed.
		mAlert = builder.create();
		mAlert.show();
	}

}
