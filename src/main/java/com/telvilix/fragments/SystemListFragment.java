/*
 * Lists the current user's non-suspended devices at the currently selected location, using a
 * CursorLoader on the devices content URI sorted by device name. onResume restarts the loader on
 * every resume, so the query reads the static username and location name as they are at that
 * moment. onLoadFinished gives the cursor to the adapter and, when exactly one row comes back,
 * opens it at once as if it had been tapped. Tapping a row replaces the main frame with a
 * MainFragment for that row id, and adds the change to the back stack only when there are other
 * systems to go back to.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;

public class SystemListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    @Override
    protected void createAdapter() {
        mAdapter = new SystemsCursorAdapter(getActivity(), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mAdapter and the other member fields when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection names aliases D, C and A, so the provider behind DevicesTable must build a
        // query that defines them. The two arguments are read from static fields when the loader
        // is created, so a new location takes effect only through restartLoader.
        return new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, null,
                "D.user = ? AND C.location_name = ? AND A.suspended = 0",
                new String[]{ App.sUsername, MainActivity.sCurrentLocationName },
                "device_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        FragmentManager fm = getFragmentManager();
        MainFragment mainFragment = new MainFragment();
        mainFragment.setRowId(id);
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.main_frame, mainFragment, "main");

        // With one system, onLoadFinished opens it automatically. Leaving it off the back stack
        // means Back does not return to a one-item list that would redirect straight away again.
        if (mAdapter.getItemCount() == 1) {
            ft.commitAllowingStateLoss();
        } else {
            ft.addToBackStack("main").commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SystemsCursorAdapter) mAdapter).swapCursor(data);
        setListShown(true);

        if (mAdapter.getItemCount() == 0) {
            setEmptyText(getString(R.string.no_systems));
        } else if (mAdapter.getItemCount() == 1) {
            // The view argument is null because onItemClick never reads it; the row id comes from
            // the adapter's first item.
            onItemClick(null, 0, mAdapter.getItemId(0));
        } else {
            setEmptyText(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SystemsCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(MainActivity.sCurrentLocationName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().invalidateOptionsMenu();
        MainActivity activity = (MainActivity) getActivity();
        activity.getTabs().setVisibility(View.GONE);
        activity.setShowTabItems(false);
        // The list stays hidden until onLoadFinished calls setListShown(true).
        setListShown(false);
    }
}
