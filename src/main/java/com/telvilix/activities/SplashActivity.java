/*
 * Shows a splash layout, then after 2000 ms opens LoginActivity if the username, access token or
 * refresh token is empty, and MainActivity otherwise. onCreate deletes the "ehd" database and
 * reads both tokens before posting the delayed runnable on App.sHandler. Pressing back and
 * onDestroy both remove the pending runnable, so it cannot start a screen once the splash is gone.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.util.Persistence;

/**
 * Shows the splash screen, then opens the main screen or the login screen.
 */
public class SplashActivity extends AppCompatActivity {

	/**
	 * Reads mAuthToken and mRefreshToken, which onCreate fills before posting this runnable.
	 */
	private Runnable mMainRunner = new Runnable() {
		@Override
		public void run() {
			Intent intent;
			if (TextUtils.isEmpty(App.sUsername) || TextUtils.isEmpty(mAuthToken) || TextUtils.isEmpty(mRefreshToken)){
				intent = new Intent(SplashActivity.this, LoginActivity.class);
			}else{
				intent = new Intent(SplashActivity.this, MainActivity.class);
			}
			startActivity(intent);
			SplashActivity.this.finish();
		}
	};

	private String mAuthToken;
	private String mRefreshToken;

	@Override
	public void onBackPressed() {
		App.sHandler.removeCallbacks(mMainRunner);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Runs every time the splash is created, before the tokens are read.
		deleteDatabase("ehd");

		mAuthToken = Persistence.getAccessToken(SplashActivity.this);
		mRefreshToken = Persistence.getRefreshToken(SplashActivity.this);

		App.sHandler.postDelayed(mMainRunner, 2000);
	}

	@Override
	protected void onDestroy() {
		App.sHandler.removeCallbacks(mMainRunner);
		super.onDestroy();
	}
}
