/*
 * Hosts the lock event log list: on first creation it reads a device id and node id from the
 * launching intent and adds a LockEventLogListFragment set up with them.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.ha.LockEventLogListFragment;

public class LockEventLogListActivity extends BaseActivity {

    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_NODE_ID = "node_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_log_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
        LockEventLogListFragment fragment = (LockEventLogListFragment) fm.findFragmentById(R.id.content_lock_log_list);
        // A fragment already in the container, as after a configuration change, is kept, so the
        // intent is read only when none exists.
        if (fragment == null) {
            Intent intent = getIntent();
            String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);
            // Without a non-empty device id and a node id above zero, which the default of 0 for a
            // missing extra fails, no fragment is added.
            if (!TextUtils.isEmpty(deviceId) && nodeId > 0) {
                fragment = new LockEventLogListFragment();
                fragment.setDeviceId(deviceId);
                fragment.setNodeId(nodeId);
                fm.beginTransaction().replace(R.id.content_lock_log_list, fragment, "lock_log").commitAllowingStateLoss();
            }
        }
    }
}
