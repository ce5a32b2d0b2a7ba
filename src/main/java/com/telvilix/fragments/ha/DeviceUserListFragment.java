/*
 * Lists the occupied user codes of one Z-Wave lock, identified by device id and node id, and lets
 * a master user add, edit or delete codes. Three cursor loaders feed the screen: loader 0 fills
 * the list with occupied codes, loader 1 finds the lowest free slot, and loader 2 reads the
 * device's online flag. A refresh starts GetUsersTask, which requests every supported user code
 * one per second and pauses after each page of 20 until the "get more" menu item releases a latch.
 * Add, edit and delete send a request through Api, or through Demo in demo mode, and show a
 * progress dialog that the broadcast receiver dismisses when a matching lock notification arrives.
 */
package com.telvilix.fragments.ha;

import android.app.AlertDialog;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceUserCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.util.Demo;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements cursor loader callbacks for the three loaders, a click listener for the add button,
 * and a popup menu listener for the edit and delete items.
 */
public class DeviceUserListFragment extends CustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Set through setDeviceId or restored from saved state, and used in every query, loader and
     * request.
     */
    private String mDeviceId;
    /**
     * Matched against zwave_node_id_fkey in the user-code table and against _id in the devices
     * table in GetUsersTask.
     */
    private int mNodeId;
    /**
     * The user_id of the row last tapped, taken from the adapter item id in onItemClick; edit and
     * delete act on this slot.
     */
    private int mSelectedIndex;
    private String mEmptyText;
    /**
     * The user_id of the lowest "availableNotSet" slot from loader 1, or 0 while none has been
     * read; new codes are added at this slot, and it also gates the add button and the paging
     * pause.
     */
    private int mFirstAvailableIndex;
    /**
     * The kind of change waiting for a lock notification, or null when none is pending; the
     * receiver needs it to decide which notification types end the change.
     */
    private UserChangeType mUserChangeType;

    /**
     * mOnline comes from loader 2; mReceiverRegistered keeps the receiver from being registered
     * twice when the retained instance gets a new view.
     */
    private boolean mOnline, mReceiverRegistered;

    private FloatingActionButton mAddButton;

    private ProgressDialog mUserChangeProgress;

    private Button mDlgOkButton;

    /**
     * Non-null only while GetUsersTask is blocked between pages. It is written on the background
     * thread and counted down from the UI thread by "get more", onDestroy or onCancelled.
     */
    private CountDownLatch mPageLatch;

    /**
     * Non-null while a fetch runs and cleared in onCancelled, which onPostExecute also calls, so
     * only one fetch runs at a time.
     */
    private GetUsersTask mUsersTask;

    /**
     * Handles lock notifications for this device and node only. A type 113 while an add or edit is
     * pending dismisses the progress and reports a duplicate code.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceId = intent.getStringExtra("device_id");
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            // A missing node id or notification type reads as -1.
            int nodeId = intent.getIntExtra("node_id", -1);
            int type = intent.getIntExtra("notification_type", -1);
            // This branch must be tested first, because the next branch also accepts type 113 and
            // would only dismiss the progress. Example: type 112 during a delete matches neither
            // branch, so the dialog stays open.
            if (deviceId.equals(mDeviceId)
                    && nodeId == mNodeId
                    && type == 113
                    && (mUserChangeType == UserChangeType.ADD ||
                    mUserChangeType == UserChangeType.EDIT)) {
                dismissUserChangeProgress();
                showDuplicateCodeError();
            } else if (deviceId.equals(mDeviceId)
                    && nodeId == mNodeId
                    && (type == 113
                    || (type == 112
                    && (mUserChangeType == UserChangeType.ADD
                    || mUserChangeType == UserChangeType.EDIT))
                    || (type == 33
                    && mUserChangeType == UserChangeType.DELETE))) {
                // Ends the change on type 113 when no add or edit is pending, on 112 during an add
                // or edit, and on 33 during a delete.
                dismissUserChangeProgress();
            }
        }
    };

    @Override
    protected void createAdapter() {
        // Create the list adapter
        mAdapter = new DeviceUserCursorAdapter(getActivity(), this);
    }

    /**
     * Dismisses the prog dialog for a change in user.
     */
    private void dismissUserChangeProgress() {
        // The null check makes repeated calls no-ops. Clearing the type ends the pending change,
        // so a later notification cannot trigger the duplicate error again.
        if (mUserChangeProgress != null) {
            mUserChangeProgress.dismiss();
            mUserChangeProgress = null;
            mUserChangeType = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored unless the inherited connection check passes for the current online
        // flag.
        if (!isConnectedAndOnline(mOnline)) {
            return;
        }
        if (view.getId() == R.id.add_user) {
            // A null code opens the dialog in add mode.
            showAddEditUserDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With setRetainInstance the fields survive configuration changes; the saved ids cover
        // cases where the fragment is re-created instead.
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
        // Loader ids match the branches in onLoadFinished: 0 gives the occupied list, 1 the first
        // free slot, and any other id the device row.
        if (id == 0) {
            return new CursorLoader(
                    getActivity(),
                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                    new String[]{mDeviceId, String.valueOf(mNodeId), "occupied"},
                    "user_id");
        } else if (id == 1) {
            // The sort string carries "LIMIT 1", so at most one row comes back: the free slot with
            // the lowest user_id.
            return new CursorLoader(
                    getActivity(),
                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                    new String[]{mDeviceId, String.valueOf(mNodeId), "availableNotSet"},
                    "user_id LIMIT 1");
        } else {
            // Reads only the online column of this device's row; onLoadFinished reads it back as
            // "online".
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"A.online"},
                    null,
                    null,
                    null
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_code_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_user_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling interrupts a running task, and counting down the latch releases a task
        // blocked between pages, so its loop next sees isCancelled and stops.
        if (mUsersTask != null) {
            mUsersTask.cancel(true);
        }
        if (mPageLatch != null) {
            mPageLatch.countDown();
        }
        dismissUserChangeProgress();
        // The receiver registered in onViewCreated is removed only here, matching the retained
        // lifetime of the fragment.
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!isConnectedAndOnline(mOnline)) {
            return;
        }
        // Only a master user gets the edit/delete popup; mSelectedIndex is stored first so the
        // chosen menu item knows its slot.
        if (HelixPanelFragment.sHelixUser.isMasterUser()) {
            mSelectedIndex = (int) id;
            PopupMenu menu = new PopupMenu(getActivity(), view.findViewById(R.id.userId));
            menu.inflate(R.menu.user_code_popup_menu);
            menu.setOnMenuItemClickListener(this);
            menu.show();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == 0) {
            ((DeviceUserCursorAdapter) mAdapter).swapCursor(data);

            // The list stays hidden from onViewCreated until the first occupied-code cursor
            // arrives, and this also stops the pull-to-refresh spinner.
            setListShown(true);
            mSwipe.setRefreshing(false);

            if (mAdapter.getItemCount() == 0) {
                setEmptyText(mEmptyText);
            } else {
                setEmptyText(null);
            }
        } else if (id == 1) {
            // When no free slot row exists, the button is hidden but mFirstAvailableIndex keeps
            // its previous value.
            if (data != null && data.moveToFirst()) {
                mFirstAvailableIndex = data.getInt(
                        data.getColumnIndex("user_id"));
                // The add button needs a connected socket, an online device and a free slot above
                // 0.
                if (SharedWebSocket.isConnected() && mOnline && mFirstAvailableIndex > 0) {
                    mAddButton.setVisibility(View.VISIBLE);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            } else {
                mAddButton.setVisibility(View.GONE);
            }
        } else if (id == 2) {
            if (data != null && data.moveToFirst()) {
                // The device counts as online only when the column equals 1; without a row,
                // mOnline keeps its value.
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((DeviceUserCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_code: {
                // Reads the current code of the selected slot synchronously. If there is no row or
                // the code is empty, no dialog opens.
                Cursor query = getActivity().getContentResolver().query(
                        ZWaveDeviceUserCodesTable.CONTENT_URI,
                        new String[]{"user_code"},
                        "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                        new String[]{mDeviceId, String.valueOf(mNodeId),
                                String.valueOf(mSelectedIndex)}, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        String userCode = query.getString(query.getColumnIndex(
                                "user_code"));
                        if (!TextUtils.isEmpty(userCode)) {
                            showAddEditUserDialog(userCode);
                        }
                    }
                    query.close();
                }
                break;
            }
            case R.id.delete_code:
                showConfirmDeleteDialog();
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When offline, the item is consumed without action. "get more" releases a task paused
        // between pages.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (!isConnectedAndOnline(mOnline)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.get_more:
                if (mPageLatch != null) {
                    mPageLatch.countDown();
                }
                break;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // "get more" is shown only while a task waits on the latch; the task invalidates the menu
        // when it pauses, so this method runs again.
        menu.findItem(R.id.get_more).setVisible(mPageLatch != null);
    }

    // Pull-to-refresh
    @Override
    public void onRefresh() {
        // The spinner stops at once, because GetUsersTask shows its own progress dialog.
        mSwipe.setRefreshing(false);

        if (!isConnectedAndOnline(mOnline)) {
            return;
        }

        // Starts a fetch only if none is running, and never in demo mode.
        if (mUsersTask == null && !App.sDemoMode) {
            mUsersTask = new GetUsersTask();
            mUsersTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // On reconnect, the menu is refreshed and a new fetch starts.
        getActivity().invalidateOptionsMenu();
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {
        getActivity().invalidateOptionsMenu();
        // The running fetch is interrupted and adding is blocked while disconnected.
        if (mUsersTask != null) {
            mUsersTask.cancel(true);
        }
        mAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes one second after start. In demo mode the add button depends only on a known
        // free slot; otherwise it is hidden here, and loader 1 or the finished task shows it.
        mSwipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();

                if (App.sDemoMode && mFirstAvailableIndex > 0) {
                    mAddButton.setVisibility(View.VISIBLE);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            }
        }, 1000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Deletes every row of the user-code table, with no selection, before the loaders start,
        // unless a fetch is still running or demo mode is on.
        if (!App.sDemoMode && mUsersTask == null) {
            getActivity().getContentResolver().delete(ZWaveDeviceUserCodesTable.CONTENT_URI, null, null);
        }

        mAddButton = view.findViewById(R.id.add_user);
        mAddButton.setOnClickListener(this);
        // Hidden until loader 1 or a finished fetch shows that a free slot exists and the device
        // is online.
        mAddButton.setVisibility(View.GONE);

        // Setup text to display if there is no data
        mEmptyText = getString(R.string.no_user_codes);

        mSwipe.setEnabled(true);
        setListShown(false);

        // The guard matters because a retained instance runs onViewCreated again for each new
        // view, while unregistering happens only in onDestroy.
        if (!mReceiverRegistered) {
            mBroadcastMan.registerReceiver(
                    mReceiver,
                    new IntentFilter("com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION")
            );
            mReceiverRegistered = true;
        }

        // Prepare the loader. Either re-connect with an existing
        // one, or start a new one
        getLoaderManager().initLoader(2, null, this);

        // Each id selects its query in onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Must be called before onViewCreated, because the loaders build their queries from this id
     * when they are created.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Like the device id, this must be set before the loaders are initialised.
     */
    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
    }

    /**
     * Shows a dialog to input details for a user code
     */
    private void showAddEditUserDialog(final String userCode) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_user_code_input, null);
        final EditText edit = view.findViewById(R.id.text_input_box);
        // The length limit is 4 in add mode and max(4, current length) in edit mode. Example:
        // existing "123456" allows 6 characters, and existing "12" allows 4.
        int originalCodeLength = 4;
        if (!TextUtils.isEmpty(userCode)) {
            // The code is filled in before the watcher is attached, so the watcher does not run
            // before mDlgOkButton is set for this dialog.
            edit.setText(userCode);
            originalCodeLength = Math.max(4, userCode.length());
        }
        final int validLength = originalCodeLength;
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String text = s.toString().trim();
                // OK needs non-empty trimmed text within the limit; in edit mode the text must
                // also differ from the current code. Example: editing "1234" and typing "1234"
                // back keeps OK disabled.
                if (TextUtils.isEmpty(userCode)) {
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(text) &&
                            text.length() <= validLength);
                } else {
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(text)
                            && text.length() <= validLength
                            && !text.equals(userCode));
                }
            }
        });
        // The filter stops typing past the limit that the watcher also checks.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(originalCodeLength)});
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        if (TextUtils.isEmpty(userCode)) {
            builder.setTitle(R.string.dialog_add_user_code_title);
        } else {
            builder.setTitle(R.string.dialog_edit_user_code_title);
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The type is set before showUserChangeProgress because that method picks its
                // title from it. Add writes to the first free slot and edit to the selected slot.
                String text = edit.getText().toString().trim();
                if (TextUtils.isEmpty(userCode)) {
                    mUserChangeType = UserChangeType.ADD;
                    showUserChangeProgress();
                    if (App.sDemoMode) {
                        Demo.addLockUser(getActivity(), mNodeId, mFirstAvailableIndex, text);
                    } else {
                        Api.requestHelixZwaveDeviceUserCodeAdd(
                                mDeviceId,
                                mNodeId,
                                mFirstAvailableIndex,
                                text
                        );
                    }
                } else {
                    mUserChangeType = UserChangeType.EDIT;
                    showUserChangeProgress();
                    if (App.sDemoMode) {
                        Demo.editLockUser(getActivity(), mNodeId, mSelectedIndex, text);
                    } else {
                        Api.requestHelixZwaveDeviceUserCodeEdit(
                                mDeviceId,
                                mNodeId,
                                mSelectedIndex,
                                text
                        );
                    }
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown. It starts disabled, so OK
        // cannot be pressed until the watcher sees valid changed text.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                mDlgOkButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                mDlgOkButton.setEnabled(false);
            }
        });
        dialog.show();
    }

    private void showConfirmDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_user_code_title);
        builder.setMessage(R.string.dialog_confirm_delete_user_code_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        // On confirmation, the delete request goes to the selected slot; the receiver ends it on a
        // type 33 notification.
        builder.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUserChangeType = UserChangeType.DELETE;
                showUserChangeProgress();
                if (App.sDemoMode) {
                    Demo.deleteLockUser(getActivity(), mNodeId, mSelectedIndex);
                } else {
                    Api.requestHelixZwaveDeviceUserCodeDelete(
                            mDeviceId,
                            mNodeId,
                            mSelectedIndex
                    );
                }
            }
        });
        builder.show();
    }

    /**
     * Shown by the receiver when a notification reports a duplicate code for an add or edit.
     */
    private void showDuplicateCodeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_user_code_duplicate_title);
        builder.setMessage(R.string.dialog_user_code_duplicate_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Shows a progress dialog for adding, editing or deleting a user code.
     */
    private void showUserChangeProgress() {
        // An open dialog is reused and retitled. Any other type leaves the title unchanged through
        // the default branch.
        if (mUserChangeProgress == null) {
            mUserChangeProgress = new ProgressDialog(getActivity());
        }
        switch (mUserChangeType) {
            case ADD:
                mUserChangeProgress.setTitle(
                        getString(R.string.prog_dialog_user_change_add_title));
                break;
            case EDIT:
                mUserChangeProgress.setTitle(
                        getString(R.string.prog_dialog_user_change_edit_title));
                break;
            case DELETE:
                mUserChangeProgress.setTitle(
                        getString(R.string.prog_dialog_user_change_delete_title));
                break;
            default:
                break;
        }
        // Back cannot close the dialog, so a change ends only through a notification, onDestroy or
        // the cancel button.
        mUserChangeProgress.setCancelable(false);
        mUserChangeProgress.setIndeterminate(true);
        mUserChangeProgress.setMessage(
                getString(R.string.prog_dialog_sign_in_msg));
        mUserChangeProgress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dropping the reference and type makes later notifications for this
                        // change no-ops, and a cancel request for the device is sent.
                        mUserChangeProgress = null;
                        mUserChangeType = null;
                        Api.requestHelixZwaveCancelOperation(mDeviceId);
                    }
                });
        mUserChangeProgress.show();
    }

    /**
     * This is an async task that retrieves the users for a smart lock device.
     */
    private final class GetUsersTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute; dismissed while paused between pages and shown again by the
         * next progress update.
         */
        private ProgressDialog mProgress;

        @Override
        protected Void doInBackground(Void... params) {
            // Lookup smart lock device static state
            int totalUsers = 0;
            Cursor query = getActivity().getContentResolver().query(
                    ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"static_state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mNodeId)}, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    String staticStr = query.getString(query.getColumnIndex(
                            "static_state_data"));
                    if (!TextUtils.isEmpty(staticStr)) {
                        try {
                            JSONObject staticJson = new JSONObject(staticStr);
                            JSONObject numbers = staticJson.optJSONObject(
                                    "usersNumberReport");
                            if (numbers != null) {
                                totalUsers = numbers.optInt("supportedUsers", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                query.close();
            }
            // Requests user ids 1 to totalUsers, stopping early on cancellation, socket loss or
            // offline state.
            for (int i = 0; i < totalUsers; i++) {
                if (isCancelled() || !SharedWebSocket.isConnected() || !mOnline) {
                    break;
                }
                Api.requestHelixZwaveDeviceUserCode(mDeviceId, mNodeId, i + 1);
                // Pages hold 20 users. Example with 30 users and i = 25: maxProgress = 20 * (1 +
                // 1) = 40, so the values are 21, min(40, 30) = 30, 30 and 26.
                int perPage = 20;
                int maxProgress = perPage * ((i / perPage) + 1);

                publishProgress(
                        maxProgress - perPage + 1,
                        Math.min(maxProgress, totalUsers),
                        totalUsers,
                        i + 1
                );
                // Requests are spaced one second apart, so 30 users take about 30 seconds plus any
                // pause.
                SystemClock.sleep(1000);
                // This runs after every 20th user (i = 19, 39, …), including the last one. With
                // exactly 20 users, the task can wait for "get more" before it finishes.
                if (i > 0 && (i+1) % perPage == 0) {
                    publishProgress(-1);
                    // Wait until the next page is requested
                    if (mFirstAvailableIndex > 0) {
                        // The second -1 update refreshes the menu after the latch exists; the
                        // first one ran while the latch was still null.
                        mPageLatch = new CountDownLatch(1);
                        publishProgress(-1);
                        try {
                            // Blocks until "get more", onDestroy or onCancelled counts down. An
                            // interrupt from cancel(true) also ends the wait, and the next loop
                            // check then stops.
                            mPageLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mPageLatch = null;
                    }else {
                        // Give the first available user index time to load
                        SystemClock.sleep(5000);

                        // If loader 1 still has no free slot after five seconds, the task goes on
                        // to the next page without pausing.
                        if (mFirstAvailableIndex > 0) {
                            mPageLatch = new CountDownLatch(1);
                            publishProgress(-1);
                            try {
                                mPageLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mPageLatch = null;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void v) {
            // Shared cleanup on the UI thread: close the dialog, release any latch and clear
            // mUsersTask, so a later refresh can start a new task.
            mProgress.dismiss();
            if (mPageLatch != null) {
                mPageLatch.countDown();
                mPageLatch = null;
            }
            mUsersTask = null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Normal completion reuses the cancel cleanup, then updates the menu and the add
            // button with the same rule as loader 1.
            onCancelled(v);
            getActivity().invalidateOptionsMenu();
            if (SharedWebSocket.isConnected() && mOnline && mFirstAvailableIndex > 0) {
                mAddButton.setVisibility(View.VISIBLE);
            } else {
                mAddButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog's cancel button interrupts the task, and the add button
            // stays hidden while codes are fetched.
            mProgress = new ProgressDialog(getActivity());
            mProgress.setTitle(getString(R.string.prog_dialog_retrieving_user_codes_title));
            mProgress.setMessage(getString(R.string.prog_dialog_sign_in_msg));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            mProgress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                    getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                        }
                    });
            mProgress.show();
            mAddButton.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A first value of -1 marks a page pause; the dialog is dismissed so the user can
            // reach "get more".
            int curPg = values[0];
            if (curPg == -1) {
                getActivity().invalidateOptionsMenu();
                mProgress.dismiss();
                return;
            }
            int maxPg = values[1];
            int totalUsers = values[2];
            int curUser = values[3];
            // The values fill the message as page start, page end, total and current user, for
            // example 21, 30, 30 and 26. Calling show() brings the dialog back after a pause.
            String progress = getResources().getString(
                    R.string.prog_dialog_retrieving_user_codes_progress, curPg,
                    maxPg, totalUsers, curUser);
            mProgress.setMessage(progress);
            mProgress.show();
        }
    }

    /**
     * Type of respective user change.
     */
    private enum UserChangeType {
        ADD, EDIT, DELETE
    }
}
