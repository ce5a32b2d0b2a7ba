/*
 * Lists the Z-Wave nodes of one panel from a content provider and lets a master user rename a
 * node, or delete or replace one reported out of range. Loader 0 fills the list with node rows for
 * mDeviceId whose generic or specific type matches mDeviceFilter. Loader 1 reads the panel's
 * online flag, which gates refresh, long-click actions and deletes. A replace shows a progress
 * dialog that is driven by local Z-Wave broadcasts. A self-reposting runnable sends a failure
 * broadcast if no progress arrives for a minute.
 */
package com.telvilix.fragments.ha;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceDetailActivity;
import com.telvilix.adapters.GarageDoorsCursorAdapter;
import com.telvilix.adapters.HADeviceCursorAdapter;
import com.telvilix.adapters.LightsCursorAdapter;
import com.telvilix.adapters.LocksCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.api.Api;

import org.json.JSONArray;

/**
 * Generic over the adapter type so that mAdapter can be cast to T for swapCursor, setOnline and
 * forceRefresh. Subclasses implement setHaDeviceListOptions, which onViewCreated calls before any
 * list query runs.
 */
public abstract class HADeviceListFragment<T extends HADeviceCursorAdapter> extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener
{

    /**
     * Shown as the list's empty text when loader 0 returns no rows; it is cleared when rows exist.
     */
    String mEmptyText;
    /**
     * The node table used by the list query, the long-click lookup and the rename update; the code
     * here never changes it.
     */
    Uri mUri = ZWaveDevicesTable.CONTENT_URI;

    /**
     * The panel id, bound as device_id_fkey in every query and sent with every Api request; it
     * survives recreation through onSaveInstanceState.
     */
    String mDeviceId;
    /**
     * Bound twice, once to the generic_type LIKE test and once to the specific_type LIKE test, so
     * a row matches if either column fits the pattern.
     */
    String mDeviceFilter;
    /**
     * Stays false until loader 1 delivers a row, so actions that check
     * isConnectedAndOnline(mOnline) are refused before then.
     */
    boolean mOnline;

    /**
     * Non-null only while a replace operation is pending; the receiver and the monitor runnable do
     * nothing while it is null.
     */
    private ProgressDialog mZwaveProgress;
    /**
     * Reset by each startMonitoringProgress call, so the timeout counts from the latest progress
     * broadcast, not from the first.
     */
    private long mStartTime;

    /**
     * Set by a long click and read later by the rename, delete and replace dialogs.
     */
    protected long mSelectedNodeId;
    protected String mSelectedDeviceName;

    private static final long TIMEOUT_LIMIT = 60000; // 1 min
    /**
     * Runs on App.sHandler once a second while a dialog is pending. Example: started at 0 s with a
     * WAITING broadcast at 30 s, the start time resets, so the failure broadcast goes out at about
     * 90 s.
     */
    private Runnable mProgressMonitor = new Runnable()
    {
        @Override
        public void run()
        {
            // A null dialog, after Cancel or after the receiver finishes, stops the runnable from
            // reposting.
            if (mZwaveProgress != null)
            {
                boolean timeout = (System.currentTimeMillis() - mStartTime) > TIMEOUT_LIMIT;
                if (timeout)
                {
                    // It does not repost here; the receiver's FAILED branch shows the error,
                    // dismisses the dialog and removes any pending callbacks.
                    Intent intent = new Intent("com.telvilix.ZWAVE_FAILED");
                    mBroadcastMan.sendBroadcast(intent);
                }
                else
                {
                    App.sHandler.postDelayed(this, 1000);
                }

            }
        }
    };

    /**
     * Restoring device_id covers a fragment recreated from saved state; retaining the instance
     * keeps the fields across configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("device_id"))
            {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }
        setRetainInstance(true);
    }

    /**
     * Id 0 builds the filtered node list, ordered by friendly_name; any other id builds the
     * single-row query for the panel's online column.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == 0)
        {
            String where = "device_id_fkey = ? AND (generic_type LIKE ? OR specific_type LIKE ?)";
            String[] selectionArgs = new String[]{mDeviceId, mDeviceFilter, mDeviceFilter};
            return new CursorLoader(getActivity(), mUri, null, where, selectionArgs, "friendly_name");
        }

        // The panel row is addressed by appending mDeviceId to the devices URI, and onLoadFinished
        // reads the result back by the column name "online".
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[]
                {"A.online"}, null, null, null);
    }

    /**
     * Undoes the receiver registration made in onViewCreated and tears down a pending progress
     * dialog so the monitor stops reposting once the view is gone.
     */
    @Override
    public void onDestroyView()
    {
        if (mBroadcastMan != null && mReceiver != null)
        {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }
        if (mZwaveProgress != null)
        {
            mZwaveProgress.dismiss();
            mZwaveProgress = null;
            stopMonitoringProgress();
        }
        super.onDestroyView();
    }

    /**
     * Opens the detail screen for the tapped node. The detail kind comes from the adapter's class,
     * and any adapter other than garage door, light or lock is sent as a thermostat.
     */
    @Override
    public void onItemClick(View v, int position, long id)
    {
        isConnectedAndOnline(mOnline);
        final Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
        intent.putExtra(DeviceDetailActivity.EXTRA_DEVICE_ID, mDeviceId);
        // The list item id is the node row's _id, passed narrowed to int.
        intent.putExtra(DeviceDetailActivity.EXTRA_NODE_ID, (int) id);
        if (mAdapter instanceof GarageDoorsCursorAdapter)
        {
            intent.putExtra(DeviceDetailActivity.EXTRA_DETAIL, DeviceDetailActivity.EXTRA_DETAIL_GARAGE_DOOR);
        }
        else if (mAdapter instanceof LightsCursorAdapter)
        {
            intent.putExtra(DeviceDetailActivity.EXTRA_DETAIL, DeviceDetailActivity.EXTRA_DETAIL_LIGHT);
        }
        else if (mAdapter instanceof LocksCursorAdapter)
        {
            intent.putExtra(DeviceDetailActivity.EXTRA_DETAIL, DeviceDetailActivity.EXTRA_DETAIL_LOCK);
        }
        else
        {
            intent.putExtra(DeviceDetailActivity.EXTRA_DETAIL, DeviceDetailActivity.EXTRA_DETAIL_THERMOSTAT);
        }
        startActivity(intent);
    }

    /**
     * Always returns true so the long click is consumed, even when the panel is offline or the
     * user is not a master user and no menu appears.
     */
    @Override
    public boolean onItemLongClick(View v, int position, long id)
    {
        if (!isConnectedAndOnline(mOnline))
        {
            return true;
        }
        if (HelixPanelFragment.sHelixUser.isMasterUser())
        {

            mSelectedNodeId = id;
            PopupMenu popupMenu = new PopupMenu(getActivity(), v.findViewById(R.id.name));
            popupMenu.inflate(R.menu.ha_device_popup_menu);
            popupMenu.setOnMenuItemClickListener(this);

            // Cleared first so that, if no matching row is found, the rename dialog does not
            // prefill a name left from an earlier node.
            mSelectedDeviceName = null;

            // load from db
            final String selection = "device_id_fkey = ? AND _id = ?";
            final String[] selectionArgs = new String[]{mDeviceId, String.valueOf(mSelectedNodeId)};
            final String[] projectionNodes = new String[]{"friendly_name", "error_data"};
            Cursor cursor = getActivity().getContentResolver().query(mUri, projectionNodes, selection, selectionArgs, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String error = cursor.getString(cursor.getColumnIndex("error_data"));
                    mSelectedDeviceName = cursor.getString(cursor.getColumnIndex("friendly_name"));
                    // Delete and Replace are made visible only when the node's error_data contains
                    // nodeOutOfRange.
                    if (!TextUtils.isEmpty(error) && error.contains("nodeOutOfRange"))
                    {
                        // node out of range
                        Menu menu = popupMenu.getMenu();
                        menu.findItem(R.id.delete_device).setVisible(true);
                        menu.findItem(R.id.replace_device).setVisible(true);
                    }
                }
                // The cursor is closed before the menu shows, whether or not a row was found.
                cursor.close();
            }
            popupMenu.show();
        }
        return true;
    }

    /**
     * Loader 0 replaces the adapter's cursor, reveals the list, stops the refresh spinner and
     * picks the empty text. Loader 1 pushes the online flag into the adapter and redraws every
     * row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        int id = loader.getId();
        if (id == 0)
        {
            ((T) mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            final int count = mAdapter.getItemCount();
            if (count == 0)
            {
                setEmptyText(mEmptyText);
            }
            else
            {
                setEmptyText(null);
            }
        }
        else if (id == 1)
        {
            if (data != null)
            {
                if (data.moveToFirst())
                {
                    mOnline = (data.getInt(data.getColumnIndex("online")) == 1);
                    ((T) mAdapter).setOnline(mOnline);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the adapter's cursor whichever loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((T) mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.rename_device:
                showRenameDialog();
                return true;
            case R.id.delete_device:
                showDeleteConfirmDialog();
                return true;
            case R.id.replace_device:
                showReplaceConfirmDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * The spinner stops here only when the panel is offline or in demo mode. Otherwise the adapter
     * is refreshed, node data is requested from the panel, and the spinner stops when loader 0
     * next delivers.
     */
    @Override
    public void onRefresh()
    {
        if (isConnectedAndOnline(mOnline))
        {
            if (!App.sDemoMode)
            {
                ((T) mAdapter).forceRefresh();
                Api.requestHelixZwaveNodes(mDeviceId);
            }
            else
            {
                mSwipe.setRefreshing(false);
            }
        }
        else
        {
            mSwipe.setRefreshing(false);
        }
    }

    /**
     * Loader 0 starts here rather than in onViewCreated, and restarting re-queries with the
     * current mDeviceId and mDeviceFilter on each resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both socket state changes re-run the node query so the list is rebuilt.
     */
    @Override
    protected void onSocketConnected()
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected()
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The options hook runs before any loader starts, and the list stays hidden until loader 0
     * delivers. The receiver registered here is removed in onDestroyView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHaDeviceListOptions();
        mSwipe.setEnabled(true);
        setListShown(false);
        //register for Zwave broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvilix.ZWAVE_CANCELLED");
        intentFilter.addAction("com.telvilix.ZWAVE_COMPLETE");
        intentFilter.addAction("com.telvilix.ZWAVE_FAILED");
        intentFilter.addAction("com.telvilix.ZWAVE_IN_PROG");
        intentFilter.addAction("com.telvilix.ZWAVE_WAITING");
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * The new id takes effect on the next loader restart, for example in onResume.
     */
    public void setDeviceId(String deviceId)
    {
        this.mDeviceId = deviceId;
    }

    /**
     * On confirmation, and only while the panel is online, a background thread asks the panel to
     * remove the failed node and then deletes the scene triggers and actions that refer to it.
     */
    private void showDeleteConfirmDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_failed_node_confirm_title);
        builder.setMessage(R.string.dialog_delete_failed_node_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (isConnectedAndOnline(mOnline))
                {
                    // The resolver is taken on the UI thread, before the thread starts, so the
                    // thread never calls getActivity().
                    final ContentResolver cr = getActivity().getContentResolver();
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Api.requestHelixZwaveRemoveFailedNode(mDeviceId, (int) mSelectedNodeId);

                            // delete node from scene triggers
                            // Selects scene triggers for this panel whose type starts with "zw"
                            // and whose JSON data text contains "nodeId":<selected id> not
                            // followed by another digit. Their _ids
                            // are gathered into one delete request, which is sent only if at least
                            // one matched.
                            Cursor cursor = cr.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data GLOB '*\"nodeId\":" + mSelectedNodeId + "[^0-9]*'", new String[]{mDeviceId}, null);
                            // Example: with mSelectedNodeId 5, data containing "nodeId":5,
                            // matches, but "nodeId":52 does not, and neither does data ending
                            // right after the 5, because a non-digit must follow.
                            if (cursor != null)
                            {
                                JSONArray triggers = new JSONArray();
                                if (cursor.moveToFirst())
                                {
                                    do
                                    {
                                        triggers.put(cursor.getInt(cursor.getColumnIndex("_id")));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                if (triggers.length() > 0)
                                {
                                    Api.requestHelixLocalSceneDeleteTriggers(mDeviceId, triggers);
                                }
                            }
                            // delete node from scene actions
                            cursor = cr.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data GLOB '*\"nodeId\":" + mSelectedNodeId + "[^0-9]*'", new String[]{mDeviceId}, null);
                            // Actions use the same type prefix and nodeId pattern on action_data;
                            // their ids are sent in one request only when at least one row
                            // matched.
                            if (cursor != null)
                            {
                                JSONArray actions = new JSONArray();
                                if (cursor.moveToFirst())
                                {
                                    do
                                    {
                                        actions.put(cursor.getInt(cursor.getColumnIndex("_id")));
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                if (actions.length() > 0)
                                {
                                    Api.requestHelixLocalSceneDeleteActions(mDeviceId, actions);
                                }
                            }
                        }
                    }.start();
                }
            }
        });
        builder.show();
    }

    /**
     * Prefills the node's current name when one is known. Cancel asks the panel for the node's
     * name again instead of just closing.
     */
    private void showRenameDialog()
    {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_zwave_node_input, null);
        final TextInputEditText edit = layout.findViewById(R.id.text_input_box);
        if (!TextUtils.isEmpty(mSelectedDeviceName))
        {
            edit.setText(mSelectedDeviceName);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setTitle(R.string.dialog_rename_node_title);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // sync node name
                Api.requestHelixZwaveDeviceName(mDeviceId, (int) mSelectedNodeId);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Empty, whitespace-only and unchanged names return without any request or
                // database write.
                String val = edit.getText().toString();
                if (TextUtils.isEmpty(val))
                {
                    return;
                }
                val = val.trim();
                if (TextUtils.isEmpty(val))
                {
                    return;
                }
                // This test runs before the characters are stripped. Example: with current name
                // "Porch", the input "Porch%" passes here, becomes "Porch" below, and is still
                // sent.
                if (!TextUtils.isEmpty(mSelectedDeviceName) && val.equals(mSelectedDeviceName))
                {
                    // no change
                    return;
                }
                // strip invalid character
                val = val.replace("'", "").replace("\"", "").replace("<", "").replace(">", "").replace("^", "").replace("%", "");
                // Input made only of stripped characters, such as "%%", is empty after stripping
                // and is dropped.
                if (TextUtils.isEmpty(val.trim()))
                {
                    return;
                }
                // The rename goes to the panel, its name is requested again 3 s later, and the
                // local row is updated at once without waiting for the panel.
                Api.requestHelixZwaveDeviceRename(mDeviceId, (int) mSelectedNodeId, val);
                App.sHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // re-sync node name after the rename
                        Api.requestHelixZwaveDeviceName(mDeviceId, (int) mSelectedNodeId);
                    }
                }, 3000);

                // Write object to DB
                ContentValues values = new ContentValues();
                values.put("friendly_name", val);

                final String selection = "device_id_fkey = ? AND _id = ?";
                final String[] selectionArgs = new String[]{mDeviceId, String.valueOf(mSelectedNodeId)};
                getActivity().getContentResolver().update(mUri, values, selection, selectionArgs);

            }
        });
        builder.show();
    }

    /**
     * Confirmation opens the progress dialog and then sends the replace request for the selected
     * node.
     */
    private void showReplaceConfirmDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
        builder.setMessage(R.string.dialog_replace_failed_node_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_replace_failed_node_confirm_replace, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // start zwave network operation
                showWizardDialog();
                // showWizardDialog has already sent a cancel of any running operation, so that
                // cancel goes out before this replace request.
                Api.requestHelixZwaveReplaceFailedNode(mDeviceId, (int) mSelectedNodeId);
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be dismissed with Back; only its Cancel button or a broadcast ends it.
     * Nulling it on Cancel makes the receiver ignore later broadcasts and lets the monitor stop on
     * its next tick.
     */
    private void showWizardDialog()
    {
        Api.requestHelixZwaveCancelOperation(mDeviceId);
        mZwaveProgress = new ProgressDialog(getActivity());
        mZwaveProgress.setTitle(R.string.dialog_replace_failed_node_confirm_title);
        mZwaveProgress.setMessage(getString(R.string.dialog_zwave_initializing_msg));
        mZwaveProgress.setIndeterminate(true);
        mZwaveProgress.setCancelable(false);
        mZwaveProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Api.requestHelixZwaveCancelOperation(mDeviceId);
                mZwaveProgress = null;
            }
        });
        mZwaveProgress.show();
        startMonitoringProgress();
    }

    /**
     * Every branch acts only while a progress dialog exists; the cancelled, complete and failed
     * branches dismiss it, clear it and stop the monitor.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
            {
                return;
            }
            if (action.equals("com.telvilix.ZWAVE_CANCELLED"))
            {
                if (mZwaveProgress != null)
                {
                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_COMPLETE"))
            {
                if (mZwaveProgress != null)
                {
                    //Show success dialog
                    final int nodeId = intent.getIntExtra("node_id", 0);
                    // A missing node_id extra reads as 0, so no name request is made for it.
                    if (nodeId > 1)
                    {
                        // request name if NOT controller
                        Api.requestHelixZwaveDeviceName(mDeviceId, nodeId);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
                    builder.setMessage(R.string.dialog_zwave_success_msg);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_FAILED"))
            {
                if (mZwaveProgress != null)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_replace_failed_node_confirm_title);
                    builder.setMessage(R.string.dialog_zwave_failed_msg);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    mZwaveProgress.dismiss();
                    mZwaveProgress = null;
                    stopMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_IN_PROG"))
            {
                // Progress messages swap the dialog text and restart the one-minute timeout.
                if (mZwaveProgress != null)
                {
                    mZwaveProgress.setMessage(getString(R.string.dialog_replace_failed_node_confirm_replacing));
                    startMonitoringProgress();
                }
            }
            else if (action.equals("com.telvilix.ZWAVE_WAITING"))
            {
                if (mZwaveProgress != null)
                {
                    mZwaveProgress.setMessage(getString(R.string.dialog_zwave_follow_include_instructions_msg));
                    startMonitoringProgress();
                }
            }
        }
    };

    /**
     * Removing the runnable first keeps a single copy queued; without it, each progress broadcast
     * would add another copy that reposts every second.
     */
    private void startMonitoringProgress()
    {
        stopMonitoringProgress(); // stop previous runnable
        mStartTime = System.currentTimeMillis();
        App.sHandler.post(mProgressMonitor);
    }

    private void stopMonitoringProgress()
    {
        App.sHandler.removeCallbacks(mProgressMonitor);
    }

    /**
     * Called from onViewCreated before loader 1 starts and before the node list is loaded.
     */
    protected abstract void setHaDeviceListOptions();

}
