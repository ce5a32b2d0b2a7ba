/*
 * Lets one user's options on a device be edited (key fob slot, master flag, six permission
 * switches and a PIN) and saves them to the local content provider in demo mode or through the Api
 * in a background SaveTask otherwise. On start, loader 0 fills the fob spinner and then starts
 * loader 1, which fills the switches from the user's row, while loader 2 reads the user type to
 * choose the PIN hint. Outside demo mode GetPinTask fetches the current PIN once the view exists.
 * Any PIN edit disables Save until ValidatePinTask, or a local query in demo mode, accepts the new
 * PIN. mDeviceId, mUserId and mParentId must be set through the setters or restored from saved
 * state before the view is created.
 */
package com.telvilix.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;
import com.telvilix.util.Persistence;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for loaders, clicks, switches, PIN text and spinner selection,
 * so all of these callbacks run on the UI thread and share the fields below.
 */
public class UserOptionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher, AdapterView.OnItemSelectedListener {
    private SwitchCompat mCanArmAllOff;
    private SwitchCompat mCanArmAway;
    private SwitchCompat mCanArmNight;
    private SwitchCompat mCanArmStay;
    private SwitchCompat mCanBypass;
    private SwitchCompat mCanDisarm;
    /**
     * Device id used in every query and Api call below; it is read as soon as onViewCreated starts
     * GetPinTask.
     */
    protected String mDeviceId;
    /**
     * Taken from the _id column of the row loaded by loader 1 and sent by SaveTask; it stays null
     * until that loader delivers a row.
     */
    private String mHelixUserId;
    private InputMethodManager mImm;
    private boolean mIsAccountOwner;
    private SwitchCompat mIsMaster;
    /**
     * Spinner position of the user's fob, which is fob_id_fkey + 1 because position 0 is the
     * "none" entry.
     */
    private int mKeyfob;
    private ArrayAdapter<String> mKeyfobAdapter;
    private Spinner mKeyfobPicker;
    protected String mParentId;
    /**
     * Current text of the PIN box, copied on every edit; SaveTask sends it only when it is
     * non-empty.
     */
    private String mPin;
    private TextInputEditText mPinBox;
    private TextInputLayout mPinBoxWrapper;
    /**
     * Each of the three task fields is non-null only while its task runs. Click handlers check it
     * to avoid starting a second task, and the task clears it when it finishes or is cancelled.
     */
    private GetPinTask mPinTask;
    private Button mSave;
    private SaveTask mSaveTask;
    /**
     * PIN as last loaded from the server or from the demo row. Cancel restores the box to this
     * value, and onTextChanged compares edits against it.
     */
    private String mStoredPin;
    protected String mUserId;
    private Button mValidate;
    private ValidatePinTask mValidateTask;
    /**
     * Backs mKeyfobAdapter directly, so after it is cleared and refilled the adapter only needs
     * notifyDataSetChanged.
     */
    private ArrayList<String> mPickerList = new ArrayList<>();

    private final class GetPinTask extends AsyncTask<Void, Void, String> {
        private GetPinTask() {
        }

        /**
         * Runs on a worker thread and returns the PIN stored for mDeviceId and mUserId.
         */
        protected String doInBackground(Void... unused) {
            return Api.getHelixUserPin(Persistence.getAccessToken(UserOptionsFragment.this.getActivity()
            ), UserOptionsFragment.this.mDeviceId, UserOptionsFragment.this.mUserId);
        }

        protected void onCancelled(String result) {
            UserOptionsFragment.this.mPinTask = null;
        }

        /**
         * onCancelled is reused here only to clear mPinTask. The text is set only while the
         * activity is alive; if the text watcher is attached by then, onTextChanged copies the
         * value into mPin and keeps Validate disabled because it equals mStoredPin.
         */
        protected void onPostExecute(String result) {
            onCancelled(result);
            UserOptionsFragment.this.mStoredPin = result;
            Activity activity = UserOptionsFragment.this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                UserOptionsFragment.this.mPinBox.setText(UserOptionsFragment.this.mStoredPin);
            }
        }
    }

    private final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgress;

        private SaveTask() {
        }

        protected Boolean doInBackground(Void... unused) {
            String access_token = Persistence.getAccessToken(UserOptionsFragment.this.getActivity());
            JSONObject options = new JSONObject();
            // The switches are read on the worker thread. fobNumber is the raw spinner position,
            // so position 0 ("none") sends 0 and position 3, the fob with fob_index 2, sends 3.
            try {
                options.put("fobNumber", UserOptionsFragment.this.mKeyfobPicker.getSelectedItemPosition());
                options.put("authBypassZones", UserOptionsFragment.this.mCanBypass.isChecked());
                options.put("authMaster", UserOptionsFragment.this.mIsMaster.isChecked());
                options.put("allowDisarm", UserOptionsFragment.this.mCanDisarm.isChecked());
                options.put("allowAway", UserOptionsFragment.this.mCanArmAway.isChecked());
                options.put("allowStay", UserOptionsFragment.this.mCanArmStay.isChecked());
                options.put("allowNight", UserOptionsFragment.this.mCanArmNight.isChecked());
                options.put("allowAllOff", UserOptionsFragment.this.mCanArmAllOff.isChecked());
                // An empty or null PIN is left out of the request.
                if (!TextUtils.isEmpty(UserOptionsFragment.this.mPin)) {
                    options.put("pin", UserOptionsFragment.this.mPin);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean updated = Api.updateHelixUserOptions(access_token, UserOptionsFragment.this.mHelixUserId, options);
            if (updated) {
                // On success the device row in HelixesTable, matched by device_id_fkey, gets
                // highest_index_user reset to -1.
                ContentValues values = new ContentValues();
                values.put("highest_index_user", Integer.valueOf(-1));
                UserOptionsFragment.this.getActivity().getContentResolver().update(
                        HelixesTable.CONTENT_URI,
                        values, "device_id_fkey = ?",
                        new String[]{UserOptionsFragment.this.mDeviceId});
                // Holds the worker thread for five seconds after a successful update, so the
                // progress dialog stays up and the return to the previous screen waits that long.
                SystemClock.sleep(5000);
            }
            return updated;
        }

        /**
         * Shared cleanup that dismisses the dialog and clears mSaveTask. The framework calls it
         * after cancel(true), and onPostExecute calls it too.
         */
        protected void onCancelled(Boolean result) {
            if (this.mProgress != null) {
                this.mProgress.dismiss();
                this.mProgress = null;
            }
            UserOptionsFragment.this.mSaveTask = null;
        }

        /**
         * Success leaves the screen through onBackPressed. Failure keeps the edits on screen and
         * shows a long toast; duration 1 is Toast.LENGTH_LONG.
         */
        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            if (result) {
                UserOptionsFragment.this.getActivity().onBackPressed();
            } else {
                Toast.makeText(UserOptionsFragment.this.getActivity(), R.string.toast_options_not_updated, 1).show();
            }
        }

        /**
         * The dialog is indeterminate and not cancelable (the last two arguments), so it blocks
         * the screen until the task ends.
         */
        protected void onPreExecute() {
            this.mProgress = ProgressDialog.show(UserOptionsFragment.this.getActivity(),
                    UserOptionsFragment.this.getString(R.string.dialog_updating_user_options_title),
                    UserOptionsFragment.this.getString(R.string.prog_dialog_sign_in_msg), true, false);
        }
    }

    private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgress;

        private ValidatePinTask() {
        }

        /**
         * Asks the server whether mPin is acceptable for mDeviceId. This mirrors the local check
         * onClick runs in demo mode.
         */
        protected Boolean doInBackground(Void... unused) {
            return Boolean.valueOf(Api.isPinValid(Persistence.getAccessToken(UserOptionsFragment.this.getActivity()), UserOptionsFragment.this.mDeviceId, UserOptionsFragment.this.mPin));
        }

        protected void onCancelled(Boolean result) {
            if (this.mProgress != null) {
                this.mProgress.dismiss();
                this.mProgress = null;
            }
            UserOptionsFragment.this.mValidateTask = null;
        }

        protected void onPostExecute(Boolean result) {
            onCancelled(result);
            // Save follows the result. A valid PIN also disables Validate, which onCheckedChanged
            // and onItemSelected read as "no PIN change pending". An invalid PIN puts an error on
            // the box and focuses it.
            UserOptionsFragment.this.mSave.setEnabled(result.booleanValue());
            if (result.booleanValue()) {
                UserOptionsFragment.this.mValidate.setEnabled(false);
                Toast.makeText(UserOptionsFragment.this.getActivity(), R.string.toast_pin_valid, 1).show();
                return;
            }
            String error = UserOptionsFragment.this.getString(R.string.error_pin_not_available);
            UserOptionsFragment.this.mPinBox.setError(error);
            UserOptionsFragment.this.mPinBox.requestFocus();
        }

        protected void onPreExecute() {
            this.mProgress = ProgressDialog.show(UserOptionsFragment.this.getActivity(),
                    UserOptionsFragment.this.getString(R.string.dialog_validating_pin_title),
                    UserOptionsFragment.this.getString(R.string.prog_dialog_sign_in_msg), true, false);
        }
    }

    /**
     * The label follows the switch. Turning master on grants all six permissions; turning it off
     * clears only bypass and all-off and leaves disarm, stay, night and away as they were. Each
     * switch whose state these calls change re-enters this method through the listener and updates
     * its own label.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        syncState(buttonView, isChecked);
        if (buttonView.getId() == R.id.master_user) {
            if (isChecked) {
                this.mCanBypass.setChecked(true);
                this.mCanDisarm.setChecked(true);
                this.mCanArmStay.setChecked(true);
                this.mCanArmNight.setChecked(true);
                this.mCanArmAway.setChecked(true);
                this.mCanArmAllOff.setChecked(true);
            } else {
                this.mCanBypass.setChecked(false);
                this.mCanArmAllOff.setChecked(false);
            }
        }
        // After any switch change, Save is enabled only while Validate is disabled, that is, while
        // no edited PIN awaits validation.
        this.mSave.setEnabled(!this.mValidate.isEnabled());
    }

    public void onClick(View v) {
        int viewId = v.getId();
        // The keyboard is hidden for every button before dispatching on the view id.
        this.mImm.hideSoftInputFromWindow(this.mSave.getWindowToken(), 0);
        // Cancel discards the edits. It restores the stored PIN, clears the error, disables Save
        // and restarts loader 0, which chains into loader 1 and reloads the switches from the
        // database.
        if (viewId == R.id.options_cancel) {
            this.mPinBox.setText(this.mStoredPin);
            this.mPinBox.setError(null);
            this.mSave.setEnabled(false);
            getLoaderManager().restartLoader(0, null, this);
        } else if (viewId == R.id.options_save) {
            // Demo mode writes straight to HelixUsersTable. The spinner position is shifted back
            // by one, so position 0 ("none") stores -1 and position 3 stores fob_id_fkey 2, which
            // reverses the +1 applied on load.
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("fob_id_fkey", Integer.valueOf(this.mKeyfobPicker.getSelectedItemPosition() - 1));
                values.put("can_bypass_zones", Boolean.valueOf(this.mCanBypass.isChecked()));
                values.put("is_master", Boolean.valueOf(this.mIsMaster.isChecked()));
                values.put("can_arm_level_1", Boolean.valueOf(this.mCanDisarm.isChecked()));
                values.put("can_arm_level_2", Boolean.valueOf(this.mCanArmStay.isChecked()));
                values.put("can_arm_level_3", Boolean.valueOf(this.mCanArmNight.isChecked()));
                values.put("can_arm_level_4", Boolean.valueOf(this.mCanArmAway.isChecked()));
                values.put("can_arm_level_5", Boolean.valueOf(this.mCanArmAllOff.isChecked()));
                values.put("pin", this.mPin);
                getActivity().getContentResolver().update(HelixUsersTable.CONTENT_URI,
                        values, "device_id_fkey = ? AND api_user_id = ?",
                        new String[]{this.mDeviceId, this.mUserId});
                getActivity().onBackPressed();
            } else if (App.isConnected(getActivity())) {
                // Outside demo mode the save runs in SaveTask only if none is already running.
                // Without a connection a toast is shown instead.
                if (this.mSaveTask == null) {
                    this.mSaveTask = new SaveTask();
                    this.mSaveTask.execute(new Void[0]);
                }
            } else {
                Toast.makeText(getActivity(), R.string.not_connected_to_service, 1).show();
            }
        } else if (viewId != R.id.validate_pin) {
        } else {
            String error;
            // A PIN passes the length check when it is empty or 4 to 10 characters long. "123"
            // gets the length error, while "1234" and "1234567890" go on to the availability
            // check.
            if (TextUtils.isEmpty(this.mPin) || (this.mPin.length() >= 4 && this.mPin.length() <= 10)) {
                if (App.sDemoMode) {
                    // The demo check looks for any PIN on the same device that starts with the
                    // entered text, and one match makes the PIN unavailable. For example, entering
                    // "12" matches a stored "1234". A null cursor counts as available.
                    Cursor cursor = getActivity().getContentResolver().query(HelixUsersTable.CONTENT_URI,
                            new String[]{"pin"}, "device_id_fkey = ? AND pin LIKE ?",
                            new String[]{this.mDeviceId, this.mPin + "%"}, null);
                    boolean valid;
                    if (cursor != null) {
                        valid = cursor.getCount() == 0;
                        cursor.close();
                    } else {
                        valid = true;
                    }
                    // Handles the outcome the same way as ValidatePinTask.onPostExecute.
                    this.mSave.setEnabled(valid);
                    if (valid) {
                        this.mValidate.setEnabled(false);
                        Toast.makeText(getActivity(), R.string.toast_pin_valid, 1).show();
                        return;
                    }
                    error = getString(R.string.error_pin_not_available);
                    this.mPinBox.setError(error);
                    this.mPinBox.requestFocus();
                } else if (App.isConnected(getActivity())) {
                    if (this.mValidateTask == null) {
                        this.mValidateTask = new ValidatePinTask();
                        this.mValidateTask.execute(new Void[0]);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.not_connected_to_service, 1).show();
                }
            } else {
                error = getString(R.string.error_pin_length);
                this.mPinBox.setError(error);
                this.mPinBox.requestFocus();
            }
        }
    }

    /**
     * Loader 0 lists the device's fobs ordered by fob_index, and loader 1 reads this user's row
     * for the device. Any other id (onStart uses 2) reads user_type from UsersTable.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle filters) {
        if (id == 0) {
            return new CursorLoader(getActivity(), HelixKeyFobsTable.CONTENT_URI, null, "device_id_fkey = ?", new String[]{this.mDeviceId}, "fob_index");
        }
        if (id == 1) {
            return new CursorLoader(getActivity(), HelixUsersTable.CONTENT_URI, null, "device_id_fkey = ? AND api_user_id = ?", new String[]{this.mDeviceId, this.mUserId}, null);
        }
        return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, new String[]{"user_type"}, "api_id = ?", new String[]{this.mUserId}, null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_options, container, false);
    }

    /**
     * cancel(true) makes the framework call onCancelled instead of onPostExecute for a task still
     * running. That keeps the callbacks that touch views or call onBackPressed from running after
     * the fragment is destroyed.
     */
    public void onDestroy() {
        if (this.mPinTask != null) {
            this.mPinTask.cancel(true);
            this.mPinTask = null;
        }
        if (this.mValidateTask != null) {
            this.mValidateTask.cancel(true);
            this.mValidateTask = null;
        }
        if (this.mSaveTask != null) {
            this.mSaveTask.cancel(true);
            this.mSaveTask = null;
        }
        super.onDestroy();
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A fob change follows the same rule as the switches: Save is enabled only when no PIN
        // change awaits validation.
        this.mSave.setEnabled(!this.mValidate.isEnabled());
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        if (loaderId == 0) {
            // The list always starts with "0 (none)", then holds one entry per fob showing
            // fob_index + 1 and the trimmed _id. For example, fob_index 0 with _id "A1 " becomes
            // "1 (A1)".
            this.mPickerList.clear();
            this.mPickerList.add("0 (" + getString(R.string.none) + ")");
            if (data != null && !data.isClosed()) {
                if (data.moveToFirst()) {
                    do {
                        this.mPickerList.add((data.getInt(data.getColumnIndex("fob_index")) + 1) + " (" + data.getString(data.getColumnIndex("_id")).trim() + ")");
                    } while (data.moveToNext());
                }
            }
            this.mKeyfobAdapter.notifyDataSetChanged();
            // Loader 1 starts only after the list is filled, so setSelection(mKeyfob) finds the
            // fob's entry in the adapter.
            getLoaderManager().restartLoader(1, null, this);
        } else if (loaderId == 1) {
            // Listeners are detached while the row is applied, so the setChecked and setText calls
            // neither run the master cascade nor toggle Save and Validate. They are reattached at
            // the end even when no row was found.
            this.mKeyfobPicker.setOnItemSelectedListener(null);
            this.mIsMaster.setOnCheckedChangeListener(null);
            this.mCanBypass.setOnCheckedChangeListener(null);
            this.mCanDisarm.setOnCheckedChangeListener(null);
            this.mCanArmStay.setOnCheckedChangeListener(null);
            this.mCanArmNight.setOnCheckedChangeListener(null);
            this.mCanArmAway.setOnCheckedChangeListener(null);
            this.mCanArmAllOff.setOnCheckedChangeListener(null);
            this.mPinBox.removeTextChangedListener(this);
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                this.mHelixUserId = data.getString(data.getColumnIndex("_id"));
                // A fob_id_fkey of -1 maps to position 0, the "none" entry.
                this.mKeyfob = data.getInt(data.getColumnIndex("fob_id_fkey")) + 1;
                this.mKeyfobPicker.setSelection(this.mKeyfob);
                boolean granted = data.getInt(data.getColumnIndex("is_master")) == 1;
                this.mIsMaster.setChecked(granted);
                syncState(this.mIsMaster, granted);
                // The master switch is locked once checked when mUserId equals mParentId.
                if (granted && this.mParentId.equals(this.mUserId)) {
                    this.mIsMaster.setEnabled(false);
                }
                granted = data.getInt(data.getColumnIndex("can_bypass_zones")) == 1;
                this.mCanBypass.setChecked(granted);
                syncState(this.mCanBypass, granted);
                granted = data.getInt(data.getColumnIndex("can_arm_level_1")) == 1;
                this.mCanDisarm.setChecked(granted);
                syncState(this.mCanDisarm, granted);
                granted = data.getInt(data.getColumnIndex("can_arm_level_2")) == 1;
                this.mCanArmStay.setChecked(granted);
                syncState(this.mCanArmStay, granted);
                granted = data.getInt(data.getColumnIndex("can_arm_level_3")) == 1;
                this.mCanArmNight.setChecked(granted);
                syncState(this.mCanArmNight, granted);
                granted = data.getInt(data.getColumnIndex("can_arm_level_4")) == 1;
                this.mCanArmAway.setChecked(granted);
                syncState(this.mCanArmAway, granted);
                granted = data.getInt(data.getColumnIndex("can_arm_level_5")) == 1;
                this.mCanArmAllOff.setChecked(granted);
                syncState(this.mCanArmAllOff, granted);
                // Only demo mode takes the PIN from the row; otherwise GetPinTask supplies it.
                if (App.sDemoMode) {
                    this.mStoredPin = data.getString(data.getColumnIndex("pin"));
                    this.mPin = this.mStoredPin;
                    this.mPinBox.setText(this.mStoredPin);
                }
            }
            this.mKeyfobPicker.setOnItemSelectedListener(this);
            this.mIsMaster.setOnCheckedChangeListener(this);
            this.mCanBypass.setOnCheckedChangeListener(this);
            this.mCanDisarm.setOnCheckedChangeListener(this);
            this.mCanArmStay.setOnCheckedChangeListener(this);
            this.mCanArmNight.setOnCheckedChangeListener(this);
            this.mCanArmAway.setOnCheckedChangeListener(this);
            this.mCanArmAllOff.setOnCheckedChangeListener(this);
            this.mPinBox.addTextChangedListener(this);
        } else {
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                boolean isOwner;
                // A user_type of 96 sets mIsAccountOwner and the "PIN required" hint. Any other
                // value gets the "PIN optional" hint.
                if (data.getInt(data.getColumnIndex("user_type")) == 96) {
                    isOwner = true;
                } else {
                    isOwner = false;
                }
                this.mIsAccountOwner = isOwner;
                if (this.mIsAccountOwner) {
                    this.mPinBoxWrapper.setHint(getString(R.string.pin_required));
                } else {
                    this.mPinBoxWrapper.setHint(getString(R.string.pin_optional));
                }
            }
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the three ids so that onViewCreated can restore them after the fragment is
        // recreated.
        outState.putString("deviceId", this.mDeviceId);
        outState.putString("userId", this.mUserId);
        outState.putString("parentId", this.mParentId);
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
        // Loaders 0 and 2 start here, while loader 1 waits for loader 0. initLoader reuses an
        // existing loader rather than re-querying on each start.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * Any PIN edit disables Save until validation succeeds. Validate is enabled only for non-empty
     * text that differs from mStoredPin, so retyping "1234" over a stored "1234" leaves both
     * buttons disabled.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.mPin = s.toString();
        boolean canValidate = !TextUtils.isEmpty(this.mPin) && !this.mPin.equals(this.mStoredPin);
        this.mValidate.setEnabled(canValidate);
        this.mSave.setEnabled(false);
        this.mPinBox.setError(null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved ids, when present, replace the ones given through the setters.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("deviceId")) {
                this.mDeviceId = savedInstanceState.getString("deviceId");
            }
            if (savedInstanceState.containsKey("userId")) {
                this.mUserId = savedInstanceState.getString("userId");
            }
            if (savedInstanceState.containsKey("parentId")) {
                this.mParentId = savedInstanceState.getString("parentId");
            }
        }
        this.mPinBoxWrapper = view.findViewById(R.id.pin_box_wrapper);
        this.mPinBox = this.mPinBoxWrapper.findViewById(R.id.user_pin);
        this.mKeyfobPicker = view.findViewById(R.id.user_fob);
        // The adapter wraps mPickerList, which loader 0 fills later.
        this.mKeyfobAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.mPickerList);
        this.mKeyfobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mKeyfobPicker.setAdapter(this.mKeyfobAdapter);
        this.mIsMaster = view.findViewById(R.id.master_user);
        this.mCanBypass = view.findViewById(R.id.can_bypass);
        this.mCanDisarm = view.findViewById(R.id.can_disarm);
        this.mCanArmStay = view.findViewById(R.id.can_arm_stay);
        this.mCanArmAway = view.findViewById(R.id.can_arm_away);
        this.mCanArmNight = view.findViewById(R.id.can_arm_night);
        this.mCanArmAllOff = view.findViewById(R.id.can_arm_all_off);
        view.findViewById(R.id.options_cancel).setOnClickListener(this);
        this.mSave = view.findViewById(R.id.options_save);
        this.mSave.setOnClickListener(this);
        this.mValidate = view.findViewById(R.id.validate_pin);
        this.mValidate.setOnClickListener(this);
        this.mImm = (InputMethodManager) getActivity().getSystemService("input_method");
        // Outside demo mode the PIN is requested once, and only if connected; offline, a toast
        // reports that it was not retrieved. Demo mode gets the PIN from loader 1 instead.
        if (!App.sDemoMode) {
            if (App.isConnected(getActivity())) {
                if (this.mPinTask == null) {
                    this.mPinTask = new GetPinTask();
                    this.mPinTask.execute(new Void[0]);
                    return;
                }
                return;
            }
            Toast.makeText(getActivity(), R.string.toast_pin_not_retrieved, 1).show();
        }
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setParentId(String parentId) {
        this.mParentId = parentId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Sets the switch's own text to the yes or no string to match its state.
     */
    private void syncState(CompoundButton switchButton, boolean checked) {
        if (checked) {
            switchButton.setText(R.string.yes);
        } else {
            switchButton.setText(R.string.no);
        }
    }
}
