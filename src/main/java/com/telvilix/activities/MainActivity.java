/*
 * Runs the main signed-in screen: a navigation drawer with a location picker, a toolbar titled
 * with the current location, and a main frame that shows either one system's MainFragment or a
 * SystemListFragment. Three cursor loaders drive it: loader 0 reads the user's prime location and
 * decides whether to sync, ask the user to connect or present the layout; loader 1 fills the
 * drawer's location list; loader 2 reads the dealer logo path. SyncTask copies users, dealer
 * branding and devices from the Api into the content provider, and presentLayout runs once it
 * succeeds. State shared across these paths lives in the static sCurrentLocationName and
 * sLocations and in mSynced, which is saved and restored with the instance state.
 */
package com.telvilix.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.DeviceNamesTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LocationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.MainFragment;
import com.telvilix.fragments.SystemListFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.network.SharedHttpClient;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SecurityPanelType;
import com.telvilix.network.api.handlers.Rest;
import com.telvilix.services.FcmRegistrationService;
import com.telvilix.services.RefreshTokenIntentService;
import com.telvilix.services.SocketService;
import com.telvilix.util.Demo;
import com.telvilix.util.HelixUser;
import com.telvilix.util.Persistence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Receives drawer item selections, the header's location toggle click, and the results of the
 * three cursor loaders, which are told apart by ids 0, 1 and 2.
 */
public class MainActivity extends BaseActivity
                          implements NavigationView.OnNavigationItemSelectedListener,
                                     View.OnClickListener,
                                     LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code passed to the Play Services error dialog that onResume shows.
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 101;

    /**
     * True once SyncTask has completed for this sign-in, or in demo mode; it is saved under
     * "synced" so a recreated activity does not sync again, and logout clears it.
     */
    private boolean mSynced;
    /**
     * Non-null while a sync runs; onLoadFinished checks it so a second delivery of loader 0 does
     * not start a parallel sync, and the task nulls it in its onCancelled.
     */
    private SyncTask mSyncTask;
    /**
     * Name of the selected location, held statically and read by presentLayout's device query and
     * the toolbar title; an empty value makes loader 0 create a default location.
     */
    public static String sCurrentLocationName;
    /**
     * Dealer id copied from SyncTask after a sync; loader 2 appends it to the branding URI to read
     * the logo.
     */
    private String mDealerId;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * leaves the activity.
     */
    private long mBackPressedTime;
    private Toast mPressBackToast;
    private ProgressDialog mProgress;
    /**
     * Set during a sync: true by default and kept true when the first page of devices holds
     * exactly one device; onPostExecute then hides the header's location selector.
     */
    private boolean mHideLocations;
    /**
     * Whether the tab-page items show in the drawer; true only when setShowTabItems gets true and
     * the show_ha resource is also true.
     */
    private boolean mShowTabItems;

    /**
     * Names of the user's locations other than the current one, filled from loader 1 and read by
     * buildLocations, which shows at most the first ten.
     */
    private static final ArrayList<String> sLocations = new ArrayList<>();

    private DrawerLayout mDrawer;
    private LinearLayout mLocationWrapper;
    private ImageView mLocationToggleImage;
    private TextView mCurrentLocation;
    private ImageView mBrandingLogo;
    private NavigationView mNavigationView;
    /**
     * True while the drawer shows the location list in place of the main navigation groups; the
     * header toggles it and it is saved with the instance state.
     */
    private boolean mShowLocations;
    private TabLayout mTabs;

    /**
     * Shows the cancel button if the sync takes too long
     */
    private Runnable mCancelRunner = new Runnable() {
        public void run() {
            // The post may fire after the dialog was dismissed, so the button is revealed only on
            // a dialog that is still showing; onProgressUpdate and onCancelled remove pending
            // posts.
            if (mProgress != null && mProgress.isShowing()) {
                Button cancel = mProgress.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Switches the drawer between two modes: with mShowLocations set only the location groups
     * show; otherwise the main group shows, the tab group also needs mShowTabItems, account and
     * scenes also need the show_manage_users resource, and cameras needs a non-empty
     * camera_package string. Example: mShowLocations false, mShowTabItems true, show_manage_users
     * true shows main, tabs, account and scenes and hides both location groups.
     */
    private void adjustNavMenu() {

        Menu menu = mNavigationView.getMenu();

        menu.setGroupVisible(R.id.my_locations, mShowLocations);
        menu.setGroupVisible(R.id.locations_group, mShowLocations);
        menu.setGroupVisible(R.id.tabs_group, !mShowLocations && mShowTabItems);
        menu.setGroupVisible(R.id.main_group, !mShowLocations);
        boolean showAccount = getResources().getBoolean(R.bool.show_manage_users);
        menu.findItem(R.id.nav_account).setVisible(showAccount && !mShowLocations);
        menu.findItem(R.id.scenes).setVisible(showAccount && !mShowLocations && mShowTabItems);

        String packageName = getString(R.string.camera_package);

        menu.findItem(R.id.nav_cameras).setVisible(!TextUtils.isEmpty(packageName) && !mShowLocations);
    }

    /**
     * Rebuilds the location part of the drawer from sLocations, then reapplies group visibility
     * through adjustNavMenu.
     */
    private void buildLocations() {

        Menu menu = mNavigationView.getMenu();
        Resources resources = getResources();

        // Ids location_0 to location_9 are looked up by name so the old entries can be removed
        // before the new list is added; these same ten ids are what onNavigationItemSelected
        // matches as location picks.
        for (int i = 0; i < 10; i++) {
            int id = resources.getIdentifier("id/location_" + i, "id", getPackageName());
            menu.removeItem(id);
        }

        // The add and manage items are removed and added again so they sort after the location
        // names.
        menu.removeItem(R.id.add_location);
        menu.removeItem(R.id.manage_locations);

        int i;
        // Each item's order is its list position; entries past the tenth get no item because only
        // ten ids exist.
        for (i = 0; i < sLocations.size() && i < 10; i++) {
            int id = resources.getIdentifier("id/location_" + i, "id", getPackageName());
            menu.add(R.id.my_locations, id, i, sLocations.get(i));
        }

        // Here i equals the number of locations added, so add sorts right after them and manage
        // follows. Example: three locations take orders 0 to 2, add gets 3 and manage gets 4.
        menu.add(R.id.locations_group, R.id.add_location, i, getString(R.string.add_location))
                .setIcon(R.drawable.ic_plus_black_24dp);
        i++;
        menu.add(R.id.locations_group, R.id.manage_locations, i, getString(R.string.manage_locations))
                .setIcon(R.drawable.ic_settings_grey600_24dp);

        adjustNavMenu();
    }

    public TabLayout getTabs() {
        return mTabs;
    }

    /**
     * Back press order: close the open drawer; else let MainFragment consume it; else pop the
     * whole back stack to the main view; else require a second press within two seconds to leave.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            /* Allow MainFragment to intercept */
            Fragment frag = fm.findFragmentById(R.id.main_frame);
            if (frag instanceof MainFragment) {
                if (((MainFragment) frag).onBackPressed()) {
                    return;
                }
            }
            // Every entry is popped, not just one, so a single press returns to the location's
            // main view; the title is reset to the location name afterwards.
            if (fm.getBackStackEntryCount() > 0) {
                while (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate();
                }
                getSupportActionBar().setTitle(sCurrentLocationName);
            } else {
                long now = System.currentTimeMillis();
                // Example: a press at t=0 shows the toast and records 0; a press at t=1500 exits;
                // a press at t=2500 would instead show the toast again and record 2500.
                if (now - mBackPressedTime > 2000) {
                    mPressBackToast.show();
                    mBackPressedTime = now;
                } else {
                    // On the exiting press the pending toast is withdrawn and the static Helix
                    // user is replaced with a fresh instance before the activity finishes, since a
                    // static field outlives this activity.
                    mPressBackToast.cancel();
                    /* Reset the static Helix user */
                    HelixPanelFragment.sHelixUser = new HelixUser();

                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Clicking the header's location row flips between the location list and the main
            // menu; the arrow points up while locations are shown.
            case R.id.location_wrapper:
                mShowLocations = !mShowLocations;
                if (mShowLocations) {
                    mLocationToggleImage.setImageResource(R.drawable.ic_menu_up_grey600_24dp);
                } else {
                    mLocationToggleImage.setImageResource(R.drawable.ic_menu_down_grey600_24dp);
                }
                adjustNavMenu();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onConfigurationChanged only runs for changes the activity handles itself, so the tab
        // strip is asked to lay out again for the new size.
        mTabs.requestLayout();
    }

    /**
     * Builds the toolbar, drawer and header views and restores saved state, then either broadcasts
     * that login is needed when no username is known or starts loaders 0 and 2, whose callbacks
     * continue startup in onLoadFinished.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTabs = findViewById(R.id.main_tabs);

        // mIsLarge comes from BaseActivity; on large screens the tabs share the full width instead
        // of scrolling.
        if (mIsLarge) {
            mTabs.setTabMode(TabLayout.MODE_FIXED);
            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                /* Hide the locations submenu */
                if (mShowLocations) {
                    // performClick goes through onClick, which flips mShowLocations back to false
                    // and resets the arrow, so the drawer reopens on the main menu.
                    mLocationWrapper.performClick();
                }

                // mForceLogout comes from BaseActivity; finishing waits until the drawer has
                // closed.
                if (mForceLogout) {
                    finish();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Restarting rather than initializing loader 1 forces a new query each time the
                // drawer opens, so a location added in the meantime appears.
                super.onDrawerOpened(drawerView);
                /* Always get fresh locations */
                getSupportLoaderManager().restartLoader(1, null, MainActivity.this);
            }
        };

        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        // The toast is created once and kept so the exiting back press can cancel the same
        // instance.
        mPressBackToast = Toast.makeText(this, R.string.main_press_back_again, Toast.LENGTH_LONG);

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The header holds the location toggle row, the current location label and the branding
        // logo that UpdateBrandingImage fills.
        View header = mNavigationView.getHeaderView(0);

        mLocationWrapper = header.findViewById(R.id.location_wrapper);
        mLocationWrapper.setOnClickListener(this);
        mLocationToggleImage = header.findViewById(R.id.location_toggle);
        mCurrentLocation = header.findViewById(R.id.current_location);
        mBrandingLogo = header.findViewById(R.id.imageView);

        // Restores the fields that onSaveInstanceState writes; each key is checked, so a bundle
        // without it leaves the field at its default.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("synced")) {
                mSynced = savedInstanceState.getBoolean("synced");
            }
            if (savedInstanceState.containsKey("location")) {
                sCurrentLocationName = savedInstanceState.getString("location");
            }
            if (savedInstanceState.containsKey("dealer_id")) {
                mDealerId = savedInstanceState.getString("dealer_id");
            }
            if (savedInstanceState.containsKey("show_locations")) {
                mShowLocations = savedInstanceState.getBoolean("show_locations");
            }
            if (savedInstanceState.containsKey("hide_locations")) {
                mHideLocations = savedInstanceState.getBoolean("hide_locations");
            }
        }

        // Without a username no per-user query can run, so a login-needed broadcast goes out and
        // no loader starts.
        if (TextUtils.isEmpty(App.sUsername)) {
            /* No username found */
            mBroadcastMan.sendBroadcast(new Intent("com.telvilix.ACTION_LOGIN_NEEDED"));
        } else {
            Crashlytics.setUserName(Persistence.getUsername(this));
            // Demo mode marks the activity as synced, so loader 0 goes straight to presentLayout
            // without a network sync.
            if (App.sDemoMode) {
                /* Skip sync in demo mode */
                mSynced = true;
            }
            // Loader 0 starts the location and sync decision; loader 2 reads the logo for
            // mDealerId, which after a restore holds the saved id. initLoader reuses a loader that
            // survived recreation.
            getSupportLoaderManager().initLoader(0, null, this);
            getSupportLoaderManager().initLoader(2, null, this);
        }

        if (App.sDemoMode) {
            Demo.start(this);
        }
    }

    /**
     * Loader 0 selects the user's prime location, loader 1 all of the user's locations sorted by
     * name, and any other id the logo_url column of the branding row addressed by mDealerId.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == 0) {
            return new CursorLoader(this, LocationsTable.CONTENT_URI,
                    null, "user_fkey = ? AND prime = 1",
                    new String[]{App.sUsername},
                    "location_name");
        } else if (id == 1) {
            return new CursorLoader(this, LocationsTable.CONTENT_URI,
                    null, "user_fkey = ?",
                    new String[]{App.sUsername},
                    "location_name");
        } else {
            return new CursorLoader(this,
                    Uri.withAppendedPath(BrandingTable.CONTENT_URI, mDealerId),
                    new String[] { "logo_url" },
                    null, null, null);
        }
    }

    /**
     * Dismisses the progress dialog so its window is not leaked, and cancels both tasks so their
     * results are not applied to this screen; the socket service runs only while this activity
     * exists.
     */
    @Override
    protected void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        if (mSyncTask != null) {
            mSyncTask.cancel(true);
        }

        if (mUpdateBrandingTask != null) {
            mUpdateBrandingTask.cancel(true);
        }

        stopService(new Intent(this, SocketService.class));

        if (App.sDemoMode) {
            Demo.destroy();
        }

        super.onDestroy();
    }

    /**
     * Loader 0 picks the location and decides what to show, loader 1 rebuilds the drawer's
     * location list, and loader 2 starts the logo download.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        if (loaderId == 0) {
            // Only the first prime row is used; an empty cursor keeps whatever static name was
            // already set.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                sCurrentLocationName = cursor.getString(cursor.getColumnIndex("location_name"));
            }

            // When no named prime location exists, one with the default name is inserted and
            // adopted, so presentLayout's device query has a location to match.
            if (TextUtils.isEmpty(sCurrentLocationName)) {
                /* Has to exist, so create first entry */
                ContentValues values = new ContentValues();
                values.put("prime", Boolean.TRUE);
                values.put("location_name", getString(R.string.default_location));
                values.put("user_fkey", App.sUsername);
                getContentResolver().insert(LocationsTable.CONTENT_URI, values);
                sCurrentLocationName = getString(R.string.default_location);
            }

            mCurrentLocation.setText(sCurrentLocationName);
            getSupportActionBar().setTitle(sCurrentLocationName);

            // Connected, unsynced and no task running starts SyncTask; unsynced and offline shows
            // the dialog whose retry restarts this loader; synced presents the layout. Connected
            // and unsynced with a task already running does nothing here, leaving onPostExecute to
            // present the layout.
            boolean isConnected = App.isConnected(this);
            if (isConnected && !mSynced && mSyncTask == null) {
                /*
                 * Sync has not happened - start sync async task
                 */
                mSyncTask = new SyncTask();
                mSyncTask.execute();
            } else if (!mSynced && !isConnected) {
                /*
                 * Sync has not yet occurred but we are not connected - have user fix
                 */
                showNotConnected();
            } else if (mSynced) {
                presentLayout();
            }
        } else if (loaderId == 1) {
            if (cursor != null && !cursor.isClosed()) {

                // The list is rebuilt from scratch; blank names and the current location (matched
                // ignoring case) are left out because the header already shows the current one.
                sLocations.clear();

                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("location_name"));
                        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(sCurrentLocationName)) {
                            sLocations.add(name);
                        }
                    } while (cursor.moveToNext());
                }

                buildLocations();
            }
        } else if (loaderId == 2) {
            // A logo download starts only when no UpdateBrandingImage is pending; handleBranding
            // checks the same field, so at most one download is in flight.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
                if (mUpdateBrandingTask == null) {
                    mUpdateBrandingTask = new UpdateBrandingImage();
                    mUpdateBrandingTask.execute(logoUrl);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 1 feeds the drawer; after a reset the drawer is rebuilt with just the add
        // and manage items.
        if (loader.getId() == 1) {
            /* Locations cursor was reset */
            sLocations.clear();
            buildLocations();
        }
    }

    /**
     * Every selection closes the drawer first, and returning true marks each item as handled,
     * including ones with no branch below.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        mDrawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();

        // Logout clears mSynced so the next sign-in syncs again; LoginActivity opens 500 ms later
        // through the app's shared handler.
        if (id == R.id.nav_logout) {
            mSynced = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent("com.telvilix.ACTION_LOGIN_NEEDED"));

            /* Open the login screen after a short delay */
            App.sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }, 500L);

        } else if (id == R.id.manage_locations) {
            startActivity(new Intent(this, LocationListActivity.class));
        } else if (id == R.id.security) {
            /* Check it */
            item.setChecked(true);
            // Pages 0 to 5 map to security, locks, lights, doors, thermostats and scenes;
            // updateNavCheckedState holds the same mapping in reverse, so both must change
            // together. The page change reaches the pager through the SCROLL_TO_PAGE broadcast.
            scrollToPage(0);
        } else if (id == R.id.locks) {
            item.setChecked(true);
            scrollToPage(1);
        } else if (id == R.id.lights) {
            item.setChecked(true);
            scrollToPage(2);
        } else if (id == R.id.doors) {
            item.setChecked(true);
            scrollToPage(3);
        } else if (id == R.id.thermostats) {
            item.setChecked(true);
            scrollToPage(4);
        } else if (id == R.id.scenes) {
            item.setChecked(true);
            scrollToPage(5);
        } else if (id == R.id.manage_systems) {
            startActivity(new Intent(this, ManageSystemsActivity.class));
        } else if (id == R.id.nav_account) {
            /*
             * Users of type 0x60 get the account users screen,
             * all others get their own profile.
             */

            Intent accountIntent = null;
            // The signed-in user's type picks the screen: exactly 0x60 opens AccountUsersActivity,
            // any other value opens AccountProfileActivity, and a missing row opens nothing.
            // Example: 0x20 does not equal 0x60, so that user gets the profile screen.
            Cursor cursor = getContentResolver().query(UsersTable.CONTENT_URI,
                    new String[]{"user_type"},
                    "user = ?",
                    new String[]{App.sUsername}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("user_type")) == 0x60) {
                        accountIntent = new Intent(this, AccountUsersActivity.class);
                    } else {
                        accountIntent = new Intent(this, AccountProfileActivity.class);
                    }
                }
                cursor.close();
            }
            if (accountIntent != null) {
                startActivity(accountIntent);
            }
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_cameras) {
            String packageName = getString(R.string.camera_package);

            if (TextUtils.isEmpty(packageName)) {
                /* No camera package defined for this app */
                return true;
            }

            // When the camera app is not installed, a market details page for its package opens
            // instead; if nothing handles that URI either, the exception is swallowed and nothing
            // opens.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                /* Not installed so launch market download */
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                /* Ignore */
            }
        } else if (id == R.id.add_location) {
            showAddLocationDialog();
        } else if (id == R.id.location_0 || id == R.id.location_1 || id == R.id.location_2 ||
                id == R.id.location_3 || id == R.id.location_4 || id == R.id.location_5 ||
                id == R.id.location_6 || id == R.id.location_7 || id == R.id.location_8 ||
                id == R.id.location_9) {

            // Switching location pops all stacked screens, then updates the header label, the
            // static name and the title before the fragment is rebuilt.
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
            String newLocation = item.getTitle().toString();
            mCurrentLocation.setText(newLocation);
            sCurrentLocationName = newLocation;

            getSupportActionBar().setTitle(newLocation);

            // The main fragment is removed with a synchronous commit so that presentLayout finds
            // main_frame empty and builds the fragment for the new location; it builds only when
            // the frame is empty.
            Fragment frag = fm.findFragmentById(R.id.main_frame);
            fm.beginTransaction().remove(frag).commitNowAllowingStateLoss();

            presentLayout();
        }

        return true;
    }

    /**
     * Only intents flagged from_notice act; they move the MainFragment pager to page 0 with
     * animation and do nothing while the list fragment is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!intent.getBooleanExtra("from_notice", false)) {
            return;
        }

        /* Go to the first page of the main view */
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.main_frame);
        if (frag instanceof MainFragment) {
            ((MainFragment) frag).getPager().setCurrentItem(0, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the header label from the static name, which other code can change while this
        // screen is paused.
        mCurrentLocation.setText(sCurrentLocationName);

        // The check is skipped while finishing so no dialog attaches to a closing activity; an
        // unavailable result shows the Play Services resolution dialog under
        // PLAY_SERVICES_REQUEST_CODE.
        if (!isFinishing()) {
            /* Check that Google Play Services are available */
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_REQUEST_CODE).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the keys onCreate restores; the static location name is saved too, because
        // statics do not survive a process restart.
        outState.putBoolean("synced", mSynced);
        outState.putString("location", sCurrentLocationName);
        outState.putString("dealer_id", mDealerId);
        outState.putBoolean("show_locations", mShowLocations);
        outState.putBoolean("hide_locations", mHideLocations);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The token refresh is queued on every start after a completed sync; the sync itself
        // queues one when it finishes.
        if (mSynced) {
            /* Refresh the token */
            RefreshTokenIntentService.enqueueWork(this, new Intent(this, RefreshTokenIntentService.class));
        }
    }

    /**
     * Runs the sign-in sync off the main thread: users first, which set mIsOwner and the dealer
     * id, then branding for that dealer, then devices, whose association loading reads mIsOwner,
     * so the three calls must stay in this order. Results go into the content provider through the
     * ContentResolver; only step messages reach the dialog.
     */
    private class SyncTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Set from the signed-in user's entry in handleUsers; handleDevices reads it to decide
         * whether to load device associations.
         */
        private boolean mIsOwner;
        /**
         * The task's own dealer id, hiding the activity field of the same name; onPostExecute
         * copies it across on the main thread.
         */
        private String mDealerId;

        @Override
        protected Boolean doInBackground(Void... params) {
            /*
             * Gets the access token, then the account users, the dealer branding
             * and the devices with their info.
             */
            String accessToken = Persistence.getAccessToken(MainActivity.this);

            ContentResolver resolver = getContentResolver();

            // Each publishProgress also restarts the five-second cancel timer in onProgressUpdate.
            publishProgress(getString(R.string.getting_user_info));
            String usersJson = Api.getAccountUsers(accessToken);
            handleUsers(resolver, accessToken, usersJson, true);

            // Branding is requested only when handleUsers found a dealerId on some user.
            if (!TextUtils.isEmpty(mDealerId)) {
                publishProgress(getString(R.string.getting_dealer_info));
                String brandingJson = Api.getDealerBranding(accessToken, mDealerId);
                handleBranding(resolver, brandingJson);
            }

            publishProgress(getString(R.string.getting_devices));
            String devicesJson = Api.getDevices(accessToken);
            handleDevices(resolver, accessToken, devicesJson, true);

            // FCM registration and a token refresh are queued once the account data is stored.
            FcmRegistrationService.enqueueWork(MainActivity.this,
                    new Intent(MainActivity.this, FcmRegistrationService.class));
            RefreshTokenIntentService.enqueueWork(MainActivity.this,
                    new Intent(MainActivity.this, RefreshTokenIntentService.class));

            // Keeps the task running 2.5 more seconds before it reports the login, so the dialog
            // stays up that long.
            SystemClock.sleep(2500);

            LoginEvent login = new LoginEvent();
            login.putSuccess(true);
            Answers.getInstance().logLogin(login);

            return true;
        }

        /**
         * Upserts one branding row keyed by the dealer id from the response and deletes every
         * other dealer's rows, so the table holds a single dealer; flags are true only for a
         * case-insensitive "y", and text fields are left out when empty or the text null.
         */
        private void handleBranding(ContentResolver resolver, String json) {
            if (TextUtils.isEmpty(json)) {
                /* Something wrong */
                return;
            }

            try {
                JSONObject root = new JSONObject(json);
                JSONObject data = root.optJSONObject("data");
                if (data == null) {
                    /* Something wrong */
                    return;
                }
                // The id in the branding response replaces the one taken from the users, so the
                // stored row and the activity use the id the branding API returns.
                mDealerId = data.optString("id");
                if (TextUtils.isEmpty(mDealerId)) {
                    /* Something wrong */
                    return;
                }
                /* Remove any previous dealer data - only one dealer/branding at a time */
                resolver.delete(BrandingTable.CONTENT_URI, "dealer_id != ?",
                        new String[]{mDealerId});

                JSONObject attributes = data.optJSONObject("attributes");
                ContentValues values = new ContentValues();
                String temp;

                temp = attributes.optString("contactEmail");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("contact_email", temp);
                }
                temp = attributes.optString("contactName");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("contact_name", temp);
                }
                // Example: isEnabled of "Y" or "y" stores true; "N", a missing key or null stores
                // false.
                temp = attributes.optString("isEnabled");
                values.put("enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

                temp = attributes.optString("isImageSplash");
                values.put("image_splash", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

                temp = attributes.optString("imageURL");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("image_url", temp);
                }
                temp = attributes.optString("enableKeypadLogo");
                values.put("keypad_logo_enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

                temp = attributes.optString("logoBorder");
                values.put("logo_border", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

                String logoUrl = attributes.optString("logoURL");
                if (!TextUtils.isEmpty(logoUrl) && !logoUrl.equals("null")) {
                    values.put("logo_url", logoUrl);
                }
                temp = attributes.optString("companyNameLong");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("long_name", temp);
                }
                temp = attributes.optString("centralStationPhone");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("phone", temp);
                }
                temp = attributes.optString("companyNameShort");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("short_name", temp);
                }
                temp = attributes.optString("splashBg");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("splash_bg", temp);
                }
                temp = attributes.optString("enableSplash");
                values.put("splash_enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

                temp = attributes.optString("supportURL");
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("support_url", temp);
                }
                // The row is updated through its dealer URI first; if none changed, dealer_id is
                // added and a row inserted, with rows set to 1 on success so the logo step still
                // runs.
                int rows = resolver.update(Uri.withAppendedPath(BrandingTable.CONTENT_URI, mDealerId), values, null, null);
                if (rows == 0) {
                    values.put("dealer_id", mDealerId);
                    if (resolver.insert(BrandingTable.CONTENT_URI, values) != null) {
                        rows = 1;
                    }
                }
                if (rows > 0) {
                    // Starts the logo download when a logo path was stored and no download is
                    // pending.
                    if (!TextUtils.isEmpty(logoUrl) && mUpdateBrandingTask == null) {
                        mUpdateBrandingTask = new UpdateBrandingImage();
                        mUpdateBrandingTask.execute(logoUrl);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores one page of devices and recurses for the next page; firstPage marks the call that
         * does the sweep and sets mHideLocations.
         */
        private void handleDevices(final ContentResolver resolver, final String accessToken,
                                   String json, boolean firstPage) {

            if (TextUtils.isEmpty(json)) {
                return;
            }

            JSONObject root;
            try {
                root = new JSONObject(json);
                JSONArray devices = root.optJSONArray("data");
                if (devices == null) {
                    /* No device list */
                    return;
                }

                // An empty or missing list returns before the sweep, so stored devices keep their
                // suspended state from the previous sync.
                if (devices.length() == 0) {
                    /* The user has no devices yet */
                    return;
                }

                if (firstPage) {
                    // Exactly one device on the first page hides the location selector;
                    // onPreExecute defaults it to true, so a user with no devices has it hidden
                    // too.
                    mHideLocations = devices.length() == 1;
                }

                // New device-name rows are placed at the user's prime location; with no prime
                // location the id stays 0.
                int primeLocationId = 0;
                Cursor cursor = resolver.query(LocationsTable.CONTENT_URI, new String[]{ "_id" },
                        "user_fkey = ? AND prime = 1",
                        new String[]{App.sUsername}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        primeLocationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                }

                ContentValues values = new ContentValues();
                // Mark and sweep: every stored device is suspended first, and each device in the
                // response is unsuspended below. Devices missing from the response stay suspended,
                // and presentLayout only selects rows with suspended = 0. Only the first page
                // sweeps, before the next page is fetched.
                if (firstPage) {
                    values.put("suspended", true);

                    /* Suspend all devices */
                    resolver.update(DevicesTable.CONTENT_URI, values, null, null);

                    /* Delete all old association data before loading associations for each device */
                    resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
                }

                JSONObject links = root.optJSONObject("links");
                if (links != null) {
                    // When a "next" link exists, the following page is fetched and handled by
                    // calling handleDevices again before this page's devices are processed.
                    String nextLink = links.optString("next");
                    if (!TextUtils.isEmpty(nextLink)) {
                        // Because the next page is handled before this page's loop, the last
                        // page's devices are stored first and the first page's last; all pages run
                        // after the single sweep.
                        final String url = "https://api.vendor.example" + nextLink;
                        String nextJson = Api.handleNextLink(accessToken, url);
                        handleDevices(resolver, accessToken, nextJson, false);
                    }
                }

                // The loop stops once the task is cancelled, and devices not yet reached stay
                // suspended from the sweep.
                for (int i = 0; i < devices.length() & !isCancelled(); i++) {
                    JSONObject dev = devices.optJSONObject(i);
                    if (dev == null) continue;

                    JSONObject attributes = dev.optJSONObject("attributes");
                    if (attributes == null) continue;

                    String deviceId = dev.optString("id");
                    // A missing autoCfg defaults to 10, and programId 32 forces 270 whatever
                    // autoCfg says; when getTypeFromAutoCfg returns null the device is skipped and
                    // stays suspended.
                    int autoCfgId = attributes.optInt("autoCfg", 10);
                    int progId = attributes.optInt("programId", 0);
                    if (progId == 32) {
                        autoCfgId = 270;
                    }
                    SecurityPanelType type = SecurityPanelType.getTypeFromAutoCfg(autoCfgId);
                    if (type == null) {
                        continue;
                    }

                    values.clear();
                    values.put("suspended", false);  /* Unsuspend */
                    values.put("auto_cfg", autoCfgId);
                    values.put("online", attributes.optBoolean("onlineStatus"));
                    values.put("mac", attributes.optString("mac"));

                    // The device row is updated through its id URI and inserted with device_id
                    // only when no row matched, so repeated syncs do not add duplicates.
                    int updatedRows = resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                            values, null, null);
                    if (updatedRows == 0) {
                        values.put("device_id", deviceId);
                        resolver.insert(DevicesTable.CONTENT_URI, values);
                    }
                    values.clear();
                    values.put("device_name", attributes.optString("friendlyName"));

                    // Names are kept per user and device; the location link is set only on insert,
                    // so a device already placed at another location keeps it.
                    updatedRows = resolver.update(DeviceNamesTable.CONTENT_URI, values,
                            "user_fkey = ? AND device_id_fkey = ?",
                            new String[] { App.sUsername, deviceId });
                    if (updatedRows == 0) {
                        values.put("device_id_fkey", deviceId);
                        values.put("location_id_fkey", primeLocationId);
                        values.put("user_fkey", App.sUsername);
                        resolver.insert(DeviceNamesTable.CONTENT_URI, values);
                    }
                    if (mIsOwner) {
                        /* Associations are only loaded for the owner */
                        String associations = Api.getDeviceUsers(accessToken, deviceId);
                        Rest.handleAssociations(resolver, accessToken, associations);
                    }

                    /* Helix panels also load their users */
                    if (type == SecurityPanelType.HELIX) {
                        // Helix panels cost one more API call each, fetching and storing that
                        // panel's users.
                        String users = Api.getHelixUsers(accessToken, deviceId);
                        Rest.handleHelixUsers(resolver, accessToken, deviceId, users, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores one page of account users and recurses for later pages; the first page marks
         * every stored user updated = 0, and each user in the responses is written with updated =
         * 1, so users no longer returned keep 0.
         */
        private void handleUsers(final ContentResolver resolver, final String accessToken,
                                 String json, boolean firstPage) {
            if (TextUtils.isEmpty(json)) {
                return;
            }

            JSONObject root;
            try {
                root = new JSONObject(json);

                JSONArray users = root.optJSONArray("data");
                if (users == null || users.length() == 0) {
                    /* Something is wrong if we do not at least see ourselves */
                    return;
                }

                ContentValues values = new ContentValues();
                // Only the first page marks the stored users stale, before the next page is
                // fetched.
                if (firstPage) {
                    values.put("updated", 0);

                    resolver.update(UsersTable.CONTENT_URI, values, null, null);
                }

                JSONObject links = root.optJSONObject("links");
                if (links != null) {
                    String nextLink = links.optString("next");
                    if (!TextUtils.isEmpty(nextLink)) {
                        final String url = "https://api.vendor.example" + nextLink;
                        String nextJson = Api.handleNextLink(accessToken, url);
                        handleUsers(resolver, accessToken, nextJson, false);
                    }
                }

                for (int i = 0; i < users.length() & !isCancelled(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user == null) continue;

                    JSONObject attributes = user.optJSONObject("attributes");
                    if (attributes == null) continue;

                    // The first user with a dealerId fills mDealerId; optString returns an empty
                    // string for a missing key, so later users are still checked.
                    if (TextUtils.isEmpty(mDealerId)) {
                        /* Get our dealerId for branding */
                        mDealerId = attributes.optString("dealerId");
                    }

                    // Usernames are stored lowercased and trimmed, and that same form is the key
                    // for the update below; entries that end up empty are skipped.
                    String userName = attributes.optString("username", "").toLowerCase().trim();
                    if (TextUtils.isEmpty(userName)) {
                        /* Skip entries without a username */
                        continue;
                    }

                    values.clear();

                    values.put("updated", 1);

                    String userId = user.optString("id");

                    values.put("api_id", userId);

                    // isNull is true for a missing key as well as a JSON null, so absent fields
                    // leave the stored column unchanged on update.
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
                    int uType = attributes.optInt("uType");
                    values.put("user_type", uType);

                    // Example: a uType of 0x60 has bit 0x20 set, so mIsOwner becomes true; 0x40
                    // gives 0 and false. Only the signed-in user's entry sets it.
                    if (userName.equalsIgnoreCase(App.sUsername)) {
                        /* If we are owner, we will get associations */
                        mIsOwner = ((uType & 0x20) == 0x20);
                    }

                    // A zero count means the user is new, so it is inserted with the user column
                    // added.
                    int userCount = resolver.update(UsersTable.CONTENT_URI, values,
                            "user = ?", new String[] { userName });

                    if (userCount == 0) {
                        values.put("user", userName);
                        resolver.insert(UsersTable.CONTENT_URI, values);
                    }

                    // Each user costs two more API calls, for address and phones, stored by the
                    // Rest handlers under the API user id.
                    String addr = Api.getUserAddress(accessToken, userId);
                    Rest.handleAddress(resolver, userId, addr);

                    String phones = Api.getUserPhones(accessToken, userId);
                    Rest.handlePhones(resolver, userId, phones);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Also serves as the shared cleanup for onPostExecute: removes the pending cancel-button
         * runnable, dismisses the dialog and clears mSyncTask so a later delivery of loader 0 may
         * start a new sync.
         */
        @Override
        protected void onCancelled(Boolean result) {
            App.sHandler.removeCallbacks(mCancelRunner);
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mSyncTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            // Runs on the main thread, which is where the task's dealer id reaches the activity
            // field loader 2 reads; restarting loader 2 re-queries the logo for that id.
            MainActivity.this.mDealerId = mDealerId;
            if (!TextUtils.isEmpty(mDealerId)) {
                getSupportLoaderManager().restartLoader(2, null, MainActivity.this);
            }
            // On success the layout is presented; otherwise loader 0 is restarted so
            // onLoadFinished runs its decision again.
            mSynced = result;
            if (mSynced) {
                presentLayout();
            } else {
                getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
            }

            // The selector's visibility follows mHideLocations as the sync left it.
            if (mHideLocations) {
                mLocationWrapper.setVisibility(View.GONE);
            } else {
                mLocationWrapper.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Starts as true; handleDevices overwrites it only when a first page with devices
            // arrives. Any earlier dialog is dismissed before a new non-cancelable one is built.
            mHideLocations = true;   /* Set this as default */
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mProgress = new ProgressDialog(MainActivity.this);
            mProgress.setTitle(R.string.querying_account);
            mProgress.setMessage(getString(R.string.prog_dialog_sign_in_msg));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            // The cancel button stops the task with interruption and broadcasts that login is
            // needed; it starts hidden and mCancelRunner reveals it.
            mProgress.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancel(true);
                            /* If the user cancels authentication we return to Login screen */
                            mBroadcastMan.sendBroadcast(new Intent("com.telvilix.ACTION_LOGIN_NEEDED"));
                        }
                    });

            // When the dialog shows, the button is hidden and the first five-second timer is
            // posted.
            mProgress.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (mProgress != null && mProgress.isShowing()) {
                        Button cancel = mProgress.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancel.setVisibility(View.GONE);

                        /*
                         * If it takes too long, present the ability to cancel sync
                         */
                        App.sHandler.postDelayed(mCancelRunner, 5000);
                    }
                }
            });

            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each new step hides the button again and restarts the 5000 ms timer, so the button
            // appears only when one step runs long; then the step's message replaces the old one.
            App.sHandler.removeCallbacks(mCancelRunner);
            Button cancel = mProgress.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setVisibility(View.GONE);
            App.sHandler.postDelayed(mCancelRunner, 5000);
            mProgress.setMessage(values[0]);
        }
    }

    /**
     * If no fragment is shown yet, shows the single system of the current
     * location or the list of its systems.
     */
    private void presentLayout() {
        /* Setup Fragments */
        FragmentManager manager = getSupportFragmentManager();
        // Builds only when main_frame is empty, so a fragment already shown or restored after
        // recreation is kept; the location switch removes it first to force a rebuild.
        Fragment f = manager.findFragmentById(R.id.main_frame);
        if (f == null) {
            Fragment fragment;
            long rowId;

            // Selects the user's non-suspended devices at the current location through the
            // provider's joined query; exactly one row opens MainFragment for its row id, while
            // zero or several rows open the list.
            Cursor cursor = getContentResolver().query(DevicesTable.CONTENT_URI,
                    null,
                    "D.user = ? AND C.location_name = ? AND A.suspended = 0",
                    new String[]{
                            App.sUsername,
                            sCurrentLocationName
                    }, null);

            if (cursor != null) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    rowId = cursor.getLong(cursor.getColumnIndex("_id"));

                    fragment = new MainFragment();
                    /* We only have 1 system so go to it */
                    ((MainFragment) fragment).setRowId(rowId);
                } else {
                    /* show list fragment (multiple systems or 0 systems) */
                    fragment = new SystemListFragment();
                }
                cursor.close();
            } else {
                fragment = new SystemListFragment();
            }
            // commitAllowingStateLoss lets this run from loader and task callbacks that can arrive
            // after the state was saved.
            manager.beginTransaction().replace(R.id.main_frame, fragment, "main")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The page number travels as the current_page extra of a local broadcast, since this activity
     * holds no pager reference.
     */
    private void scrollToPage(int which) {
        Intent intent = new Intent("com.telvilix.SCROLL_TO_PAGE");
        intent.putExtra("current_page", which);
        mBroadcastMan.sendBroadcast(intent);
    }

    /**
     * Called with whether tab items apply; the show_ha resource can veto it, and drawer visibility
     * is recomputed at once.
     */
    public void setShowTabItems(boolean show) {
        boolean showHa = getResources().getBoolean(R.bool.show_ha);
        mShowTabItems = show && showHa;

        adjustNavMenu();
    }

    /**
     * Blank or whitespace-only names are ignored. The new row has no prime flag, so it does not
     * replace the prime location, and the drawer lists it the next time loader 1 restarts on
     * opening.
     */
    private void showAddLocationDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_location_input, null);

        final TextInputEditText edit = v.findViewById(R.id.text_input_box);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setTitle(R.string.dialog_add_location_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = edit.getText().toString();

                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
                    return;
                }
                name = name.trim();
                ContentValues values = new ContentValues();
                values.put("user_fkey", App.sUsername);
                values.put("location_name", name);

                getContentResolver().insert(LocationsTable.CONTENT_URI, values);
            }
        });
        builder.show();
    }

    /**
     * Back cannot dismiss it; cancel finishes the activity and retry restarts loader 0, which
     * checks connectivity again and may start the sync.
     */
    private void showNotConnected() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setCancelable(false);
        mBuilder.setTitle(R.string.dialog_not_connected_title);
        mBuilder.setMessage(R.string.dialog_not_connected_msg);
        mBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });
        mBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
            }
        });
        mBuilder.show();
    }

    /**
     * Non-null while a logo download is pending; loader 2 and handleBranding check it so only one
     * runs, and the task's onCancelled clears it.
     */
    private UpdateBrandingImage mUpdateBrandingTask;

    @SuppressLint("StaticFieldLeak")
    private final class UpdateBrandingImage extends AsyncTask<String, Void, CacheableBitmapDrawable> {

        /**
         * Returns null, leaving the header image unchanged, for an empty path or when the
         * show_dealer_image resource is false; otherwise returns the drawable cached under the
         * logo path, or downloads it through the shared client and stores it in the app's LRU
         * cache, whose put returns the drawable.
         */
        @Override
        protected CacheableBitmapDrawable doInBackground(String... params) {
            String logoImage = params[0];

            if (TextUtils.isEmpty(logoImage)) {
                /* No logo path */
                return null;
            }

            boolean showDealerImage = getResources().getBoolean(R.bool.show_dealer_image);
            if (!showDealerImage) {
                return null;
            }

            /* See if we have it - keep old images in cache */
            CacheableBitmapDrawable cache = App.sBitmapLruCache.get(logoImage);
            if (cache != null) {
                return cache;
            }
            HttpURLConnection connection = null;
            InputStream is;

            try {
                /*
                 * Use our shared HttpClient instance to get the logo image
                 */
                connection = SharedHttpClient.getInstance().get("https://portal.vendor.example" + logoImage);
                is = new BufferedInputStream(connection.getInputStream());
                return App.sBitmapLruCache.put(logoImage, is);

            } catch (IOException e) {
                // A failed download is logged and yields null; the connection is released in
                // finally either way.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * Clearing the field lets the next loader 2 result or branding update start a new
         * download.
         */
        @Override
        protected void onCancelled(CacheableBitmapDrawable cacheableBitmapDrawable) {
            mUpdateBrandingTask = null;
        }

        /**
         * Reuses onCancelled to clear the task field first, so a later request can start a
         * download even when this one returned null.
         */
        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            /* Clear the task reference */
            onCancelled(result);

            if (isFinishing() || result == null) {
                return;
            }
            // ImageView ignores a drawable that is already set, so clearing it first makes the
            // view take the result even when the cache returns the same drawable again.
            mBrandingLogo.setImageDrawable(null); /* Remove the old drawable first */
            mBrandingLogo.setImageDrawable(result);
        }
    }

    /**
     * Checks the navigation item that matches the given page.
     *
     * @param page page position
     */
    public void updateNavCheckedState(int page) {

        Menu menu = mNavigationView.getMenu();

        // Reverse of the mapping in onNavigationItemSelected; a page outside 0 to 5 leaves the
        // checked item unchanged.
        switch (page) {
            case 0:
                menu.findItem(R.id.security).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.locks).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.lights).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.doors).setChecked(true);
                break;
            case 4:
                menu.findItem(R.id.thermostats).setChecked(true);
                break;
            case 5:
                menu.findItem(R.id.scenes).setChecked(true);
                break;
        }
    }
}
