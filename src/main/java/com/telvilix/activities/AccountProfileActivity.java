package com.telvilix.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.UserInfoFragment;

/**
 * The contact details of the signed-in user, for users who do not manage the account.
 */
public class AccountProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // The restored fragment keeps its own username, so one is built only on first creation.
        if (fm.findFragmentById(R.id.content_detail) == null) {
            UserInfoFragment fragment = new UserInfoFragment();
            fragment.setUsername(App.sUsername);
            fm.beginTransaction()
                    .replace(R.id.content_detail, fragment, "user_info")
                    .commitAllowingStateLoss();
        }
    }
}
