/*
 * Lets the user pick one ArmingLevel in a non-cancelable single-choice dialog and stores its value
 * string under "armingLevel" in the shared wizard JSON on each tap. Picking a level other than the
 * current selection also writes false to "armSilent" and "noEntryDelay", so options chosen for an
 * earlier level do not carry over. The navigation buttons follow the step's first and last flags
 * and forward to the listener. The positive button stays disabled until a level is selected.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.ArmingLevel;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmingLevelPickerStep extends WizardStep {

	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Index of the current selection, updated on each tap so the reset check compares against the
	 * latest choice; -1 before anything is chosen.
	 */
	private int mSelectedItem = -1;

	public ArmingLevelPickerStep(Context context) {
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
		final ArmingLevel[] armingLevels = ArmingLevel.values();
		CharSequence[] actionNames = new CharSequence[armingLevels.length];

		for (int k = 0; k < armingLevels.length; k++) {
			// Exact, case-sensitive match against the stored level; a missing key gives an empty
			// string and no match.
			if (jsonObject.optString("armingLevel", "").equals(armingLevels[k].getValueString())) {				
				mSelectedItem = k;
			}
			
			// Labels come from each level's action string resource rather than a plain name.
			actionNames[k] = mContext.getString(armingLevels[k].getActionStringResourceId());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_arming_levels_title);
		builder.setSingleChoiceItems(actionNames, mSelectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// a different arming level resets its options
					if (which != mSelectedItem) {
						jsonObject.put("armSilent", false);
						jsonObject.put("noEntryDelay", false);
					}
					
					jsonObject.put("armingLevel", armingLevels[which].getValueString());
					
					// Recording the tap means tapping the same level again leaves armSilent and
					// noEntryDelay untouched; the very first tap, coming from -1, always resets
					// them.
					mSelectedItem = which;
					mButton.setEnabled(true);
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
					// Cleared because the button click closes the dialog, so destroyStep then has
					// nothing to dismiss.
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

		mAlert = builder.create();
		mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Fetched in onShow because the button exists only after the dialog is shown; this
				// also gives the tap handler its mButton.
				mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
				mButton.setEnabled(mSelectedItem != -1);
			}
		});

		mAlert.show();
	}

}
