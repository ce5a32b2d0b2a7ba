/*
 * Lists the users whose parent_id is the signed-in user's api_id, reading them from the local
 * users table, and syncs that table from the remote API. Two cursor loaders are chained. Loader 0
 * finds the signed-in username's api_id and stores it in mParentId, and onLoadFinished then
 * restarts loader 1, which lists rows with that parent_id and updated = 1. Pull-to-refresh runs
 * RefreshTask, which pages through the account's users, writes their rows with address and phone
 * details, and then restarts loader 0. A long press offers a delete, done through DeleteUserTask,
 * or locally in demo mode.
 */
package com.telvilix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.content.UsersTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnItemClickListener, OnItemLongClickListener,
        PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "SubusersFragment";

    /**
     * Non-null only while a delete request runs. It also serves as a guard, so a second confirm
     * tap does not start another task; the task's onCancelled sets it back to null.
     */
    private DeleteUserTask mDeleteTask;

    private String mEmptyText;

    /**
     * api_id of the signed-in user's row, set by loader 0. It stays null until that load finds a
     * row. It is the parent_id filter of loader 1 and keeps the delete item off for that user's
     * own row.
     */
    private String mParentId;

    /**
     * Progress dialog shared by both tasks. Each task's onCancelled dismisses it and sets it to
     * null.
     */
    private ProgressDialog mProgress;

    private RefreshTask mRefreshTask;

    /**
     * api_id of the row last long-pressed, read later by the confirm dialog and by DeleteUserTask.
     */
    private String mSelectedUserId;

    @Override
    protected void createAdapter() {
        // The fragment itself is passed as both the click and the long-click listener for the
        // rows.
        mAdapter = new UsersCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_user) {
            startActivity(new Intent(getActivity(), AddUserActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the task fields and mParentId survive activity recreation, letting a
        // running task keep reporting to this instance.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 selects only api_id for the signed-in username. Any other id builds the child
        // list, sorted by user_type descending, then by last name and first name.
        if (id == 0) {
            return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, new String[]{"api_id"}, "user = ?",
                    new String[]{App.sUsername}, null);
        } else {
            return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null, "parent_id = ? AND updated = 1", new String[]{mParentId},
                    "user_type DESC, last_name, first_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users, container, false);
    }

    @Override
    public void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mDeleteTask != null) {
            // Cancelling lets RefreshTask's loop stop at its next isCancelled check, so it does
            // not keep writing rows after the fragment is gone.
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog must not outlive the view's activity. onViewCreated shows it again
        // on the next one while a task runs.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The row tag is read as a String array: index 0 goes out as the username and index 1 as
        // the user id.
        String[] tag = (String[]) view.getTag();
        Intent intent = new Intent(getActivity(), ManageUserActivity.class);
        intent.putExtra("username", tag[0]);
        intent.putExtra("userId", tag[1]);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        mSelectedUserId = ((String[]) view.getTag())[1];
        PopupMenu popupMenu = new PopupMenu(getActivity(), view.findViewById(R.id.name));
        popupMenu.inflate(R.menu.subuser_menu);
        MenuItem item = popupMenu.getMenu().findItem(R.id.delete_user);
        // Delete is enabled only once the parent id is known and the row is not the parent itself.
        // For example, with mParentId "42", long-pressing the row tagged "42" leaves the item
        // disabled.
        item.setEnabled(!TextUtils.isEmpty(mParentId) && !mSelectedUserId.equals(mParentId));
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            // Only the first matching row is used. If none matches, loader 1 never starts and the
            // list stays hidden from onViewCreated.
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                mParentId = data.getString(data.getColumnIndex("api_id"));
                // restartLoader rather than initLoader, so that a changed mParentId runs a new
                // query instead of reusing the old cursor.
                getLoaderManager().restartLoader(1, null, this);
            }
        } else {
            ((UsersCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            // The empty text is chosen from the adapter's count after the swap, so it matches the
            // cursor just shown.
            if (mAdapter.getItemCount() == 0) {
                setEmptyText(mEmptyText);
            } else {
                setEmptyText(null);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 1 feeds the adapter, so only its reset has to release the cursor.
        if (loader.getId() == 1) {
            ((UsersCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.delete_user) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is turned off at once; RefreshTask reports its progress through its
        // dialog instead.
        setRefreshing(false);
        if (!App.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            return;
        }
        // A refresh already running is not restarted; a new one can start only after onCancelled
        // clears the field.
        if (mRefreshTask == null) {
            mRefreshTask = new RefreshTask();
            mRefreshTask.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Turns on the swipe gesture that leads to onRefresh.
        mSwipe.setEnabled(true);
        setListShown(false);
        view.findViewById(R.id.add_user).setOnClickListener(this);
        mEmptyText = getString(R.string.no_subusers);
        // initLoader reconnects to an existing loader after recreation rather than running the
        // query again.
        getLoaderManager().initLoader(0, null, this);
        // onPreExecute is called directly only to show the progress dialog again for a task still
        // running from the previous view. If both tasks exist, only the refresh dialog is shown.
        if (mRefreshTask != null) {
            mRefreshTask.onPreExecute();
        } else if (mDeleteTask != null) {
            mDeleteTask.onPreExecute();
        }
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_user_confirm_title);
        builder.setMessage(R.string.dialog_delete_user_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_user_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In demo mode the row is removed locally and no network request is made.
                if (App.sDemoMode) {
                    getActivity().getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{mSelectedUserId});
                } else {
                    // The connectivity check runs before a task is created, so when offline a
                    // toast appears and no task starts.
                    if (!App.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (mDeleteTask == null) {
                        mDeleteTask = new DeleteUserTask();
                        mDeleteTask.execute();
                    }
                }
            }
        });
        builder.show();
    }

    private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean from the API call decides in onPostExecute whether the local row is
            // removed.
            return Api.deleteUser(Persistence.getAccessToken(getActivity()), mSelectedUserId);
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            // Clearing the field lets a later confirm start a new delete.
            mDeleteTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reuses onCancelled as the shared cleanup, dismissing the dialog and clearing the
            // task, before acting on the result.
            onCancelled(result);
            if (result) {
                // The local row is removed only after the API reports success; on failure it stays
                // and a toast appears.
                getActivity().getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{mSelectedUserId});
            } else {
                Toast.makeText(getActivity(), R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled (the last two arguments are true
            // and false).
            mProgress = ProgressDialog.show(getActivity(), getString(R.string.dialog_deleting_user), getString(R.string.prog_dialog_sign_in_msg), true, false);
        }
    }

    private final class RefreshTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The token and resolver are fetched once and reused for every request in this sync,
            // including later pages.
            String accessToken = Persistence.getAccessToken(getActivity());
            ContentResolver contentResolver = getActivity().getContentResolver();
            publishProgress(getString(R.string.getting_user_info));
            // Starts the sync with the first page, which is the only call that marks rows stale.
            handleUsers(contentResolver, accessToken, Api.getAccountUsers(accessToken), true);
            return null;
        }

        private void handleAddress(ContentResolver contentResolver, String userId, String response) {
            JSONObject jsonObject;
            // An empty response skips the update, so the stored address columns keep their values.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("data").getJSONObject("attributes");
                ContentValues values = new ContentValues();
                String stNumber = jsonObject.optString("stNumber");
                // optString returns "" for a missing key and the text "null" for a JSON null, so
                // both are filtered out. Only real values are written; other columns keep what
                // they held.
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("street_number", stNumber);
                }
                stNumber = jsonObject.optString("address1");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("addr_line_1", stNumber);
                }
                stNumber = jsonObject.optString("address2");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("addr_line_2", stNumber);
                }
                stNumber = jsonObject.optString("city");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("city", stNumber);
                }
                stNumber = jsonObject.optString("state");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("state", stNumber);
                }
                stNumber = jsonObject.optString("zipCode");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("zip_code", stNumber);
                }
                // The address row is matched by api_id, the same id the user loop just wrote.
                contentResolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{userId});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void handlePhones(ContentResolver contentResolver, String userId, String response) {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("data").getJSONObject("attributes");
                ContentValues values = new ContentValues();
                String stNumber = jsonObject.optString("phonePriContact");
                // Uses the same filtering as the address fields: a missing or null phone leaves
                // the stored column unchanged.
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("prime_phone", stNumber);
                }
                stNumber = jsonObject.optString("phoneSecContact");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("second_phone", stNumber);
                }
                stNumber = jsonObject.optString("cellText");
                if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                    values.put("cell_phone", stNumber);
                }
                contentResolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{userId});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Syncs the users table with the account's user list, then fetches each user's address and
         * phones, then the next page of the list.
         */
        private void handleUsers(ContentResolver contentResolver, String accessToken, String response, boolean firstPage) {
            JSONObject jsonObject;
            JSONObject attributes;
            if (TextUtils.isEmpty(response)) {
                return;
            }
            try {
                jsonObject = new JSONObject(response);
                JSONArray array = jsonObject.optJSONArray("data");
                // A missing or empty data array ends paging. On the first page the table is then
                // left untouched, because rows are marked stale only after this check.
                if (array == null || array.length() == 0) {
                    return;
                }
                int i = 0;
                ContentValues values = new ContentValues();
                // The first page marks every row stale first. Rows absent from every page stay at 0
                // and are hidden by loader 1's "updated = 1" filter.
                if (firstPage) {
                    values.put("updated", 0);
                    contentResolver.update(UsersTable.CONTENT_URI, values, null, null);
                }
                // Cancellation is checked before each user, so cancel(true) stops the sync between
                // users.
                while (i < array.length() & !isCancelled()) {
                    jsonObject = array.optJSONObject(i);
                    if (jsonObject != null) {
                        attributes = jsonObject.optJSONObject("attributes");
                        if (attributes != null) {
                            // Usernames are lower-cased and trimmed before matching; for example "
                            // Alice " becomes "alice". Entries without a username are skipped.
                            String userName = attributes.optString("username", "").toLowerCase().trim();
                            if (!TextUtils.isEmpty(userName)) {
                                values = new ContentValues();
                                values.put("updated", 1);
                                String userId = jsonObject.optString("id");
                                values.put("api_id", userId);
                                // isNull is true for both a missing key and a JSON null, so such
                                // columns are left out and keep their stored values.
                                if (!attributes.isNull("nameFirst")) {
                                    values.put("first_name", attributes.optString("nameFirst"));
                                }
                                if (!attributes.isNull("nameLast")) {
                                    values.put("last_name", attributes.optString("nameLast"));
                                }
                                if (!attributes.isNull("email")) {
                                    values.put("email", attributes.optString("email"));
                                }
                                if (!attributes.isNull("lastLogin")) {
                                    values.put("last_login", attributes.optString("lastLogin"));
                                }
                                if (!attributes.isNull("parentId")) {
                                    values.put("parent_id", attributes.optString("parentId"));
                                }
                                // optInt gives 0 when uType is missing or not numeric.
                                values.put("user_type", attributes.optInt("uType"));
                                // Upsert keyed on username: update first, and insert, adding the
                                // user column, only when no row matched.
                                if (contentResolver.update(UsersTable.CONTENT_URI, values, "user = ?", new String[]{userName}) == 0) {
                                    values.put("user", userName);
                                    contentResolver.insert(UsersTable.CONTENT_URI, values);
                                }
                                // Each user costs two more sequential requests, made after that
                                // user's row exists so the updates by api_id can match it.
                                handleAddress(contentResolver, userId, Api.getUserAddress(accessToken, userId));
                                handlePhones(contentResolver, userId, Api.getUserPhones(accessToken, userId));
                            }
                        }
                    }
                    i++;
                }
                // The original response is parsed again because jsonObject was reused inside the
                // loop.
                JSONObject links = new JSONObject(response).optJSONObject("links");
                if (links != null && !TextUtils.isEmpty(links.optString("next"))) {
                    String url = "https://api.vendor.example" + links.optString("next");
                    // Each next page recurses with firstPage false, so the stale marking is not
                    // repeated. The call depth grows by one per page.
                    handleUsers(contentResolver, accessToken, Api.handleNextLink(accessToken, url), false);
                }
            } catch (JSONException e) {
                // A JSON error ends this page and any later pages. Rows already written stay, and
                // rows not reached keep updated = 0.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Void result) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mRefreshTask = null;
            // Runs after both completion and cancellation. Restarting loader 0 re-reads the parent
            // id and then the list, unless the screen was left and the fragment is detached.
            if (isAdded()) {
                getLoaderManager().restartLoader(0, null, UsersFragment.this);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Completion goes through the same cleanup and loader restart as cancellation.
            onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(getActivity(), getString(R.string.querying_account), getString(R.string.prog_dialog_sign_in_msg), true, false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Replaces the dialog text with the step message published from doInBackground.
            mProgress.setMessage(values[0]);
        }
    }
}
