/*
 * Shows the detail screen of one home-automation device, picking a garage door, light, lock or
 * thermostat fragment from an int extra and passing it the device id and node id from the
 * launching intent. A missing device id, a node id of 0 or an unknown detail type finishes the
 * activity at once. On recreation the fragment manager restores the existing fragment, so a new
 * one is built only when the container is empty.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.ha.GarageDoorDetailFragment;
import com.telvilix.fragments.ha.HADeviceDetailFragment;
import com.telvilix.fragments.ha.LightDetailFragment;
import com.telvilix.fragments.ha.LockDetailFragment;
import com.telvilix.fragments.ha.ThermostatDetailFragment;

public class DeviceDetailActivity extends BaseActivity {
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    public static final String EXTRA_NODE_ID = "extra_node_id";
    public static final String EXTRA_DETAIL = "extra_detail";

    /**
     * Values for EXTRA_DETAIL; a missing extra reads as 0, which matches none of them and ends in
     * finish().
     */
    public static final int EXTRA_DETAIL_GARAGE_DOOR = 1;
    public static final int EXTRA_DETAIL_LIGHT = 2;
    public static final int EXTRA_DETAIL_LOCK = 3;
    public static final int EXTRA_DETAIL_THERMOSTAT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        final HADeviceDetailFragment detail = (HADeviceDetailFragment)
                fm.findFragmentById(R.id.content_detail);
        // Skipping creation when a fragment is already attached stops a rotation from stacking a
        // second fragment over the restored one.
        if (detail == null) {
            Intent intent = getIntent();
            final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            if (TextUtils.isEmpty(deviceId)) {
                finish();
                return;
            }

            final int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);
            // 0 is the default for a missing extra, so it is treated as absent; any other value,
            // negative included, passes.
            if (nodeId == 0) {
                finish();
                return;
            }

            final int which = intent.getIntExtra(EXTRA_DETAIL, 0);
            HADeviceDetailFragment fragment;
            // For example EXTRA_DETAIL 3 selects LockDetailFragment; 7 falls to default and closes
            // the screen.
            switch (which) {
                case EXTRA_DETAIL_GARAGE_DOOR:
                    fragment = new GarageDoorDetailFragment();
                    break;

                case EXTRA_DETAIL_LIGHT:
                    fragment = new LightDetailFragment();
                    break;

                case EXTRA_DETAIL_LOCK:
                    fragment = new LockDetailFragment();
                    break;

                case EXTRA_DETAIL_THERMOSTAT:
                    fragment = new ThermostatDetailFragment();
                    break;

                default:
                    finish();
                    return;
            }

            // Both ids are set before the commit, so the fragment has them by the time it is
            // attached.
            fragment.setDeviceId(deviceId);
            fragment.setNodeId(nodeId);
            fm.beginTransaction()
                    .replace(R.id.content_detail, fragment, "device_detail")
                    .commitAllowingStateLoss();
        }
    }
}
