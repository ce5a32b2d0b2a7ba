package com.telvilix.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Creates a sub-user of the signed-in account owner. The server creates the user, and the returned
 * user is then stored in the users table the way the users list sync stores it, so the list shows
 * it at once. In demo mode the user is stored locally with a made-up api id.
 */
public class AddUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The user type that the demo data gives its sub-users.
     */
    private static final int DEMO_SUB_USER_TYPE = 64;

    private TextInputLayout mUsernameWrapper;
    private TextInputLayout mFirstNameWrapper;
    private TextInputLayout mLastNameWrapper;
    private TextInputLayout mEmailWrapper;
    private TextInputLayout mPasswordWrapper;
    private TextInputEditText mUsernameView;
    private TextInputEditText mFirstNameView;
    private TextInputEditText mLastNameView;
    private TextInputEditText mEmailView;
    private TextInputEditText mPasswordView;

    private AddUserTask mAddTask;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUsernameWrapper = findViewById(R.id.username_wrapper);
        mFirstNameWrapper = findViewById(R.id.first_name_wrapper);
        mLastNameWrapper = findViewById(R.id.last_name_wrapper);
        mEmailWrapper = findViewById(R.id.email_wrapper);
        mPasswordWrapper = findViewById(R.id.password_wrapper);
        mUsernameView = findViewById(R.id.username);
        mFirstNameView = findViewById(R.id.first_name);
        mLastNameView = findViewById(R.id.last_name);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);

        findViewById(R.id.add_user_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_user_save) {
            attemptAdd();
        }
    }

    @Override
    protected void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mAddTask != null) {
            mAddTask.cancel(true);
            mAddTask = null;
        }
        super.onDestroy();
    }

    /**
     * Checks the form and adds the user. Every blank field gets its error and the first one takes
     * the focus. Names and email are trimmed, the username is also lowercased (the users table
     * matches on the lowercased name), and the password is sent as typed.
     */
    private void attemptAdd() {
        // Only one add runs at a time.
        if (mAddTask != null) {
            return;
        }

        mUsernameWrapper.setError(null);
        mFirstNameWrapper.setError(null);
        mLastNameWrapper.setError(null);
        mEmailWrapper.setError(null);
        mPasswordWrapper.setError(null);

        String username = mUsernameView.getText().toString().trim().toLowerCase(Locale.ROOT);
        String firstName = mFirstNameView.getText().toString().trim();
        String lastName = mLastNameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        String required = getString(R.string.error_field_required);
        View focusView = null;
        if (TextUtils.isEmpty(username)) {
            mUsernameWrapper.setError(required);
            focusView = mUsernameView;
        }
        if (TextUtils.isEmpty(firstName)) {
            mFirstNameWrapper.setError(required);
            focusView = focusView != null ? focusView : mFirstNameView;
        }
        if (TextUtils.isEmpty(lastName)) {
            mLastNameWrapper.setError(required);
            focusView = focusView != null ? focusView : mLastNameView;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailWrapper.setError(required);
            focusView = focusView != null ? focusView : mEmailView;
        } else if (!email.contains("@") || !email.contains(".")) {
            // The same check as the contact info form.
            mEmailWrapper.setError(getString(R.string.error_field_invalid));
            focusView = focusView != null ? focusView : mEmailView;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordWrapper.setError(required);
            focusView = focusView != null ? focusView : mPasswordView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        JSONObject attributes = new JSONObject();
        try {
            attributes.put("username", username);
            attributes.put("nameFirst", firstName);
            attributes.put("nameLast", lastName);
            attributes.put("email", email);
            attributes.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        if (App.sDemoMode) {
            // No server in demo mode: the user is stored locally with a made-up api id, as a
            // demo sub-user of the demo owner.
            ContentResolver resolver = getContentResolver();
            try {
                attributes.put("uType", DEMO_SUB_USER_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            storeUser(resolver, UUID.randomUUID().toString(), attributes, getOwnerId(resolver));
            finish();
        } else if (App.isConnected(this)) {
            mAddTask = new AddUserTask(attributes);
            mAddTask.execute();
        } else {
            Toast.makeText(this, R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The api id of the signed-in user, who is the parent of the users it adds, or null when the
     * users table has no row for it.
     */
    private static String getOwnerId(ContentResolver resolver) {
        String ownerId = null;
        Cursor cursor = resolver.query(UsersTable.CONTENT_URI, new String[]{"api_id"}, "user = ?",
                new String[]{App.sUsername}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ownerId = cursor.getString(cursor.getColumnIndex("api_id"));
            }
            cursor.close();
        }
        return ownerId;
    }

    /**
     * Stores one user the way UsersFragment's sync stores a user of the account list: the row is
     * updated by username, and inserted only when no row matched. A missing parentId falls back to
     * the owner's api id, so the users list (parent_id = owner) shows the new user.
     */
    private static void storeUser(ContentResolver resolver, String userId, JSONObject attributes,
                                  String ownerId) {
        String userName = attributes.optString("username", "").toLowerCase().trim();
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("updated", 1);
        values.put("api_id", userId);
        if (!attributes.isNull("nameFirst")) {
            values.put("first_name", attributes.optString("nameFirst"));
        }
        if (!attributes.isNull("nameLast")) {
            values.put("last_name", attributes.optString("nameLast"));
        }
        if (!attributes.isNull("email")) {
            values.put("email", attributes.optString("email"));
        }
        if (!attributes.isNull("lastLogin")) {
            values.put("last_login", attributes.optString("lastLogin"));
        }
        if (!attributes.isNull("parentId")) {
            values.put("parent_id", attributes.optString("parentId"));
        } else if (!TextUtils.isEmpty(ownerId)) {
            values.put("parent_id", ownerId);
        }
        values.put("user_type", attributes.optInt("uType"));
        if (resolver.update(UsersTable.CONTENT_URI, values, "user = ?", new String[]{userName}) == 0) {
            values.put("user", userName);
            resolver.insert(UsersTable.CONTENT_URI, values);
        }
    }

    /**
     * Creates the user on the server with one call and stores the returned user. The result is
     * false when the call fails or returns no usable user.
     */
    private final class AddUserTask extends AsyncTask<Void, Void, Boolean> {

        private final JSONObject mAttributes;

        AddUserTask(JSONObject attributes) {
            mAttributes = attributes;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ContentResolver resolver = getContentResolver();
            String response = Api.addUser(Persistence.getAccessToken(AddUserActivity.this), mAttributes);
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                JSONObject data = new JSONObject(response).optJSONObject("data");
                if (data == null) {
                    return false;
                }
                String userId = data.optString("id");
                JSONObject attributes = data.optJSONObject("attributes");
                if (TextUtils.isEmpty(userId) || attributes == null) {
                    return false;
                }
                storeUser(resolver, userId, attributes, getOwnerId(resolver));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * This also serves as the shared cleanup for onPostExecute.
         */
        @Override
        protected void onCancelled(Boolean result) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            mAddTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            if (result) {
                finish();
            } else {
                Toast.makeText(AddUserActivity.this, R.string.toast_please_retry, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(AddUserActivity.this, getString(R.string.dialog_adding_user),
                    getString(R.string.prog_dialog_sign_in_msg), true, false);
        }
    }
}
