/*
 * Shows one sub-user in a ManageUserFragment and offers a delete action. A loader reads the
 * signed-in user's api_id into mParentId. The delete item is enabled only when that id is known
 * and differs from the shown user's id. In demo mode a confirmed delete removes the local row
 * directly. Otherwise DeleteUserTask calls the API and removes the local row only if the call
 * succeeds. mDeleteTask is non-null only while a delete runs.
 */
package com.telvilix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.ManageUserFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

public class ManageUserActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private String mUsername;
	private String mUserId;
	/**
	 * api_id of the App.sUsername row, set in onLoadFinished; null when no row is found.
	 */
	private String mParentId;
	private DeleteUserTask mDeleteTask;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		setSupportActionBar(findViewById(R.id.toolbar));

		final FragmentManager manager = getSupportFragmentManager();
		ManageUserFragment fragment = (ManageUserFragment) manager.findFragmentById(R.id.content_detail);
		final Intent intent = getIntent();
		// The intent's userId is read first; saved state, when present, overrides it.
		mUserId = intent.getStringExtra("userId");

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("userId")) {
				mUsername = savedInstanceState.getString("username");
			}
			if (savedInstanceState.containsKey("userId")) {
				mUserId = savedInstanceState.getString("userId");
			}
		}

		// Intent extras fill in only what saved state left empty.
		if (TextUtils.isEmpty(mUsername)) {
			mUsername = intent.getStringExtra("username");
		}

		if (TextUtils.isEmpty(mUserId)) {
			mUserId = intent.getStringExtra("userId");
		}

		// Only a newly created fragment gets the ids; a fragment restored by the FragmentManager
		// keeps the state it already had.
		if (fragment == null) {
			fragment = new ManageUserFragment();
			fragment.setHasOptionsMenu(true);
			fragment.setUsername(mUsername);
			fragment.setUserId(mUserId);

			manager.beginTransaction().replace(R.id.content_detail, fragment, "user_detail").commitAllowingStateLoss();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, UsersTable.CONTENT_URI, new String[]{"api_id"},
				"user = ?", new String[]{App.sUsername}, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.subuser_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		if (mDeleteTask != null) {
			mDeleteTask.cancel(true);
			mDeleteTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data != null && !data.isClosed() && data.moveToFirst()) {
			int index = data.getColumnIndex("api_id");
			mParentId = data.getString(index);
		} else {
			mParentId = null;
		}
		// Rebuilds the menu so onPrepareOptionsMenu works out again whether delete is enabled.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_user) {
			showDeleteConfirmDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem delete = menu.findItem(R.id.delete_user);
		// Blocks deleting the signed-in account itself. For example, with mParentId "A" and
		// mUserId "A" the item is disabled; with mUserId "B" it is enabled.
		boolean enable = !TextUtils.isEmpty(mParentId) && !mUserId.equals(mParentId);
		delete.setEnabled(enable);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("username", mUsername);
		savedInstanceState.putString("userId", mUserId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarting the loader on every start re-queries, so the parent id follows the current
		// App.sUsername.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_delete_user_confirm_title);
		builder.setMessage(R.string.dialog_delete_user_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_user_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Demo mode deletes only the local row, with no network call.
				if (App.sDemoMode) {
					ManageUserActivity.this.getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{mUserId});
				} else if (App.isConnected(ManageUserActivity.this)) {
					// The null check ignores repeat confirmations while a delete is already
					// running.
					if (mDeleteTask == null) {
						mDeleteTask = new DeleteUserTask();
						mDeleteTask.execute();
					}
				} else {
					Toast.makeText(ManageUserActivity.this, R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.show();
	}

	private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			final String token = Persistence.getAccessToken(ManageUserActivity.this);
			// The result comes straight from Api.deleteUser, using the stored access token.
			return Api.deleteUser(token, mUserId);
		}

		@Override
		protected void onCancelled(Boolean aBoolean) {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			mDeleteTask = null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Reuses onCancelled to close the dialog and clear mDeleteTask before acting on the
			// result.
			onCancelled(aBoolean);
			if (aBoolean) {
				// delete from database
				ManageUserActivity.this.getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{mUserId});
			} else {
				Toast.makeText(ManageUserActivity.this, R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is indeterminate and cannot be cancelled; onCancelled or
			// onDestroy dismisses it.
			mProgress = ProgressDialog.show(ManageUserActivity.this, getString(R.string.dialog_deleting_user), getString(R.string.prog_dialog_sign_in_msg), true, false);
		}
	}
}
