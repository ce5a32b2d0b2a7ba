package com.telvilix.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.telvilix.R;
import com.telvilix.fragments.UsersFragment;

/**
 * The account owner's list of account users. UsersFragment finds the owner from App.sUsername, so
 * it needs no arguments.
 */
public class AccountUsersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the list, so a new one is
        // added only on first creation.
        if (fm.findFragmentById(R.id.content_detail) == null) {
            fm.beginTransaction()
                    .replace(R.id.content_detail, new UsersFragment(), "account_users")
                    .commitAllowingStateLoss();
        }
    }
}
