/*
 * Hosts one UserOptionsFragment in the detail content area and hands it three string ids: device,
 * user and parent. onCreate first restores the ids from the saved bundle. It then reads from the
 * launching intent only the ids that are still empty, so a restored value takes priority over the
 * intent's. onSaveInstanceState writes the same three keys back for the next onCreate to read.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.fragments.UserOptionsFragment;

public class UserOptionsActivity extends BaseActivity
{
    private String mDeviceId;
    private String mUserId;
    private String mParentId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final FragmentManager fragManager = getSupportFragmentManager();
        // Non-null only when the fragment manager has re-attached an instance after recreation; in
        // that case the ids below are not pushed into it again.
        UserOptionsFragment frag = (UserOptionsFragment) fragManager.findFragmentById(R.id.content_detail);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("deviceId")) mDeviceId = savedInstanceState.getString("deviceId");
            if (savedInstanceState.containsKey("userId")) mUserId = savedInstanceState.getString("userId");
            if (savedInstanceState.containsKey("parentId")) mParentId = savedInstanceState.getString("parentId");
        }

        final Intent intent = getIntent();
        // TextUtils.isEmpty treats null and the empty string alike, so an id saved as empty is
        // also taken from the intent.
        if (TextUtils.isEmpty(mDeviceId)) mDeviceId = intent.getStringExtra("deviceId");
        if (TextUtils.isEmpty(mUserId)) mUserId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(mParentId)) mParentId = intent.getStringExtra("parentId");

        if (frag == null)
        {
            frag = new UserOptionsFragment();

            frag.setDeviceId(mDeviceId);
            frag.setUserId(mUserId);
            frag.setParentId(mParentId);

            // commitAllowingStateLoss lets the transaction go through even after the activity's
            // state has been saved, instead of throwing.
            fragManager.beginTransaction().replace(R.id.content_detail, frag, "user_options").commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("deviceId", mDeviceId);
        outState.putString("userId", mUserId);
        outState.putString("parentId", mParentId);

        super.onSaveInstanceState(outState);
    }
}
