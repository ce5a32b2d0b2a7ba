/*
 * Keypad for a Dsc panel. After the inherited click handling, each button sends its one-character
 * key to the device through Api.requestKeyPadSendKeyPress. Digits are also appended to mUserPin,
 * star and pound clear it first, and the arrow, away and stay keys leave it unchanged.
 * onViewCreated binds the extra buttons and attaches this fragment as their listener.
 * configureButtons enables or disables those buttons along with the base ones, so it must not run
 * before onViewCreated.
 */
package com.telvilix.fragments.panels.dsc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.api.Api;

public class DscPinPadFragment extends PinPadFragment
{
	/**
	 * The extra buttons beyond the base pin pad are null until onViewCreated binds them.
	 */
	private View	mButtonAway;
	private View	mButtonLeft;
	private View	mButtonPound;
	private View	mButtonRight;
	private View	mButtonStar;
	private View	mButtonStay;
	
	@Override
	public void configureButtons(boolean enable)
	{
		// configure base class buttons
		super.configureButtons(enable);
		// configure buttons unique to this fragment
		mButtonLeft.setEnabled(enable);
		mButtonRight.setEnabled(enable);
		mButtonAway.setEnabled(enable);
		mButtonStay.setEnabled(enable);
		mButtonStar.setEnabled(enable);
		mButtonPound.setEnabled(enable);
	}
	
	/**
	 * super.onClick runs first for the base keys, then the id is matched here; ids not listed fall
	 * through with no effect.
	 */
	public void onClick(View view)
	{
		// superclass base virtual keys
		super.onClick(view);
		// get view id
		int id = view.getId();
		// branch on button pressed
		if (id == R.id.buttonLeft)
		{
			// send left arrow
			Api.requestKeyPadSendKeyPress(mDeviceId, "<");
		}
		else if (id == R.id.buttonRight)
		{
			// send right arrow
			Api.requestKeyPadSendKeyPress(mDeviceId, ">");
		}
		else if (id == R.id.buttonAway)
		{
			// send arm away
			Api.requestKeyPadSendKeyPress(mDeviceId, "a");					
		}
		else if (id == R.id.buttonStay)
		{
			// send arm stay
			Api.requestKeyPadSendKeyPress(mDeviceId, "s");
		}
		else if (id == R.id.button0)
		{
			// Each digit is both shown and sent on its own, so the device gets the code one key at
			// a time as it is typed. For example, pressing 1 then 2 shows "12" and sends "1" then
			// "2".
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
			// send key press request.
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

	/**
	 * Supplies the Dsc keypad layout, which must contain every button id looked up in
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_dsc_pin_pad, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The base view setup runs before the extra buttons are bound and the pin display is
		// cleared.
		super.onViewCreated(view, savedInstanceState);
		
		mButtonLeft = view.findViewById(R.id.buttonLeft);
		mButtonRight = view.findViewById(R.id.buttonRight);
		mButtonAway = view.findViewById(R.id.buttonAway);
		mButtonStay = view.findViewById(R.id.buttonStay);
		mButtonStar = view.findViewById(R.id.buttonStar);
		mButtonPound = view.findViewById(R.id.buttonPound);
		
		// attach click events
		mButtonLeft.setOnClickListener(this);
		mButtonRight.setOnClickListener(this);
		mButtonAway.setOnClickListener(this);
		mButtonStay.setOnClickListener(this);
		mButtonStar.setOnClickListener(this);
		mButtonPound.setOnClickListener(this);
		
		// The pin display starts empty each time the view is created.
		mUserPin.setText(null);
	}
}
