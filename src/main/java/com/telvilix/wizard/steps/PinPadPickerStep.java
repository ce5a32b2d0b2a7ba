/*
 * Lists the pin pads stored for one device in a single-choice dialog, labelled by row _id and
 * ordered by _id. When there is more than one pad, an "any" entry is added after them. The chosen
 * pad's pin_pad_index, or 0xFF for "any", is written as "number" into the shared Wizard JSON.
 * mCursor is opened in showStep and stays open while the dialog is up, because updateJsonData
 * reads the selected row from it. Each button handler calls destroyStep afterwards, which closes
 * the cursor.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PinPadPickerStep extends WizardStep {
	
	/**
	 * Cursor position of the chosen pad, equal to the cursor's row count for the "any" entry, or
	 * -1 when nothing is chosen.
	 */
	private int mSelectedItem = -1;
	private AlertDialog mAlert;
	private String mDeviceId;
	/**
	 * Must stay open from showStep until updateJsonData has read the selected row.
	 */
	private Cursor mCursor;
	private Button mButton;
	
	public PinPadPickerStep(Context context, String deviceId) {
		super(context);
		mDeviceId = deviceId;
	}
	
	/**
	 * Update the json data in the Wizard class with the user's settings
	 */
	@Override
	void updateJsonData() {
		JSONObject json = Wizard.getJsonData();
		try {
			if (mCursor != null) {
				// moveToPosition fails for -1 and for the row count. With three pads (positions 0
				// to 2), index 3 is "any" and writes 0xFF, while -1 writes nothing.
				if (mCursor.moveToPosition(mSelectedItem)) {
					json.putOpt("number", mCursor.getInt(mCursor.getColumnIndex(
							"pin_pad_index")));
				} else if (mSelectedItem == mCursor.getCount()) {
					// The extra "any" choice
					json.putOpt("number", 0xFF);
				}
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
		// The cursor is closed here, so updateJsonData must run before destroyStep.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * Show the step's dialog
	 */
	@Override
	public void showStep() {
		
		ArrayList<String> values = new ArrayList<String>();
		
		// The _id ordering keeps row positions the same as the list positions shown in the dialog.
		mCursor = mContext.getContentResolver().query(
				HelixPinpadsTable.CONTENT_URI,
				new String[]{"_id",
						"pin_pad_index"},
				"device_id_fkey = ?",
				new String[]{mDeviceId},
				"_id");
		
		// If the query returns null, no dialog is shown at all.
		if (mCursor != null) {
			JSONObject json = Wizard.getJsonData();
			if (mCursor.moveToFirst()) {
				// -1 is used when no number is saved; the row whose pin_pad_index equals the saved
				// number is preselected.
				int number = json.optInt("number", -1);
				do {
					if (mCursor.getInt(mCursor.getColumnIndex(
							"pin_pad_index")) == number) {
						mSelectedItem = mCursor.getPosition();
					}
					values.add(mCursor.getString(
							mCursor.getColumnIndex("_id")));
				} while (mCursor.moveToNext());
				
				// A single pad is always selected, even if a different number was saved.
				if (mCursor.getCount() == 1) {
					mSelectedItem = 0;
				}
			}
			
			// Add an "any" choice when there is more than one pin pad
			if (values.size() > 1) {
				values.add(mContext.getString(R.string.keyfob_any));
			}
			
			CharSequence[] choices = new CharSequence[values.size()];
			values.toArray(choices);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			builder.setSingleChoiceItems(choices, mSelectedItem,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSelectedItem = which;
					mButton.setEnabled(true);
				}
			});
			
			builder.setCancelable(false);
			
			builder.setTitle(R.string.dialog_wizard_select_a_pinpad_title);
			
			// If this isn't the first step, show the back button
			if (!mIsFirstStep) {
				builder.setNegativeButton(R.string.previous_step,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						updateJsonData();
						if (mListener != null) {
							mListener.showPreviousWizardStep();
						}
						mAlert = null;
						// mAlert is cleared first, so destroyStep only closes the cursor, after
						// updateJsonData has used it.
						destroyStep();
					}
				});
			}
		
			// Show the cancel button
			builder.setNeutralButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					mAlert = null;
					if (mListener != null) {
						mListener.cancelWizard();
					}
					// Cancel ends the wizard without saving anything.
					destroyStep();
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
						destroyStep();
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
						destroyStep();
					}
				});
			}
		
			mAlert = builder.create();

			// The positive button is enabled only when a pad has been preselected; otherwise it
			// waits for a tap in the list.
			mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
					mButton.setEnabled(mSelectedItem != -1);
				}
			});

			mAlert.show();
		}
	}

}
