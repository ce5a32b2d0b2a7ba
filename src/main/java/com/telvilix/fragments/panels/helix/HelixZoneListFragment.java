/*
 * Lists the zones of one panel device in a swipe-to-refresh list and lets a master user act on a
 * single zone through a popup menu. Three cursor loaders feed it. Loader 0 supplies the zone rows
 * for the list, loader 1 the panel's chime mode and arming level, and loader 2 the device's online
 * flag; their results land in fields that the menus read later. Clicking a zone queries its row
 * again and stores its index, name and a JSON snapshot of its options. Each popup action writes
 * the change to the local provider first, sends it through Api, and two seconds later asks the
 * panel for that zone's data again.
 */
package com.telvilix.fragments.panels.helix;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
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
import android.view.animation.Animation;
import android.widget.Toast;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.HelixZonesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.MainFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.Api;
import com.telvilix.util.Demo;
import com.telvilix.util.HelixUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as loader callbacks for all three loaders and as the click listener for the per-zone popup,
 * so state chosen in onItemClick is carried to onMenuItemClick and the rename dialog through the
 * fields below.
 */
public class HelixZoneListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener {

    private static final String HAS_ACTIVITY = "CASE WHEN open = 1 OR " +
            "momentary_open = 1 OR tamper = 1 OR entry_delay = 1 OR " +
            "protesting = 1 THEN 1 ELSE 0 END AS has_activity";

    private static final String HAS_TROUBLE = "CASE WHEN general_trouble = 1 OR " +
            "low_battery_trouble = 1 OR sensor_eol_trouble = 1 OR " +
            "sensor_malfunction_trouble = 1 OR supervisory_trouble = 1 THEN 1 " +
            "ELSE 0 END AS has_trouble";

    /**
     * Length of the slide animation used when this fragment enters or leaves.
     */
    private static final long DURATION = 300L; // 300 milliseconds
    /**
     * Delay between sending a zone change and posting the follow-up read request on App.sHandler.
     */
    private static final long COMMAND_SPACING_INTERVAL = 2000L; // 2 seconds

    /**
     * Device whose zones are shown; every query filters on it as device_id_fkey and every Api call
     * receives it. Inside this class it is only assigned when restoring saved state in onCreate.
     */
    protected String mDeviceId;

    /**
     * Set in onViewCreated, so onItemClick, menu handlers, refresh and the dialog all rely on the
     * view having been created first.
     */
    private ContentResolver mResolver;

    /**
     * Panel-wide chime mode, set by loader 1 and by the zone_chimes option; it gates the per-zone
     * chime items and sets the option's check state.
     */
    private boolean mChimesEnabled;
    /**
     * Device online flag from loader 2, passed to isConnectedAndOnline before chime toggles and
     * refreshes.
     */
    private boolean mOnline;

    /**
     * Row id of the last clicked zone, used as zone_index in provider queries and cast to int for
     * every Api call.
     */
    private long mSelectedZoneIndex;

    /**
     * Snapshot of every option of the clicked zone, sent whole on each chime change so the update
     * carries all options with only one flag altered.
     */
    private JSONObject mZoneValues;

    /**
     * Name of the clicked zone, or null if its row was not found; used to prefill the rename box
     * and to skip renames that change nothing.
     */
    private String mSelectedZoneName;

    @Override
    protected void createAdapter() {
        mAdapter = new HelixZonesCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The direction comes from a static field on PanelFragment, so this page slides the same
        // way the panel navigation last moved.
        return MoveAnimation.create(PanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the device id when the fragment is rebuilt; onSaveInstanceState writes it under
        // the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids: 0 returns this device's zone rows sorted by name, 1 returns the panel row
        // addressed by appending the device id to the URI, and any other id returns the device
        // row. The device query projects "A.online", but onLoadFinished reads that result by the
        // column name "online".
        if (id == 0) {
            return new CursorLoader(
                    getActivity(),
                    HelixZonesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ?",
                    new String[] { mDeviceId },
                    "name");
        } else if (id == 1) {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[] {
                            "chime_mode_enabled",
                            "arming_level" },
                    null,
                    null,
                    null);
        } else {
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] { "A.online" },
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helix_zones_menu, menu);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Only master users get the popup; for anyone else a click does nothing.
        if (!HelixPanelFragment.sHelixUser.isMasterUser()) {
            return;
        }

        // The clicked row id is taken as the zone index for everything that follows.
        mSelectedZoneIndex = id;

        // The row is queried again rather than read from the list cursor, so the popup uses the
        // current stored values.
        Cursor cursor = mResolver.query(
                HelixZonesTable.CONTENT_URI,
                null,
                "zone_index = ? AND device_id_fkey = ?",
                new String[] { String.valueOf(mSelectedZoneIndex), mDeviceId },
                null);

        PopupMenu popupMenu = new PopupMenu(getActivity(),
                view.findViewById(R.id.zone_name));

        popupMenu.inflate(R.menu.zone_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);

        Menu menu = popupMenu.getMenu();

        // Rename and both chime items are enabled only while the shared socket is connected, and
        // the chime items also need the panel's chime mode to be on.
        menu.findItem(R.id.rename_zone).setEnabled(SharedWebSocket.isConnected());
        menu.findItem(R.id.chime_on_close).setEnabled(SharedWebSocket.isConnected() & mChimesEnabled);
        menu.findItem(R.id.chime_on_open).setEnabled(SharedWebSocket.isConnected() && mChimesEnabled);
        // The demo toggle is visible only when the app runs in demo mode.
        menu.findItem(R.id.demo_toggle).setVisible(App.sDemoMode);

        // Cleared first so a name from an earlier click cannot prefill the rename dialog when this
        // zone's row is missing.
        mSelectedZoneName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSelectedZoneName = cursor.getString(
                        cursor.getColumnIndex("name"));

                boolean chimeClose = cursor.getInt(
                        cursor.getColumnIndex("chime_close")) == 1;
                boolean chimeOpen = cursor.getInt(
                        cursor.getColumnIndex("chime_open")) == 1;

                String deviceType = cursor.getString(
                        cursor.getColumnIndex("device_type"));

                // The chime items are shown only for the listed sensor types, compared without
                // regard to case, or for a type starting with "8". For example "TILT" shows them,
                // while a null or empty type or "smoke" hides them.
                if (TextUtils.isEmpty(deviceType)) {
                    menu.findItem(R.id.chime_on_close).setVisible(false);
                    menu.findItem(R.id.chime_on_open).setVisible(false);
                } else if (deviceType.equalsIgnoreCase("DWS")
                        || deviceType.equalsIgnoreCase("micro")
                        || deviceType.equalsIgnoreCase("tilt")
                        || deviceType.equalsIgnoreCase("nano")
                        || deviceType.equalsIgnoreCase("generic")
                        || deviceType.startsWith("8")) {
                    menu.findItem(R.id.chime_on_close).setVisible(true);
                    menu.findItem(R.id.chime_on_open).setVisible(true);

                    menu.findItem(R.id.chime_on_close).setChecked(chimeClose);
                    menu.findItem(R.id.chime_on_open).setChecked(chimeOpen);

                    // The snapshot is rebuilt only in this branch, where the zone supports chimes.
                    mZoneValues = new JSONObject();

                    // Keys are camelCase forms of the column names. Integer flag columns become
                    // booleans (1 gives true, any other value false), the type columns stay
                    // strings, and the swinger threshold stays a number.
                    try {
                        mZoneValues.put("alarmReportDelayEnabled",
                                cursor.getInt(cursor.getColumnIndex(
                                        "alarm_report_delay_enabled")) == 1);

                        mZoneValues.put("alarmType",
                                cursor.getString(
                                        cursor.getColumnIndex("alarm_type")));

                        mZoneValues.put("autoBypassEnabled",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "auto_bypass_enabled")) == 1);

                        mZoneValues.put("bypassAllowed",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "bypass_allowed")) == 1);

                        mZoneValues.put("chimeClose", chimeClose);
                        mZoneValues.put("chimeOpen", chimeOpen);

                        mZoneValues.put("crossZoningEnabled",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "cross_zoning_enabled")) == 1);

                        mZoneValues.put("entryDelayType",
                                cursor.getString(
                                        cursor.getColumnIndex(
                                                "entry_delay_type")));

                        mZoneValues.put("fireAlarmVerify",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "fire_alarm_verify")) == 1);

                        mZoneValues.put("followerZone",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "follower_zone")) == 1);

                        mZoneValues.put("lowBatteryDetectionEnabled",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "low_battery_detect_enabled")) == 1);

                        mZoneValues.put("restoralReportNeeded",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "restoral_report_needed")) == 1);

                        mZoneValues.put("sirenType",
                                cursor.getString(
                                        cursor.getColumnIndex("siren_type")));

                        mZoneValues.put("supervisionType",
                                cursor.getString(
                                        cursor.getColumnIndex("supervision_type")));

                        mZoneValues.put("swingerBypassThreshold",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "swinger_bypass_threshold")));

                        mZoneValues.put("tamperAlarm",
                                cursor.getInt(
                                        cursor.getColumnIndex("tamper_alarm")) == 1);

                        mZoneValues.put("tamperDetectionEnabled",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "tamper_detection_enabled")) == 1);

                        mZoneValues.put("zoneInactive",
                                cursor.getInt(
                                        cursor.getColumnIndex(
                                                "zone_inactive")) == 1);
                    } catch (JSONException e) {
                        // If a put fails, the keys after it are left unset in the snapshot.
                        e.printStackTrace();
                    }
                } else {
                    menu.findItem(R.id.chime_on_close).setVisible(false);
                    menu.findItem(R.id.chime_on_open).setVisible(false);
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        popupMenu.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        if (id == 0) {
            ((HelixZonesCursorAdapter) mAdapter).swapCursor(cursor);
            // The list was hidden in onViewCreated and is shown once the first zone result
            // arrives. This branch also stops the refresh spinner started by onRefresh.
            setListShown(true);

            // An empty result shows the no-zones text; otherwise the empty text is cleared.
            if (cursor.getCount() == 0) {
                setEmptyText(getString(R.string.no_zones));
            } else {
                setEmptyText(null);
            }
            setRefreshing(false);
        } else if (id == 1) {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        // The arming level is pushed into the adapter and the rows are redrawn
                        // with it.
                        int armingLevel = cursor.getInt(
                                cursor.getColumnIndex("arming_level"));

                        ((HelixZonesCursorAdapter) mAdapter).setArmingLevel(armingLevel);
                        mAdapter.notifyDataSetChanged();

                        mChimesEnabled = cursor.getInt(
                                cursor.getColumnIndex("chime_mode_enabled")) == 1;
                        // Rebuilding the options menu makes onPrepareOptionsMenu check zone_chimes
                        // against the new mChimesEnabled.
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        } else if (id == 2) {
            // A missing, closed or empty device row counts as offline, so the adapter is told
            // false.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                mOnline = cursor.getInt(
                        cursor.getColumnIndex("online")) == 1;

                ((HelixZonesCursorAdapter) mAdapter).setOnline(mOnline);
                mAdapter.notifyDataSetChanged();
            } else {
                ((HelixZonesCursorAdapter) mAdapter).setOnline(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the zone loader's cursor is held by the adapter; the other two loaders only copy
        // values into fields.
        if (loader.getId() == 0) {
            ((HelixZonesCursorAdapter) mAdapter).swapCursor(null);
        }
        setRefreshing(false);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.rename_zone) {
            showRenameDialog();
            return true;
        } else if (id == R.id.chime_on_close) {
            // Android does not flip the check state of a checkable menu item on its own, so it is
            // flipped here, and the new state is what gets saved and sent.
            item.setChecked(!item.isChecked());

            ContentValues values = new ContentValues();

            values.put("chime_close", item.isChecked());

            // The local row is updated before the request, so the stored zone reflects the choice
            // before the panel answers.
            mResolver.update(HelixZonesTable.CONTENT_URI, values,
                    "zone_index = ? AND device_id_fkey = ?",
                    new String[] { String.valueOf(mSelectedZoneIndex), mDeviceId } );

            try {
                mZoneValues.put("chimeClose", item.isChecked());
                // Sends the full snapshot taken in onItemClick with only chimeClose replaced.
                Api.requestHelixZoneOptionsUpdate(mDeviceId, (int) mSelectedZoneIndex, mZoneValues);

                // After COMMAND_SPACING_INTERVAL the zone's options are requested again. The
                // runnable reads mDeviceId and mSelectedZoneIndex when it runs, not when it is
                // posted.
                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZoneOptions(mDeviceId, (int) mSelectedZoneIndex);
                    }
                }, COMMAND_SPACING_INTERVAL);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        } else if (id == R.id.chime_on_open) {
            item.setChecked(!item.isChecked());

            ContentValues values = new ContentValues();

            values.put("chime_open", item.isChecked());

            mResolver.update(HelixZonesTable.CONTENT_URI, values,
                    "zone_index = ? AND device_id_fkey = ?",
                    new String[] { String.valueOf(mSelectedZoneIndex), mDeviceId } );

            try {
                // Same flow as the close chime, with only chimeOpen replaced in the snapshot.
                mZoneValues.put("chimeOpen", item.isChecked());
                Api.requestHelixZoneOptionsUpdate(mDeviceId, (int) mSelectedZoneIndex, mZoneValues);

                App.sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Api.requestHelixZoneOptions(mDeviceId, (int) mSelectedZoneIndex);
                    }
                }, COMMAND_SPACING_INTERVAL);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        } else if (id == R.id.demo_toggle) {
            // The demo toggle falls through to return false, so it is not reported as handled.
            Demo.toggleZone(mResolver, (int) mSelectedZoneIndex);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.zone_chimes) {
            // The chime mode changes only while connected and online; otherwise the click is still
            // consumed, but nothing changes.
            if (isConnectedAndOnline(mOnline)) {
                item.setChecked(!item.isChecked());
                mChimesEnabled = item.isChecked();
                updateChimes();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        HelixUser helixUser = HelixPanelFragment.sHelixUser;

        // The option is visible only on page 0 of MainFragment and only for users whose
        // permissions allow setting chimes.
        menu.findItem(R.id.zone_chimes).setVisible(
                MainFragment.sCurrentPage == 0 && helixUser.getPermissions().canSetChimes());

        menu.findItem(R.id.zone_chimes).setChecked(mChimesEnabled);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Refresh proceeds only when connected, online and outside demo mode; otherwise the
        // spinner is stopped at once.
        if (isConnectedAndOnline(mOnline) && !App.sDemoMode) {
            ContentValues values = new ContentValues();
            // -1 is written into desired_bypassed for this device's zones only.
            values.put("desired_bypassed", -1);

            mResolver.update(HelixZonesTable.CONTENT_URI_NO_NOTICE, values,
                    "device_id_fkey = ?", new String[] { mDeviceId });

            values = new ContentValues();
            // The panel row's highest_index_zone is also reset to -1 before the indices are
            // requested.
            values.put("highest_index_zone", -1);

            mResolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, values,
                    "device_id_fkey = ?", new String[] { mDeviceId });

            // The spinner keeps running until loader 0 delivers, where onLoadFinished clears it.
            setRefreshing(true);
            Api.requestHelixPanelIndices(mDeviceId);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Rows are redrawn on both connect and disconnect so they reflect the new socket state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSocketDisconnected() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The resolver is fetched before the loaders start, since later handlers use it.
        mResolver = getActivity().getContentResolver();

        // Swipe-to-refresh is enabled and the list stays hidden until the zone loader finishes.
        mSwipe.setEnabled(true);
        setListShown(false);

        // initLoader reuses any loader that already exists for the id, so a retained instance
        // keeps its loaders and their data.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
    }

    private void showRenameDialog() {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_zone_input, null);

        final TextInputEditText edit = dialogView
                .findViewById(R.id.text_input_box);

        // The box starts with the current name when one was found.
        if (!TextUtils.isEmpty(mSelectedZoneName)) {
            edit.setText(mSelectedZoneName);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.dialog_rename_zone_title);

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String str = edit.getText().toString();

                // Empty or whitespace-only input is ignored, and other input is trimmed. For
                // example "  Hall  " becomes "Hall", and if that equals the current name the
                // method returns without writing or sending.
                if (!TextUtils.isEmpty(str)) {
                    if (!TextUtils.isEmpty(str.trim())) {
                        str = str.trim();

                        if (!TextUtils.isEmpty(mSelectedZoneName)) {
                            if (str.equals(mSelectedZoneName)) {
                                return;
                            }
                        }

                        ContentValues values = new ContentValues();
                        values.put("name", str);

                        // The new name is stored locally first, then sent to the panel.
                        mResolver.update(HelixZonesTable.CONTENT_URI, values,
                                "zone_index = ? AND device_id_fkey = ?",
                                new String[] { String.valueOf(mSelectedZoneIndex), mDeviceId } );

                        Api.requestHelixZoneRename(mDeviceId, (int) mSelectedZoneIndex, str);

                        App.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After COMMAND_SPACING_INTERVAL the zone's configuration is
                                // requested, with the zone index passed as both int arguments.
                                Api.requestHelixZoneConfigurations(mDeviceId, (int) mSelectedZoneIndex, (int) mSelectedZoneIndex);
                            }
                        }, COMMAND_SPACING_INTERVAL);
                    }
                }
            }
        });

        dialogBuilder.show();
    }

    private void updateChimes() {
        ContentValues values = new ContentValues();
        // Writes the new chime mode into the panel row, which notifies loader 1, then sends it to
        // the panel and shows a toast naming the new state.
        values.put("chime_mode_enabled", mChimesEnabled);

        mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                values, null, null);

        Api.requestHelixSetGlobalChime(mDeviceId, mChimesEnabled);
        Toast.makeText(getActivity(), mChimesEnabled ? R.string.zone_chimes_enabled : R.string.zone_chimes_disabled, Toast.LENGTH_LONG).show();
    }
}
