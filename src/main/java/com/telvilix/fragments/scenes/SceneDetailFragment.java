/*
 * Shows one scene of a device: it loads the scene's name and action list from the scenes content
 * provider, puts the name in the action bar and shows the perform-now item only when the action
 * list is non-empty. It hosts two child fragments for triggers and actions, hands them the device
 * and scene ids, and opens a picker activity from their toolbars. After a confirmed pick outside
 * demo mode, a non-cancelable progress dialog stays up until a scene-loading-complete broadcast
 * arrives or 10 seconds pass. Rename and delete send socket API requests when connected and also
 * change the local provider row; in demo mode only the local row changes. The ids must be set
 * before the view is created, because onViewCreated passes them to the children and starts the
 * loader.
 */
package com.telvilix.fragments.scenes;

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
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneDetailFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor>, Toolbar.OnMenuItemClickListener {

    /**
     * Both picker launches use this one request code, so onActivityResult handles trigger and
     * action picks the same way.
     */
    private static final int PICKER_REQUEST_CODE = 1001;

    /**
     * Set through setDeviceId or restored from saved state; used as a selection argument and as an
     * API argument.
     */
    protected String mDeviceId;
    protected int mSceneId;
    /**
     * True when the action_ids JSON array has at least one element; it controls whether
     * perform_now is visible.
     */
    private boolean mHasActions;
    /**
     * Last known scene name; rename compares against it and delete sends it with the request.
     */
    private String mSceneName;
    /**
     * The dialog currently shown, or null; every dismissal path sets it back to null so later null
     * checks stay accurate.
     */
    private ProgressDialog mProgress;
    /**
     * Set in onDestroyView when a dialog was up and read in onViewCreated; the receiver clears it
     * so a completion that arrives while no view exists is not followed by a fresh dialog.
     */
    private boolean mRestoreProgress;
    /**
     * Timeout fallback, posted for 10 seconds when the dialog shows; the dismiss listener removes
     * it, so an earlier dismissal cancels it.
     */
    private Runnable mDismissRunner = new Runnable() {
        @Override
        public void run() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };

    /**
     * Listens for the scene-loading-complete broadcast; registered in onViewCreated and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            mRestoreProgress = false;
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In demo mode a pick shows no progress dialog.
        if (!App.sDemoMode) {
            // Only a confirmed pick starts the wait; a cancelled picker returns without a dialog.
            if (requestCode == PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                showProgress(); 
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids are restored only when their keys are present; otherwise values set by the setters
        // stay.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("scene_id")) {
                mSceneId = savedInstanceState.getInt("scene_id");
            }
        }
        // Keeps this instance, with its fields, across configuration changes, so onCreate's
        // restore matters only when the fragment is recreated from scratch.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_detail, container, false);
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the current activity; onViewCreated shows it again if still waiting.
        mRestoreProgress = mProgress != null;
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dismisses any dialog still open when the fragment is destroyed for good.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the single row matching both device and scene; the scene id is passed as a
        // string selection argument.
        return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
                new String[] { "scene_name", "action_ids" },
                "device_id_fkey = ? AND _id = ?",
                new String[]{mDeviceId, String.valueOf(mSceneId) },
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty or closed cursor leaves the title and menu unchanged.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            mSceneName = cursor.getString(cursor.getColumnIndex("scene_name"));
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mSceneName);
            String actionIds = cursor.getString(cursor.getColumnIndex("action_ids"));
            // A null or empty value is read as an empty array, so mHasActions becomes false; for
            // example "[3,7]" has length 2 and makes it true.
            if (TextUtils.isEmpty(actionIds)) {
                actionIds = "[]";
            }
            try {
                JSONArray array = new JSONArray(actionIds);
                mHasActions = array.length() > 0;
            } catch (JSONException e) { e.printStackTrace(); }
            // Makes onPrepareOptionsMenu run again with the new mHasActions.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scene_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // perform_now stays hidden until the loader reports at least one action.
        menu.findItem(R.id.perform_now).setVisible(mHasActions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.perform_now) {
            if (App.sDemoMode) {
                Toast.makeText(getActivity(), R.string.toast_not_available_in_demo, Toast.LENGTH_LONG).show();
            } else {
                // The execute request is sent only over a live socket; otherwise the user gets a
                // toast.
                if (SharedWebSocket.isConnected()) {
                    Api.requestHelixLocalSceneExecuteNow(mDeviceId, mSceneId);
                } else {
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        } else if (itemId == R.id.rename_scene) {
            showRenameDialog();
            return true;
        } else if (itemId == R.id.delete_scene) {
            showDeleteConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the fragment is recreated.
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both toolbars route their item clicks to onMenuItemClick on this fragment.
        final Toolbar triggersToolbar = view.findViewById(R.id.toolbar_triggers);
        triggersToolbar.inflateMenu(R.menu.add_trigger_menu);
        triggersToolbar.setOnMenuItemClickListener(this);

        final Toolbar actionsToolbar = view.findViewById(R.id.toolbar_actions);
        actionsToolbar.inflateMenu(R.menu.add_action_menu);
        actionsToolbar.setOnMenuItemClickListener(this);

        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragments come from the layout and are found by id; the casts assume these ids
        // hold these types.
        SceneTriggersFragment triggersFragment  = (SceneTriggersFragment)fragmentManager.findFragmentById(R.id.scene_triggers);
        triggersFragment.setDeviceId(mDeviceId);
        triggersFragment.mSceneId = mSceneId;

        SceneActionsFragment actionsFragment = (SceneActionsFragment)fragmentManager.findFragmentById(R.id.scene_actions);
        actionsFragment.setDeviceId(mDeviceId);
        actionsFragment.mSceneId = mSceneId;

        // Loader id 0; initLoader reuses an existing loader, so recreating the view does not start
        // a new query.
        getLoaderManager().initLoader(0, null, this);
        IntentFilter filter = new IntentFilter("com.telvilix.SCENE_LOADING_COMPLETE");
        mBroadcastMan.registerReceiver(mReceiver, filter);
        // Shows the dialog again after onDestroyView dismissed it, unless the broadcast arrived in
        // between; because dismissal removed the old timeout, a fresh 10-second timer starts.
        if (mRestoreProgress) {
            mRestoreProgress = false;
            showProgress();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();

        // Both items open the same picker with the device id, the scene id and picker_type set to
        // "triggers" or "actions"; the result returns to onActivityResult under
        // PICKER_REQUEST_CODE.
        if (itemId == R.id.add_trigger) {
            final Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("device_id", mDeviceId);
            intent.putExtra("scene_id", mSceneId);
            intent.putExtra("picker_type", "triggers");
            startActivityForResult(intent, PICKER_REQUEST_CODE);
            return true;
        } else if (itemId == R.id.add_action) {
            final Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("device_id", mDeviceId);
            intent.putExtra("scene_id", mSceneId);
            intent.putExtra("picker_type", "actions");
            startActivityForResult(intent, PICKER_REQUEST_CODE);
            return true;
        }
        // Returning false leaves unknown items to other handlers.
        return false;
    }

    /**
     * Socket state changes need no reaction here.
     */
    @Override
    protected void onSocketConnected() {
    }

    @Override
    protected void onSocketDisconnected() {
    }

    /**
     * Must be called before onViewCreated, which copies the id into the child fragments and the
     * loader query.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setSceneId(int sceneId) {
        mSceneId = sceneId;
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_scene_title);
        builder.setMessage(R.string.dialog_delete_scene_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Demo mode removes only the local row.
                if (App.sDemoMode) {
                    getActivity().getContentResolver().delete(HelixScenesTable.CONTENT_URI,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{mDeviceId, String.valueOf(mSceneId)});
                } else {
                    // When connected, sends the delete request with the scene name and then
                    // removes the local row; otherwise the user gets a toast.
                    if (SharedWebSocket.isConnected()) {
                        Api.requestHelixLocalSceneDelete(mDeviceId, mSceneId, mSceneName);
                        getActivity().getContentResolver().delete(HelixScenesTable.CONTENT_URI,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{mDeviceId, String.valueOf(mSceneId)});
                    } else {
                        Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                    }
                }
                // Every branch, including the not-connected one, ends the activity with RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        builder.show();
    }

    private void showProgress() {
        // Dismisses any previous dialog so that only one is shown and referenced.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        mProgress = new ProgressDialog(getActivity());
        // Not cancelable, so only the broadcast, the timeout or a lifecycle method closes it.
        mProgress.setCancelable(false);
        mProgress.setTitle(R.string.dialog_updating_scenes_title);
        mProgress.setMessage(getString(R.string.dialog_updating_scenes_msg));
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal path cancels the pending timeout.
                App.sHandler.removeCallbacks(mDismissRunner);
            }
        });
        mProgress.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The 10-second timer starts when the dialog is actually shown.
                App.sHandler.postDelayed(mDismissRunner, 10000L);
            }
        });
        mProgress.show();
    }

    private void showRenameDialog() {
        // Inflated with no parent because the dialog hosts the view.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scene_input, null);
        final TextInputEditText edit = view.findViewById(R.id.text_input_box);
        // Prefills the box with the current name when one is known.
        if (!TextUtils.isEmpty(mSceneName)) {
            edit.setText(mSceneName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.dialog_rename_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newText = edit.getText().toString();
                // Whitespace-only input is rejected: "   " trims to an empty string.
                if (!TextUtils.isEmpty(newText) && !TextUtils.isEmpty(newText.trim())) {
                    final String trimmed = newText.trim();
                    // The check runs before stripping, so " Kitchen " against "Kitchen" does
                    // nothing, while "Kitchen%" passes and is then saved as "Kitchen".
                    if (TextUtils.isEmpty(mSceneName) || !trimmed.equals(mSceneName)) {
                        // Strips ' " < > ^ and %. For example, "Bob's <Scene>" becomes "Bobs
                        // Scene". Input made only of these characters, such as "%%", is
                        // ignored.
                        final String escaped = trimmed.replace("'", "")
                                .replace("\"", "").replace("<", "")
                                .replace(">", "").replace("^", "").replace("%", "");
                        if (TextUtils.isEmpty(escaped.trim())) {
                            return;
                        }
                        // Demo mode updates only the provider row and the title.
                        if (App.sDemoMode) {
                            final ContentValues values = new ContentValues();
                            values.put("scene_name", escaped);
                            // The row is addressed by appending the scene id to the content URI
                            // rather than by a selection.
                            getActivity().getContentResolver().update(
                                    Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSceneId)), values, null, null);
                            mSceneName = escaped;
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mSceneName);
                        } else {
                            if (SharedWebSocket.isConnected()) {
                                // The rename is sent and then mirrored locally, so the title and
                                // the provider row change without waiting for the server.
                                Api.requestHelixLocalSceneRename(mDeviceId, mSceneId, escaped);
                                final ContentValues values = new ContentValues();
                                values.put("scene_name", escaped);
                                //The scene name needs adjusting locally
                                getActivity().getContentResolver().update(
                                        Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSceneId)), values, null, null);
                                mSceneName = escaped;
                                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mSceneName);
                                // After 250 ms, asks for the device's scenes with mSceneId passed
                                // as both range arguments.
                                App.sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Api.requestHelixLocalScenes(mDeviceId, mSceneId, mSceneId);
                                    }
                                }, 250L);
                            } else {
                                // Without a connection nothing is renamed.
                                Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
        builder.show();
    }

}
