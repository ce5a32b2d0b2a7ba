/*
 * Lists the user's non-suspended devices with their user associations, and on pull-to-refresh
 * syncs them from a remote JSON API into the content provider. Two loaders read device rows and
 * device-user rows; the writes made by RefreshTask show up when both loaders restart at the task's
 * end. The task runs on a background thread. It walks paged device lists and, for each device,
 * paged association lists, reporting progress through a non-cancelable dialog. The fragment is
 * retained, so one task outlives activity recreation: onViewCreated shows its dialog again and
 * onDestroy cancels it.
 */
package com.telvilix.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.SystemsAccessCursorAdapter;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LocationsTable;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SecurityPanelType;
import com.telvilix.util.Persistence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemAccessListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "SystemAccessList";
    private static final int DEVICES_LOADER = 0;
    private static final int DEVICE_USERS_LOADER = 1;

    // Details saved to instance state.
    protected String mUserId;

    /**
     * Non-null only while a refresh runs; onRefresh starts no second task while it is set, and
     * onCancelled clears it after both a normal end and a cancel.
     */
    private RefreshTask mRefreshTask;

    @Override
    protected void createAdapter() {
        // mUserId must be set before the adapter is created, since the adapter receives it here.
        mAdapter = new SystemsAccessCursorAdapter(getActivity(), mUserId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore fragment state.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("userId")) {
                mUserId = savedInstanceState.getString("userId");
            }
        }

        // Retaining the instance keeps mRefreshTask, and the thread behind it, attached to this
        // object when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 builds the devices loader; any other id loads every device-user row without a
        // filter.
        if (id == DEVICES_LOADER) {
            // The A. and B. qualifiers must match the table aliases in the query the provider runs
            // for this URI.
            return new CursorLoader(
                    getActivity(),
                    DevicesTable.CONTENT_URI,           // uri
                    null,                               // projection
                    "A.suspended = 0 AND B.user_fkey = ?",   // selection
                    new String[] {
                            App.sUsername
                    },   // selection args
                    "device_name");                     // sort order
        }
        else {
            return new CursorLoader(
                    getActivity(),
                    DeviceUsersTable.CONTENT_URI,       // uri
                    null,                               // projection
                    null,                               // selection
                    null,                               // selection args
                    null);                              // sort order
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onDestroy() {
        if (mRefreshTask != null) {
            // cancel(true) also interrupts the thread; the loops check isCancelled between items,
            // and onCancelled then runs on the main thread.
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog must not outlive the view's activity. onViewCreated shows it again
        // on the next one while the refresh runs.
        if (mRefreshTask != null) {
            mRefreshTask.mProgress.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == DEVICES_LOADER) {
            ((SystemsAccessCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            // The empty text is chosen after the swap, so it reflects the cursor just delivered:
            // zero rows shows no_systems.
            if (mAdapter.getItemCount() == 0) {
                setEmptyText(getString(R.string.no_systems));
            }
            else {
                setEmptyText(null);
            }
        }
        else {
            // Redraw the list with the new associations.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the devices cursor is held by the adapter; the device-users cursor is never kept,
        // so it needs no release.
        if (loader.getId() == DEVICES_LOADER) {
            ((SystemsAccessCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once because progress is shown in the dialog instead.
        setRefreshing(false);

        if (App.isConnected(getActivity())) {
            // A swipe while a refresh is already running is ignored.
            if (mRefreshTask == null) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting rather than initializing makes every return to the screen query again,
        // picking up provider changes and the current App.sUsername.
        getLoaderManager().restartLoader(DEVICES_LOADER, null, this);
        getLoaderManager().restartLoader(DEVICE_USERS_LOADER, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSwipeEnabled(true);
        // The list stays hidden until the devices loader delivers.
        setListShown(false);
        if (mRefreshTask != null) {
            // onDestroyView dismissed the old dialog; calling onPreExecute directly shows a new
            // one on the current activity and replaces mProgress.
            mRefreshTask.onPreExecute();
        }
    }

    /**
     * The user to be managed.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    private final class RefreshTask extends AsyncTask<Void, String, Void> {

        /**
         * Replaced on each onPreExecute call, dismissed in onDestroyView, and cleared in
         * onCancelled.
         */
        private ProgressDialog mProgress;

        @Override
        protected Void doInBackground(Void... params) {
            // The token is read once and used for every page and association request in this run.
            String token = Persistence.getAccessToken(getActivity());
            ContentResolver cr = getActivity().getContentResolver();

            // Get the devices.
            publishProgress(getString(R.string.getting_devices));
            // Starts the page recursion, which returns after the last page, on cancel, or on a
            // parse error.
            handleDevices(cr, token, Api.getDevices(token), true);

            return null;
        }

        // Mark all registered devices suspended, then update the list, then the next page.
        private void handleDevices(ContentResolver cr, String token, String json, boolean firstPage) {
            // With an empty response nothing is suspended, so the existing devices stay listed.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            try {
                JSONObject root = new JSONObject(json);
                JSONArray data = root.optJSONArray("data");
                // An empty first page also returns before the suspend step, so old rows stay; an
                // empty later page ends the paging.
                if (data == null || data.length() == 0) {
                    return;
                }

                // Get the prime location ID, if any.
                final String mustBePrime = "user_fkey = ? AND prime = 1";
                Cursor cursor = cr.query(
                        LocationsTable.CONTENT_URI,
                        new String[] {
                                "_id"
                        },
                        mustBePrime,
                        new String[] {
                                App.sUsername
                        },
                        null);
                // Stays 0 when the user has no prime location; new device-name rows then get
                // location 0.
                int primeId = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        primeId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                }

                ContentValues cv = new ContentValues();
                // Every device is marked suspended and every association is deleted before the
                // loop of the first page. Devices missing from the response stay suspended and
                // drop out of DEVICES_LOADER. A cancel mid-loop leaves the remaining devices
                // suspended until the next refresh.
                if (firstPage) {
                    cv.put("suspended", true);
                    cr.update(DevicesTable.CONTENT_URI, cv, null, null);
                    cr.delete(DeviceUsersTable.CONTENT_URI, null, null);
                }

                // isCancelled is checked before each device; the single & evaluates both sides but
                // gives the same result as &&.
                for (int i=0; i < data.length() & !isCancelled(); ++i) {
                    JSONObject device = data.optJSONObject(i);
                    if (device == null) {
                        continue;
                    }

                    JSONObject attributes = device.optJSONObject("attributes");
                    if (attributes == null) {
                        continue;
                    }

                    String deviceId = device.optString("id");
                    // autoCfg defaults to 10 when absent, and a programId of 32 replaces it with
                    // 270 before the panel type lookup.
                    int autoCfg = attributes.optInt("autoCfg", 10);
                    int program = attributes.optInt("programId", 0);
                    if (program == 32) {
                        autoCfg = 270;
                    }

                    // Skip unsupported panel types.
                    SecurityPanelType type = SecurityPanelType.getTypeFromAutoCfg(autoCfg);
                    // A device whose autoCfg gives no panel type is skipped and, after the
                    // first-page suspend, stays suspended.
                    if (type == null) {
                        continue;
                    }

                    // Mark existing devices unsuspended, or insert a new device.
                    cv.clear();
                    cv.put("suspended", false);
                    cv.put("auto_cfg", autoCfg);
                    cv.put("online", attributes.optBoolean("onlineStatus"));
                    cv.put("mac", attributes.optString("mac"));
                    // Zero updated rows means the device is new, so the same values plus device_id
                    // are inserted.
                    int updateCount = cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), cv, null, null);
                    if (updateCount == 0) {
                        cv.put("device_id", deviceId);
                        cr.insert(DevicesTable.CONTENT_URI, cv);
                    }

                    // Insert or update the system name.
                    cv.clear();
                    cv.put("device_name", attributes.optString("friendlyName"));
                    // Name rows are kept per user and device; an existing row keeps its location,
                    // and only a new row gets the prime location.
                    updateCount = cr.update(
                            DeviceNamesTable.CONTENT_URI,
                            cv,
                            "user_fkey = ? AND device_id_fkey = ?",
                            new String[] {
                                App.sUsername, deviceId
                            });
                    if (updateCount == 0) {
                        cv.put("device_id_fkey", deviceId);
                        cv.put("location_id_fkey", primeId);
                        cv.put("user_fkey", App.sUsername);
                        cr.insert(DeviceNamesTable.CONTENT_URI, cv);
                    }

                    // Get the users for this device.
                    handleAssociations(cr, token, Api.getDeviceUsers(token, deviceId));
                }
                // Recursing with firstPage false means the suspend and delete run once per
                // refresh; each further page adds one level of recursion.
                String next = nextLink(root);
                if (next != null) {
                    // The next link is a path that is appended to a fixed host.
                    handleDevices(cr, token, Api.handleNextLink(token, "https://api.vendor.example" + next), false);
                }
            }
            catch (JSONException e) {
                // A parse error ends this page and any later pages; rows already written stay.
                e.printStackTrace();
            }
        }

        private void handleAssociations(ContentResolver cr, String token, String json) {
            if (TextUtils.isEmpty(json)) {
                return;
            }

            try {
                JSONObject root = new JSONObject(json);
                JSONArray data = root.optJSONArray("data");
                // Unlike handleDevices, an empty data array still falls through to the next-link
                // check.
                if (data == null) {
                    return;
                }

                for (int i=0; i < data.length() & !isCancelled(); ++i) {
                    JSONObject association = data.optJSONObject(i);
                    if (association == null) {
                        continue;
                    }

                    JSONObject attributes = association.optJSONObject("attributes");
                    if (attributes == null) {
                        continue;
                    }

                    ContentValues cv = new ContentValues();
                    // The row key comes from the remote association id.
                    cv.put("_id", association.optString("id"));
                    cv.put("device_id_fkey", attributes.optString("deviceId"));
                    cv.put("user_id_fkey", attributes.optString("userId"));

                    // Insert failures are ignored.
                    try {
                        cr.insert(DeviceUsersTable.CONTENT_URI, cv);
                    }
                    catch (Exception e) { }
                }
                String next = nextLink(root);
                if (next != null) {
                    // Association pages are fetched from a different host than device pages.
                    handleAssociations(cr, token, Api.handleNextLink(token, "https://api.panelcloud.example" + next));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The links.next path of a page, or null on the last page.
         */
        private String nextLink(JSONObject root) {
            JSONObject links = root.optJSONObject("links");
            // optString returns an empty string for a missing key, so a missing or empty next both
            // give null.
            return links == null || TextUtils.isEmpty(links.optString("next")) ? null : links.optString("next");
        }

        @Override
        protected void onCancelled(Void result) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            // Clearing the task lets the next onRefresh start a new one. The loaders restart so
            // the list shows what was written, unless the screen was left and the fragment is
            // detached.
            mRefreshTask = null;

            // Refresh the list data from the content provider.
            if (isAdded()) {
                getLoaderManager().restartLoader(DEVICES_LOADER, null, SystemAccessListFragment.this);
                getLoaderManager().restartLoader(DEVICE_USERS_LOADER, null, SystemAccessListFragment.this);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A normal finish shares the cancel cleanup: dismiss the dialog, clear the task,
            // restart the loaders.
            onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot close the dialog mid-sync; it binds to the
            // current activity, which is why it is shown again after recreation.
            mProgress = ProgressDialog.show(
                    getActivity(),
                    getString(R.string.querying_account),
                    getString(R.string.prog_dialog_sign_in_msg),
                    true,           // indeterminate
                    false);         // cancelable
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread after publishProgress and shows the latest status line in
            // whichever dialog is current.
            mProgress.setMessage(values[0]);
        }
    }
}
