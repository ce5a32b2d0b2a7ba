/*
 * Shows the logged events of one lock (a device id plus a Z-Wave node id) from a local content
 * table, and asks the device for more records in the background. Loader 0 reads the log rows
 * newest first, and loader 1 reads the device's online flag. GetLockEventLogTask reads the node's
 * record capacity and requests index 0. It waits for loader 0 to report the newest record_number,
 * then requests older indices one per second, pausing after each 20 until the list is scrolled to
 * its end. The task thread and the UI callbacks share two latches and two atomic indices, and
 * onDestroy releases both latches.
 */
package com.telvilix.fragments.ha;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.R;
import com.telvilix.adapters.LockEventLogCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LockEventLogListFragment extends CustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	private GetLockEventLogTask mEventTask;
	private LinearLayoutManager mLayoutManager;
	private String mDeviceId, mEmptyText;
	private int mNodeId;
	/**
	 * mFirstIndex holds the newest record_number after a run's index-0 request, with -1 meaning
	 * none has arrived; mLastFirstIndex holds the previous completed run's value, where paging
	 * stops, and is reset to 0 when the table is cleared.
	 */
	private AtomicInteger mFirstIndex = new AtomicInteger(-1), mLastFirstIndex = new AtomicInteger();
	private boolean mOnline, mReceiverRegistered;
	/**
	 * Volatile because the task thread creates these and UI-thread callbacks count them down; a
	 * null latch means nothing is waiting.
	 */
	private volatile CountDownLatch mLatch, mScrollLatch;
	
	@Override
	protected void createAdapter() {
		mAdapter = new LockEventLogCursorAdapter(getActivity());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the values written in onSaveInstanceState; the loaders and the task need both
		// ids.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id"))
				mDeviceId = savedInstanceState.getString("device_id");
			
			if (savedInstanceState.containsKey("node_id"))
				mNodeId = savedInstanceState.getInt("node_id");
		}
		
		setRetainInstance(true);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Log rows for this device and node, sorted by timestamp_sort so the first row is the
		// newest; any other id reads the device row's online column.
		if (id == 0)
			return new CursorLoader(getActivity(), LockEventLogTable.CONTENT_URI, null, "device_id_fkey = ? AND zwave_node_id_fkey = ?", new String [] { mDeviceId, String.valueOf(mNodeId) }, "timestamp_sort DESC");
		else
			return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String [] { "A.online" }, null, null, null);
	}
	
	@Override
	public void onDestroy() {
		// Counting the latches down lets a task blocked in await return, and cancel(true) makes
		// its loop conditions fail.
		if (mEventTask != null)
			mEventTask.cancel(true);
		
		if (mLatch != null)
			mLatch.countDown();
		
		if (mScrollLatch != null)
			mScrollLatch.countDown();
		
		if (mBroadcastMan != null && mReceiver != null) {
			mBroadcastMan.unregisterReceiver(mReceiver);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// The task's dialog must not outlive the view's activity. onStart's refresh starts a new
		// task, with its own dialog, once the view is back.
		if (mEventTask != null) {
			mEventTask.cancel(true);
			mEventTask.mProgress.dismiss();
		}
		
		super.onDestroyView();
	}
	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		
		if (id == 0) {
			((LockEventLogCursorAdapter) mAdapter).swapCursor(data);
			
			setListShown(true);
			mSwipe.setRefreshing(false);
			
			// An empty result leaves mLatch untouched, so a waiting task times out after 15
			// seconds with mFirstIndex still -1 and requests no older records.
			if (mAdapter.getItemCount() == 0) {
				setEmptyText(mEmptyText);
			} else {
				setEmptyText(null);
				
	            if (mLatch != null) {
	            	// With the descending sort, this is the newest record number, the start point
	            	// for paging backwards.
	            	if (data.moveToFirst())
	            		mFirstIndex.set(data.getInt(data.getColumnIndex("record_number")));
	            	
	            	mLatch.countDown();
	            }
			}
		} else if (id == 1) {
			if ((data != null) && data.moveToFirst())
				mOnline = data.getInt(data.getColumnIndex("online")) == 1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 0)
			((LockEventLogCursorAdapter) mAdapter).swapCursor(null);
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is cleared at once because the task's dialog shows progress; nothing
		// runs unless isConnectedAndOnline(mOnline) holds.
		mSwipe.setRefreshing(false);
		
		if (!isConnectedAndOnline(mOnline))
			return;
		
		// At most one task runs; a new refresh cancels the old one.
		if (mEventTask != null)
			mEventTask.cancel(true);
		
		mEventTask = new GetLockEventLogTask();
		mEventTask.execute();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("device_id", mDeviceId);
		outState.putInt("node_id", mNodeId);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSocketConnected() {
		onRefresh();
	}
	
	@Override
	protected void onSocketDisconnected() {
		if (mEventTask != null)
			mEventTask.cancel(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		mSwipe.postDelayed(new Runnable() {

			@Override
			public void run() {
				onRefresh();
			}
			
		}, 1000);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mLayoutManager = (LinearLayoutManager) getListView().getLayoutManager();
		
		getListView().addOnScrollListener(mScroller);
		
		//clear event logs table
        getActivity().getContentResolver().delete(LockEventLogTable.CONTENT_URI, null, null);
        // With 0 stored, the next run's stop check never ends paging early, since fetched rows are
        // gone.
        mLastFirstIndex.set(0);
		
		mEmptyText = getString(R.string.no_events);
		mSwipe.setEnabled(true);
		setListShown(false); 
		// The flag keeps a retained instance from registering the receiver again when its view is
		// recreated.
		if (!mReceiverRegistered) {
			mBroadcastMan.registerReceiver(mReceiver, new IntentFilter("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION"));
			mReceiverRegistered = true;
		}
	    getLoaderManager().initLoader(0, null, this);
	    getLoaderManager().initLoader(1, null, this);
	}
	
	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}
	
	public void setNodeId(int nodeId) {
		mNodeId = nodeId;
	}
	
	private final class GetLockEventLogTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog mProgress;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Stays 0 if the node row, its JSON or the maxRecordsStored key is missing or
			// unparsable; then 1 < 0 fails and only the index-0 request is sent.
			int maxRecords = 0;
			Cursor nodes = getActivity().getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, new String [] { "static_state_data" }, "device_id_fkey = ? AND _id = ?", new String [] { mDeviceId, String.valueOf(mNodeId) }, null);
			
			if (nodes != null) {
				if (nodes.moveToFirst()) {
					String staticStateData = nodes.getString(nodes.getColumnIndex("static_state_data"));

					if (!TextUtils.isEmpty(staticStateData)) {
						try {
							JSONObject doorLockLoggingRecordsSupportedReport = new JSONObject(staticStateData).optJSONObject("doorLockLoggingRecordsSupportedReport");
							
							if (doorLockLoggingRecordsSupportedReport != null)
								maxRecords = doorLockLoggingRecordsSupportedReport.optInt("maxRecordsStored", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				nodes.close();
			}
			
			// Cleared before the latch exists so a value from an earlier run is not taken as this
			// run's answer.
			mFirstIndex.set(-1);
			mLatch = new CountDownLatch(1);
			
			Api.requestHelixZwaveDoorLockLog(mDeviceId, mNodeId, 0);
			
			try {
				// The timeout result is ignored: after 15 seconds the code continues, and
				// mFirstIndex decides whether paging happens.
				mLatch.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				publishProgress(-1);
				e.printStackTrace();
			}
			
			mLatch = null;
			
			if ((mFirstIndex.get() > -1) && !isCancelled()) {
				int index = mFirstIndex.get(), page = 1, i = 1;
				
				// Example, maxRecords 5, first index 2, stored 0: requests go to 1, then 5 (the
				// wrap), 4 and 3, then 5 < 5 ends the loop; that is maxRecords - 1 requests,
				// skipping the start.
				while (i++ < maxRecords && mLastFirstIndex.get() < index && !isCancelled() && SharedWebSocket.isConnected() && mOnline) {
					if (--index == 0)
						index = maxRecords;
					
					Api.requestHelixZwaveDoorLockLog(mDeviceId, mNodeId, index);
					// Arguments are the page's first and last record numbers (page 2 gives 21 to
					// 40, capped at maxRecords), the total, and the counter i.
					publishProgress(page * 20 - 19, Math.min(page * 20, maxRecords), maxRecords, i);
					SystemClock.sleep(1000);
					
					// every 20 records, wait until the user scrolls to the bottom of the list
					if (i % 20 == 0) {
						mScrollLatch = new CountDownLatch(1);
					
					    try {
					    	publishProgress(-1);
							mScrollLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					    
					    ++page;
					    mScrollLatch = null;
					}
				}
			}
			
			// Only a finished run moves the stop point, so a cancelled run is repeated in full
			// next time.
			if (!isCancelled())
				mLastFirstIndex.set(mFirstIndex.get());
			
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			// onPostExecute also ends here, so both paths dismiss the dialog and clear mEventTask
			// if it still refers to this task.
			mProgress.dismiss();
			if (mEventTask == this)
				mEventTask = null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Both ends share one path, which dismisses the dialog and clears mEventTask.
			onCancelled(result);
		}
		
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(getActivity());
			mProgress.setTitle(getString(R.string.prog_dialog_retrieving_logs_title));
			mProgress.setMessage(getString(R.string.prog_dialog_sign_in_msg));
			mProgress.setIndeterminate(true);
			mProgress.setCancelable(false);
			mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // cancel(true) interrupts the task thread, which ends a latch wait with
	                // InterruptedException; the dialog itself cannot be dismissed with the back
	                // key.
	                cancel(true);
	            }
	        });
			mProgress.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... numbers) {
			int progressCode = numbers[0];
			
			// -1 hides the dialog; any other code is the first of four values formatted into the
			// message, and show() brings back a dialog hidden at a scroll pause.
			if (progressCode == -1)
				mProgress.dismiss();
			else {
				int progressMin = numbers[1], progressMax = numbers[2], progressCount = numbers[3];
				String message = getResources().getString(R.string.prog_dialog_retrieving_logs_progress, progressCode, progressMin, progressMax, progressCount);
				
				mProgress.setMessage(message);
				mProgress.show();
			}
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each door-lock notification broadcast requests index 0 again for this device and
			// node.
			Api.requestHelixZwaveDoorLockLog(mDeviceId, mNodeId, 0);
		}
		
	};
	
	private RecyclerView.OnScrollListener mScroller = new RecyclerView.OnScrollListener() {
	
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			
			int itemCount = mLayoutManager.getItemCount();
			// Releases a paused task only when the adapter's last item is visible.
			if (mLayoutManager.findLastVisibleItemPosition() == itemCount - 1 && mScrollLatch != null)
				mScrollLatch.countDown();
		}
	};
}
