/*
 * Hosts the list of users for one device, creating the list fragment from a device id and node id
 * passed in the intent. On recreation the restored fragment is kept.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.ha.DeviceUserListFragment;

public class DeviceUserListActivity extends BaseActivity {
    /**
     * These key strings differ from DeviceDetailActivity's, so callers must use these constants.
     */
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_NODE_ID = "node_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_user_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        final DeviceUserListFragment list = (DeviceUserListFragment)
                fm.findFragmentById(R.id.content_device_user_list);
        if (list == null) {
            Intent intent = getIntent();
            final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            final int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);
            // Both ids must be valid, the node id above 0; otherwise no fragment is added and the
            // screen stays open with an empty container instead of finishing.
            if (!TextUtils.isEmpty(deviceId) && nodeId > 0) {
                DeviceUserListFragment fragment = new DeviceUserListFragment();
                fragment.setDeviceId(deviceId);
                fragment.setNodeId(nodeId);
                fm.beginTransaction()
                        .replace(R.id.content_device_user_list, fragment, "device_users")
                        .commitAllowingStateLoss();
            }
        }
    }
}
