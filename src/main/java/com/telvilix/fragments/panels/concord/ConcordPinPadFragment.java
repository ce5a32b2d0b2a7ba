package com.telvilix.fragments.panels.concord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.api.Api;

/**
 * Concord keypad: every press is sent to the panel at once as a one-character key, while the PIN
 * field only mirrors typed digits.
 */
public class ConcordPinPadFragment extends PinPadFragment
{
	private View	mButtonAway;
	private View	mButtonC;
	private View	mButtonD;
	private View	mButtonDisarm;
	private View	mButtonPound;
	private View	mButtonStar;
	private View	mButtonStay;

	/**
	 * The Concord-only buttons are bound in onViewCreated, so calling this before the view exists
	 * fails on the still-null fields.
	 */
	@Override
	public void configureButtons(boolean enable)
	{
		// configure base class buttons
		super.configureButtons(enable);
		// configure buttons unique to this fragment
		mButtonAway.setEnabled(enable);
		mButtonC.setEnabled(enable);
		mButtonD.setEnabled(enable);
		mButtonDisarm.setEnabled(enable);
		mButtonStay.setEnabled(enable);
		mButtonStar.setEnabled(enable);
		mButtonPound.setEnabled(enable);
		// configure children of the numeric, star and pound keys
		configureChildren(mButton0, enable);
		configureChildren(mButton1, enable);
		configureChildren(mButton2, enable);
		configureChildren(mButton3, enable);
		configureChildren(mButton4, enable);
		configureChildren(mButton5, enable);
		configureChildren(mButton6, enable);
		configureChildren(mButton7, enable);
		configureChildren(mButton8, enable);
		configureChildren(mButton9, enable);
		configureChildren(mButtonPound, enable);
		configureChildren(mButtonStar, enable);
	}

	/**
	 * The base class sees every click first; ids matched below are acted on in addition, not
	 * instead.
	 */
	public void onClick(View view)
	{
		// superclass base virtual keys
		super.onClick(view);
		// get view id
		int id = view.getId();
		// branch on button pressed
		if (id == R.id.buttonStay)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "J");
		}
		else if (id == R.id.buttonAway)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "K");
		}
		else if (id == R.id.buttonDisarm)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "L");				
		}
		else if (id == R.id.buttonC)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "M");
		}
		else if (id == R.id.buttonD)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "N");
		}
		else if (id == R.id.button0)
		{
			// Digits append to the PIN field and are also sent one by one; command, star and pound
			// keys clear the field instead.
			this.mUserPin.append("0");
			Api.requestKeyPadSendKeyPress(mDeviceId, "0");
		}
		else if (id == R.id.button1)
		{
			this.mUserPin.append("1");
			Api.requestKeyPadSendKeyPress(mDeviceId, "1");
		}
		else if (id == R.id.button2)
		{
			this.mUserPin.append("2");
			Api.requestKeyPadSendKeyPress(mDeviceId, "2");
		}
		else if (id == R.id.button3)
		{
			this.mUserPin.append("3");
			Api.requestKeyPadSendKeyPress(mDeviceId, "3");
		}
		else if (id == R.id.button4)
		{
			this.mUserPin.append("4");
			Api.requestKeyPadSendKeyPress(mDeviceId, "4");
		}
		else if (id == R.id.button5)
		{
			this.mUserPin.append("5");
			Api.requestKeyPadSendKeyPress(mDeviceId, "5");
		}
		else if (id == R.id.button6)
		{
			this.mUserPin.append("6");
			Api.requestKeyPadSendKeyPress(mDeviceId, "6");
		}
		else if (id == R.id.button7)
		{
			this.mUserPin.append("7");
			Api.requestKeyPadSendKeyPress(mDeviceId, "7");
		}
		else if (id == R.id.button8)
		{
			this.mUserPin.append("8");
			Api.requestKeyPadSendKeyPress(mDeviceId, "8");
		}
		else if (id == R.id.button9)
		{
			this.mUserPin.append("9");
			Api.requestKeyPadSendKeyPress(mDeviceId, "9");
		}
		else if (id == R.id.buttonStar)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send *
			Api.requestKeyPadSendKeyPress(mDeviceId, "*");
		}
		else if (id == R.id.buttonPound)
		{
			// clear text view if it has content
			this.mUserPin.setText(null);
			// send key press request.
			Api.requestKeyPadSendKeyPress(mDeviceId, "#");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_concord_pin_pad, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// mUserPin and the digit buttons are not bound in this class, so the base setup must run
		// before they are used.
		super.onViewCreated(view, savedInstanceState);

		mButtonAway = view.findViewById(R.id.buttonAway);
		mButtonC = view.findViewById(R.id.buttonC);
		mButtonD = view.findViewById(R.id.buttonD);
		mButtonDisarm = view.findViewById(R.id.buttonDisarm);
		mButtonStay = view.findViewById(R.id.buttonStay);
		mButtonStar = view.findViewById(R.id.buttonStar);
		mButtonPound = view.findViewById(R.id.buttonPound);

		// attach click events
		mButtonAway.setOnClickListener(this);
		mButtonC.setOnClickListener(this);
		mButtonD.setOnClickListener(this);
		mButtonDisarm.setOnClickListener(this);
		mButtonStay.setOnClickListener(this);
		mButtonStar.setOnClickListener(this);
		mButtonPound.setOnClickListener(this);

		// Each new view starts with an empty PIN field.
		mUserPin.setText(null);
	}
}
