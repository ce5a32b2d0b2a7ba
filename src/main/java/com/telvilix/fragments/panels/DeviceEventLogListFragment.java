/*
 * Shows one device's event log as an endlessly scrolling list whose backing list lives in
 * App.sPanelEventMap under mDeviceId, so the adapter, both background tasks and the map share one
 * list object. The first load, and each scroll to the end, runs NextPageTask, which requests
 * events older than the last entry and appends them. A swipe refresh, a resume or a change to the
 * device's row runs RecentEventsTask, which requests events newer than the first entry and
 * prepends them. setDeviceId must be called before the view is created, because the map key, the
 * loader URI and both requests use mDeviceId.
 */
package com.telvilix.fragments.panels;

import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceEventLogListAdapter;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.listeners.EndlessRecyclerViewScrollListener;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.PanelEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEventLogListFragment extends CustomListFragment implements ComponentCallbacks2, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "EventLogListFragment";
    private static final long DURATION = 300;
    /**
     * Non-null only while a page request runs; onCancelled, which onPostExecute also calls, clears
     * it, and the scroll listener checks it to avoid a second request.
     */
    private NextPageTask mNextPageTask;
    /**
     * The list held in App.sPanelEventMap for mDeviceId; index 0 is treated as newest and the last
     * entry as oldest when building requests.
     */
    private ArrayList<PanelEvent> mEvents;
    private RecentEventsTask mRecentEventsTask;

    protected String mDeviceId;

    /**
     * Set when an older-page request returns a missing or empty data array; passed to the adapter
     * through setNoMore after each page.
     */
    private boolean mNoMore;

    @Override
    protected void createAdapter() {
        // The adapter gets the live mEvents list, so the tasks only change mEvents and call
        // notifyDataSetChanged.
        mAdapter = new DeviceEventLogListAdapter(getActivity(), mEvents);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }

        // Retaining keeps the task fields and the mEvents reference across configuration changes;
        // the saved device id covers full recreation.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MoveAnimation.create(PanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches the device's row under HelixesTable; each delivered cursor only triggers
        // onRefresh and its contents are not read.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                null, null, null, null);
    }

    @Override
    public void onDestroyView() {
        // Cancelling routes each task to onCancelled instead of onPostExecute, so no list or UI
        // update runs after the view is gone.
        if (mNextPageTask != null) {
            mNextPageTask.cancel(true);
        }
        if (mRecentEventsTask != null) {
            mRecentEventsTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (App.sDemoMode) {
            setRefreshing(false);
            return;
        }

        if (App.isConnected(getActivity())) {
            // An empty list has no newest date to query from, so a first page is fetched instead;
            // the swipe spinner is stopped because NextPageTask shows its own dialog when the list
            // is empty.
            if (mEvents.size() == 0) {
                setRefreshing(false);
                mNextPageTask = new NextPageTask();
                mNextPageTask.execute();
            } else {
                setRefreshing(true);
                mRecentEventsTask = new RecentEventsTask();
                mRecentEventsTask.execute();
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                // Every device's cached list is cleared, which also empties mEvents because it is
                // one of these values.
                for (ArrayList<PanelEvent> events : App.sPanelEventMap.values()) {
                    events.clear();
                }
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The shared list is resolved before the superclass view setup, since createAdapter hands
        // mEvents to the adapter; a missing entry gets a new list stored under the device id.
        mEvents = App.sPanelEventMap.get(mDeviceId);

        if (mEvents == null) {
            mEvents = new ArrayList<>();
            App.sPanelEventMap.put(mDeviceId, mEvents);
        }

        super.onViewCreated(view, savedInstanceState);

        setSwipeEnabled(true);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(getListView().getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Ignored while a page request is running, so reaching the end repeatedly starts
                // one older-page request at a time.
                if (mNextPageTask == null) {
                    mNextPageTask = new NextPageTask();
                    mNextPageTask.execute();
                }
            }
        };
        getListView().addOnScrollListener(scrollListener);
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    private class NextPageTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgress;
        private final ArrayList<PanelEvent> mPage = new ArrayList<>();

        @Override
        protected void onCancelled(Void result) {
            // Shared cleanup for cancellation and completion: dismisses the dialog if shown and
            // frees mNextPageTask for the next scroll.
            if (mProgress != null) {
                mProgress.dismiss();
            }
            mNextPageTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null until asks for the newest page; otherwise the oldest entry's date bounds the
            // request, so a list ending at date D asks for events up to D.
            String until = null;
            if (mEvents.size() > 0) {
                until = mEvents.get(mEvents.size() - 1).getDateString();
            }

            String response = Api.getDeviceEventLog(Persistence.getAccessToken(getActivity()), mDeviceId, null, until);

            // An empty response leaves mPage empty and mNoMore unchanged, so a later scroll can
            // retry.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONArray data = new JSONObject(response).optJSONArray("data");

                if (data == null || data.length() == 0) {
                    mNoMore = true;
                    return null;
                }

                JSONObject datum;
                PanelEvent panelEvent;
                JSONObject panelEventAttrib;

                for (int i = 0; i < data.length(); i++) {
                    datum = data.optJSONObject(i);
                    // Entries that are not objects, or lack an attributes object, are skipped
                    // rather than failing the page.
                    if (datum == null) {
                        continue;
                    }

                    panelEventAttrib = datum.optJSONObject("attributes");

                    if (panelEventAttrib == null) {
                        continue;
                    }

                    panelEvent = new PanelEvent();
                    panelEvent.inflate(panelEventAttrib);

                    mPage.add(panelEvent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCancelled(result);

            mEvents.addAll(mPage);

            setListShown(true);

            if (mEvents.size() == 0) {
                setEmptyText(getString(R.string.no_events));
            } else {
                setEmptyText(null);
            }

            ((DeviceEventLogListAdapter) mAdapter).setNoMore(mNoMore || App.sDemoMode);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // The blocking, non-cancelable dialog appears only for the first page.
            if (mEvents.size() == 0) {
                mProgress = ProgressDialog.show(getActivity(),
                        getString(R.string.dialog_retrieving_events_title),
                        getString(R.string.prog_dialog_sign_in_msg), true, false);
            }
        }
    }

    private class RecentEventsTask extends AsyncTask<Void, Void, Void> {
        private boolean mAdded;
        private final ArrayList<PanelEvent> mRecent = new ArrayList<>();

        @Override
        protected void onCancelled(Void result) {
            // Shared cleanup for cancellation and completion: stops the swipe spinner and clears
            // mRecentEventsTask.
            setRefreshing(false);
            mRecentEventsTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mEvents.size() <= 0) { // Wait for a full refresh
                return null;
            }

            // The newest entry's date is sent as since, so only later events are requested.
            String since = mEvents.get(0).getDateString();

            String response = Api.getDeviceEventLog(Persistence.getAccessToken(getActivity()), mDeviceId, since, null);

            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONArray data = new JSONObject(response).optJSONArray("data");

                if (data == null || data.length() == 0) {
                    return null;
                }

                PanelEvent panelEvent;
                JSONObject panelEventAttrib;
                JSONObject datum;

                int newEventCount = 0;
                for (int i = 0; i < data.length(); i++) {
                    datum = data.optJSONObject(i);

                    if (datum == null) {
                        continue;
                    }

                    panelEventAttrib = datum.optJSONObject("attributes");

                    if (panelEventAttrib == null)
                        continue;

                    panelEvent = new PanelEvent();
                    panelEvent.inflate(panelEventAttrib);

                    // newEventCount always equals mRecent's size here, so this appends and keeps
                    // response order: three events land at indices 0, 1 and 2.
                    mRecent.add(newEventCount, panelEvent);
                    newEventCount++;
                }

                mAdded = newEventCount > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCancelled(result);

            // Prepending keeps the newest events at index 0 for the next since query; an empty
            // mRecent leaves the list as it was.
            mEvents.addAll(0, mRecent);

            if (mAdded) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
