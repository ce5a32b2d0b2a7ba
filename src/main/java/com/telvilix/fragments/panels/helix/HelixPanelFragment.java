/*
 * Panel screen for this panel type. It loads the signed-in user's rights for the device and uses
 * them to shape the menus. onStart restarts loader 1, which reads the alarm state, and loader 2,
 * which reads the user row, while loader 0 is left to the base class. onLoadFinished fills the
 * static sHelixUser, which is shared with HelixPinPadFragment, and then refreshes the options menu
 * and the bottom navigation. For master users outside demo mode, GetPinTask fetches the PIN in the
 * background. sHelixUser is saved to the instance state and restored in onCreate.
 */
package com.telvilix.fragments.panels.helix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.panels.DeviceEventLogListFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.HelixUser;
import com.telvilix.util.Permissions;
import com.telvilix.util.Persistence;

public class HelixPanelFragment extends PanelFragment {
    /**
     * Static so that other screens, such as the PIN pad, can read the current user's rights and
     * PIN. It is shared across instances and outlives this fragment.
     */
    public static HelixUser sHelixUser;

    /**
     * Holds the running PIN fetch. It is non-null only while a fetch is in flight, which keeps a
     * second one from starting.
     */
    private GetPinTask mPinTask;

    public HelixPanelFragment() {
        super();
        // Set in the constructor so the menu resource is known before any view exists.
        // adjustBottomNav later re-inflates it.
        this.mBottomMenuResId = R.menu.helix_panel_bottom_menu;
    }

    /**
     * A master user gets the full menu back, re-inflated from scratch in case settings was removed
     * earlier. The selected item is restored with the listener detached, so the current screen is
     * not rebuilt. Any other user loses the settings item. If settings was on screen, selecting
     * status with the listener attached moves the user off it.
     */
    private void adjustBottomNav() {
        final Menu menu = mBottomNav.getMenu();
        final int selectedItem = mBottomNav.getSelectedItemId();

        if (sHelixUser.isMasterUser()) {
            menu.clear();

            mBottomNav.setOnNavigationItemSelectedListener(null);
            mBottomNav.inflateMenu(mBottomMenuResId);
            mBottomNav.setSelectedItemId(selectedItem);
            mBottomNav.setOnNavigationItemSelectedListener(this);
        } else {
            if (selectedItem == R.id.view_settings) {
                mBottomNav.setSelectedItemId(R.id.view_status);
            } else {
                mBottomNav.setOnNavigationItemSelectedListener(null);
                mBottomNav.setSelectedItemId(selectedItem);
                mBottomNav.setOnNavigationItemSelectedListener(this);
            }

            menu.removeItem(R.id.view_settings);
        }
    }

    @Override
    protected void configureTabs() {
        // The 1500 ms delay means the fragment may be detached or the activity closing when this
        // runs, hence the null and finishing checks inside.
        App.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final MainActivity activity = (MainActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    final boolean showHa = getResources().getBoolean(R.bool.show_ha);
                    if (showHa) {
                        activity.getTabs().setVisibility(View.VISIBLE);
                    } else {
                        activity.getTabs().setVisibility(View.GONE);
                    }

                    activity.setShowTabItems(showHa);
                }
            }
        }, 1500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restoring from the Bundle refills the static user after the process has been recreated.
        // Only then is a blank user made as a fallback, so sHelixUser is never null after
        // onCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("helix_user")) {
                sHelixUser = savedInstanceState.getParcelable("helix_user");
            }
        }

        if (sHelixUser == null) {
            sHelixUser = new HelixUser();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return super.onCreateLoader(id, args);
        } else if (id == 1) {
            // Loader 1 reads only the alarm_type and zwave_installed columns of this device's row,
            // addressed by appending mDeviceId to the table URI.
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, this.mDeviceId),
                    new String[]{"alarm_type", "zwave_installed"},
                    null,
                    null,
                    null);
        } else {
            // Any id other than 0 or 1 gets the user-row query, matching both this device and the
            // signed-in username.
            return new CursorLoader(
                    getActivity(),
                    HelixUsersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND username = ?",
                    new String[]{this.mDeviceId, App.sUsername},
                    null);
        }
    }

    @Override
    public void onDestroy() {
        if (mPinTask != null) {
            // Cancels with interrupt, and GetPinTask.onCancelled then clears the field, so no
            // result is stored for a destroyed fragment.
            mPinTask.cancel(true);
            mPinTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        if (id == 0) {
            super.onLoadFinished(loader, cursor);
        } else if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            if (id == 1) {
                String value = cursor.getString(cursor.getColumnIndex("alarm_type"));
                // Counts as an alarm unless the text is null, empty, or "no alarm" in any case.
                // For example, "No Alarm" gives false and any other text gives true.
                this.mInAlarm = !TextUtils.isEmpty(value) && !value.equalsIgnoreCase("no alarm");
                if (this.mInAlarm) {
                    onBackPressed();
                }
            } else if (id == 2) {
                if (sHelixUser == null) {
                    sHelixUser = new HelixUser();
                }

                final Permissions perm = sHelixUser.getPermissions();

                sHelixUser.setMasterUser(cursor.getInt(cursor.getColumnIndex("is_master")) == 1);
                // The cast keeps only the low 8 bits of the stored number. For example, 200
                // becomes -56.
                sHelixUser.setUserNumber((byte) cursor.getInt(cursor.getColumnIndex("user_number")));
                sHelixUser.setApiUserId(cursor.getString(cursor.getColumnIndex("api_user_id")));

                // Outside demo mode, only a master user with no fetch already running starts a PIN
                // fetch. In demo mode, the PIN comes straight from the pin column. A non-master
                // outside demo mode keeps whatever PIN the object already holds.
                if (sHelixUser.isMasterUser() && mPinTask == null && !App.sDemoMode) {
                    mPinTask = new GetPinTask();
                    mPinTask.execute();
                } else if (App.sDemoMode) {
                    sHelixUser.setUserPIN(cursor.getString(cursor.getColumnIndex("pin")));
                }

                // The level columns map to named rights, as the setter names show. Rename and
                // chime rights come from the master flag, not from any column.
                perm.setCanArmAway(cursor.getInt(cursor.getColumnIndex("can_arm_level_4")) == 1);
                perm.setCanArmLevel6(cursor.getInt(cursor.getColumnIndex("can_arm_level_6")) == 1);
                perm.setCanArmLevel7(cursor.getInt(cursor.getColumnIndex("can_arm_level_7")) == 1);
                perm.setCanArmLevel8(cursor.getInt(cursor.getColumnIndex("can_arm_level_8")) == 1);
                perm.setCanArmNight(cursor.getInt(cursor.getColumnIndex("can_arm_level_3")) == 1);
                perm.setCanArmStay(cursor.getInt(cursor.getColumnIndex("can_arm_level_2")) == 1);
                perm.setCanBypassZones(cursor.getInt(cursor.getColumnIndex("can_bypass_zones")) == 1);
                perm.setCanDisarm(cursor.getInt(cursor.getColumnIndex("can_arm_level_1")) == 1);
                perm.setCanDisarmAllOff(cursor.getInt(cursor.getColumnIndex("can_arm_level_5")) == 1);
                perm.setCanRename(sHelixUser.isMasterUser());
                perm.setCanSetChimes(sHelixUser.isMasterUser());

                // The menu is redrawn after the rights change, so onPrepareOptionsMenu can show or
                // hide rename.
                getActivity().invalidateOptionsMenu();

                adjustBottomNav();
            }
        } else if (id == 2) {
            if (sHelixUser != null) {
                sHelixUser.reset();
            } else {
                sHelixUser = new HelixUser();
            }

            getActivity().invalidateOptionsMenu();

            adjustBottomNav();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // The fragment now on screen decides the animation direction code stored below for each
        // target.
        final Fragment currentFrag = mFragMan.findFragmentById(R.id.system_frame);

        if (id == R.id.view_status) {
            sNavAnimationDirection = 4;

            final HelixStatusFragment fragment = new HelixStatusFragment();
            fragment.setDeviceId(mDeviceId);

            mFragMan.beginTransaction()
                    .replace(R.id.system_frame, fragment, "status")
                    .commitAllowingStateLoss();

            return true;
        } else if (id == R.id.view_zones) {
            if (currentFrag instanceof StatusFragment) {
                sNavAnimationDirection = 3;
            } else {
                sNavAnimationDirection = 4;
            }

            final HelixZoneListFragment fragment = new HelixZoneListFragment();
            fragment.mDeviceId = this.mDeviceId;

            mFragMan.beginTransaction()
                    .replace(R.id.system_frame, fragment, "zones")
                    .commitAllowingStateLoss();

            return true;
        } else if (id == R.id.view_troubles) {
            if (currentFrag instanceof StatusFragment || currentFrag instanceof HelixZoneListFragment || currentFrag instanceof DeviceEventLogListFragment) {
                sNavAnimationDirection = 3;
            } else {
                sNavAnimationDirection = 4;
            }

            final HelixTroublesListFragment fragment = new HelixTroublesListFragment();
            fragment.mDeviceId = this.mDeviceId;

            mFragMan.beginTransaction()
                    .replace(R.id.system_frame, fragment, "troubles")
                    .commitAllowingStateLoss();

            return true;
        } else if (id == R.id.view_settings) {
            sNavAnimationDirection = 3;

            // During an alarm, the settings pick still returns true, so the item is selected, but
            // the settings screen is not shown.
            if (!this.mInAlarm) {
                final HelixSettingsFragment fragment = new HelixSettingsFragment();
                fragment.mDeviceId = this.mDeviceId;

                mFragMan.beginTransaction()
                        .replace(R.id.system_frame, fragment, "settings")
                        .commitAllowingStateLoss();
            }

            return true;
        }

        return super.onNavigationItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem assumes the menu that the base class inflates contains rename_panel.
        menu.findItem(R.id.rename_panel).setVisible(sHelixUser.getPermissions().canRename());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The static user is written before super saves its own state, so onCreate can read it
        // back under the "helix_user" key.
        outState.putParcelable("helix_user", sHelixUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting rather than just starting the loaders runs fresh queries each time the screen
        // becomes visible again.
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(2, null, this);
    }

    /**
     * An inner AsyncTask that keeps a reference to the fragment, so reads of mDeviceId and
     * sHelixUser happen on the worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    private final class GetPinTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Fetches the PIN using the stored access token, the device id and the user's API id
            // that loader 2 set earlier.
            return Api.getHelixUserPin(Persistence.getAccessToken(getActivity()), mDeviceId, sHelixUser.getApiUserId());
        }

        @Override
        protected void onCancelled(String result) {
            mPinTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onCancelled is reused here only to clear mPinTask, so a later load of loader 2 can
            // start a new fetch.
            onCancelled(result);

            final Activity activity = getActivity();
            // The PIN is stored only while the host activity is alive and not finishing.
            if (activity != null && !activity.isFinishing()) {
                sHelixUser.setUserPIN(result);
            }
        }
    }
}
