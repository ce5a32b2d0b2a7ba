/*
 * Abstract base for a keypad fragment whose ten digit buttons are enabled only while
 * SharedWebSocket reports a connection and the device has been marked online through setOnline.
 * onResume, the socket callbacks and setOnline all funnel into configureButtons. The instance is
 * retained across configuration changes, so mOnline and mDeviceId survive rotation.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.SharedWebSocket;

public abstract class PinPadFragment extends SocketAwareFragment implements View.OnClickListener {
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
	protected String mDeviceId;
	private boolean mIsVibrateOnTouchEnabled;
	/**
	 * Starts false, so a socket connection alone leaves the digits disabled until setOnline(true)
	 * arrives.
	 */
	private boolean mOnline;
	protected TextView mUserPin;

	public void clearUserPin() {
		mUserPin.setText(null);
	}

	public void configureButtons(final boolean enabled) {
		mButton0.setEnabled(enabled);
		mButton1.setEnabled(enabled);
		mButton2.setEnabled(enabled);
		mButton3.setEnabled(enabled);
		mButton4.setEnabled(enabled);
		mButton5.setEnabled(enabled);
		mButton6.setEnabled(enabled);
		mButton7.setEnabled(enabled);
		mButton8.setEnabled(enabled);
		mButton9.setEnabled(enabled);
	}

	/**
	 * Touches only direct children; deeper descendants keep their state, and a view that is not a
	 * ViewGroup is left alone.
	 */
	protected void configureChildren(final View view, final boolean enable) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View child = ((ViewGroup) view).getChildAt(i);
				child.setEnabled(enable);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mIsVibrateOnTouchEnabled) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
			mDeviceId = savedInstanceState.getString("device_id");
		}

		// keep this instance across configuration changes
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing setting counts as enabled through the default of 1.
		mIsVibrateOnTouchEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
		// Button state is recomputed from the socket's current state on every resume rather than
		// carried over from before the pause.
		if (SharedWebSocket.isConnected()) {
			onSocketConnected();
		} else {
			onSocketDisconnected();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("device_id", mDeviceId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSocketConnected() {
		// Still gated by mOnline: a connection while the device is offline keeps the digits
		// disabled.
		configureButtons(mOnline);
	}

	@Override
	protected void onSocketDisconnected() {
		configureButtons(false);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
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
		// Views are cached here, before onResume can reach configureButtons, which dereferences
		// each of them.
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

		mUserPin.setText(null);

		super.onViewCreated(view, savedInstanceState);
	}

	public void setOnline(final boolean online) {
		mOnline = online;
		// Example: setOnline(true) while disconnected gives configureButtons(false). A later
		// onSocketConnected then enables the digits, because mOnline is now true.
		configureButtons(SharedWebSocket.isConnected() && mOnline);
	}
}
