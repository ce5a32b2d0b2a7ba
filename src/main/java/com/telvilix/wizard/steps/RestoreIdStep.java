package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In SETTER mode, picks the next free restore ID with no dialog and completes the wizard. In
 * GETTER mode, lets the user choose among restore IDs of the device's existing setpoint setbacks.
 */
public class RestoreIdStep extends WizardStep {
	
	private int mSelectedItem = -1;
	private AlertDialog mAlert;
	private String mDeviceId;
	private Cursor mCursor;
	private Button mButton;
	private Mode mMode;

	public static enum Mode {
		SETTER, GETTER
	}

	public RestoreIdStep(Context context, String deviceId, Mode mode) {
		super(context);
		mDeviceId = deviceId;
		mMode = mode;
	}

	/**
	 * Update the json data in the Wizard class with the user's settings
	 */
	@Override
	void updateJsonData() {
		JSONObject json = Wizard.getJsonData();
		// Cursor positions match the choice positions in showStep, so the selected index maps
		// straight to its row.
		if (mCursor != null && mCursor.moveToPosition(mSelectedItem)) {
			String data = mCursor.getString(mCursor.getColumnIndex(
				"action_data"));
			try {
				// Get the action data
				JSONObject actionData = new JSONObject(data);
				// Set the restore ID
				json.putOpt("restoreId", actionData.optInt("restoreId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Alert the user that no thermostat setpoint setbacks exist
	 */
	private void alertNoSetback() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_setback_not_defined_title);
		builder.setMessage(R.string.dialog_wizard_setback_not_defined_message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
				destroyStep();
			}
		});
		mAlert = builder.create();
		mAlert.show();
	}

	/**
	 * Build the <code>AlertDialog</code> using the given
	 * <code>CharSequence</code> choices
	 */
	private void buildPicker(CharSequence[] choices) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setCancelable(false);

		builder.setTitle(R.string.dialog_wizard_restore_id_title);

		builder.setSingleChoiceItems(choices, mSelectedItem,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSelectedItem = which;
				mButton.setEnabled(true);
			}
		});

		// If this isn't the first step, show the back button
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateJsonData();
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
					mAlert = null;
					destroyStep();
				}
			});
		}

		// Show the cancel button
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
				destroyStep();
			}
		});

		// If this is the last step, show the done button
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateJsonData();
					if (mListener != null) {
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
				public void onClick(DialogInterface dialog, int which) {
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
			public void onShow(DialogInterface dialog) {
				mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
				mButton.setEnabled(mSelectedItem != -1);
			}
		});

		mAlert.show();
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
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * Completes the wizard right away, whether or not this is the last step, and closes the cursor
	 * afterwards.
	 */
	private void setWithoutShowingPicker(int nextId) {
		// Get the json data
		JSONObject json = Wizard.getJsonData();

		try {
			// Set the restore ID
			json.put("restoreId", nextId);

			if (mListener != null) {
				mListener.wizardComplete();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		destroyStep();
	}

	/**
	 * Show the step's dialog
	 */
	@Override
	public void showStep() {

		// Only this device's thermostat setpoint setback actions are read; both modes rely on this
		// set.
		mCursor = mContext.getContentResolver().query(
				HelixSceneActionsTable.CONTENT_URI,
				new String[] { "action_data" },
				"device_id_fkey = ? AND action_type = ?",
				new String[] { mDeviceId,
					"zwThermostatSetpointSetback" },
				null);

		if (mMode == Mode.SETTER) {
			
			// Starts at -1, so rows that all have empty data still yield 0 once one is added
			// below.
			int nextId = -1;
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						String data = mCursor.getString(mCursor.getColumnIndex(
								"action_data"));
						if (!TextUtils.isEmpty(data)) {
							try {
								// Get the action data
								JSONObject actionData = new JSONObject(data);
								// Get the restore ID
								int restoreId = actionData.optInt("restoreId");
								// Use the largest ID in the list
								nextId = Math.max(nextId, restoreId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} while (mCursor.moveToNext());
					
					// Set the ID to the next available slot
					setWithoutShowingPicker(nextId + 1);

				} else {
					// No need to display a message. Use zero.
					setWithoutShowingPicker(0);
				}
			} else {
				// No need to display a message. Use zero.
				setWithoutShowingPicker(0);
			}
		} else {
		
			if (mCursor != null) {
				JSONObject json = Wizard.getJsonData();
				if (mCursor.moveToFirst()) {
					// -1 when no ID is saved yet, so nothing is pre-checked and Next/Finish starts
					// disabled.
					int restoreId = json.optInt("restoreId", -1);
	
					CharSequence[] choices =
							new CharSequence[mCursor.getCount()];
	
					do {
						String data = mCursor.getString(mCursor.getColumnIndex(
								"action_data"));
						if (TextUtils.isEmpty(data)) {
							// Empty labels keep every slot filled and aligned with cursor
							// positions, even for unreadable rows.
							choices[mCursor.getPosition()] = "";
						} else {
							try {
								// Get the action data
								JSONObject actionData = new JSONObject(data);
								// Get the restore ID
								int id = actionData.optInt("restoreId");
								if (id == restoreId) {
									mSelectedItem = mCursor.getPosition();
								}
								choices[mCursor.getPosition()] =
										String.valueOf(id);
							} catch (JSONException e) {
								e.printStackTrace();
								// Use an empty label on error
								choices[mCursor.getPosition()] = "";
							}
						}
					} while (mCursor.moveToNext());
	
					buildPicker(choices);
	
				} else {
					// With no setbacks there is nothing to choose, so the user is told and the
					// wizard is cancelled.
					alertNoSetback();
				}
			} else {
				alertNoSetback();
			}
		}
	}

}
