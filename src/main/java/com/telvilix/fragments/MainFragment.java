/*
 * Shows one device's panels in a swipeable pager and drives the options menu from that device's
 * stored data. Loader 0 reads the device row for mRowId to get its name, id and online flag, and
 * once the id is known it chains loader 1, which reads whether Z-Wave is installed. The Z-Wave add
 * or remove flow shares mZwaveState and mZwaveProgress with mReceiver: a choice dialog sets the
 * state, a non-cancelable progress dialog opens, and local broadcasts then update or close it. A
 * handler-posted poller sends its own failure broadcast if no progress broadcast arrives within
 * the timeout. Renaming runs in an AsyncTask that calls the API and, on success, writes the new
 * name into the device names table.
 */
package com.telvilix.fragments;

import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eftimoff.viewpagertransformers.AccordionTransformer;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.adapters.MainViewPagerAdapter;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

public class MainFragment extends SocketAwareFragment implements OnBackPressedListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Milliseconds a Z-Wave step may run without an in-progress or waiting broadcast before the
     * poller declares failure; 60000 ms is 60 seconds.
     */
    private static final long TIMEOUT_LIMIT = 60000L;

    /**
     * Being static, the selected page index outlives this instance; onViewCreated resets it to 0
     * unless saved state holds a page, and the page listener keeps it current.
     */
    public static int sCurrentPage;
    /**
     * Cleared in onCreate and set from loader 1's zwave_installed column; onPrepareOptionsMenu
     * reads it to decide whether the add-device item is visible.
     */
    public static boolean sSupportsZwave;

    private MainViewPagerAdapter mAdapter;
    private String mDeviceId;
    private String mDeviceName;
    private RenameTask mRenameTask;
    private ViewPager mPager;
    /**
     * Row id in the devices table, given through setRowId or restored from saved state; it keys
     * loader 0's URI and is passed to the pager adapter.
     */
    private long mRowId;
    /**
     * Reset on every start of monitoring, so the timeout counts from the latest in-progress or
     * waiting broadcast rather than from when the operation began.
     */
    private long mStartTime;
    /**
     * Non-null only while a Z-Wave operation's dialog is up; mReceiver ignores every Z-Wave
     * broadcast while this is null.
     */
    private ProgressDialog mZwaveProgress;
    /**
     * True when the device row's online column equals 1; onOptionsItemSelected passes it to
     * isConnectedAndOnline before acting on any item.
     */
    private boolean mOnline;

    /**
     * Runs once a second while a Z-Wave dialog exists. Example: monitoring starts at t, and at
     * t+61000 the elapsed 61000 exceeds 60000, so it sends ZWAVE_FAILED through the same local
     * broadcast manager that mReceiver listens on, and the failure branch closes the dialog. Once
     * mZwaveProgress is null it simply stops reposting itself.
     */
    private Runnable mProgressMonitor = new Runnable() {

        @Override
        public void run()
        {
            if (mZwaveProgress != null) {
                boolean timedOut = System.currentTimeMillis() - mStartTime > TIMEOUT_LIMIT;

                if (timedOut) {
                    Intent intent = new Intent("com.telvilix.ZWAVE_FAILED");
                    mBroadcastMan.sendBroadcast(intent);
                }
                else {
                    App.sHandler.postDelayed(this, 1000L);
                }
            }
        }

    };

    /**
     * -1 means no operation. The chooser buttons set it before showWizardDialog runs, because that
     * method reads it to pick the title, and each teardown path resets it.
     */
    private int mZwaveState = -1;  // 0 - remove, 1 - add

    /**
     * Registered in onViewCreated and unregistered in onDestroyView; it handles the five Z-Wave
     * lifecycle actions plus a request to scroll the pager.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // getAction can return null, and returning here keeps the equals calls below from
            // dereferencing it.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("com.telvilix.ZWAVE_CANCELLED")) {
                if (mZwaveProgress != null) {
                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    mZwaveState = -1;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_COMPLETE")) {
                if (mZwaveProgress != null) {
                    // The node id defaults to 0 when the extra is missing, so node ids of 0 or 1
                    // never trigger a name request.
                    int nodeId = intent.getIntExtra("node_id", 0);
                    if (nodeId > 1) {
                        // Only a completed Add yields a new node whose name should be requested
                        if (mZwaveState == 1) {    // Add
                            Api.requestHelixZwaveDeviceName(mDeviceId, nodeId);
                        }
                    }

                    // If the state is already -1, no title is set and only the message shows.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    if (mZwaveState == 0) { // remove
                        dialog.setTitle(R.string.dialog_zwave_remove_device_title);
                    }
                    else if (mZwaveState == 1) { // add
                        dialog.setTitle(R.string.dialog_zwave_add_device_title);
                    }
                    dialog.setMessage(R.string.dialog_zwave_success_msg);
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.show();

                    // Every terminal branch uses the same teardown: dismiss, drop the reference so
                    // later broadcasts are ignored, reset the state, and cancel any pending poll.
                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    mZwaveState = -1;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_FAILED")) {
                if (mZwaveProgress != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    if (mZwaveState == 0) { // remove
                        dialog.setTitle(R.string.dialog_zwave_remove_device_title);
                    }
                    else if (mZwaveState == 1) { // add
                        dialog.setTitle(R.string.dialog_zwave_add_device_title);
                    }
                    dialog.setMessage(R.string.dialog_zwave_failed_msg);
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.show();

                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    mZwaveState = -1;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_IN_PROG")) {
                if (mZwaveProgress != null) {
                    if (mZwaveState == 0) { // remove
                        // This branch does not test nodeId; it only rewords the dialog. Calling
                        // startMonitoringProgress below then restarts the 60 second window.
                        mZwaveProgress.setMessage(getString(R.string.dialog_zwave_removing_device_msg));
                    }
                    else if (mZwaveState == 1) { // add
                        mZwaveProgress.setMessage(getString(R.string.dialog_zwave_adding_device_msg));
                    }
                    startMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_WAITING")) {
                if (mZwaveProgress != null) {
                    if (mZwaveState == 0) { // remove
                        mZwaveProgress.setMessage(
                                getString(R.string.dialog_zwave_follow_exclusion_instructions_msg));
                    }
                    else if (mZwaveState == 1) { // add
                        mZwaveProgress
                                .setMessage(getString(R.string.dialog_zwave_follow_include_instructions_msg));
                    }
                    startMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.SCROLL_TO_PAGE")) {
                // Defaults to page 0 when the broadcast carries no page.
                int page = intent.getIntExtra("current_page", 0);
                mPager.setCurrentItem(page, true);
            }
        }

    };

    public ViewPager getPager()
    {
        return mPager;
    }

    @Override
    public boolean onBackPressed()
    {
        // On the first page the back press goes to the PanelFragment at index 0, and its answer is
        // returned. On any other page it jumps back to page 0 and consumes the press.
        if (mPager.getCurrentItem() == 0) {
            return ((PanelFragment) mAdapter.getItem(0)).onBackPressed();
        }
        else {
            mPager.setCurrentItem(0);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reset on every creation, so the Z-Wave menu item stays hidden until loader 1 reports
        // support for this device.
        sSupportsZwave = false;

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("row_id")) {
                mRowId = savedInstanceState.getLong("row_id");
            }
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceName = savedInstanceState.getString("device_name");
            }
        }

        setHasOptionsMenu(true);
        // A retained instance keeps its fields across configuration changes; the saved-state
        // branch above covers the case where the fragment is created again.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader 0 reads the device row for mRowId. Any other id (only 1 is used) reads the helix
        // row keyed by mDeviceId, which comes from loader 0's result.
        if (id == 0) {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, String.valueOf(mRowId)),
                    null, null, null, null);
        }
        else {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    null, null, null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_panel_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // cancel(true) makes the task run onCancelled on the main thread, which dismisses its
        // progress dialog and clears mRenameTask.
        if (mRenameTask != null) {
            mRenameTask.cancel(true);
        }
        // Unregistering here pairs with the registration in onViewCreated, so a recreated view
        // does not add a second registration of the receiver.
        if (mBroadcastMan != null && mReceiver != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        // removeCallbacks also drops a poll that is already queued, so it cannot fire a failure
        // broadcast after the view is gone.
        if (mZwaveProgress != null) {
            mZwaveProgress.dismiss();
            mZwaveProgress = null;
            mZwaveState = -1;
            stopMonitoringProgress();
        }

        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor)
    {
        // Not used
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // A null, closed or empty cursor is ignored, leaving the earlier values and the menu as
        // they were.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return;
        }

        int id = loader.getId();

        if (id == 0) {
            mDeviceName = cursor.getString(cursor.getColumnIndex("device_name"));
            if (!TextUtils.isEmpty(mDeviceName)) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
            }

            // mDeviceId from this row is the key for loader 1, the Z-Wave API calls and the
            // rename.
            mDeviceId = cursor.getString(cursor.getColumnIndex("device_id"));

            int online = cursor.getInt(cursor.getColumnIndex("online"));
            mOnline = online == 1;

            // Loader 1 is started only once the device id is known. initLoader reuses loader 1 if
            // it already exists instead of creating another.
            if (!TextUtils.isEmpty(mDeviceId)) {
                getLoaderManager().initLoader(1, null, this);
            }
        }
        else {
            int zwaveInstalled = cursor.getInt(cursor.getColumnIndex("zwave_installed"));
            sSupportsZwave = zwaveInstalled == 1;
        }

        // Rebuilds the menu so onPrepareOptionsMenu sees the new Z-Wave flag or title.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // When the connection or online check fails, the selection is consumed without doing
        // anything.
        if (!isConnectedAndOnline(mOnline)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.add_zwave_device) {
            // In demo mode the Z-Wave flow is replaced by a toast.
            if (App.sDemoMode) {
                Toast.makeText(getActivity(), R.string.toast_not_available_in_demo, Toast.LENGTH_LONG)
                        .show();
            }
            else {
                showAddRemoveDeviceDialog();
            }
            return true;
        }
        else if (id == R.id.rename_panel) {
            showRenameDialog();
            return true;
        }

        return false;
    }

    @Override
    protected void onSocketConnected()
    {
        // The menu is refreshed on reconnect because item handling depends on the connection
        // state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void onSocketDisconnected()
    {
        // Not used
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The add-device item appears only when both this resource flag and sSupportsZwave are
        // true; rename is always shown.
        boolean showHA = getResources().getBoolean(R.bool.show_ha);

        menu.findItem(R.id.rename_panel).setVisible(true);
        menu.findItem(R.id.add_zwave_device).setVisible(sSupportsZwave && showHA);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // restartLoader, not initLoader, so the device row is queried again on every resume, and
        // its result chains loader 1 again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys are the ones read back in onCreate and onViewCreated.
        outState.putLong("row_id", mRowId);
        outState.putInt("current_page", sCurrentPage);
        outState.putString("device_id", mDeviceId);
        outState.putString("device_name", mDeviceName);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mPager = view.findViewById(R.id.viewpager);
        // The adapter receives mRowId at this point, so setRowId must be called before the view is
        // created for the panels to target the right row.
        mAdapter = new MainViewPagerAdapter(getActivity(), getChildFragmentManager(), mRowId);

        // With a retained or restored mDeviceId, loader 1 can start right away without waiting for
        // loader 0.
        if (!TextUtils.isEmpty(mDeviceId)) {
            getLoaderManager().initLoader(1, null, this);
        }

        if (!TextUtils.isEmpty(mDeviceName)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
        }

        sCurrentPage = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey("current_page")) {
            sCurrentPage = savedInstanceState.getInt("current_page");
        }

        mPager.setAdapter(mAdapter);
        mPager.setPageTransformer(true, new AccordionTransformer());
        // Setting the offscreen limit to the page count keeps every page's fragment alive, so
        // switching pages never rebuilds a panel.
        mPager.setOffscreenPageLimit(mAdapter.getCount());
        ((MainActivity) getActivity()).getTabs().setupWithViewPager(mPager);

        ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sCurrentPage = position;

                Activity activity = getActivity();
                // Page changes can arrive after the fragment is detached, so the activity is
                // checked before refreshing the menu and the navigation state.
                if (activity != null && !activity.isFinishing()) {
                    activity.invalidateOptionsMenu();
                    ((MainActivity) activity).updateNavCheckedState(position);
                }
            }
        };
        mPager.addOnPageChangeListener(onPageChangeListener);

        // These actions must match the strings tested in mReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvilix.ZWAVE_CANCELLED");
        filter.addAction("com.telvilix.ZWAVE_COMPLETE");
        filter.addAction("com.telvilix.ZWAVE_FAILED");
        filter.addAction("com.telvilix.ZWAVE_IN_PROG");
        filter.addAction("com.telvilix.ZWAVE_WAITING");
        filter.addAction("com.telvilix.SCROLL_TO_PAGE");
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    /**
     * Panel's ROW ID from the devices table.
     * 
     * @param rowId
     */
    public void setRowId(long rowId)
    {
        mRowId = rowId;
    }

    /**
     * Each button records the state before calling showWizardDialog, which needs it for the title,
     * and then sends the matching add or remove request for mDeviceId.
     */
    private void showAddRemoveDeviceDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.dialog_zwave_devices_title);
        dialog.setPositiveButton(R.string.dialog_zwave_add_device_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mZwaveState = 1;  // add
                showWizardDialog();
                Api.requestHelixZwaveAddDevice(mDeviceId);
            }

        });
        dialog.setNegativeButton(R.string.dialog_zwave_remove_device_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mZwaveState = 0;  // remove
                showWizardDialog();
                Api.requestHelixZwaveRemoveDevice(mDeviceId);
            }

        });
        dialog.setNeutralButton(android.R.string.cancel, null);
        dialog.show();
    }

    private void showRenameDialog()
    {
        final View dialogLayout = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_system_input, null);

        final TextInputEditText edit = dialogLayout
                .findViewById(R.id.text_input_box);
        // The field is prefilled with the current name so the user can edit it.
        edit.setText(mDeviceName);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogLayout);
        dialog.setTitle(R.string.dialog_rename_system_title);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = edit.getText().toString();

                // Empty or whitespace-only input is dropped. The trimmed name goes on only if no
                // name is known yet or it differs. Example: "  Den  " trims to "Den", and if the
                // current name is "Den" nothing is sent.
                if (!TextUtils.isEmpty(newName) && !TextUtils.isEmpty(newName.trim())) {
                    newName = newName.trim();

                    if (TextUtils.isEmpty(mDeviceName) || !newName.equals(mDeviceName)) {
                        // Strips single and double quotes, angle brackets and carets, so "Den's"
                        // becomes "Dens".
                        newName = newName.replace("\'", "");
                        newName = newName.replace("\"", "");
                        newName = newName.replace("<", "");
                        newName = newName.replace(">", "");
                        newName = newName.replace("^", "");

                        // Only one rename runs at a time: mRenameTask is cleared only in
                        // onCancelled, so pressing OK while a rename is in flight does nothing.
                        if (mRenameTask == null) {
                            mRenameTask = new RenameTask(newName);
                            mRenameTask.execute();
                        }
                    }
                }
            }

        });

        dialog.show();
    }

    private void showWizardDialog()
    {
        // Cancel any outstanding operation first
        Api.requestHelixZwaveCancelOperation(mDeviceId);

        // A fresh dialog replaces the reference each time, and mReceiver acts on whichever one is
        // current.
        mZwaveProgress = new ProgressDialog(getActivity());

        if (mZwaveState == 0) { // remove
            mZwaveProgress.setTitle(R.string.dialog_zwave_remove_device_title);
        }
        else if (mZwaveState == 1) { // add
            mZwaveProgress.setTitle(R.string.dialog_zwave_add_device_title);
        }

        mZwaveProgress.setMessage(getString(R.string.dialog_zwave_initializing_msg));

        mZwaveProgress.setIndeterminate(true);
        mZwaveProgress.setCancelable(false);  // User can only cancel by clicking the Cancel button.
        // The Cancel button sends the cancel request and clears the shared state; the dialog
        // closes itself when a button is pressed.
        mZwaveProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Api.requestHelixZwaveCancelOperation(mDeviceId);
                        mZwaveProgress = null;
                        mZwaveState = -1;
                    }

                });

        mZwaveProgress.show();

        // The first 60 second window starts when the dialog appears, before any progress
        // broadcast.
        startMonitoringProgress();
    }

    /**
     * onPreExecute shows a blocking progress dialog. The background step renames the device
     * through the API with the stored access token and, on success, writes the name into the
     * device names row for mDeviceId and the current user. onPostExecute then updates the title
     * and mDeviceName.
     */
    private class RenameTask extends AsyncTask<Void, Void, Boolean>
    {
        private String mNewName;
        private ProgressDialog mProgress;

        RenameTask(String name)
        {
            mNewName = name;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = Api.renameDevice(mDeviceId, mNewName,
                    Persistence.getAccessToken(getActivity()));
            if (success) {
                ContentValues values = new ContentValues();
                values.put("device_name", mNewName);

                // The update is limited to rows whose user_fkey equals App.sUsername.
                getActivity().getContentResolver().update(
                        Uri.withAppendedPath(DeviceNamesTable.CONTENT_URI, mDeviceId), values,
                        "user_fkey = ?", new String[] { App.sUsername });
            }
            return success;
        }

        @Override
        protected void onCancelled(Boolean response)
        {
            // This doubles as shared cleanup: onPostExecute calls it directly, so both the
            // finished and the cancelled paths dismiss the dialog and free the single-task slot.
            mProgress.dismiss();
            mRenameTask = null;
        }

        @Override
        protected void onPostExecute(Boolean response)
        {
            onCancelled(response);

            // On failure the title and mDeviceName keep the old name.
            if (response) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mNewName);
                mDeviceName = mNewName;
            }
        }

        @Override
        protected void onPreExecute()
        {
            mProgress = ProgressDialog.show(getActivity(),
                    getString(R.string.dialog_renaming_system),
                    getString(R.string.prog_dialog_sign_in_msg), true, false);
        }

    }

    private void startMonitoringProgress()
    {
        // Removing first ensures only one copy of the runnable is queued, so repeated broadcasts
        // do not stack pollers; each call also moves the start time forward.
        stopMonitoringProgress();
        mStartTime = System.currentTimeMillis();
        App.sHandler.post(mProgressMonitor);
    }

    private void stopMonitoringProgress()
    {
        // Removes queued posts only; it does not touch the dialog or the state.
        App.sHandler.removeCallbacks(mProgressMonitor);
    }

}
