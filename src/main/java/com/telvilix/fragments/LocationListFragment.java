/*
 * Shows the current user's locations, loaded by a CursorLoader from LocationsTable filtered on
 * App.sUsername and sorted by name into mLocations, the list the adapter displays. Each add,
 * rename, delete or primary change writes through the ContentResolver and then restarts loader 0,
 * so onLoadFinished rebuilds the list, toggles the add button and refreshes the options menu. A
 * long press stores the row's id and name in mSelectedId and mSelectedLocationName, which the
 * popup's rename and delete actions then read. mResolver is set in onViewCreated, so every handler
 * that uses it depends on the view having been created first.
 */
package com.telvilix.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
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
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.ManageSystemsActivity;
import com.telvilix.adapters.LocationsListAdapter;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.LocationsTable;

import java.util.ArrayList;

public class LocationListFragment extends CustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {

	/**
	 * One row as read in onLoadFinished; isPrimary is true only when the prime column equals 1.
	 */
	public final class Location {

		private final long mId;
		private final boolean mIsPrimary;
		private final String mName;

		public Location(long id, String name, boolean isPrimary) {
			mId = id;
			mName = name;
			mIsPrimary = isPrimary;
		}

		public long getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public boolean isPrimary() {
			return mIsPrimary;
		}
	}

	private FloatingActionButton mAddButton;
	/**
	 * The same list instance is handed to the adapter in createAdapter, so onLoadFinished clears
	 * and refills it in place; assigning a new list here would leave the adapter showing the old
	 * one.
	 */
	private ArrayList<Location> mLocations;
	private ContentResolver mResolver;
	/**
	 * Id of the row last long-pressed, used later by the popup and rename dialog.
	 */
	private long mSelectedId;
	private String mSelectedLocationName;

	public LocationListFragment() {
		mLocations = new ArrayList<Location>();
	}

	@Override
	protected void createAdapter() {
		mAdapter = new LocationsListAdapter(getActivity(), mLocations, this,
				this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_location) {
			showAddLocationDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Loader id 0 is the one every change restarts to reload this query.
		return new CursorLoader(getActivity(), LocationsTable.CONTENT_URI,
				null, "user_fkey = ?", new String[] { App.sUsername },
				"location_name");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.locations_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_locations, container, false);
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		// old
		final ContentValues cvOld = new ContentValues();
		// All of this user's rows are cleared first and then only the tapped row is set, so
		// afterwards exactly one row is primary; reversing the two updates would clear the new one
		// too.
		cvOld.put("prime", false);
		mResolver.update(LocationsTable.CONTENT_URI, cvOld, "user_fkey = ?",
				new String[] { App.sUsername });
		// new
		cvOld.put("prime", true);
		final Uri uri = Uri.withAppendedPath(LocationsTable.CONTENT_URI,
				Long.toString(id));
		mResolver.update(uri, cvOld, null, null);
		// position indexes mLocations, which matches the adapter rows because both come from the
		// same list.
		MainActivity.sCurrentLocationName = mLocations.get(position).getName();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onItemLongClick(View view, final int position, long id) {
		mSelectedId = id;

		final View anchor = view.findViewById(R.id.location);
		final PopupMenu popup = new PopupMenu(getActivity(), anchor);
		popup.inflate(R.menu.location_popup_menu);

		final Menu menu = popup.getMenu();

		// hide delete option for the current or primary location
		Cursor cursor = mResolver.query(LocationsTable.CONTENT_URI, null,
				"_id = ? AND (location_name = ? OR prime = 1)",
				new String[] { String.valueOf(id), MainActivity.sCurrentLocationName }, null);
		// Any matching row means the pressed id is either the current location by name or the
		// primary one, so delete is hidden for it.
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				MenuItem item = menu.findItem(R.id.delete_location);
				item.setVisible(false);
			}

			cursor.close();
		}

		// get name of selected location
		mSelectedLocationName = null;
		cursor = mResolver.query(
				Uri.withAppendedPath(LocationsTable.CONTENT_URI,
						String.valueOf(id)),
				new String[] { "location_name" }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mSelectedLocationName = cursor.getString(cursor
						.getColumnIndex("location_name"));
			}

			cursor.close();
		}

		popup.setOnMenuItemClickListener(this);
		popup.show();

		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mLocations.clear();

		if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
			// Exactly 10 rows hides the add button: with 9 rows it shows, with 10 it is hidden.
			if (cursor.getCount() == 10) {
				mAddButton.setVisibility(View.GONE);
			} else {
				mAddButton.setVisibility(View.VISIBLE);
			}

			if (cursor.moveToFirst()) {
				do {
					// id
					final long id = cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID));
					// name
					final String name = cursor.getString(cursor
							.getColumnIndex("location_name"));
					// is prime enabled/disabled
					final int prime = cursor.getInt(cursor
							.getColumnIndex("prime"));
					final boolean isPrime = prime == 1;

					mLocations.add(new Location(id, name, isPrime));

				} while (cursor.moveToNext());
			}
		} else {
			mAddButton.setVisibility(View.VISIBLE);
			// update text view
			setEmptyText("No locations to show");
		}

		mAdapter.notifyDataSetChanged();
		// Makes onPrepareOptionsMenu run again, where the new adapter count decides whether manage
		// systems is shown.
		getActivity().invalidateOptionsMenu();
		// The first call here swaps the progress view for the list, since mListShown is still
		// false until then.
		setListShown(true);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.rename_location) {
			showRenameLocationDialog();
		} else if (id == R.id.delete_location) {
			// Stays 0 when no primary row is found, and the check below then skips the delete
			// entirely.
			long primeId = 0;
			Cursor cursor = mResolver.query(LocationsTable.CONTENT_URI,
					new String[] { BaseColumns._ID }, "user_fkey = ? AND prime = 1",
					new String[] { App.sUsername },
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					primeId = cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID));
				}
				cursor.close();
			}
			if (primeId > 0) {
				// must update device names list with new reference before
				// deleting old one
				final ContentValues cv = new ContentValues();
				cv.put("location_id_fkey", primeId);
				mResolver.update(
						DeviceNamesTable.CONTENT_URI,
						cv,
						"location_id_fkey = ?",
						new String[] { String.valueOf(mSelectedId) });
				// now delete the location
				try {
					// A failing delete is only logged; the loader is still restarted, so the list
					// reflects whatever the provider now holds.
					mResolver.delete(
							Uri.withAppendedPath(LocationsTable.CONTENT_URI,
									String.valueOf(mSelectedId)), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				getLoaderManager().restartLoader(0, null, this);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.manage_systems) {
			Intent intent = new Intent(getActivity(),
					ManageSystemsActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem system = menu.findItem(R.id.manage_systems);
		// Manage systems appears only with three or more locations; with 2 it is hidden.
		if (mAdapter.getItemCount() > 2) {
			system.setVisible(true);
		} else {
			system.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mListShown is still false here, so this returns without change and the layout's initial
		// state stands until loading finishes.
		setListShown(false);

		mAddButton = view
				.findViewById(R.id.add_location);
		mAddButton.setOnClickListener(this);

		// Must be set before initLoader and before any click, since the handlers query and update
		// through it.
		mResolver = getActivity().getContentResolver();

		getLoaderManager().initLoader(0, null, this);
	}

	private void showAddLocationDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_location_input, null);

		final EditText input = view
				.findViewById(R.id.text_input_box);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle(R.string.dialog_add_location_title);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = input.getText().toString();

						// The trimmed check rejects whitespace-only input; text such as "  Home "
						// is saved as "Home", and no prime value is given for the new row.
						if (!TextUtils.isEmpty(name)
								&& !TextUtils.isEmpty(name.trim())) {
							final String saveName = name.trim();

							ContentValues cv = new ContentValues();
							cv.put("user_fkey", App.sUsername);
							cv.put("location_name", saveName);

							mResolver.insert(LocationsTable.CONTENT_URI, cv);

							getLoaderManager().restartLoader(0, null,
									LocationListFragment.this);
						}
					}
				});
		builder.show();
	}

	private void showRenameLocationDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_location_input, null);

		final EditText input = view
				.findViewById(R.id.text_input_box);
		// With no name found for the long-pressed row, the box starts empty.
		if (!TextUtils.isEmpty(mSelectedLocationName))
			input.setText(mSelectedLocationName);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle(R.string.dialog_rename_location_title);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = input.getText().toString();

						if (!TextUtils.isEmpty(name)
								&& !TextUtils.isEmpty(name.trim())) {
							final String saveName = name.trim();

							// try not to update if we do not need to
							if (!TextUtils.isEmpty(mSelectedLocationName)
									&& saveName
											.equals(mSelectedLocationName)) {
								return;
							}

							final ContentValues cv = new ContentValues();
							cv.put("location_name", saveName);
							final Uri uri = Uri.withAppendedPath(
									LocationsTable.CONTENT_URI,
									String.valueOf(mSelectedId));
							final int result = mResolver.update(uri, cv, null,
									null);
							// The current location name follows the rename only when the renamed
							// row was current: renaming "Home" to "House" while the current one is
							// "Home" sets it to "House".
							if (result > 0
									&& !TextUtils
											.isEmpty(mSelectedLocationName)
									&& MainActivity.sCurrentLocationName
											.equals(mSelectedLocationName)) {
								MainActivity.sCurrentLocationName = saveName;
							}

							getLoaderManager().restartLoader(0, null,
									LocationListFragment.this);
						}
					}
				});
		builder.show();
	}
}
