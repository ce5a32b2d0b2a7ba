/*
 * Status screen for a USIG panel that has a single toggle button. processPanelStatus reads the
 * online flag and two LCD text columns from the status cursor. It shows the top text and picks the
 * button label by whether that text starts with "dis" or "arm", then shows the bottom text on the
 * second line. Clicking the toggle always sends key code "11", whatever its label says. The socket
 * callbacks enable the button on connect and disable it on disconnect.
 */
package com.telvilix.fragments.panels.usig;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.api.Api;

import java.util.Locale;

public class UsigStatusFragment extends StatusFragment implements View.OnClickListener
{
//------------------------------------------------------------------------------
// VARIABLES
//------------------------------------------------------------------------------

	private Button mButton;

//------------------------------------------------------------------------------
// INTERFACES
//------------------------------------------------------------------------------
// CLICK METHODS

	@Override
	public void onClick(View view)
	{
		// The toggle is the only view handled here, and it sends the same key whether the panel
		// reads armed or disarmed.
		switch (view.getId()) {
			case R.id.armingToggle:
				Api.requestKeyPadSendKeyPress(mDeviceId, "11");
				break;
		}
	}

//------------------------------------------------------------------------------
// CLASS METHODS
//------------------------------------------------------------------------------
// UI METHODS

	@Override
	protected void onSocketConnected()
	{
		super.onSocketConnected();
		mButton.setEnabled(true);
	}

	@Override
	protected void onSocketDisconnected()
	{
		super.onSocketDisconnected();
		mButton.setEnabled(false);
	}

//------------------------------------------------------------------------------
// DATABASE METHODS

	@Override
	protected void processPanelStatus(Cursor cursor)
	{
		String panelText = null;
		// A stored 1 means online. Any other value shows the offline state and returns before
		// either text line or the button is touched.
		mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
		if (!mOnline) {
			showOffline();
			return;
		}

		// Arm button text
		panelText = cursor.getString(cursor.getColumnIndex("lcd_top"));
		if (TextUtils.isEmpty(panelText)) {
			mButton.setVisibility(View.INVISIBLE);
			mLine1.setText(null);
		} else {
			mLine1.setText(panelText);

			panelText = panelText.toLowerCase(Locale.ROOT).trim();
			if (panelText.startsWith("dis")) {
				// Disarmed state
				mButton.setText(R.string.arm);
			} else if (panelText.startsWith("arm")) {
				// Armed state
				mButton.setText(R.string.keypad_disarm);
			}
			// If the text starts with neither prefix, the button is still shown with whatever
			// label it had before.
			mButton.setVisibility(View.VISIBLE);
		}

		// LCD text
		panelText = cursor.getString(cursor.getColumnIndex("lcd_bottom"));
		if (TextUtils.isEmpty(panelText)) {
			mLine2.setText(null);
		} else {
			mLine2.setText(panelText);
		}
	}

//------------------------------------------------------------------------------
// FRAGMENT METHODS

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_usig_status, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mButton = view.findViewById(R.id.armingToggle);
		mButton.setOnClickListener(this);
		// The loader starts only after mButton is assigned, because processPanelStatus uses the
		// button.
		getLoaderManager().initLoader(0, null, this);
	}

//------------------------------------------------------------------------------
}
