/*
 * Lists the systems (devices) in a cursor with a switch showing whether one user has access to
 * each, found by looking for a matching DeviceUsersTable record per row. When that user is the
 * parent account read at construction, every row is shown as granted and locked. Otherwise
 * toggling in demo mode inserts or deletes local records directly; in live mode it calls the grant
 * or revoke API on a background thread and updates local records and Helix users only after the
 * server answers. Failures post a rebind and a toast to the main handler. Helix rows with access
 * also get a link that opens UserOptionsActivity.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SecurityPanelType;
import com.telvilix.network.api.handlers.Rest;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;

import java.util.UUID;

/**
 * Adapter to bind system access levels to list items in a RecyclerView.
 */
public class SystemsAccessCursorAdapter extends CursorRecyclerViewAdapter<SystemAccessViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Defaults to a random UUID so that, when no user row is found, it can never equal mUserId and
     * the switches stay usable.
     */
    private String mParentId;

    private ContentResolver mResolver;

    private String mUserId;

    private Spanned mUserOptions;

    private String mGranted;
    private String mDenied;



    public SystemsAccessCursorAdapter(Context context, String userId) {
        setHasStableIds(true);
        mParentId = UUID.randomUUID().toString(); // Random ID to prevent disabling of toggle
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUserId = userId;
        mResolver = context.getContentResolver();

        mGranted = context.getString(R.string.granted);
        mDenied = context.getString(R.string.denied);

        // The link text is built once; the empty href does nothing, and clicks are handled by the
        // listener set in checkHelix.
        mUserOptions = Html.fromHtml("<a href=''><b>" + context.getString(R.string.user_options) + "</b></a>");

        // Looks up the user's parent id synchronously while the adapter is constructed.
        Cursor cursor = mResolver.query(
                UsersTable.CONTENT_URI,
                new String[]{ "parent_id" },
                "api_id = ?",
                new String[]{ userId },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mParentId = cursor.getString(cursor.getColumnIndex("parent_id"));
            }
            cursor.close();
        }
    }

    @Override
    public void onBindViewHolder(final SystemAccessViewHolder holder, Cursor cursor) {
        // The auto_cfg value decides the panel type.
        int auto = cursor.getInt(cursor.getColumnIndex("auto_cfg"));
        // Only Helix rows get the user-options link.
        boolean helix = SecurityPanelType.getTypeFromAutoCfg(auto) == SecurityPanelType.HELIX;


        holder.mName.setText(cursor.getString(cursor.getColumnIndex("device_name")));
        // Clear state a recycled holder may carry: the name's click listener and a user-options
        // link shown for an earlier row.
        holder.mName.setOnClickListener(null);
        holder.mMac.setText(cursor.getString(cursor.getColumnIndex("mac")));
        holder.mOptions.setVisibility(View.GONE);

        // Listener is removed before the checked state is reset, otherwise resetting a recycled
        // holder would trigger a grant or revoke.
        holder.mAccess.setOnCheckedChangeListener(null);
        holder.mAccess.setChecked(false);
        holder.mDeviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        // Reset so a record id from a previously bound row is never used to revoke access on this
        // one.
        holder.mApiId = null;
        if (mUserId.equals(mParentId)) { // Parent always has access
            holder.mAccess.setChecked(true);
            holder.mAccess.setEnabled(false);
            holder.mAccess.setText(mGranted);
            checkHelix(holder, helix);
        } else {
            holder.mAccess.setEnabled(true);
            // Queried on every bind; any existing record for this device and user counts as
            // access.
            Cursor deviceUsers = mResolver.query(
                    DeviceUsersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND user_id_fkey = ?",
                    new String[]{ holder.mDeviceId, mUserId },
                    null);
            if (deviceUsers != null) {
                holder.mAccess.setChecked(deviceUsers.getCount() > 0); // If a record exists, access is allowed
                if (deviceUsers.moveToFirst()) {
                    // The first matching record's id is kept on the holder for revoking.
                    holder.mApiId = deviceUsers.getString(deviceUsers.getColumnIndex("_id"));
                }
                deviceUsers.close();
            }
            if (holder.mAccess.isChecked()) {
                holder.mAccess.setText(mGranted);
                checkHelix(holder, helix);
            } else {
                holder.mAccess.setText(mDenied);
            }
            holder.mAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    if (App.sDemoMode) {
                        if (isChecked) {
                            ContentValues values = new ContentValues();
                            values.put("_id", UUID.randomUUID().toString());
                            values.put("device_id_fkey", holder.mDeviceId);
                            values.put("user_id_fkey", mUserId);
                            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                            // After the record is inserted, Demo.createHelixUsers regenerates demo
                            // Helix users from the resolver.
                            Demo.createHelixUsers(mResolver);
                        } else {
                            mResolver.delete(
                                    DeviceUsersTable.CONTENT_URI,
                                    "_id = ?",
                                    new String[]{ holder.mApiId });
                            // Removes every Helix user row for this user, not only those tied to
                            // this device.
                            mResolver.delete(
                                    HelixUsersTable.CONTENT_URI,
                                    "api_user_id = ?",
                                    new String[]{ mUserId });
                        }
                        // Rebinding re-queries access, so the label, mApiId and options link
                        // follow the rows just written.
                        notifyDataSetChanged();
                    } else {
                        if (App.isConnected(mContext)) {
                            // Values are copied into finals before the thread starts because the
                            // holder may be rebound to another row while the request runs.
                            final String accessToken = Persistence.getAccessToken(mContext);
                            final String deviceId = holder.mDeviceId;
                            final String apiId = holder.mApiId;
                            if (isChecked) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The returned record id is empty on failure; on success
                                        // it becomes the local record's _id so later revokes can
                                        // use it.
                                        String deviceUserId = Api.grantUserAccess(
                                                accessToken, deviceId, mUserId);
                                        if (TextUtils.isEmpty(deviceUserId)) {
                                            // UI work must run on the main thread; rebinding from
                                            // unchanged data flips the switch back to denied.
                                            App.sHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyDataSetChanged();
                                                    Toast.makeText(
                                                            mContext,
                                                            R.string.toast_could_not_grant_access,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("_id", deviceUserId);
                                            values.put("device_id_fkey", deviceId);
                                            values.put("user_id_fkey", mUserId);
                                            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                                            // After a successful grant, the device's Helix users
                                            // are fetched and stored through
                                            // Rest.handleHelixUsers.
                                            String helixUsers = Api.getHelixUsers(accessToken, deviceId);
                                            Rest.handleHelixUsers(mResolver, accessToken, deviceId,
                                                    helixUsers, true);
                                        }
                                    }
                                }.start();
                            } else {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Revoking uses the record ID captured when toggled, or the
                                        // stored one if none was known; the
                                        // local record is deleted only after the server accepts.
                                        String recordId = apiId;
                                        if (recordId == null) {
                                            Cursor records = mResolver.query(
                                                    DeviceUsersTable.CONTENT_URI,
                                                    new String[]{ "_id" },
                                                    "device_id_fkey = ? AND user_id_fkey = ?",
                                                    new String[]{ deviceId, mUserId },
                                                    null);
                                            if (records != null) {
                                                if (records.moveToFirst()) {
                                                    // Column 0 is the only projected column, "_id".
                                                    recordId = records.getString(0);
                                                }
                                                records.close();
                                            }
                                        }
                                        if (Api.removeUserAccess(accessToken, recordId)) {
                                            mResolver.delete(DeviceUsersTable.CONTENT_URI,
                                                    "_id = ?",
                                                    new String[]{ recordId });
                                            String helixUsers = Api.getHelixUsers(accessToken, deviceId);
                                            Rest.handleHelixUsers(mResolver, accessToken, deviceId,
                                                    helixUsers, true);
                                        } else {
                                            App.sHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Rebinding from the still-present record puts the
                                                    // switch back to granted.
                                                    notifyDataSetChanged();
                                                    Toast.makeText(
                                                            mContext,
                                                            R.string.toast_could_not_deny_access,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }.start();
                            }
                        } else {
                            // With no connection no request is made and only a toast is shown.
                            Toast.makeText(mContext, R.string.not_connected_to_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public SystemAccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_system_access, parent, false);
        return new SystemAccessViewHolder(view);
    }

    /**
     * Called only for rows where access is granted; makes the user-options link visible and wires
     * it, leaving non-Helix rows hidden from the reset in bind.
     */
    private void checkHelix(final SystemAccessViewHolder holder, boolean helix) {
        if (helix) {
            holder.mOptions.setVisibility(View.VISIBLE);
            holder.mOptions.setText(mUserOptions);
            holder.mOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, UserOptionsActivity.class);
                    intent.putExtra("deviceId", holder.mDeviceId);
                    intent.putExtra("userId", mUserId);
                    // The parent id may be the random placeholder when no user row was found at
                    // construction.
                    intent.putExtra("parentId", mParentId);
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
