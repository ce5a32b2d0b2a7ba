/*
 * Pin pad for a Honeywell panel that forwards each key to the device the moment it is pressed,
 * rather than sending a finished PIN. Each digit is echoed into the visible PIN field and also
 * sent as its own key press. The star and pound keys belong to this class: onViewCreated wires
 * them, and pressing either clears the field and sends its own key code. configureButtons passes
 * one enabled flag to the parent's digit handling, to these two keys and to the views nested
 * inside all twelve keys.
 */
package com.telvilix.fragments.panels.honeywell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.api.Api;

public class HoneywellPinPadFragment extends PinPadFragment
{
//------------------------------------------------------------------------------
// VARIABLES
//------------------------------------------------------------------------------

	private View mButtonStar, mButtonPound;

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

	@Override
	public void configureButtons(boolean allow)
	{
		// After the parent's pass, this class sets the two keys it holds itself.
		super.configureButtons(allow);
		mButtonStar.setEnabled(allow);
		mButtonPound.setEnabled(allow);

		// All twelve keys, digits included, also pass their nested views through configureChildren
		// with the same flag.
		configureChildren(mButton0, allow);
		configureChildren(mButton1, allow);
		configureChildren(mButton2, allow);
		configureChildren(mButton3, allow);
		configureChildren(mButton4, allow);
		configureChildren(mButton5, allow);
		configureChildren(mButton6, allow);
		configureChildren(mButton7, allow);
		configureChildren(mButton8, allow);
		configureChildren(mButton9, allow);
		configureChildren(mButtonPound, allow);
		configureChildren(mButtonStar, allow);
	}

//------------------------------------------------------------------------------
// INTERFACES
//------------------------------------------------------------------------------
// onClickListener

	@Override
	public void onClick(View view)
	{
		// The parent's click handling runs first, and the switch below then adds the device key
		// press.
		super.onClick(view);

		// Pressing 1 and then 2 shows "12" in the field and sends two separate requests, "1" and
		// then "2". Star and pound instead empty the field and send "10" and "11".
		switch (view.getId()) {
			case R.id.button0:
				mUserPin.append("0");
				Api.requestKeyPadSendKeyPress(mDeviceId, "0");
				break;
			case R.id.button1:
				mUserPin.append("1");
				Api.requestKeyPadSendKeyPress(mDeviceId, "1");
				break;
			case R.id.button2:
				mUserPin.append("2");
				Api.requestKeyPadSendKeyPress(mDeviceId, "2");
				break;
			case R.id.button3:
				mUserPin.append("3");
				Api.requestKeyPadSendKeyPress(mDeviceId, "3");
				break;
			case R.id.button4:
				mUserPin.append("4");
				Api.requestKeyPadSendKeyPress(mDeviceId, "4");
				break;
			case R.id.button5:
				mUserPin.append("5");
				Api.requestKeyPadSendKeyPress(mDeviceId, "5");
				break;
			case R.id.button6:
				mUserPin.append("6");
				Api.requestKeyPadSendKeyPress(mDeviceId, "6");
				break;
			case R.id.button7:
				mUserPin.append("7");
				Api.requestKeyPadSendKeyPress(mDeviceId, "7");
				break;
			case R.id.button8:
				mUserPin.append("8");
				Api.requestKeyPadSendKeyPress(mDeviceId, "8");
				break;
			case R.id.button9:
				mUserPin.append("9");
				Api.requestKeyPadSendKeyPress(mDeviceId, "9");
				break;
			case R.id.buttonStar:
				mUserPin.setText(null);
				Api.requestKeyPadSendKeyPress(mDeviceId, "10");
				break;
			case R.id.buttonPound: {
				mUserPin.setText(null);
				Api.requestKeyPadSendKeyPress(mDeviceId, "11");
				break;
			}
		}
	}

//------------------------------------------------------------------------------
// CLASS METHODS
//------------------------------------------------------------------------------
// PANEL METHODS/INTERFACES

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain buttonStar and buttonPound, because onViewCreated looks both up.
		return inflater.inflate(R.layout.fragment_honeywell_pin_pad, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The parent's view setup runs before this class wires its own two keys.
		super.onViewCreated(view, savedInstanceState);
		mButtonStar = view.findViewById(R.id.buttonStar);
		mButtonPound = view.findViewById(R.id.buttonPound);
		mButtonStar.setOnClickListener(this);
		mButtonPound.setOnClickListener(this);
		// The PIN field starts empty, which is the same state that star and pound leave it in.
		mUserPin.setText(null);
	}
}
