/*
 * Shows and edits the contact details of one users row, chosen by username and loaded through a
 * CursorLoader into twelve text fields. onLoadFinished fills the fields with the text watchers
 * detached so that loading does not count as an edit, then disables Save. Any later keystroke
 * reaches onTextChanged, which destroys the loader so that a reload cannot overwrite unsaved
 * input, and enables Save. Save checks the required fields, writes all fields to the local users
 * table and, unless demo mode is on, sends three API updates on a background thread. After Cancel
 * or a save that passes validation, the loader is restarted, which refills the fields from the
 * table.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for Cancel and Save and as the single TextWatcher shared by all
 * twelve edit fields.
 */
public class UserInfoFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher {
    private EditText mAddress1;
    private EditText mAddress2;
    private EditText mCellPhone;
    private EditText mCity;
    private EditText mEmail;
    private EditText mFirstName;
    private LinearLayout mGroup;
    private EditText mLastName;
    private EditText mPrimePhone;
    private EditText mSecondPhone;
    private EditText mState;
    private EditText mStreetNumber;
    private Button mSave;
    private EditText mZip;

    /**
     * Server-side id taken from the api_id column on each load. The save thread reads it when it
     * runs, so it is null until a load has returned a row.
     */
    private String mUserId;
    /**
     * Selects the users row both for loading and for the local update on save. It starts as
     * App.sUsername when the fragment is constructed, and can be replaced by setUsername or
     * restored from saved state in onViewCreated.
     */
    protected String mUsername = App.sUsername;
    /**
     * Set in onViewCreated and used to hide the keyboard on Cancel and Save.
     */
    private InputMethodManager mIMM;

    /**
     * The add and remove branches must name the same fields. A field left attached would fire
     * onTextChanged while onLoadFinished fills it, which would destroy the loader and enable Save.
     */
    private void enableTextWatchers(boolean enable) {
        if (enable) {
            mFirstName.addTextChangedListener(this);
            mLastName.addTextChangedListener(this);
            mEmail.addTextChangedListener(this);
            mCellPhone.addTextChangedListener(this);
            mPrimePhone.addTextChangedListener(this);
            mSecondPhone.addTextChangedListener(this);
            mStreetNumber.addTextChangedListener(this);
            mAddress1.addTextChangedListener(this);
            mAddress2.addTextChangedListener(this);
            mCity.addTextChangedListener(this);
            mState.addTextChangedListener(this);
            mZip.addTextChangedListener(this);
        } else {
            mFirstName.removeTextChangedListener(this);
            mLastName.removeTextChangedListener(this);
            mEmail.removeTextChangedListener(this);
            mCellPhone.removeTextChangedListener(this);
            mPrimePhone.removeTextChangedListener(this);
            mSecondPhone.removeTextChangedListener(this);
            mStreetNumber.removeTextChangedListener(this);
            mAddress1.removeTextChangedListener(this);
            mAddress2.removeTextChangedListener(this);
            mCity.removeTextChangedListener(this);
            mState.removeTextChangedListener(this);
            mZip.removeTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        //do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        //do nothing
    }

    /**
     * Handles Cancel and Save. A failed check in Save returns early, before the loader restart at
     * the end, so the user's input stays on screen with the error shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_cancel:
                // Cancel throws away edits by reloading the stored row. restartLoader works even
                // after onTextChanged has destroyed the loader.
                getLoaderManager().restartLoader(0, null, this);
                mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
                break;
            case R.id.contact_save:
                try {
                    JSONObject user = new JSONObject();
                    JSONObject phones = new JSONObject();
                    JSONObject address = new JSONObject();
                    ContentValues values = new ContentValues();

                    String fieldString;

                    // The keyboard is hidden before validation, so it is also hidden when a
                    // required field fails and the method returns early.
                    mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);

                    // FirstName
                    fieldString = mFirstName.getText().toString();
                    // Checking the trimmed text rejects input made only of spaces, for example "
                    // ". Text that passes is stored trimmed, so " Ann " becomes "Ann".
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        String error = getString(R.string.error_field_required);
                        mFirstName.setError(error);
                        mFirstName.requestFocus();
                        // Returning here skips the local update, the API calls and the loader
                        // restart, so nothing is saved.
                        return;
                    } else {
                        fieldString = fieldString.trim();
                        values.put("first_name", fieldString);
                        user.put("nameFirst", fieldString);
                    }

                    // LastName
                    fieldString = mLastName.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        String error = getString(R.string.error_field_required);
                        mLastName.setError(error);
                        mLastName.requestFocus();
                        return;
                    } else {
                        fieldString = fieldString.trim();
                        values.put("last_name", fieldString);
                        user.put("nameLast", fieldString);
                    }

                    // Email
                    fieldString = mEmail.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        String error = getString(R.string.error_field_required);
                        mEmail.setError(error);
                        mEmail.requestFocus();
                        return;
                    } else if (!fieldString.contains("@") || !fieldString.contains(".")) {
                        String error = getString(R.string.error_field_invalid);
                        mEmail.setError(error);
                        return;
                    } else {
                        fieldString = fieldString.trim();
                        values.put("email", fieldString);
                        user.put("email", fieldString);
                    }

                    // Cell Phone
                    fieldString = mCellPhone.getText().toString();
                    // For each optional field, blank or all-space text is stored as SQL NULL
                    // locally and sent as JSON null. Clearing a field therefore removes the value
                    // instead of storing an empty string.
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("cell_phone");
                        phones.put("cellText", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("cell_phone", fieldString);
                        phones.put("cellText", fieldString);
                    }

                    // Primary Phone
                    fieldString = mPrimePhone.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("prime_phone");
                        phones.put("phonePriContact", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("prime_phone", fieldString.trim());
                        phones.put("phonePriContact", fieldString);
                    }

                    // Secondary Phone
                    fieldString = mSecondPhone.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("second_phone");
                        phones.put("phoneSecContact", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("second_phone", fieldString.trim());
                        phones.put("phoneSecContact", fieldString);
                    }

                    // Street Number
                    fieldString = mStreetNumber.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("street_number");
                        address.put("stNumber", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("street_number", fieldString);
                        address.put("stNumber", fieldString);
                    }

                    // Address Line 1
                    fieldString = mAddress1.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("addr_line_1");
                        address.put("address1", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("addr_line_1", fieldString);
                        address.put("address1", fieldString);
                    }

                    // Address Line 2
                    fieldString = mAddress2.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("addr_line_2");
                        address.put("address2", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("addr_line_2", fieldString);
                        address.put("address2", fieldString);
                    }

                    // City
                    fieldString = mCity.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("city");
                        address.put("city", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("city", fieldString);
                        address.put("city", fieldString);
                    }

                    // State
                    fieldString = mState.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("state");
                        address.put("state", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("state", fieldString);
                        address.put("state", fieldString);
                    }

                    // Zip Code
                    fieldString = mZip.getText().toString();
                    if (TextUtils.isEmpty(fieldString) || TextUtils.isEmpty(fieldString.trim())) {
                        values.putNull("zip_code");
                        address.put("zipCode", JSONObject.NULL);
                    } else {
                        fieldString = fieldString.trim();
                        values.put("zip_code", fieldString);
                        address.put("zipCode", fieldString);
                    }

                    // The local row is updated on the UI thread before any network call, matched
                    // by username. The reload at the end of onClick shows these values whether or
                    // not the server calls later succeed.
                    getActivity().getContentResolver().update(
                            UsersTable.CONTENT_URI,
                            values,
                            "user = ?",
                            new String[] { mUsername });

                    // Update the user's information on the server.
                    if (!App.sDemoMode) {
                        // The anonymous thread reads these final references. Each JSON object is
                        // already complete, because nothing is added to it after this point.
                        final JSONObject userObject = user;
                        final JSONObject phonesObject = phones;
                        final JSONObject addressObject = address;
                        // The thread keeps the application context rather than the activity, which
                        // may be gone by the time the thread runs.
                        final Context appContext = getActivity().getApplicationContext();
                        // The three updates run in order on one thread with 250 ms pauses between
                        // them. mUserId is read from the field when each call runs, and the calls'
                        // return values are not checked.
                        new Thread() {
                            public void run() {
                                String accessToken = Persistence.getAccessToken(appContext);
                                Api.updateUserInfo(accessToken, mUserId, userObject);
                                SystemClock.sleep(250L);
                                Api.updateUserPhones(accessToken, mUserId, phonesObject);
                                SystemClock.sleep(250L);
                                Api.updateUserAddress(accessToken, mUserId, addressObject);
                            }
                        }.start();
                    }
                } catch (JSONException e) {
                    // A JSONException ends the save at the point where it is thrown. If that
                    // happens before the local update, nothing is written, and the loader is still
                    // restarted below.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Runs after Cancel as well, so Cancel restarts the loader twice. After a save, the reload
        // refills the fields from the updated row and turns Save off again through onLoadFinished.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mUsername and mUserId across activity recreation, alongside
        // the saved-state copy of the username.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the first matching row is read in onLoadFinished. The selection argument is
        // mUsername as it is when the loader is created.
        return new CursorLoader(
                getActivity(),
                UsersTable.CONTENT_URI,
                null,
                "user = ?",
                new String[] { mUsername },
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Watchers are removed so the setText calls below do not reach onTextChanged, which would
        // destroy this loader and enable Save.
        enableTextWatchers(false);

        // A null, closed or empty cursor leaves the fields and mUserId unchanged. Save is still
        // disabled and focus is still reset below.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            mUserId = cursor.getString(cursor.getColumnIndex("api_id"));
            mFirstName.setText(cursor.getString(cursor.getColumnIndex("first_name")));
            mLastName.setText(cursor.getString(cursor.getColumnIndex("last_name")));
            mEmail.setText(cursor.getString(cursor.getColumnIndex("email")));
            mCellPhone.setText(cursor.getString(cursor.getColumnIndex("cell_phone")));
            mPrimePhone.setText(cursor.getString(cursor.getColumnIndex("prime_phone")));
            mSecondPhone.setText(cursor.getString(cursor.getColumnIndex("second_phone")));
            mStreetNumber.setText(cursor.getString(cursor.getColumnIndex("street_number")));
            mAddress1.setText(cursor.getString(cursor.getColumnIndex("addr_line_1")));
            mAddress2.setText(cursor.getString(cursor.getColumnIndex("addr_line_2")));
            mCity.setText(cursor.getString(cursor.getColumnIndex("city")));
            mState.setText(cursor.getString(cursor.getColumnIndex("state")));
            mZip.setText(cursor.getString(cursor.getColumnIndex("zip_code")));
        }

        // Clears any email error left from a failed save, because the fields now show stored
        // values.
        mEmail.setError(null);
        enableTextWatchers(true);
        // Save is enabled only by a later edit through onTextChanged, so saving unchanged data
        // takes a keystroke first.
        mSave.setEnabled(false);
        // Focus is requested on the container layout so that the edit fields do not receive it
        // after a load.
        mGroup.requestFocus();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated fragment load the same user even when the username was set through
        // setUsername rather than taken from App.sUsername.
        outState.putString("username", mUsername);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Once the user types, the loader is destroyed so that further changes to the users table
        // cannot reload the row and overwrite unsaved input. Cancel or a successful save restarts
        // it.
        getLoaderManager().destroyLoader(0);
        // Editing any field clears the email error, not just edits to the email field.
        mEmail.setError(null);
        mSave.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The username is restored before initLoader below, because onCreateLoader uses it for the
        // query.
        if(savedInstanceState != null && savedInstanceState.containsKey("username")) {
            mUsername = savedInstanceState.getString("username");
        }

        mGroup = view.findViewById(R.id.layout_group);
        mFirstName = view.findViewById(R.id.first_name);
        mLastName = view.findViewById(R.id.last_name);
        mEmail = view.findViewById(R.id.email);
        mCellPhone = view.findViewById(R.id.cell_phone);
        mPrimePhone = view.findViewById(R.id.prime_phone);
        mSecondPhone = view.findViewById(R.id.second_phone);
        mStreetNumber = view.findViewById(R.id.street_number);
        mAddress1 = view.findViewById(R.id.address1);
        mAddress2 = view.findViewById(R.id.address2);
        mCity = view.findViewById(R.id.city);
        mState = view.findViewById(R.id.state);
        mZip = view.findViewById(R.id.zip_code);

        Button button = view.findViewById(R.id.contact_cancel);
        button.setOnClickListener(this);

        mSave = view.findViewById(R.id.contact_save);
        mSave.setOnClickListener(this);

        // The activity window resizes for the soft keyboard, so the lower fields and buttons stay
        // reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
        // onCreateLoader. Its result reaches onLoadFinished, which needs the views found above.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The loader's selection argument is fixed when the loader is created. A call made after
     * onViewCreated changes the row that Save updates, but not the row that is shown, until the
     * loader is restarted.
     */
    public void setUsername(String username) {
        mUsername = username;
    }
}
