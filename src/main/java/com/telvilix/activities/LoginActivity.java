/*
 * Collects a username and password, checks that both are non-empty, and runs a LoginTask in the
 * background. The task calls the login API, reads the tokens, fetches the user's own record to
 * check its type and EULA state, and adds the user to the local users and locations tables. If the
 * EULA is not yet accepted, the tokens go to EulaActivity as extras. Otherwise they are saved
 * through Persistence and MainActivity opens. A demo menu item skips the network entirely, and the
 * forgot button sends a recovery request on a plain thread.
 */
package com.telvilix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.LocationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";

	private TextInputEditText mUsernameView;
	private TextInputEditText mPasswordView;
	/**
	 * Non-null only while a login runs, and attemptLogin returns early while it is set. It is
	 * cleared by the task's onCancelled, by the dialog's Cancel button and by onDestroy.
	 */
	private LoginTask mLoginTask;
	/**
	 * Set only by setupDemo and dismissed in onDestroy, which follows the finish() call there.
	 */
	private ProgressDialog mDemoProgress;

	/**
	 * The password is checked before the username, so with both fields empty only the password
	 * shows an error and takes focus.
	 */
	private void attemptLogin() {
		if (mLoginTask != null) {
			return;
		}
		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// The username is passed on untrimmed; LoginTask lowercases it with Locale.ROOT.
		String credentials = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();

		// Check for a password.
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
			return;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(credentials)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			mUsernameView.requestFocus();
			return;
		}

		// The keyboard is hidden before the connectivity check, so it also closes when only the
		// no-network toast appears.
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
		// Show a progress spinner and kick off a background task to
		// perform the user login attempt.
		if (App.isConnected(this)) {
			// With no network, mLoginTask stays null and the user can simply try again.
			mLoginTask = new LoginTask(credentials, password);
			mLoginTask.execute();
		} else {
			Toast.makeText(this, R.string.toast_no_network, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the trimmed username to Api.requestPasswordRecovery on a new thread; the toast appears
	 * at once, without waiting for the call's result.
	 */
	private void attemptRecovery() {
		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		String username = mUsernameView.getText().toString();
		if (!TextUtils.isEmpty(username)) {
			// An entry of only spaces trims to empty and so fails the check below.
			username = username.trim();
		}
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// Copied into a final local so the anonymous Thread can capture it.
			final String recoveryUsername = username;
			Thread thread = new Thread() {
				@Override
				public void run() {
					Api.requestPasswordRecovery(recoveryUsername);
				}
			};
			thread.start();
			Toast.makeText(this, R.string.toast_recovery_sent, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Clicks from views with any other id fall through and do nothing.
		switch (id) {
		case R.id.forgot:
			attemptRecovery();
			break;
		case R.id.sign_in_button:
			attemptLogin();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only devices where is_large is false are locked to portrait.
		if (!getResources().getBoolean(R.bool.is_large)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_login);
		// The window resizes for the soft keyboard so the form stays visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setSupportActionBar(findViewById(R.id.toolbar));
		// Set up the login form.
		mUsernameView = findViewById(R.id.username);
		// sDemoMode is read here before it is reset further down, so the fixed demo username left
		// by setupDemo is not filled into the field.
		if (!App.sDemoMode) {
			mUsernameView.setText(App.sUsername);
		}
		mPasswordView = findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Starts a login on the custom login action, IME GO, or an Enter key event; any
				// other action returns false and gets default handling.
				if (id == R.id.login || id == EditorInfo.IME_ACTION_GO
						|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		// When a username is already remembered, focus goes straight to the password.
		if (!TextUtils.isEmpty(App.sUsername)) {
			mPasswordView.requestFocus();
		}

		Button forgotBtn = findViewById(R.id.forgot);
		forgotBtn.setOnClickListener(this);

		Button signInButton = findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(this);
		// Opening this screen always ends demo mode and calls Demo.cleanup on the content
		// resolver.
		App.sDemoMode = false;
		Demo.cleanup(getContentResolver());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		// The menu is always inflated, but returning false when show_demo_mode is off keeps it
		// from being shown.
		return getResources().getBoolean(R.bool.show_demo_mode);
	}

	@Override
	protected void onDestroy() {
		// A running login's dialog is dismissed and the task cancelled, so neither outlives the
		// activity.
		if (mLoginTask != null) {
			mLoginTask.mProgress.dismiss();
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
		if (mDemoProgress != null) {
			mDemoProgress.dismiss();
			mDemoProgress = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.demo_mode) {
			setupDemo();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupDemo() {
		// The dialog is indeterminate and cannot be cancelled; onDestroy dismisses it after
		// finish().
		mDemoProgress = ProgressDialog.show(this, getString(R.string.dialog_preparing_demo_title), getString(R.string.prog_dialog_sign_in_msg), true, false);
		Demo.initPanel(getApplicationContext());
		// Demo mode signs in under a fixed username, and MainActivity starts with sDemoMode set.
		App.sUsername = "johndoe";
		App.sDemoMode = true;
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void showUserNotSupported() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_user_type_not_supported_title);
		builder.setMessage(R.string.dlg_user_type_not_supported_msg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Boolean> {

		private final String mUsername;
		private final String mPassword;
		/**
		 * Set when the account type is rejected. The task still returns TRUE, so onPostExecute
		 * shows the unsupported dialog rather than the wrong-password error.
		 */
		private boolean mWrongUserType;
		/**
		 * Preset to true on each run and becomes false only when Persistence reports the EULA as
		 * accepted.
		 */
		private boolean mNeedsEula;
		private ProgressDialog mProgress;
		private String mUserId;
		private String mAccessToken;
		private String mRefreshToken;
		/**
		 * Absolute expiry in epoch milliseconds, computed in doInBackground.
		 */
		private long mTokenExpires;

		LoginTask(String credentials, String password) {
			mUsername = credentials.toLowerCase(Locale.ROOT);
			mPassword = password;
		}

		/**
		 * Returns FALSE on an empty response, a missing token, missing data or attributes, or any
		 * parse error. Every FALSE ends as the incorrect-password error.
		 * Persistence.clearCredentials runs first, before any network call.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// clear existing preferences
			Persistence.clearCredentials(LoginActivity.this);
			// log in, then fetch the user to check the user type and the EULA state
			String response = Api.login(mUsername, mPassword);
			if (TextUtils.isEmpty(response)) {
				return Boolean.FALSE;
			} else {
				// Parse the access
				try {
					JSONObject login = new JSONObject(response);
					Log.d(TAG, "Login response received");
					mAccessToken = login.optString("access_token");
					mRefreshToken = login.optString("refresh_token");
					// The lifetime is cut to 90%, so the token counts as expired early. For
					// example, an expires_in of 3600 gives 3240 s, then now + 3,240,000 ms. A
					// missing expires_in reads as 0, which makes the expiry now.
					mTokenExpires = (long) (login.optLong("expires_in") * .9); // seconds, shortened to 90%
					mTokenExpires = System.currentTimeMillis() + (mTokenExpires * 1000); // expiration time in milliseconds
					if (TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mRefreshToken)) {
						return Boolean.FALSE;
					}
					// save username
					Persistence.saveUsername(LoginActivity.this, mUsername);
					App.sUsername = mUsername;
				} catch (Exception ex) {
					ex.printStackTrace();
					return Boolean.FALSE;
				}

				// get user id
				mWrongUserType = false;
				// Defaults are set before getSelf, so an early FALSE leaves them in place.
				mNeedsEula = true;
				String self = Api.getSelf(mAccessToken);
				if (TextUtils.isEmpty(self)) {
					return Boolean.FALSE;
				} else {
					try {
						JSONObject selfObject = new JSONObject(self);
						JSONObject data = selfObject.optJSONObject("data");
						if (data != null) {
							// getString throws if id is missing; the catch below turns that into
							// FALSE.
							mUserId = data.getString("id");
							JSONObject attributes = data.optJSONObject("attributes");
							if (attributes != null) {
								// check user type
								int uType = attributes.optInt("uType");
								// Only uType values 96, 64 and 32 pass; a missing uType reads as 0
								// and is rejected. The broadcast is sent from this background
								// thread.
								if (uType != 96 && uType != 64 && uType != 32) {
									//not a supported user, log out (app doesn't support it)
									Intent intent = new Intent("com.telvilix.ACTION_LOGIN_NEEDED");
									LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
									mWrongUserType = true;
									return Boolean.TRUE;
								}
								// check eula
								if (attributes.optBoolean("eula")) {
									Persistence.saveEulaAccepted(LoginActivity.this, true);
								}
								mNeedsEula = !Persistence.getEulaAccepted(LoginActivity.this);

								// insert the user into the database
								ContentResolver cr = getContentResolver();
								ContentValues values = new ContentValues();
								values.put("user", mUsername);
								// A users row is inserted on every successful login; what a repeat
								// insert does is up to the provider.
								cr.insert(UsersTable.CONTENT_URI, values);
								// add a default prime location if the user has none
								Cursor cursor = cr.query(LocationsTable.CONTENT_URI,
										null,
										"user_fkey = ? AND prime = 1",
										new String[]{mUsername},
										null);
								// A null cursor counts as having no prime location, so the default
								// location is still inserted.
								if (cursor == null || cursor.getCount() == 0) {
									// The same values object is reused, so it is cleared to keep
									// the "user" key out of the location row.
									values.clear();
									values.put("prime", true);
									values.put("location_name", getString(R.string.default_location));
									values.put("user_fkey", mUsername);
									cr.insert(LocationsTable.CONTENT_URI, values);
								}
								if (cursor != null) {
									cursor.close();
								}

							} else {
								return Boolean.FALSE;
							}
						} else {
							return Boolean.FALSE;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return Boolean.FALSE;
					}
				}
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onCancelled(Boolean success) {
			mProgress.dismiss();
			mProgress = null;
			mLoginTask = null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onCancelled(success);
			if (success) {
				//check wrong user type
				if (mWrongUserType) {
					showUserNotSupported();
				} else if (mNeedsEula) {
					// The tokens are handed to EulaActivity as extras instead of being saved here.
					Intent intent = new Intent(LoginActivity.this, EulaActivity.class);
					intent.putExtra("userId", mUserId);
					intent.putExtra("access_token", mAccessToken);
					intent.putExtra("refresh_token", mRefreshToken);
					intent.putExtra("token_expires", mTokenExpires);
					startActivity(intent);
					finish();
				} else {
					// save
					Persistence.saveAccessToken(LoginActivity.this, mAccessToken);
					Persistence.saveRefreshToken(LoginActivity.this, mRefreshToken);
					Persistence.saveTokenExpiration(LoginActivity.this, mTokenExpires);
					//start mainactivity
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				// Any FALSE shows the incorrect-password message, including network and parse
				// failures.
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(LoginActivity.this);
			mProgress.setTitle(R.string.prog_dialog_sign_in_title);
			mProgress.setMessage(getString(R.string.prog_dialog_sign_in_msg));
			mProgress.setIndeterminate(true);
			// Back and outside taps do not close the dialog; only its Cancel button stops the
			// task.
			mProgress.setCancelable(false);
			mProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// mLoginTask is cleared at once so a new attempt can start; the
							// framework calls onCancelled later, which dismisses this dialog.
							LoginTask.this.cancel(true);
							mLoginTask = null;
						}
					});
			mProgress.show();
		}
	}
}
