/*
 * Shows the Concord status view with up and down arrow buttons, which send "<" and ">" key presses
 * to this fragment's device. onViewCreated binds both arrows, attaches this fragment as their
 * listener and starts loader 0 with this fragment as callbacks. The socket connect and disconnect
 * hooks first run the inherited handling, then enable or disable both arrows.
 */
package com.telvilix.fragments.panels.concord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.api.Api;

public class ConcordStatusFragment extends StatusFragment implements View.OnClickListener
{
	private View mButtonDown;
	private View mButtonUp;

	/**
	 * Both arrow fields stay null until onViewCreated binds them, so a socket callback arriving
	 * earlier would throw here.
	 */
	private void configureButton(boolean enable)
	{
		// configure buttons
		mButtonUp.setEnabled(enable);
		mButtonDown.setEnabled(enable);
	}

	/**
	 * Only the two arrow ids send anything; clicks from any other view are ignored.
	 */
	@Override
	public void onClick(View view)
	{
		// get view id
		int id = view.getId();
		// branch on button pressed
		if (id == R.id.buttonUp)
		{
			// send up arrow, to the previous item
			Api.requestKeyPadSendKeyPress(mDeviceId, "<");
		}
		else if (id == R.id.buttonDown)
		{
			// send down arrow, to the next item
			Api.requestKeyPadSendKeyPress(mDeviceId, ">");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_concord_status, container, false);
	}

	@Override
	protected void onSocketConnected()
	{
		super.onSocketConnected();
		// Arrows become usable only while the socket is connected, and are disabled again on
		// disconnect below.
		this.configureButton(true);
	}

	@Override
	protected void onSocketDisconnected()
	{
		super.onSocketDisconnected();
		this.configureButton(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// bind up/down arrows
		mButtonDown = view.findViewById(R.id.buttonDown);
		mButtonUp = view.findViewById(R.id.buttonUp);
		// attach events
		mButtonDown.setOnClickListener(this);
		// The listeners are attached before the loader starts, so the arrows respond as soon as
		// the socket hook enables them.
		mButtonUp.setOnClickListener(this);
		// start the status loader
		getLoaderManager().initLoader(0, null, this);
	}
}
