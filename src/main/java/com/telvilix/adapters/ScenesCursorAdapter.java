/*
 * Binds scene rows from a cursor into list items that show the scene name, an on/off switch and a
 * summary of how many triggers and actions the scene has. Flipping the switch writes the requested
 * state into the scenes content provider. In demo mode the actual state is also written after a
 * delay; otherwise a modify request goes through Api and a refresh of that scene is scheduled
 * shortly after. Whether switches are enabled depends on the socket connection and the flag set by
 * setOnline, read only at bind time, so a change shows once rows are bound again.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter to bind scene data to list items in a RecyclerView.
 */
public class ScenesCursorAdapter extends CursorRecyclerViewAdapter<SceneViewHolder> {

    private Context mContext;
    private Resources mResources;

    /**
     * State labels are resolved once here so each bind only swaps strings on the switch.
     */
    private String mActive;
    private String mInactive;
    private String mActivating;
    private String mDeactivating;

    private LayoutInflater mInflater;

    private OnItemClickListener mListener;
    private OnItemLongClickListener mLongListener;

    /**
     * Starts false, so every switch is disabled until setOnline(true) is called and rows are
     * rebound.
     */
    private boolean mOnline;



    public ScenesCursorAdapter(final Context context,
                               OnItemClickListener listener,
                               OnItemLongClickListener longListener) {
        // Stable IDs rely on getItemId below reading the "_id" column.
        setHasStableIds(true);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;

        mActive = context.getString(R.string.zone_active);
        mActivating = context.getString(R.string.activating);
        mDeactivating = context.getString(R.string.deactivating);
        mInactive = context.getString(R.string.inactive);

        mResources = context.getResources();
    }

    /**
     * Moves the shared cursor to the position and returns its "_id", or -1 when there is no cursor
     * or the position cannot be reached.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor == null) {
            return -1L;
        }
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1L;
    }

    @Override
    public void onBindViewHolder(final SceneViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id_fkey"));
        final String deviceId = holder.mDeviceId;
        holder.mName.setText(cursor.getString(cursor.getColumnIndex("scene_name")));
        boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
        int desiredActive = cursor.getInt(cursor.getColumnIndex("desired_active"));
        // A desired_active of -1 means no pending request; 0 or 1 overrides the stored state, e.g.
        // active 0 with desired 1 is shown as active until the server confirms.
        if (desiredActive > -1 && (desiredActive == 1) ^ active) {
            active = desiredActive == 1;
        }

        final int sceneId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.mSceneId = sceneId;
        holder.mSceneName = cursor.getString(cursor.getColumnIndex("scene_name"));
        String triggers = cursor.getString(cursor.getColumnIndex("trigger_ids"));
        String actions = cursor.getString(cursor.getColumnIndex("action_ids"));
        // Null or empty id lists become "[]" so parsing yields a count of 0 instead of failing.
        if (TextUtils.isEmpty(triggers)) triggers = "[]";
        if (TextUtils.isEmpty(actions)) actions = "[]";

        if (active) {
            holder.mState.setText(mActive);
        } else {
            holder.mState.setText(mInactive);
        }

        int triggerCount = 0, actionCount = 0;
        // If either array fails to parse, both counts stay 0, because they are assigned only after
        // both arrays are built.
        try {
            holder.mTriggers = new JSONArray(triggers);
            holder.mActions = new JSONArray(actions);
            triggerCount = holder.mTriggers.length();
            actionCount = holder.mActions.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String triggerString = mResources.getQuantityString(R.plurals.triggers, triggerCount, triggerCount);
        String actionString = mResources.getQuantityString(R.plurals.actions, actionCount, actionCount);

        String detail = mContext.getString(R.string.scene_summary, triggerString, actionString);
        holder.mDetail.setText(detail);

        // Detach the old listener first so setChecked on a recycled holder does not fire the
        // previous row's toggle logic.
        holder.mState.setOnCheckedChangeListener(null);
        holder.mState.setChecked(active);
        // Enabled only when the shared socket is connected and the adapter has been marked online.
        holder.mState.setEnabled(SharedWebSocket.isConnected() && mOnline);
        holder.mState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    holder.mState.setText(mActivating);
                } else {
                    holder.mState.setText(mDeactivating);
                }
                final ContentValues values = new ContentValues();
                values.put("desired_active", isChecked);
                final ContentResolver resolver = mContext.getContentResolver();
                // Demo mode fakes the device: after 2500 ms both desired and actual state are
                // written, using the device and scene captured at bind time.
                if (App.sDemoMode) {
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            values.put("active", isChecked);
                            resolver.update(
                                    HelixScenesTable.CONTENT_URI,
                                    values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[]{ deviceId, String.valueOf(sceneId) });
                        }
                    }, 2500);
                } else {
                    values.put("desired_active", isChecked);
                    // Live mode records the requested state under the "no_notice" path and uses
                    // the holder's current fields, then sends the change with the name and parsed
                    // arrays from the last bind.
                    resolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                            values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{ holder.mDeviceId, String.valueOf(holder.mSceneId) });

                    Api.requestHelixLocalSceneModify(holder.mDeviceId, holder.mSceneId, isChecked,
                            holder.mSceneName, holder.mTriggers, holder.mActions);
                    // Refresh the scene list
                    App.sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 250 ms later, requests the scene list for this device with the bound
                            // scene id passed as both range arguments.
                            Api.requestHelixLocalScenes(deviceId, sceneId, sceneId);
                        }
                    }, 250L);
                }
            }
        });

        // A scene missing triggers or actions cannot stay on: if shown active, performClick
        // toggles the switch off and runs the listener above to request deactivation, then the
        // switch is locked.
        if (triggerCount == 0 || actionCount == 0) {
            if (active) {
                holder.mState.performClick();
            }
            holder.mState.setEnabled(false);
        }
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_scene, parent, false);
        // The holder receives both click listeners, so item clicks are handled outside this
        // adapter.
        return new SceneViewHolder(view, mListener, mLongListener);
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }
}
