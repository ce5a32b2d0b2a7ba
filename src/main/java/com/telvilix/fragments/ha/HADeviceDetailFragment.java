/*
 * Base screen for one Z-Wave node of a device, keyed by mDeviceId and mNodeId, loading the node
 * row with loader 0 and the device's online flag with loader 1. Swipe-to-refresh calls reset. The
 * menu offers rename, delete and replace, each sent through Api only when the socket is connected
 * and the device is online. Replace runs a progress dialog driven by local broadcasts and watched
 * by a once-a-second monitor. verifyStateData and verifyNoErrorData take incoming data and arm or
 * cancel 20 s timeouts on App.sHandler that show the not-responding text; reset cancels them all.
 */
package com.telvilix.fragments.ha;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.handlers.ZWave;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class HADeviceDetailFragment extends SocketAwareFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

	static final int COMMAND_SPACING_INTERVAL = 250; //ms
	/**
	 * Delay before a pending get or error timeout writes the not-responding text.
	 */
	static final long TIMEOUT_PERIOD = 20000; // ms
	/**
	 * Longest wait in the replace wizard since the last progress broadcast before the monitor
	 * posts ZWAVE_FAILED.
	 */
	private static final long TIMEOUT_LIMIT = 60000; // ms

	ImageView mIcon;
	String mDeviceName;
	SwitchCompat mState;
	protected String mDeviceId;
	protected int mNodeId;
	String mStateData;
	boolean mOnline;
	boolean mFailed;
	/**
	 * Starts true; reset and the first out-of-range error set it false.
	 */
	volatile boolean mRefreshed = true;

	private String mNotResponding;
	String mRefreshing;

	TextView mStatus;
	/**
	 * Counts out-of-range errors since the last reset or cancelled error timeout; only the first
	 * one arms an error timeout.
	 */
	AtomicInteger mRetryCounter = new AtomicInteger();

	/**
	 * Holds the table URI until onViewCreated swaps in the node-specific URI, which loader 0 and
	 * the rename update both use.
	 */
	private Uri mUri = ZWaveDevicesTable.CONTENT_URI;
	private SwipeRefreshLayout mSwipe;

	private ProgressDialog mZwaveProgress;
	/**
	 * Package-visible so other code can set it; reset cancels it, and a TimeoutRunner clears it
	 * only if it is that runner.
	 */
	Runnable mSetTimeoutRunner;
	private Runnable mErrorTimeoutRunner;
	private Runnable mGetTimeoutRunner;
	int mMultiplier;

	/**
	 * Time of the latest wizard progress event, measured against TIMEOUT_LIMIT.
	 */
	private long mStartTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the ids when the fragment is recreated; with a retained instance the fields
		// already survive configuration changes.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id")) {
				mDeviceId = savedInstanceState.getString("device_id");
			}
			if (savedInstanceState.containsKey("node_id")) {
				mNodeId = savedInstanceState.getInt("node_id");
			}
		}
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Loader 0 selects the one row matching both device and node; any other id, here 1, reads
		// only the A.online column of the device found by appending mDeviceId to the devices URI.
		switch (id) {
			case 0:
				return new CursorLoader(getActivity(), mUri, null, "device_id_fkey = ? AND _id = ?", new String[] {
						mDeviceId, String.valueOf(mNodeId) }, null);
			default:
				return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
						new String[] { "A.online" }, null, null, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ha_device_popup_menu, menu);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated; nulling the dialog and removing the
		// monitor ends the once-a-second check along with the view.
		if (mBroadcastMan != null && mReceiver != null)
			mBroadcastMan.unregisterReceiver(mReceiver);
		if (mZwaveProgress != null) {
			mZwaveProgress.dismiss();
			mZwaveProgress = null;
			stopMonitoringProgress();
		}
		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only stops the spinner; the cursor is not read here.
		mSwipe.setRefreshing(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		// Each item returns true even when the check fails, so the event is consumed and nothing
		// happens offline.
		if (itemId == R.id.rename_device) {
			if (isConnectedAndOnline(mOnline))
				showRenameDialog();
			return true;
		} else if (itemId == R.id.delete_device) {
			if (isConnectedAndOnline(mOnline))
				showDeleteConfirmDialog();
			return true;
		} else if (itemId == R.id.replace_device) {
			if (isConnectedAndOnline(mOnline))
				showReplaceConfirmDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.delete_device);
		// Delete and replace are shown only while mFailed is true; rename stays visible.
		menuItem.setVisible(mFailed);
		menuItem = menu.findItem(R.id.replace_device);
		menuItem.setVisible(mFailed);
	}

	@Override
	public void onRefresh() {
		// Offline, the spinner is stopped at once instead of waiting on a loader that is not
		// restarted.
		if (!isConnectedAndOnline(mOnline)) {
			mSwipe.setRefreshing(false);
			return;
		}
		reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Buttons are enabled only when the socket is connected and the device is online.
		if (SharedWebSocket.isConnected() && mOnline)
			onSocketConnected();
		else
			onSocketDisconnected();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("device_id", mDeviceId);
		outState.putInt("node_id", mNodeId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSocketConnected() {
		configureButtons(true);
	}

	@Override
	protected void onSocketDisconnected() {
		configureButtons(false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mNotResponding = getString(R.string.not_responding);
		mRefreshing = getString(R.string.refreshing);
		mSwipe = v.findViewById(R.id.swiperefresh);
		mSwipe.setColorSchemeResources(R.color.accent);
		mSwipe.setOnRefreshListener(this);
		// Must run before initLoader(0) so loader 0 queries the node-specific URI instead of the
		// default table URI.
		mUri = ZWave.getZwaveNodeUri(getActivity().getContentResolver(), mDeviceId, mNodeId);
		getLoaderManager().initLoader(0, null, this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvilix.ZWAVE_CANCELLED");
		filter.addAction("com.telvilix.ZWAVE_COMPLETE");
		filter.addAction("com.telvilix.ZWAVE_FAILED");
		filter.addAction("com.telvilix.ZWAVE_IN_PROG");
		filter.addAction("com.telvilix.ZWAVE_WAITING");
		// Listens for the five replace-wizard actions, which are handled only while the progress
		// dialog exists.
		mBroadcastMan.registerReceiver(mReceiver, filter);
		getLoaderManager().initLoader(1, null, HADeviceDetailFragment.this);
	}

	/**
	 * Clears all data and fetches new data
	 */
	void reset() {
		// Zeroing the counter and clearing all three timeouts lets a fresh out-of-range error or
		// empty result arm new timers; restartLoader re-queries the node row.
		mRefreshed = false;
		mRetryCounter.set(0);
		mStateData = null;
		if (mErrorTimeoutRunner != null) {
			App.sHandler.removeCallbacks(mErrorTimeoutRunner);
			mErrorTimeoutRunner = null;
		}
		if (mGetTimeoutRunner != null) {
			App.sHandler.removeCallbacks(mGetTimeoutRunner);
			mGetTimeoutRunner = null;
		}
		if (mSetTimeoutRunner != null) {
			App.sHandler.removeCallbacks(mSetTimeoutRunner);
			mSetTimeoutRunner = null;
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Receives true from onSocketConnected, and from onResume only when the device is also online;
	 * otherwise false.
	 */
	abstract void configureButtons(boolean connected);

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public void setNodeId(int nodeId) {
		mNodeId = nodeId;
	}

	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_delete_failed_node_confirm_title);
		builder.setMessage(R.string.dialog_delete_failed_node_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the request is sent; no local row is changed here.
				Api.requestHelixZwaveRemoveFailedNode(mDeviceId, mNodeId);
			}
		});
		builder.show();
	}

	private void showRenameDialog() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_zwave_node_input, null);
		final TextInputEditText inputBox = v.findViewById(R.id.text_input_box);

		if (!TextUtils.isEmpty(mDeviceName))
			inputBox.setText(mDeviceName);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		builder.setTitle(R.string.dialog_rename_node_title);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel asks the device for its current name again.
				Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				String name = inputBox.getText().toString();
				// Empty, whitespace-only or unchanged names close the dialog without a request;
				// the unchanged test runs before stripping, so a stored "Lamp" against input
				// "Lamp'" passes and "Lamp" is sent.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
					return;
				name = name.trim();
				if (!TextUtils.isEmpty(mDeviceName) && name.equals(mDeviceName))
					return;

				// Removes six characters, so "Bob's <Lamp>" becomes "Bobs Lamp", while "<>"
				// becomes empty and is dropped by the next check.
				name = name.replace("'", "");
				name = name.replace("\"", "");
				name = name.replace("<", "");
				name = name.replace(">", "");
				name = name.replace("^", "");
				name = name.replace("%", "");
				if (TextUtils.isEmpty(name.trim()))
					return;

				// The name sent here is re-requested 3000 ms later on App.sHandler.
				Api.requestHelixZwaveDeviceRename(mDeviceId, mNodeId, name);

				// Request the name again after the rename
				App.sHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Api.requestHelixZwaveDeviceName(mDeviceId, mNodeId);
					}
				}, 3000);

				// Writes the new friendly_name to the local row at once, with the same selection
				// as loader 0, without waiting for the device to confirm.
				ContentValues values = new ContentValues();
				values.put("friendly_name", name);
				getActivity().getContentResolver().update(mUri, values, "device_id_fkey = ? AND _id = ?",
						new String[] { mDeviceId, String.valueOf(mNodeId) });
			}
		});
		builder.show();
	}

	private void showReplaceConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
		builder.setMessage(R.string.dialog_replace_failed_node_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_replace_failed_node_confirm_replace, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is shown before the request so early broadcasts find mZwaveProgress
				// set; the receiver ignores every action while it is null.
				showWizardDialog();
				Api.requestHelixZwaveReplaceFailedNode(mDeviceId, mNodeId);
			}
		});
		builder.show();
	}

	private void showWizardDialog() {
		// Not cancelable by back or outside touch; only the Cancel button ends it, which sends a
		// cancel and nulls the field so the receiver and monitor stop acting.
		mZwaveProgress = new ProgressDialog(getActivity());
		mZwaveProgress.setTitle(R.string.dialog_replace_failed_node_confirm_title);
		mZwaveProgress.setMessage(getString(R.string.dialog_zwave_initializing_msg));
		mZwaveProgress.setIndeterminate(true);
		mZwaveProgress.setCancelable(false);
		mZwaveProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Api.requestHelixZwaveCancelOperation(mDeviceId);
						mZwaveProgress = null;
					}
				});
		mZwaveProgress.show();
		// Starts the 60 s clock as soon as the wizard appears.
		startMonitoringProgress();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (TextUtils.isEmpty(action))
				return;

			if (action.equals("com.telvilix.ZWAVE_CANCELLED")) {
				if (mZwaveProgress != null) {
					mZwaveProgress.dismiss();
					mZwaveProgress = null;
					stopMonitoringProgress();
				}

			} else if (action.equals("com.telvilix.ZWAVE_COMPLETE")) {
				if (mZwaveProgress != null) {
					int nodeId = intent.getIntExtra("node_id", 0);
					// node_id defaults to 0 when absent, so a name is requested only for ids of 2
					// and above.
					if (nodeId > 1)
						Api.requestHelixZwaveDeviceName(mDeviceId, nodeId);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
					builder.setMessage(R.string.dialog_zwave_success_msg);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
					mZwaveProgress.dismiss();
					mZwaveProgress = null;
					stopMonitoringProgress();
				}

			} else if (action.equals("com.telvilix.ZWAVE_FAILED")) {
				if (mZwaveProgress != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
					builder.setMessage(R.string.dialog_zwave_failed_msg);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
					mZwaveProgress.dismiss();
					mZwaveProgress = null;
					stopMonitoringProgress();
				}

			} else if (action.equals("com.telvilix.ZWAVE_IN_PROG")) {
				if (mZwaveProgress != null) {
					mZwaveProgress.setMessage(getString(R.string.dialog_replace_failed_node_confirm_replacing));
                    // Restarting the monitor moves the 60 s window to the latest progress event,
                    // as does the waiting branch below.
                    startMonitoringProgress();
				}

			} else if (action.equals("com.telvilix.ZWAVE_WAITING")) {
				if (mZwaveProgress != null) {
					mZwaveProgress.setMessage(getString(R.string.dialog_zwave_follow_include_instructions_msg));
                    startMonitoringProgress();
				}
			}
		}
	};

	/**
	 * Runs every 1000 ms while the dialog exists; e.g. start at 0 s and a progress event at 50 s
	 * means failure is posted no earlier than 110 s, and the receiver then shows the failure
	 * dialog.
	 */
	private Runnable mProgressMonitor = new Runnable() {

		@Override
		public void run() {
			if (mZwaveProgress != null) {
				boolean hasTimedOut = System.currentTimeMillis() - mStartTime > TIMEOUT_LIMIT;
				if (hasTimedOut) {
					Intent intent = new Intent("com.telvilix.ZWAVE_FAILED");
					mBroadcastMan.sendBroadcast(intent);
				} else {
					App.sHandler.postDelayed(this, 1000);
				}
			}
		}
	};

    private void startMonitoringProgress() {
        // Removing any queued run first keeps only one chain of monitor posts alive.
        stopMonitoringProgress();
        mStartTime = System.currentTimeMillis();
        App.sHandler.post(mProgressMonitor);
    }

	private void stopMonitoringProgress() {
		App.sHandler.removeCallbacks(mProgressMonitor);
	}

	/**
	 * Arms one TimeoutRunner on the first nodeOutOfRange since the counter was zeroed;
	 * getAndIncrement runs only when the earlier tests pass, so errors 1, 2, 3 give counts 0, 1, 2
	 * and only the first arms. Data without that error cancels a pending timer and zeroes the
	 * counter.
	 */
	void verifyNoErrorData(String errorData, TextView textView) {
		// Received error i.e. need to wait until valid device data is obtained
		if (!TextUtils.isEmpty(errorData) && errorData.contains("nodeOutOfRange") && mErrorTimeoutRunner == null
				&& mRetryCounter.getAndIncrement() < 1) {
			mRefreshed = false;
			mErrorTimeoutRunner = new TimeoutRunner(textView);
			App.sHandler.postDelayed(mErrorTimeoutRunner, TIMEOUT_PERIOD);
		}
		// Device returned data. i.e. no need to wait for an error message
		else if (mErrorTimeoutRunner != null
				&& (TextUtils.isEmpty(errorData) || !errorData.contains("nodeOutOfRange"))) {
			App.sHandler.removeCallbacks(mErrorTimeoutRunner);
			mErrorTimeoutRunner = null;
			mRetryCounter.set(0);
		}

	}

	/**
	 * Empty data becomes "{}" so callers always get something to parse, and arms at most one get
	 * timeout; non-empty data cancels a pending one and stops the spinner.
	 */
	String verifyStateData(String stateData, final TextView textView) {
		// Nothing was returned in the data
		if (TextUtils.isEmpty(stateData)) {
			stateData = "{}";
			// Timeout the get result
			if (mGetTimeoutRunner == null) {
				mGetTimeoutRunner = new Runnable() {
					@Override
					public void run() {
						textView.setText(mNotResponding);
						mSwipe.setRefreshing(false);
						mGetTimeoutRunner = null;
					}
				};
				App.sHandler.postDelayed(mGetTimeoutRunner, TIMEOUT_PERIOD);
			}
		}
		// Successful return, cancel the timeout
		else if (mGetTimeoutRunner != null) {
			App.sHandler.removeCallbacks(mGetTimeoutRunner);
			mGetTimeoutRunner = null;
			mSwipe.setRefreshing(false);
		}
		return stateData;
	}

	/**
	 * Timeout runnable that sets the given textview's text to "not responding".
	 * Creating it cancels the pending get timeout.
	 */
	final class TimeoutRunner implements Runnable {

		/**
		 * The view the runner writes the not-responding text into.
		 */
		private TextView mTextView;

		public TimeoutRunner(TextView textView) {
			mTextView = textView;
			if (mGetTimeoutRunner != null) {
				App.sHandler.removeCallbacks(mGetTimeoutRunner);
				mGetTimeoutRunner = null;
			}
		}

		@Override
		public void run() {
			mTextView.setText(mNotResponding);
			// Clears only the field that references this runner, so later null checks see no
			// pending timeout.
			if (mErrorTimeoutRunner == this)
				mErrorTimeoutRunner = null;
			if (mGetTimeoutRunner == this)
				mGetTimeoutRunner = null;
			if (mSetTimeoutRunner == this)
				mSetTimeoutRunner = null;
		}
	}
}
