/*
 * Picks and hosts the screen for one device's security panel. newInstance reads the device row,
 * maps its auto_cfg value to a SecurityPanelType and creates the matching subclass with device id
 * and channel name set, falling back to UnsupportedPanelFragment when the row is missing or the
 * type has no case. Once the view exists, a loader keeps mOnline in step with the device row, a
 * bottom navigation bar swaps child fragments into system_frame, and EventsTask seeds
 * App.sPanelEventMap with the newest page of events when none are cached. Each socket connection
 * repeats that cache check.
 */
package com.telvilix.fragments.panels;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.OnBackPressedListener;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.fragments.panels.concord.ConcordPanelFragment;
import com.telvilix.fragments.panels.dsc.DscPanelFragment;
import com.telvilix.fragments.panels.ge.GePanelFragment;
import com.telvilix.fragments.panels.helix.HelixPanelFragment;
import com.telvilix.fragments.panels.helix.HelixZoneListFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.fragments.panels.usig.UsigPanelFragment;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SecurityPanelType;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.PanelEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PanelFragment extends SocketAwareFragment implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener, OnBackPressedListener, LoaderManager.LoaderCallbacks<Cursor> {
    // Direction passed to MoveAnimation for child fragment transitions
    public static int sNavAnimationDirection = 3;

    private static final String TAG = "SystemPanelFragment";
    /**
     * Child fragment manager for system_frame; stays null for unsupported panels because
     * onViewCreated returns before assigning it.
     */
    protected FragmentManager mFragMan;
    protected BottomNavigationView mBottomNav;
    protected boolean mInAlarm;
    /**
     * Inflated into the bottom bar in onViewCreated, so a different menu must be set before that
     * runs.
     */
    protected int mBottomMenuResId = R.menu.system_panel_bottom_menu;
    protected String mDeviceId;
    /**
     * Updated from the device row's online column each time the loader delivers; only the value 1
     * counts as online.
     */
    protected boolean mOnline;
    protected String mChannelName;

    public static PanelFragment newInstance(Context context, long id) {
        final Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, String.valueOf(id));
        Cursor deviceCursor = context.getContentResolver().query(deviceUri, null, null, null, null);
        final PanelFragment panelFragment;
        if (deviceCursor != null) {
            if (deviceCursor.moveToFirst()) {
                // A value that maps to no type closes the cursor and throws, reporting only the
                // low byte, so 0x1A05 is reported as 5.
                int autoCfg = deviceCursor.getInt(deviceCursor.getColumnIndex("auto_cfg"));
                SecurityPanelType type = SecurityPanelType.getTypeFromAutoCfg(autoCfg);

                if (type == null) {
                    deviceCursor.close();
                    throw new IllegalArgumentException("Unhandled panel type: " + (autoCfg & 0xFF));
                }

                // Types with no case here fall to UnsupportedPanelFragment, which still receives
                // the device id and channel name below.
                switch(type) {
                    case CONCORD:
                        panelFragment = new ConcordPanelFragment();
                        break;
                    case DSC:
                        panelFragment = new DscPanelFragment();
                        break;
                    case GE:
                        panelFragment = new GePanelFragment();
                        break;
                    case HELIX:
                        panelFragment = new HelixPanelFragment();
                        break;
                    case HONEYWELL:
                        panelFragment = new HoneywellPanelFragment();
                        break;
                    case USIG:
                        panelFragment = new UsigPanelFragment();
                        break;
                    default:
                        panelFragment = new UnsupportedPanelFragment();
                        break;
                }
                // Fields are set directly on the new instance; onSaveInstanceState writes them out
                // so onCreate can restore them after recreation.
                panelFragment.mDeviceId = deviceCursor.getString(deviceCursor.getColumnIndex("device_id"));
                panelFragment.mChannelName = type.getChannelName();
            } else {
                // An empty cursor, like a null one, gives an UnsupportedPanelFragment with no
                // device id or channel name.
                panelFragment = new UnsupportedPanelFragment();
            }

            deviceCursor.close();
        } else {
            panelFragment = new UnsupportedPanelFragment();
        }
        return panelFragment;
    }

    /**
     * Checks to see if the device has any events, if it does not, we will
     * retrieve a single page of the latest event log.
     */
    private void checkForNewEvents() {
        if (this instanceof UnsupportedPanelFragment) {
            return;
        }

        ArrayList<PanelEvent> events = App.sPanelEventMap.get(mDeviceId);

        // Only a missing or empty cached list triggers a fetch; a populated list is not refreshed
        // here.
        if (events == null || events.size() == 0) {
            new EventsTask().execute();
        }
    }

    protected void configureTabs() {
        // Requires the host activity to be a MainActivity; hides its tab strip and tab items while
        // a panel is shown.
        MainActivity activity = (MainActivity) getActivity();
        activity.getTabs().setVisibility(View.GONE);
        activity.setShowTabItems(false);
    }

    @Override
    public boolean onBackPressed() {
        // Unsupported panels have no bottom navigation, and for them this returns false.
        if (mBottomNav == null) {
            return false;
        }

        // On the status tab, false lets the caller handle back; on any other tab, back returns to
        // status and is reported as consumed.
        if (mBottomNav.getSelectedItemId() == R.id.view_status) {
            return false;
        } else {
            mBottomNav.setSelectedItemId(R.id.view_status);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("channel_name")) {
                mChannelName = savedInstanceState.getString("channel_name");
            }

            if(savedInstanceState.containsKey("in_alarm")) {
                mInAlarm = savedInstanceState.getBoolean("in_alarm");
            }
        }
        // Retained so the restored fields and running tasks survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches this device's row; mDeviceId must be set before initLoader runs in
        // onViewCreated.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_system_panel, container, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null, closed or empty cursor leaves mOnline at its previous value.
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            mOnline = data.getInt(data.getColumnIndex("online")) == 1;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        Fragment f = mFragMan.findFragmentById(R.id.system_frame);

        if (id == R.id.view_events) {
            if (f instanceof StatusFragment || f instanceof HelixZoneListFragment) {
                // 3 when coming from the status or zone list screen, 4 otherwise; the static value
                // is read by DeviceEventLogListFragment.onCreateAnimation when the new fragment
                // animates in.
                sNavAnimationDirection = 3;
            } else {
                sNavAnimationDirection = 4;
            }

            DeviceEventLogListFragment fragment = new DeviceEventLogListFragment();
            // The device id must be set before the new fragment's view is created, since it keys
            // the shared event list and its requests.
            fragment.setDeviceId(mDeviceId);
            // commitAllowingStateLoss lets the replace go through after state is saved, at the
            // cost of the change not being restored.
            mFragMan.beginTransaction().replace(R.id.system_frame, fragment, "events").commitAllowingStateLoss();
            return true;
        } else {
            // Returning false for other items leaves the bar's selection unchanged.
            return false;
        }
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys that onCreate reads back.
        outState.putString("device_id", mDeviceId);
        outState.putString("channel_name", mChannelName);
        outState.putBoolean("in_alarm", mInAlarm);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        checkForNewEvents();
    }

    @Override
    protected void onSocketDisconnected() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureTabs();

        // Unsupported panels stop here, leaving mFragMan and mBottomNav null, which onBackPressed
        // checks.
        if (this instanceof UnsupportedPanelFragment) {
            return;
        }

        // Starts the device-row loader under id 0; onLoadFinished then keeps mOnline current.
        getLoaderManager().initLoader(0, null, this);
        mFragMan = getChildFragmentManager();

        mBottomNav = view.findViewById(R.id.bottom_navigation);
        mBottomNav.inflateMenu(mBottomMenuResId);
        // The item-selected listener is attached before setSelectedItemId, so the initial status
        // selection passes through onNavigationItemSelected.
        mBottomNav.setOnNavigationItemSelectedListener(this);
        mBottomNav.setSelectedItemId(R.id.view_status);
        mBottomNav.setOnNavigationItemReselectedListener(this);


        ArrayList<PanelEvent> events = App.sPanelEventMap.get(mDeviceId);
        if (events == null || events.size() == 0 && App.isConnected(getActivity())) { // We might need more events
            new EventsTask().execute();
        }
    }

    /**
     * Requests the newest page (no since or until) and stores the parsed events in
     * App.sPanelEventMap under the device id.
     */
    private class EventsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String response = Api.getDeviceEventLog(Persistence.getAccessToken(getActivity()), mDeviceId, null, null);

            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONArray data = new JSONObject(response).optJSONArray("data");

                if (data == null || data.length() == 0) {
                    return null;
                }

                ArrayList<PanelEvent> panelEvents = new ArrayList<>();

                PanelEvent event;
                JSONObject pEventAttrib;
                JSONObject datum;
                for (int i = 0; i < data.length(); i++) {
                    datum = data.optJSONObject(i);

                    if (datum == null) {
                        continue;
                    }

                    pEventAttrib = datum.optJSONObject("attributes");

                    if (pEventAttrib == null) {
                        continue;
                    }

                    event = new PanelEvent();
                    event.inflate(pEventAttrib);

                    panelEvents.add(event);
                }

                // The map entry is replaced by a new list only when at least one event parsed, so
                // an empty or failed response keeps the existing list.
                if (panelEvents.size() > 0) {
                    App.sPanelEventMap.put(mDeviceId, panelEvents);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
