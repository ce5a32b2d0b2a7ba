/*
 * Lists the current trouble conditions of one device and offers a menu action that asks for
 * trouble beeps to be silenced. Three cursor loaders feed it: one reads the panel row into system
 * troubles, one reads zones with any trouble flag set into zone troubles, and one reads the
 * device's online flag. Both trouble lists are shared in place with the adapter. After either list
 * changes, the adapter is refreshed and the options menu is invalidated so the silence item's
 * visibility is recomputed. mDeviceId must hold the device id before onViewCreated starts the
 * loaders.
 */
package com.telvilix.fragments.panels.helix;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.adapters.HelixTroublesListAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.MainFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.network.api.Api;
import com.telvilix.util.HelixUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HelixTroublesListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Used in every loader query and in the silence request, and kept across recreation under the
	 * "device_id" key.
	 */
	protected String mDeviceId;
	/**
	 * Localized word placed between the zone name and the trouble kind. It is set in onViewCreated
	 * before any loader starts.
	 */
	private String mTrouble;
	/**
	 * Stays false until loader 2 delivers a row, so until then the silence action is checked
	 * against an offline device.
	 */
	private boolean mOnline;
	
	/**
	 * The adapter holds these exact list instances, so they are final and only changed with clear
	 * and add, never replaced.
	 */
	private final ArrayList<String> mSystemTroubles = new ArrayList<String>();
	private final ArrayList<String> mZoneTroubles = new ArrayList<String>();

	@Override
	protected void createAdapter() {
		mAdapter = new HelixTroublesListAdapter(getActivity(), mSystemTroubles, mZoneTroubles);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id")) {
				mDeviceId = savedInstanceState.getString("device_id");
			}
		}
		
		// Retaining the instance keeps both lists and the flags across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	//Trigger the animations.
	@Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MoveAnimation.create(PanelFragment.sNavAnimationDirection, enter, DURATION);
    }
	
	/**
	 * Loader 0 reads the panel row by id. Loader 1 reads this device's zones with at least one of
	 * six trouble flags set. Any other id, which in practice is 2, reads only the online column.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				return new CursorLoader(getActivity(),
						Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), 
						null, null, null, null);
				
			case 1:
				return new CursorLoader(getActivity(), 
						HelixZonesTable.CONTENT_URI, 
						null, 
						"device_id_fkey = ? AND (" + 
								"general_trouble = 1 OR " + 
								"low_battery_trouble = 1 OR " + 
								"sensor_eol_trouble = 1 OR " + 
								"sensor_malfunction_trouble = 1 OR " + 
								"supervisory_trouble = 1 OR " + 
								"tamper = 1)",
						new String[] {mDeviceId},
						null);
				
			default:
				return new CursorLoader(getActivity(), 
						Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
						new String[] {"A.online"},
						null,
						null,
						null);
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helix_trouble_menu, menu);
    }
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null or closed cursor leaves both lists and the screen as they were.
		if (c == null || c.isClosed()) {
			return;
		}
		
		int id = loader.getId();
		if (id == 0) {
			// Clearing first keeps repeated deliveries of the same loader from piling up
			// duplicates.
			mSystemTroubles.clear();
			
			// Only the first row is read. An empty cursor leaves the system list empty.
			if (c.moveToFirst()) {
				boolean alarm_panel_cover_tamper = c.getInt(c.getColumnIndex("alarm_panel_cover_tamper")) == 1;
				boolean alarm_panel_wall_tamper = c.getInt(c.getColumnIndex("alarm_panel_wall_tamper")) == 1;
				
				// Power.
				boolean battery_missing = c.getInt(c.getColumnIndex("battery_missing")) == 1;
				boolean low_battery = c.getInt(c.getColumnIndex("low_battery")) == 1;
				
				// System.
				boolean helipad_trouble = c.getInt(c.getColumnIndex("helipad_trouble")) == 1;
				boolean pinpad_trouble = c.getInt(c.getColumnIndex("pinpad_trouble")) == 1;
				boolean onboard_ethernet_trouble = c.getInt(c.getColumnIndex("onboard_ethernet_trouble")) == 1;
				boolean local_security_app_device_trouble = c.getInt(c.getColumnIndex("local_security_app_device_trouble")) == 1;
				boolean siren_trouble = c.getInt(c.getColumnIndex("siren_trouble")) == 1;
				boolean expansion_slot_1_trouble = c.getInt(c.getColumnIndex("expansion_slot_1_trouble")) == 1;
				boolean expansion_slot_2_trouble = c.getInt(c.getColumnIndex("expansion_slot_2_trouble")) == 1;
				boolean expansion_slot_3_trouble = c.getInt(c.getColumnIndex("expansion_slot_3_trouble")) == 1;
				
				boolean ac_failure = c.getInt(c.getColumnIndex("ac_failure")) == 1;
				boolean cs_comm_fail = c.getInt(c.getColumnIndex("cs_comm_fail")) == 1;
				boolean server_comm_fail = c.getInt(c.getColumnIndex("server_comm_fail")) == 1;
				
				if (ac_failure) {
					mSystemTroubles.add(getString(R.string.trouble_ac_failure));
				}
				
				if (cs_comm_fail) {
					mSystemTroubles.add(getString(R.string.trouble_cs_comm_failure));
				}
				
				if (server_comm_fail) {
					mSystemTroubles.add(getString(R.string.trouble_server_comm_failure));
				}
				
				if (alarm_panel_cover_tamper) {
					mSystemTroubles.add(getString(R.string.trouble_alarm_panel_cover_tamper));
				}
				
				if (alarm_panel_wall_tamper) {
					mSystemTroubles.add(getString(R.string.trouble_alarm_panel_wall_tamper));
				}
				
				// A missing battery takes precedence: with both flags set to 1, only the
				// battery-missing entry is added.
				if (battery_missing) {
					mSystemTroubles.add(getString(R.string.trouble_alarm_panel_battery_missing));
				} else if (low_battery) {
					mSystemTroubles.add(getString(R.string.trouble_alarm_panel_battery_low));
				}
				
				if (helipad_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_helipad));
				}
				
				if (pinpad_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_pinpad));
				}
				
				if (onboard_ethernet_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_onboard_ethernet));
				}
				
				if (local_security_app_device_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_local_security_app_device));
				}
				
				if (siren_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_siren));
				}
				
				if (expansion_slot_1_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_exp_slot_1));
				}
				
				if (expansion_slot_2_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_exp_slot_2));
				}
				
				if (expansion_slot_3_trouble) {
					mSystemTroubles.add(getString(R.string.trouble_exp_slot_3));
				}
				
				// Sorts lexicographically with String.compareTo, so the order shown ignores the
				// order of the checks above. Lists of 0 or 1 items need no sort.
				if (mSystemTroubles.size() > 1) {
					Collections.sort(mSystemTroubles, new Comparator<String> () {
						@Override
						public int compare(String a, String b) {
							return a.compareTo(b);
						}	
					});
				}
			}
		} else if (id == 1) {
			mZoneTroubles.clear();
			
			if (c.moveToFirst()) {
				// Each zone row can add up to six entries. For example, a zone with low battery
				// and tamper set adds one entry ending in " Low Battery" and one ending in "
				// Tamper". Zone entries keep cursor order and are not sorted.
				do {
					String name = c.getString(c.getColumnIndex("name"));
					
					boolean general_trouble = c.getInt(c.getColumnIndex("general_trouble")) == 1;
					boolean low_battery_trouble = c.getInt(c.getColumnIndex("low_battery_trouble")) == 1;
					boolean sensor_eol_trouble = c.getInt(c.getColumnIndex("sensor_eol_trouble")) == 1;
					boolean sensor_malfunction_trouble = c.getInt(c.getColumnIndex("sensor_malfunction_trouble")) == 1;
					boolean supervisory_trouble = c.getInt(c.getColumnIndex("supervisory_trouble")) == 1;
					boolean tamper = c.getInt(c.getColumnIndex("tamper")) == 1;
					
					if (general_trouble) {
						mZoneTroubles.add(name + " " + mTrouble + " General");
					}
					
					if (low_battery_trouble) {
						mZoneTroubles.add(name + " " + mTrouble + " Low Battery");
					}
					
					if (sensor_eol_trouble) {
						mZoneTroubles.add(name + " " + mTrouble + " End of Life");
					}
					
					if (sensor_malfunction_trouble) {
						mZoneTroubles.add(name + " " + mTrouble + " Malfunction");
					}
					
					if (supervisory_trouble) {
						mZoneTroubles.add(name + " " + mTrouble + " Supervision");
					}
					
					if (tamper) {
						mZoneTroubles.add(name + " " + mTrouble + " Tamper");
					}
				} while (c.moveToNext());
			}
		} else {
			// The online result only updates mOnline. It returns early, so it neither refreshes
			// the adapter and menu nor shows the list.
			if (c != null && c.moveToFirst()) {
				mOnline = c.getInt(c.getColumnIndex("online")) == 1;
			}
			
			return;
		}
		
		// Invalidating the menu makes onPrepareOptionsMenu run again with the new trouble counts.
		mAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		
		// The list is shown as soon as either trouble loader finishes. The empty text uses both
		// lists, so a list whose loader has not delivered yet counts as empty.
		setListShown(true);
		if (mSystemTroubles.size() == 0 && mZoneTroubles.size() == 0) {
			setEmptyText(getString(R.string.no_trouble));
		} else {
			setEmptyText(null);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Resetting loader 2 leaves mOnline at its last value.
		int id = loader.getId();
		
		if (id == 0) {
			mSystemTroubles.clear();
			mAdapter.notifyDataSetChanged();
		} else if (id == 1) {
			mZoneTroubles.clear();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.silence_trouble) {
			// The request is sent only when the inherited check passes for the last known online
			// flag. The item is consumed, and true returned, either way.
			if (isConnectedAndOnline(mOnline)) {
				// The user number comes from the static user held by HelixPanelFragment.
				HelixUser helixUser = HelixPanelFragment.sHelixUser;
				Api.requestHelixSilenceTroubleBeeps(mDeviceId, helixUser.getUserNumber());

				Toast.makeText(getActivity(), R.string.toast_troubles_silenced, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The silence item is visible only while page 0 is current and at least one system or zone
		// trouble exists.
		boolean activePage = MainFragment.sCurrentPage == 0;
		menu.findItem(R.id.silence_trouble).setVisible(activePage && (mSystemTroubles.size() > 0 || mZoneTroubles.size() > 0));
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate, so a recreated fragment queries the same device.
		outState.putString("device_id", mDeviceId);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must be read before the loaders start, because zone entries are built with it.
		mTrouble = getString(R.string.trouble);
		 
		// Keeps the list hidden until the first trouble loader delivers.
		setListShown(false);
		// The ids 0, 1 and 2 select the queries in onCreateLoader. initLoader reuses an existing
		// loader with the same id rather than starting a new query.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
	}

	/**
	 * Passed to MoveAnimation as the length of both the enter and exit animations.
	 */
	private static final long DURATION = 300;
}
