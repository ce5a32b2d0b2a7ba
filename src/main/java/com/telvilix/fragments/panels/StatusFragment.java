/*
 * Shows a device's two-line status text and drives the embedded keypad from that device's row in
 * DevicesTable. onCreateLoader builds a CursorLoader for the row at CONTENT_URI plus mDeviceId.
 * onLoadFinished reads the row's online flag and passes socket and online state to the child
 * PinPadFragment found in onViewCreated. It then either fills the lines from lcd_top and
 * lcd_bottom or shows the offline message. A change in either line clears the PIN typed so far.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.SharedWebSocket;

public class StatusFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Length in milliseconds of the enter and exit move animation.
	 */
	private static final long DURATION = 300;

	protected String mDeviceId;
	protected TextView mLine1;
	protected TextView mLine2;
	protected boolean mOnline;
	/**
	 * Empty start values make the first non-empty status differ, so the first load with text
	 * clears the keypad entry.
	 */
	private String mPreviousLine1 = "";
	private String mPreviousLine2 = "";
	protected PinPadFragment mPinPadFrag;
	protected RelativeLayout mPinPadWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
			mDeviceId = savedInstanceState.getString("device_id");
		}

		setRetainInstance(true);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return MoveAnimation.create(PanelFragment.sNavAnimationDirection, enter, DURATION);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// A missing or already closed cursor leaves the display as it was.
		if (cursor == null || cursor.isClosed()) {
			// nothing to do
			return;
		}

		if (cursor.moveToFirst()) {
			// Only a value of exactly 1 counts as online.
			mOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;

			if (SharedWebSocket.isConnected() && mOnline) {
				onSocketConnected();
			} else {
				onSocketDisconnected();
			}

			// The child's own online flag is updated only after the socket call above, so this
			// call is what brings its buttons in line with the new row.
			if (mPinPadFrag != null) {
				mPinPadFrag.setOnline(mOnline);
			}

			if (mOnline) {
				processPanelStatus(cursor);
			} else {
				showOffline();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// do nothing
	}

	@Override
	public void onResume() {
		super.onResume();

		if (SharedWebSocket.isConnected() && mOnline) {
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
		if (mPinPadFrag != null) {
			mPinPadFrag.onSocketConnected();
		}
	}

	@Override
	protected void onSocketDisconnected() {
		// Replaces the status lines with the connecting message; showOffline relies on this
		// running first and then overwrites the bottom line.
		mLine1.setText(null);
		mLine2.setText(R.string.connecting_to_device);

		if (mPinPadFrag != null) {
			mPinPadFrag.onSocketDisconnected();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		mLine1 = view.findViewById(R.id.line_1);
		mLine2 = view.findViewById(R.id.line_2);
		mPinPadWrapper = view.findViewById(R.id.pin_pad_wrapper);
		mPinPadFrag = (PinPadFragment) getChildFragmentManager().findFragmentById(R.id.pin_pad);

		if (mPinPadFrag != null) {
			// The child is in the same package, so its protected mDeviceId is set directly.
			mPinPadFrag.mDeviceId = mDeviceId;
		}

		super.onViewCreated(view, savedInstanceState);
	}

	protected void processPanelStatus(final Cursor cursor) {
		// parse out the top line
		final String line1 = cursor.getString(cursor.getColumnIndex("lcd_top"));
		if (TextUtils.isEmpty(line1)) {
			mLine1.setText(null);
		} else {
			mLine1.setText(line1);
		}

		// parse out the bottom line
		final String line2 = cursor.getString(cursor.getColumnIndex("lcd_bottom"));
		if (TextUtils.isEmpty(line2)) {
			mLine2.setText(null);
		} else {
			mLine2.setText(line2);
		}

		// determine if we need to clear the pin
		if (line1 != null) {
			if (mPreviousLine1 != null && !mPreviousLine1.equalsIgnoreCase(line1)) {
				mPinPadFrag.clearUserPin();
			}
		}

		if (line2 != null) {
			if (mPreviousLine2 != null && !mPreviousLine2.equalsIgnoreCase(line2)) {
				mPinPadFrag.clearUserPin();
			}
		}

		// cache off the values for the future
		mPreviousLine1 = line1;
		mPreviousLine2 = line2;
	}

	public void setDeviceId(final String deviceId) {
		mDeviceId = deviceId;
	}

	public void showOffline() {
		// Called first so the child keypad is disabled; its connecting text is then overwritten
		// with the offline message.
		onSocketDisconnected();
		mLine1.setText(null);
		mLine2.setText(R.string.device_offline);

		if (mPinPadFrag != null) {
			mPinPadFrag.clearUserPin();
		}
	}
}
