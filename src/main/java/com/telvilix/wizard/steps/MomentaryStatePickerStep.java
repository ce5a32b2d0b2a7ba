/*
 * Shows a non-cancelable single-choice dialog for picking one of two momentary "type" values and
 * saves the pick into the JSON object shared through Wizard.getJsonData(). showStep turns any
 * saved "type" back into a list index, then builds the dialog. Back, Next and Finish call
 * updateJsonData before telling the listener where to go, while Cancel saves nothing. The positive
 * button is looked up when the dialog is shown and stays disabled until an item is checked.
 * destroyStep dismisses a dialog that is still open.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentaryStatePickerStep extends WizardStep {
	
	/**
	 * Index into R.array.momentary_choices, or -1 when nothing is chosen; -1 also disables the
	 * positive button in the show listener.
	 */
	private int mSelectedItem = -1;
	private AlertDialog mAlert;
	private Button mButton;
	
	public MomentaryStatePickerStep(Context context) {
		super(context);
	}
	
	/**
	 * Update the json data in the Wizard class with the user's settings
	 */
	@Override
	void updateJsonData() {
		JSONObject json = Wizard.getJsonData();
		try {
			// Indexes 0 and 1 must follow the order of R.array.momentary_choices; with -1 nothing
			// is written, so an earlier "type" stays as it was.
			if (mSelectedItem == 0) {
				json.putOpt("type", "highLowHigh");
			} else if (mSelectedItem == 1) {
				json.putOpt("type", "lowHighLow");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove the dialog if it is currently active
	 */
	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	/**
	 * Show the step's dialog
	 */
	@Override
	public void showStep() {
		// optString gives an empty string when the key is missing, so a missing key and an unknown
		// value both end up as -1; the match ignores case.
		String type = Wizard.getJsonData().optString("type");
		if (TextUtils.isEmpty(type)) {
			mSelectedItem = -1;
		} else {
			if (type.equalsIgnoreCase("highLowHigh")) {
				mSelectedItem = 0;
			} else if (type.equalsIgnoreCase("lowHighLow")) {
				mSelectedItem = 1;
			} else {
				mSelectedItem = -1;
			}
		}
        
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setSingleChoiceItems(R.array.momentary_choices, mSelectedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSelectedItem = which;
				// mButton is set in the show listener, which runs before the user can tap an item.
				mButton.setEnabled(true);
			}
		});
		
		// Without this, a back press or outside touch could close the dialog without any listener
		// call.
		builder.setCancelable(false);
		
		builder.setTitle(R.string.dialog_wizard_momentary_state_title);
		
		// If this isn't the first step, show the back button
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Going back also saves the current choice, so it is restored when this step
					// is shown again.
					updateJsonData();
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
					mAlert = null;
				}
			});
		}
	
		// Show the cancel button
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				// Cancel ends the wizard without saving the choice.
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
			}
		});
	
		// If this is the last step, show the done button
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					updateJsonData();
					if (mListener != null){
						mListener.wizardComplete();
					}
					mAlert = null;
				}
			});
		} else {
			// If this isn't the last step, show the next button
			builder.setPositiveButton(R.string.next_step,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					updateJsonData();
					if (mListener != null) {
						mListener.showNextWizardStep();
					}
					mAlert = null;
				}
			});
		}
	
		mAlert = builder.create();

		// Button views are only looked up once the dialog is shown, so the positive button is
		// fetched and enabled here.
		mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
				mButton.setEnabled(mSelectedItem != -1);
			}
		});

		mAlert.show();
	}

}
