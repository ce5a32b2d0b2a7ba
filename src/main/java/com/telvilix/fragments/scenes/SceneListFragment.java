/*
 * Shows one device's scenes as a swipe-refreshable list fed by two cursor loaders. Loader 0 reads
 * the device's scene rows sorted by name, and loader 1 reads the device's online flag, which goes
 * to the adapter and is passed to isConnectedAndOnline. Adding, renaming, deleting and running a
 * scene write straight to the local content provider in demo mode; otherwise they go through Api
 * while the shared socket is connected. Live changes open a non-cancelable progress dialog, which
 * closes when the scene-loading-complete local broadcast arrives or after ten seconds. mDeviceId
 * must be set through setDeviceId or restored state before the loaders run, since every query
 * filters on it.
 */
package com.telvilix.fragments.scenes;

import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.adapters.ScenesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.util.HelixUser;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener
{

    /**
     * The one progress dialog. showProgress replaces it, and the receiver, the timeout runner and
     * onDestroy each dismiss it and set it to null.
     */
    private ProgressDialog mProgress;
    private String mEmptyText;
    /**
     * Last online flag read by loader 1. It stays false until that loader delivers a row.
     */
    private boolean mOnline;
    private String mDeviceId;
    /**
     * Set on long click and read later by the popup-menu handler and the rename and delete
     * dialogs, so those act on the scene that was long-pressed.
     */
    private int mSelectedSceneId;
    private String mSelectedSceneName;

    /**
     * Tags the detail-screen launch so onActivityResult can recognize its result.
     */
    private static final int DETAIL_REQUEST_CODE = 1001;
    /**
     * Posted ten seconds after the progress dialog shows and removed when the dialog is dismissed,
     * so the dialog stays up for at most about ten seconds if no broadcast arrives.
     */
    private Runnable mDismissRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (mProgress != null)
            {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };

    /**
     * Registered in onViewCreated for the scene-loading-complete action and unregistered in
     * onDestroy. It ends both the progress dialog and the swipe spinner.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            if (mProgress != null)
            {
                mProgress.dismiss();
                mProgress = null;
            }
            mSwipe.setRefreshing(false);
        }
    };

    @Override
    protected void createAdapter()
    {
        mAdapter = new ScenesCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the detail screen outside demo mode opens the progress dialog.
        // The dialog then waits for the loading broadcast or the timeout.
        if (!App.sDemoMode &&
                requestCode == DETAIL_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK)
        {
            showProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the device id after recreation. setRetainInstance also keeps this same
        // instance, with its fields, across configuration changes.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("device_id"))
            {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Id 0 selects the device's scene rows, sorted by name. Any other id (only 1 is started)
        // queries the device row addressed by appending mDeviceId to the URI, asking for A.online,
        // which onLoadFinished reads back as "online".
        if (id == 0)
        {
            String select = "device_id_fkey = ?";
            String[] selectArgs = new String[]{mDeviceId};
            String sort = "scene_name";

            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI, null, select, selectArgs, sort);
        }
        else
        {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"A.online"},
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.helix_scenes_menu, menu);
    }

    @Override
    public void onDestroy()
    {
        // Closes a still-showing dialog so it does not outlive the fragment, then drops the
        // broadcast receiver.
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id)
    {
        // The detail screen opens whatever this check returns.
        isConnectedAndOnline(mOnline);

        Intent intent = new Intent(getActivity(), SceneDetailActivity.class);
        intent.putExtra("device_id", mDeviceId);
        // The adapter's item id is the scene _id, narrowed to int for the detail screen.
        intent.putExtra("scene_id", (int) id);
        startActivityForResult(intent, DETAIL_REQUEST_CODE);
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
        // return early if not connected to the network
        if (!isConnectedAndOnline(mOnline))
            return true;


        // Only master users get the popup. Every long click still returns true, so it counts as
        // handled even when no menu appears.
        if (HelixPanelFragment.sHelixUser.isMasterUser())
        {
            mSelectedSceneId = (int) id;

            PopupMenu popup = new PopupMenu(getActivity(), view.findViewById(R.id.name));
            popup.inflate(R.menu.scene_menu);
            popup.setOnMenuItemClickListener(this);

            // Cleared first so that a failed lookup leaves the name null, and the rename dialog
            // then starts empty.
            mSelectedSceneName = null;

            String columns[] = new String[]{"scene_name", "action_ids"};

            Cursor c = getActivity().getContentResolver().query(HelixScenesTable.CONTENT_URI,
                    columns, "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSelectedSceneId)}, null);

            if (c != null)
            {
                if (c.moveToFirst())
                {
                    mSelectedSceneName = c.getString(c.getColumnIndex("scene_name"));
                    String actionIds = c.getString(c.getColumnIndex("action_ids"));
                    // Null or empty action_ids counts as an empty JSON array. For example, "[3,7]"
                    // has length 2 and shows "perform now", "[]" hides it, and unparsable text
                    // also hides it.
                    if (TextUtils.isEmpty(actionIds))
                    {
                        actionIds = "[]";
                    }

                    Menu menu = popup.getMenu();
                    // Hidden up front, and shown again below only for a non-empty action array.
                    menu.findItem(R.id.perform_now).setVisible(false);

                    try
                    {
                        JSONArray actionArray = new JSONArray(actionIds);
                        if (actionArray.length() == 0)
                        {
                            menu.findItem(R.id.perform_now).setVisible(false);
                        }
                        else
                        {
                            menu.findItem(R.id.perform_now).setVisible(true);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        menu.findItem(R.id.perform_now).setVisible(false);
                    }
                }
                c.close();
            }

            popup.show();
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Loader 0 feeds the list. It shows the list, stops the swipe spinner, and shows the empty
        // text only when the adapter has no items.
        if (loader.getId() == 0)
        {
            ((ScenesCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            if (mAdapter.getItemCount() == 0)
            {
                setEmptyText(mEmptyText);
            }
            else
            {
                setEmptyText(null);
            }
        }
        else if (loader.getId() == 1)
        {
            // Loader 1 gives one row. An online value of exactly 1 counts as online, and the
            // adapter is redrawn so rows can reflect the new state.
            if (data != null && data.moveToFirst())
            {
                mOnline = data.getInt(data.getColumnIndex("online")) == 1;
                ((ScenesCursorAdapter) mAdapter).setOnline(mOnline);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Only loader 0's cursor is held by the adapter, so only that one is released here.
        if (loader.getId() == 0)
        {
            ((ScenesCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.rename_scene:
                showRenameDialog();
                return true;
            case R.id.perform_now:
                // Runs the long-pressed scene now. It is unavailable in demo mode, and in live
                // mode it needs a connected socket.
                if (App.sDemoMode)
                {
                    Toast.makeText(getActivity(), R.string.toast_not_available_in_demo, Toast.LENGTH_LONG).show();
                }
                else if (SharedWebSocket.isConnected())
                {
                    Api.requestHelixLocalSceneExecuteNow(mDeviceId, mSelectedSceneId);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.delete_scene:
                showDeleteConfirmDialog();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.add_scene:
                // only show the dialog when online and connected to the network
                if (isConnectedAndOnline(mOnline))
                    showAddDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Non-master users see Add Scene disabled. When no device id is set, the item is hidden
        // and the user object is never read.
        if (!TextUtils.isEmpty(mDeviceId))
        {
            // Only Master users can add scenes
            HelixUser user = HelixPanelFragment.sHelixUser;
            menu.findItem(R.id.add_scene).setEnabled(user.isMasterUser());
        }

        // only show "Add Scene" option if deviceId is valid
        menu.findItem(R.id.add_scene).setVisible(!TextUtils.isEmpty(mDeviceId));
    }

    @Override
    public void onRefresh()
    {
        // The spinner stops at once. The progress dialog then shows that the reload is running.
        mSwipe.setRefreshing(false);
        if (!isConnectedAndOnline(mOnline) || App.sDemoMode)
        {
            return;
        }

        showProgress();

        // erase max index values of scenes
        ContentValues cv = new ContentValues();
        // Sets the device's three stored highest scene, action and trigger indices to -1 before
        // asking the panel for its indices.
        cv.put("highest_index_scene", -1);
        cv.put("highest_index_scene_action", -1);
        cv.put("highest_index_scene_trigger", -1);
        getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE, cv,
                "device_id_fkey = ?",
                new String[]{mDeviceId});

        Api.requestHelixPanelIndices(mDeviceId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarting rather than initializing reloads the scenes every time the fragment resumes,
        // for example after returning from the detail screen.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected()
    {
        // A socket connect or disconnect reloads the scene list.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected()
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSwipe.setEnabled(true);

        mEmptyText = getString(R.string.no_scenes);
        // Only the online loader starts here; the scene loader starts in onResume. The list stays
        // hidden until loader 0 finishes.
        getLoaderManager().initLoader(1, null, this);
        setListShown(false);

        IntentFilter filter = new IntentFilter("com.telvilix.SCENE_LOADING_COMPLETE");
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    /**
     * Must be called before the fragment's loaders start, because both queries use this id.
     */
    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }

    private void showAddDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_scene_input, null);
        final TextInputEditText edit = view.findViewById(R.id.text_input_box);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.dialog_add_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = edit.getText().toString();
                // A blank or all-whitespace name closes the dialog without doing anything.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
                {
                    return;
                }

                // Trims, then strips ' " < > ^ and %. For example "  Bob's <Night> " becomes "Bobs
                // Night". A name made only of these characters is ignored.
                name = name.trim()
                        .replace("'", "")
                        .replace("\"", "")
                        .replace("<", "")
                        .replace(">", "")
                        .replace("^", "")
                        .replace("%", "");
                if (TextUtils.isEmpty(name.trim()))
                {
                    return;
                }

                // In demo mode the new id is the largest existing _id plus one, so a maximum of 4
                // gives 5. If the query returns no row, id stays -1 and becomes 0.
                if (App.sDemoMode)
                {
                    ContentResolver resolver = getActivity().getContentResolver();

                    String select = "device_id_fkey = ?";
                    String[] selectArgs = new String[]{mDeviceId};
                    String[] columns = new String[]{"MAX(_id) AS _id"};

                    Cursor c = resolver.query(HelixScenesTable.CONTENT_URI, columns, select, selectArgs, null);

                    int id = -1;

                    if (c != null)
                    {
                        if (c.moveToFirst()) {
                            id = c.getInt(c.getColumnIndex("_id"));
                        }

                        c.close();
                    }

                    id++;

                    ContentValues cv = new ContentValues();
                    cv.put("_id", id);
                    cv.put("scene_name", name);
                    // A new scene starts inactive and is tied to this device.
                    cv.put("active", false);
                    cv.put("device_id_fkey", mDeviceId);
                    resolver.insert(HelixScenesTable.CONTENT_URI, cv);
                }
                else if (SharedWebSocket.isConnected())
                {
                    // In live mode nothing is inserted locally. The progress dialog waits for the
                    // row to come back from the service.
                    showProgress();
                    Api.requestHelixLocalSceneAdd(mDeviceId, name);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }

    private void showDeleteConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_scene_title);
        builder.setMessage(R.string.dialog_delete_scene_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // In demo mode only the local row is deleted. In live mode the delete request
                // (with the scene name) is sent and the local row is removed straight away,
                // without waiting for a reply.
                if (App.sDemoMode)
                {
                    String where = "device_id_fkey = ? AND _id = ?";
                    String[] selectionArgs = new String[]{mDeviceId, String.valueOf(mSelectedSceneId)};
                    getActivity().getContentResolver().delete(HelixScenesTable.CONTENT_URI,
                            where, selectionArgs);
                }
                else if (SharedWebSocket.isConnected())
                {
                    showProgress();
                    Api.requestHelixLocalSceneDelete(mDeviceId, mSelectedSceneId, mSelectedSceneName);
                    String where = "device_id_fkey = ? AND _id = ?";
                    String[] selectionArgs = new String[]{mDeviceId, String.valueOf(mSelectedSceneId)};
                    getActivity().getContentResolver().delete(HelixScenesTable.CONTENT_URI,
                            where, selectionArgs);
                }
                else
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    private void showProgress()
    {
        // Dismissing an older dialog also runs its dismiss listener, which removes the pending
        // runner. Only the new dialog's ten-second timeout then stays scheduled.
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }

        mProgress = new ProgressDialog(getActivity());
        mProgress.setCancelable(false);
        mProgress.setTitle(R.string.dialog_updating_scenes_title);
        mProgress.setMessage(getString(R.string.dialog_updating_scenes_msg));
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                App.sHandler.removeCallbacks(mDismissRunner);
            }
        });
        mProgress.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The timeout starts when the dialog actually shows, not when it is built.
                App.sHandler.postDelayed(mDismissRunner, 10 * 1000);
            }
        });
        mProgress.show();
    }

    private void showRenameDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_scene_input, null);
        final TextInputEditText edit = view.findViewById(R.id.text_input_box);

        // Pre-fills the current name when the long-click lookup found one.
        if (!TextUtils.isEmpty(mSelectedSceneName))
        {
            edit.setText(mSelectedSceneName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.dialog_rename_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = edit.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
                {
                    return;
                }

                name = name.trim();

                // An unchanged name is ignored. The check runs before stripping, so typing "Bob's"
                // when the scene is "Bobs" passes here, strips to "Bobs", and is sent anyway.
                if (!TextUtils.isEmpty(mSelectedSceneName) && name.equals(mSelectedSceneName))
                {
                    return;
                }

                name = name
                        .replace("'", "")
                        .replace("\"", "")
                        .replace("<", "")
                        .replace(">", "")
                        .replace("^", "")
                        .replace("%", "");
                if (TextUtils.isEmpty(name.trim()))
                {
                    return;
                }

                // Stored before sending, so the popup's later rename and delete actions use the
                // new name.
                mSelectedSceneName = name;

                if (App.sDemoMode)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("scene_name", mSelectedSceneName);
                    getActivity().getContentResolver().update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId)), cv, null, null);
                }
                else if (SharedWebSocket.isConnected())
                {
                    // Live rename sends the request and updates the local row at once.
                    Api.requestHelixLocalSceneRename(mDeviceId, mSelectedSceneId, mSelectedSceneName);

                    ContentValues cv = new ContentValues();
                    cv.put("scene_name", mSelectedSceneName);
                    getActivity().getContentResolver().update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId)), cv, null, null);

                    // Three seconds later it asks for the scene list with the selected id as both
                    // bounds. The runnable reads mDeviceId and mSelectedSceneId when it runs, not
                    // when it is posted.
                    App.sHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Api.requestHelixLocalScenes(mDeviceId, mSelectedSceneId, mSelectedSceneId);
                        }
                    }, 3000);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }
}
