/*
 * Shows a non-cancelable single-choice dialog listing every AlarmType and writes the tapped type's
 * value string into the shared wizard JSON under "alarmType" straight away. showStep preselects
 * the item that matches any stored value. It builds Previous, Cancel and Next-or-Finish buttons
 * from the step flags and hands navigation to the listener. The positive button stays disabled
 * until an item is selected, and destroyStep dismisses a dialog that is still open.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.AlarmType;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTypePickerStep extends WizardStep {

	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Index into AlarmType.values() of the preselected type; -1 means none, which is also the
	 * value setSingleChoiceItems takes for no checked item.
	 */
	private int mSelectedItem = -1;
	
	public AlarmTypePickerStep(Context context) {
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
		final AlarmType[] alarmTypes = AlarmType.values();
		CharSequence[] actionNames = new CharSequence[alarmTypes.length];
		
		// When no type is stored, optString yields an empty string that matches no value, so
		// mSelectedItem stays -1.
		String alarmType = jsonObject.optString("alarmType");
		for (int k=0; k<alarmTypes.length; k++) {
			// Matching ignores case; if several types matched, the last index would win.
			if (alarmTypes[k].getValueString().equalsIgnoreCase(alarmType)) {
				mSelectedItem = k;
			}
			
			actionNames[k] = mContext.getString(alarmTypes[k].getStringResourceId());
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_alarm_type_title);
	    builder.setSingleChoiceItems(actionNames, mSelectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					jsonObject.put("alarmType", alarmTypes[which].getValueString());
					
					// mButton is assigned in onShow, which runs before any item can be tapped, so
					// it is already set here.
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
					// Clicking a dialog button closes the dialog itself, so the reference is
					// cleared and destroyStep will not dismiss it again.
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
		
		// Finish replaces Next only on the last step, just as Previous is offered only after the
		// first.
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
				// The positive button is available only once the dialog is shown, so it is fetched
				// here rather than after create(); it starts enabled only when a stored type was
				// preselected.
				mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
				mButton.setEnabled(mSelectedItem != -1);
			}
		});
		
		mAlert.show();
	}

}
