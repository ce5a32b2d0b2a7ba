/*
 * Shows a non-cancelable single-choice dialog of the zones stored for one device, optionally
 * narrowed to zones whose device type contains one of the given type strings, and writes the
 * chosen zone index into the wizard JSON under "zoneNumber". showStep builds the SQL selection and
 * its arguments in matching order, queries the zones table, preselects the zone matching the
 * stored number and adds Previous, Cancel and Next or Finish buttons from the step's first and
 * last flags. The cursor stays open while the dialog is up because updateJsonData reads the chosen
 * zone index from it, so every Previous, Next or Finish handler saves before destroyStep closes
 * it. The positive button is enabled only once a zone is selected.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZonePickerStep extends WizardStep {

    private AlertDialog mAlert;
    private Button mButton;
    private Cursor mCursor;
    /**
     * Null or empty means no type filter is added to the query.
     */
    private String[] mDeviceTypes;
    /**
     * Position of the chosen entry in the dialog list; -1 means none, and a value equal to the
     * cursor's row count means the extra "any" entry.
     */
    private int mSelectedItem = -1;
    private String mDeviceId;


    /**
     * Constructor for the ZonePickerStep. Will only show zones for the specified set of devices.
     *
     * @param context The Context for this step.
     * @param deviceId The device ID string for which zones will be retrieved.
     * @param deviceTypes An array of device types for the filtering of which zones will be shown.
     *                    If the array is null or length 0, all zones will be shown, otherwise
     *                    they will be filtered by the given device types.
     */
    public ZonePickerStep(Context context, String deviceId, String[] deviceTypes) {
        super(context);
        mDeviceId = deviceId;
        mDeviceTypes = deviceTypes;
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void showStep() {

        ArrayList<String> zones = new ArrayList<String>();

        final ContentResolver cr = mContext.getContentResolver();
        StringBuilder selectionBuilder = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // The device id is added first so it binds to the first "?"; each device type then adds
        // one argument in the same order as its placeholder.
        selectionArgs.add(mDeviceId);
        selectionBuilder.append("device_id_fkey")
                        .append(" = ?");
        // Example: types {"t1","t2"} give "device_id_fkey = ? AND (device_type LIKE ? OR
        // device_type LIKE ?)" with arguments [deviceId, "%t1%", "%t2%"], so a zone matches when
        // its type contains either string.
        if (mDeviceTypes != null && mDeviceTypes.length > 0) {
            selectionBuilder.append(" AND (");
            for (int i = 0; i < mDeviceTypes.length; i++) {
                final String deviceType = mDeviceTypes[i];
                if (i > 0) {
                    selectionBuilder.append(" OR ");
                }

                selectionBuilder.append("device_type")
                                .append(" LIKE ?");
                selectionArgs.add("%" + deviceType + "%");
            }
            // The parentheses keep the OR group under the device id condition instead of letting a
            // type match from another device through.
            selectionBuilder.append(")");
        }
        // Sorted by name and listed in cursor order, so dialog index i always names cursor row i.
        mCursor = cr.query(HelixZonesTable.CONTENT_URI,
                new String[] { "zone_index",
                               "name" },
                               selectionBuilder.toString(),
                               selectionArgs.toArray(new String[selectionArgs.size()]),
                               "name");

        if (mCursor != null) {

            JSONObject data = Wizard.getJsonData();
            if (mCursor.moveToFirst()) {
                // Falls back to -1 when the JSON holds no zone, so nothing is preselected unless
                // only one row exists.
                final int zoneNumber = data.optInt("zoneNumber", -1);
                do {
                    final int number = mCursor.getInt(mCursor.getColumnIndex("zone_index"));

                    if (number == zoneNumber) {
                        mSelectedItem = mCursor.getPosition();
                    }

                    final String zoneName = mCursor.getString(mCursor.getColumnIndex(
                            "name"));
                    zones.add(zoneName);
                } while (mCursor.moveToNext());

                // A lone zone is preselected even without a stored match, so the positive button
                // is enabled at once.
                if (mCursor.getCount() == 1) {
                    mSelectedItem = 0;
                }
            }

            // With more than one zone, offer an extra "any" entry after the real zones.
            if (zones.size() > 1) {
                // Example: four zones fill indices 0 to 3 and "any" lands at index 4, equal to the
                // cursor count, which updateJsonData turns into 255.
                zones.add(mContext.getString(R.string.keyfob_any));
            }
            CharSequence[] cs = new CharSequence[zones.size()];
            zones.toArray(cs);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setSingleChoiceItems(cs, mSelectedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ZonePickerStep.this.mSelectedItem = which;
                    // mButton is already set here, because items can only be clicked after onShow
                    // has run.
                    mButton.setEnabled(true);
                }
            });
            builder.setCancelable(false);
            builder.setTitle(R.string.dialog_wizard_select_security_zone_title);
            if (!mIsFirstStep) {
                builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving must precede destroyStep, which closes the cursor that
                        // updateJsonData reads.
                        updateJsonData();
                        if (mListener != null) {
                            mListener.showPreviousWizardStep();
                        }
                        mAlert = null;
                        destroyStep();
                    }
                });
            }
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the field first leaves dismissal to the dialog's own button
                    // handling, so destroyStep only closes the cursor.
                    mAlert = null;
                    if (mListener != null) {
                        mListener.cancelWizard();
                    }
                    destroyStep();
                }
            });
            if (mIsLastStep) {
                builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateJsonData();
                        if (mListener != null) {
                            mListener.wizardComplete();
                        }

                        mAlert = null;
                        destroyStep();
                    }
                });
            } else {
                builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateJsonData();
                        if (mListener != null) {
                            mListener.showNextWizardStep();
                        }
                        mAlert = null;
                        destroyStep();
                    }
                });
            }

            mAlert = builder.create();
            mAlert.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // The button exists only once the dialog is showing, so it is fetched here
                    // rather than after create.
                    mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                    mButton.setEnabled(mSelectedItem != -1);
                }
            });
            mAlert.show();
        }
    }

    @Override
    void updateJsonData() {
        JSONObject data = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                // moveToPosition fails for -1 and for the "any" index, so both reach the count
                // check below; -1 matches neither branch and leaves any earlier stored zone in
                // place.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    data.putOpt("zoneNumber",
                            mCursor.getInt(mCursor.getColumnIndex("zone_index")));
                } else if (mSelectedItem == mCursor.getCount()) {  // Any Zone
                    data.putOpt("zoneNumber", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
