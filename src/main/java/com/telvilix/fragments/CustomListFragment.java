/*
 * Lists items in a RecyclerView inside a layout that also holds a progress container, a list
 * container, an empty-text view and a swipe-to-refresh wrapper, and wires them up in
 * onViewCreated. A subclass must set mAdapter in createAdapter, which runs just before the adapter
 * is attached. Callers swap between the progress view and the list with setListShown, and pick an
 * empty view with setEmptyText or setEmptyView, which hides the list while the adapter has no
 * items. The click, refresh and socket callbacks do nothing here, so subclasses override only the
 * ones they need.
 */
package com.telvilix.fragments;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

public abstract class CustomListFragment extends SocketAwareFragment implements
		OnItemClickListener, OnItemLongClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Assigned by the subclass in createAdapter; onViewCreated attaches it to the list right
	 * after, so it must be non-null by then.
	 */
	protected RecyclerView.Adapter mAdapter;
	protected SwipeRefreshLayout mSwipe;

	private View mEmptyView;
	/**
	 * Starts false, so a first setListShown(false) returns early and the layout's own initial
	 * visibility stays as inflated.
	 */
	private boolean mListShown;
	private View mProgressContainer;
	private View mListContainer;
	private RecyclerView mList;
	private TextView mStandardEmptyView;

	protected abstract void createAdapter();

	public RecyclerView getListView() {
		return mList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_item_list, container, false);
	}

	@Override
	public void onItemClick(View view, int position, long id) {

	}

	@Override
	public boolean onItemLongClick(View view, int position, long id) {
		return false;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressContainer = view.findViewById(R.id.progressContainer);
		mListContainer = view.findViewById(R.id.listContainer);
		mStandardEmptyView = view.findViewById(R.id.emptyText);
		mSwipe = view.findViewById(R.id.swiperefresh);
		mSwipe.setColorSchemeResources(R.color.accent);
		mSwipe.setOnRefreshListener(this);
		// Pulling to refresh stays off until a subclass calls setSwipeEnabled(true), even though
		// onRefresh is already registered above.
		mSwipe.setEnabled(false); // default

		DividerItemDecoration divider = new DividerItemDecoration(getActivity(),
				DividerItemDecoration.VERTICAL);
		divider.setDrawable(ActivityCompat.getDrawable(getActivity(),
				R.drawable.divider));

		DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
		itemAnimator.setAddDuration(500);
		itemAnimator.setRemoveDuration(500);

		// Must run before setAdapter below, which reads mAdapter.
		createAdapter();

		RecyclerView listView = view.findViewById(R.id.list);
		listView.addItemDecoration(divider);
		listView.setItemAnimator(itemAnimator);
		listView.setHasFixedSize(true);
		listView.setAdapter(mAdapter);
		mList = listView;
	}

	/**
	 * Both this and setEmptyView read views found in onViewCreated, so they only work after the
	 * view exists.
	 */
	public void setEmptyText(CharSequence text) {
		mStandardEmptyView.setText(text);
		setEmptyView(mStandardEmptyView);
	}

	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;

		// A missing adapter counts as empty, the same as an adapter with zero items.
		RecyclerView.Adapter adapter = mList.getAdapter();
		updateEmptyStatus((adapter == null || adapter.getItemCount() == 0));
	}

	public void setListShown(boolean shown) {
		// Skips repeated calls, so the fade animations run only when the state actually flips.
		if (mListShown == shown) {
			return;
		}

		mListShown = shown;

		if (shown) {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_out));
			mListContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_in));

			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_in));
			mListContainer.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), android.R.anim.fade_out));

			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		}
	}

	public void setRefreshing(boolean refreshing) {
		mSwipe.setRefreshing(refreshing);
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwipe.setEnabled(enabled);
	}

	@Override
	protected void onSocketConnected() {

	}

	@Override
	protected void onSocketDisconnected() {

	}

	/**
	 * With no empty view set, an empty list stays visible rather than leaving a blank screen.
	 */
	private void updateEmptyStatus(boolean empty) {
		if (empty) {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				mList.setVisibility(View.GONE);
			} else {
				mList.setVisibility(View.VISIBLE);
			}
		} else {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			mList.setVisibility(View.VISIBLE);
		}
	}
}
