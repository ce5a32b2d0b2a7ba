/*
 * Shows the user's systems in a list and lets a tap on a system move it to another of the user's
 * locations through a popup menu. Two cursor loaders fill in-memory state. The first loads the
 * user's device names, with their locations, into mSystems and mSystemLocations. The second loads
 * the user's locations into mLocations and mLocationIds. A tap records the system id and builds
 * the menu from that state; choosing an entry writes the new location id to the provider and
 * restarts the system loader, whose rows then replace the list. mAssignTo must be set in
 * onViewCreated before any menu is built, because it forms the menu titles and is also the prefix
 * parsed back on click.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ManageSystemsListAdapter;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.LocationsTable;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageSystemsFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener {

    private static final int SYSTEM_ASSIGNMENT_LOADER = 0;
    private static final int LOCATION_ASSIGNMENT_LOADER = 1;

    /**
     * In-memory maps for locations and systems.
     */
    private final HashMap<String, Long> mLocationIds = new HashMap<>();
    /**
     * Location names in cursor order, sorted by location_name. A name's index here chooses its
     * menu item id and its menu order. Duplicate names each get their own entry.
     */
    private final ArrayList<String> mLocations = new ArrayList<>();
    /**
     * System id to its current location id; buildMenu reads the selected system's entry to leave
     * its own location out of the menu.
     */
    private final HashMap<Long, Long> mSystemLocations = new HashMap<>();
    /**
     * This same list object is handed to the adapter in createAdapter, so onLoadFinished clears
     * and refills it in place instead of replacing it.
     */
    private final ArrayList<System> mSystems = new ArrayList<>();

    /**
     * Menu title prefix; onMenuItemClick strips the same value plus one space, so both sides must
     * see the same string.
     */
    private String mAssignTo;
    /**
     * Row id of the last tapped system, read by buildMenu and appended to the update URI in
     * onMenuItemClick.
     */
    private long mSelectedSystemId;

    /**
     * Build the popup menu.
     */
    @SuppressWarnings("ResourceType")
    private void buildMenu(Menu menu) {
        // Only the first ten locations get entries because there are ten menu ids; with 12
        // locations, the last two in name order are never offered.
        for (int i = 0; i < mLocations.size() && i < 10; ++i) {
            String location = mLocations.get(i);
            long locationId = mLocationIds.get(location);

            // Do not include the assigned location in the popup menu.
            if (mSystemLocations.get(mSelectedSystemId) != locationId) {
                // Maps the list index to a fixed resource id; the loop bound keeps i within 0 to
                // 9, so each pass matches one case.
                int id = 0;
                switch (i) {
                    case 0: {
                        id = R.id.location_0;
                        break;
                    }
                    case 1: {
                        id = R.id.location_1;
                        break;
                    }
                    case 2: {
                        id = R.id.location_2;
                        break;
                    }
                    case 3: {
                        id = R.id.location_3;
                        break;
                    }
                    case 4: {
                        id = R.id.location_4;
                        break;
                    }
                    case 5: {
                        id = R.id.location_5;
                        break;
                    }
                    case 6: {
                        id = R.id.location_6;
                        break;
                    }
                    case 7: {
                        id = R.id.location_7;
                        break;
                    }
                    case 8: {
                        id = R.id.location_8;
                        break;
                    }
                    case 9: {
                        id = R.id.location_9;
                        break;
                    }
                }
                // Title is the prefix, a space, then the location name, for example "Move to
                // Kitchen" if the prefix were "Move to"; onMenuItemClick parses exactly this
                // format back.
                menu.add(R.id.locations_group, id, i, mAssignTo + " " + location);
            }
        }
    }

    @Override
    protected void createAdapter() {
        // The adapter gets this fragment as its click target, which is how taps reach onItemClick.
        mAdapter = new ManageSystemsListAdapter(getActivity(), mSystems, this);
    }

    // Create the cursor loaders.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 builds the device-names loader; any other id builds the locations loader. Both
        // filter on App.sUsername as it is when the loader is created.
        if (id == SYSTEM_ASSIGNMENT_LOADER) {
            // The A. and C. qualifiers must match the table aliases in the query the provider runs
            // for this URI.
            return new CursorLoader(
                    getActivity(),
                    DeviceNamesTable.CONTENT_URI,
                    null,
                    "C.user = ?",
                    new String[] {
                            App.sUsername
                    },
                    "A.device_name");
        }
        else {
            // Sorted by name, and this order becomes both the menu order and the ten-entry cutoff
            // in buildMenu.
            return new CursorLoader(
                    getActivity(),
                    LocationsTable.CONTENT_URI,
                    null,
                    "user_fkey = ?",
                    new String[] {
                            App.sUsername
                    },
                    "location_name");
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The update URI is built from this id, so the adapter must report the system's _id as the
        // row id.
        mSelectedSystemId = id;
        // The popup is anchored to the tapped row's system name view.
        PopupMenu popup = new PopupMenu(getActivity(), view.findViewById(R.id.system_name));
        // The menu is rebuilt on every tap from the current maps, so it reflects the latest loads;
        // if the locations loader has not delivered yet, the menu is empty.
        buildMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(ManageSystemsFragment.this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == SYSTEM_ASSIGNMENT_LOADER) {
            // Both collections are cleared before the refill, so a reload replaces the data
            // instead of appending; a null or empty cursor leaves an empty list.
            mSystemLocations.clear();
            mSystems.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        long location_id = cursor.getLong(cursor.getColumnIndex("location_id_fkey"));
                        mSystemLocations.put(id, location_id);

                        String location = cursor.getString(cursor.getColumnIndex("location_name"));
                        // A prime value of 1 means true; any other value means false.
                        boolean isPrime = cursor.getInt(cursor.getColumnIndex("prime")) == 1 ? true : false;
                        String deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
                        System system = new System(id, location, isPrime, deviceName);
                        mSystems.add(system);
                    } while (cursor.moveToNext());
                }
            }
            // The adapter reads mSystems directly, so this notification is what redraws the list
            // after the refill.
            mAdapter.notifyDataSetChanged();
            setListShown(true);
        }
        else {
            // Location rows only feed the popup, so no adapter update is needed. Two locations
            // with the same name add two list entries, but the map keeps only the later id.
            mLocations.clear();
            mLocationIds.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String location = cursor.getString(cursor.getColumnIndex("location_name"));
                        mLocations.add(location);
                        mLocationIds.put(location, id);
                    } while (cursor.moveToNext());
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // This reverses the title format from buildMenu: it drops the prefix and the separating
        // space, and looks up the name that is left. Locations are keyed by name, so two locations
        // with the same name resolve to the id stored last.
        String title = item.getTitle().toString();
        String prefix = mAssignTo + " ";
        String location = title.startsWith(prefix) ? title.substring(prefix.length()) : null;
        Long id = location == null ? null : mLocationIds.get(location);
        if (id == null) {
            return true;
        }

        // Update the location assignment for the system.
        ContentValues cv = new ContentValues();
        cv.put("location_id_fkey", id);
        // The selected system id is appended to the URI, so the update targets that single
        // device-names row.
        Uri uri = Uri.withAppendedPath(DeviceNamesTable.CONTENT_URI, String.valueOf(mSelectedSystemId));
        getActivity().getContentResolver().update(uri, cv, null, null);

        // Refresh the system loader.
        getLoaderManager().restartLoader(SYSTEM_ASSIGNMENT_LOADER, null, this);

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after the base class has set up the view, before this class reads resources and
        // starts the loaders.
        super.onViewCreated(view, savedInstanceState);

        // Load the string resources.
        mAssignTo = getString(R.string.assign_to);

        // Load the loaders.
        getLoaderManager().initLoader(SYSTEM_ASSIGNMENT_LOADER, null, this);
        // initLoader reuses an existing loader when the view is recreated and delivers its last
        // cursor again instead of querying anew.
        getLoaderManager().initLoader(LOCATION_ASSIGNMENT_LOADER, null, this);
    }

    /**
     * Container class used to store system attributes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public final class System {

        private final long mId;
        private final boolean mIsLocationPrime;
        private final String mLocation;
        private final String mName;

        /**
         * Immutable snapshot of one device-names row, built in onLoadFinished; location holds the
         * location name, not its id. Inside this fragment the name System refers to this class and
         * hides java.lang.System.
         */
        public System(long id, String location, boolean isLocationPrime, String name) {
            mId = id;
            mIsLocationPrime = isLocationPrime;
            mLocation = location;
            mName = name;
        }

        public long getId() {
            return mId;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getName() {
            return mName;
        }

        public boolean isLocationPrime() {
            return mIsLocationPrime;
        }
    }
}
