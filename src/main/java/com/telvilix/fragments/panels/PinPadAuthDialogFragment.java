/*
 * Collects a numeric PIN on a bottom-sheet keypad and checks it against the PIN of the static
 * HelixPanelFragment.sHelixUser. Digit keys append to the mUserPin text and Clear empties it. Done
 * checks the entry, shows a toast on any failure, then dismisses the sheet. A matching PIN
 * unchecks a SwitchPreference, or, for a clickable preference keyed "reset_panel", opens a
 * confirmation whose positive button sends a soft reset request for mDeviceId. So setPreference
 * and setDeviceId must be called before the sheet is used.
 */
package com.telvilix.fragments.panels;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.HelixUser;

public class PinPadAuthDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
	protected View mButton0;
	protected View mButton1;
	protected View mButton2;
	protected View mButton3;
	protected View mButton4;
	protected View mButton5;
	protected View mButton6;
	protected View mButton7;
	protected View mButton8;
	protected View mButton9;
	private View mButtonClear;
	private View mButtonDone;
	/**
	 * Device the reset request targets; set through setDeviceId and kept across recreation under
	 * the saved-state key "device_id".
	 */
	protected String mDeviceId;
	/**
	 * Refreshed from the system haptic setting on each resume, so a change made while paused takes
	 * effect on return.
	 */
	private boolean mIsVibrateOnTouchEnabled;
	/**
	 * Setting that a correct PIN acts on; its type and its key decide which action runs.
	 */
	protected Preference mPreference;
	protected TextView mUserPin;

	@Override
	public void onClick(View v) {

		if (mIsVibrateOnTouchEnabled) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		final long id = v.getId();
		if (id == R.id.button0) {
			mUserPin.append("0");
		} else if (id == R.id.button1) {
			mUserPin.append("1");
		} else if (id == R.id.button2) {
			mUserPin.append("2");
		} else if (id == R.id.button3) {
			mUserPin.append("3");
		} else if (id == R.id.button4) {
			mUserPin.append("4");
		} else if (id == R.id.button5) {
			mUserPin.append("5");
		} else if (id == R.id.button6) {
			mUserPin.append("6");
		} else if (id == R.id.button7) {
			mUserPin.append("7");
		} else if (id == R.id.button8) {
			mUserPin.append("8");
		} else if (id == R.id.button9) {
			mUserPin.append("9");
		} else if (id == R.id.buttonClear) {
			// Setting null empties the entry; the Done state is then recomputed at the end of
			// onClick.
			mUserPin.setText(null);
		} else if (id == R.id.buttonDone) {
			// Stays null for an empty entry, which TextUtils.isEmpty treats as no PIN, so the
			// check falls through to the toast.
			String pin = null;
			if (mUserPin.getText().length() > 0) {
				pin = mUserPin.getText().toString().trim();
			}

			// Cleared before the check so the field is empty whatever the outcome; it also makes
			// the length test at the end disable Done.
			mUserPin.setText(null);

			final HelixUser helixUser = HelixPanelFragment.sHelixUser;
			if (!TextUtils.isEmpty(pin)) {
				final String userPin = helixUser.getUserPIN();
				// A user with no stored PIN can never pass, whatever is typed.
				if (!TextUtils.isEmpty(userPin)) {
					if (userPin.equals(pin)) {
						// send the appropriate command based on the clicked setting
						if (mPreference instanceof SwitchPreference) {
							((SwitchPreference) mPreference).setChecked(false);
						} else if (mPreference != null && mPreference.getOnPreferenceClickListener() != null) {
							// Only the "reset_panel" key has an action here; any other clickable
							// preference gets only the dismiss below.
							if (mPreference.getKey().equals("reset_panel")) {
								showResetPanelConfirmDialog();
							}
						}
					} else {
						Toast.makeText(getActivity(), R.string.toast_no_permission_to_change, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.toast_no_permission_to_change, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.toast_no_permission_to_change, Toast.LENGTH_LONG).show();
			}

			// Runs on success and on every failure path alike, so each Done press closes the
			// sheet.
			dismiss();
		}

		// Done is usable only for 4 to 10 digits. After three presses the length is 3 and Done
		// stays off. The fourth press turns it on, and an eleventh turns it off again.
		mButtonDone.setEnabled(mUserPin.length() >= 4 && mUserPin.length() <= 10);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
			mDeviceId = savedInstanceState.getString("device_id");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pin_pad_auth, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing setting counts as on through the default of 1; any nonzero value enables
		// feedback.
		mIsVibrateOnTouchEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("device_id", mDeviceId);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		// cache the buttons
		mButton0 = view.findViewById(R.id.button0);
		mButton1 = view.findViewById(R.id.button1);
		mButton2 = view.findViewById(R.id.button2);
		mButton3 = view.findViewById(R.id.button3);
		mButton4 = view.findViewById(R.id.button4);
		mButton5 = view.findViewById(R.id.button5);
		mButton6 = view.findViewById(R.id.button6);
		mButton7 = view.findViewById(R.id.button7);
		mButton8 = view.findViewById(R.id.button8);
		mButton9 = view.findViewById(R.id.button9);
		mButtonClear = view.findViewById(R.id.buttonClear);
		mButtonDone = view.findViewById(R.id.buttonDone);
		mUserPin = view.findViewById(R.id.userpin);

		// set up the buttons
		mButton0.setOnClickListener(this);
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mButton4.setOnClickListener(this);
		mButton5.setOnClickListener(this);
		mButton6.setOnClickListener(this);
		mButton7.setOnClickListener(this);
		mButton8.setOnClickListener(this);
		mButton9.setOnClickListener(this);
		mButtonClear.setOnClickListener(this);
		mButtonDone.setOnClickListener(this);

		mUserPin.setText(null);
	}

	public void setDeviceId(final String deviceId) {
		mDeviceId = deviceId;
	}

	public void setPreference(final Preference preference) {
		mPreference = preference;
	}

	private void showResetPanelConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_reset_panel_confirm_title);
		builder.setMessage(R.string.dialog_reset_panel_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_reset_zwave_module_soft_reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sent only from the positive button; the negative button has no listener, so
				// Cancel just closes the dialog.
				Api.requestHelixSoftwareReset(mDeviceId);
			}
		});
		builder.show();
	}
}
