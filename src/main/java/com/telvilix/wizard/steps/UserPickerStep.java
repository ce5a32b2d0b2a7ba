/*
 * Shows a wizard step as a non-cancelable single-choice dialog of the users stored for one device,
 * and writes the chosen user's number into the shared wizard JSON under "userNumber". showStep
 * queries the users table, preselects the row whose number matches the stored one, and adds
 * Previous, Cancel and Next or Finish buttons according to the first and last flags set on the
 * step. Each Previous, Next or Finish handler saves the choice through updateJsonData before
 * destroyStep closes the cursor, because the saved number is read from that cursor. The positive
 * button stays disabled until some entry is selected.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPickerStep extends WizardStep {

    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Stays open from showStep until destroyStep so updateJsonData can read the user number at the
     * selected row.
     */
    private Cursor mCursor;
    /**
     * Position of the chosen entry in the dialog list; -1 means none and keeps the positive button
     * disabled, and a value equal to the cursor's row count means the extra "any" entry.
     */
    private int mSelectedItem = -1;
    private String mDeviceId;


    public UserPickerStep(Context context, String deviceId) {
        super(context);
        mDeviceId = deviceId;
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

        ArrayList<String> users = new ArrayList<String>();
        // Rows are limited to this step's device and sorted by username, and the list is filled in
        // cursor order, so dialog index i always names cursor row i.
        mCursor = mContext.getContentResolver().query(HelixUsersTable.CONTENT_URI,
                new String[] { "user_number",
                               "username",
                               "first_name" },
                               "device_id_fkey = ?",
                               new String[] { mDeviceId },
                               "username");

        if (mCursor != null) {

            JSONObject data = Wizard.getJsonData();
            if (mCursor.moveToFirst()) {
                // Falls back to -1 when the JSON holds no user, so no row matches and nothing is
                // preselected unless only one row exists.
                final int userNumber = data.optInt("userNumber", -1);
                do {
                    final int number = mCursor.getInt(mCursor.getColumnIndex("user_number"));

                    if (number == userNumber) {
                        mSelectedItem = mCursor.getPosition();
                    }

                    String username = mCursor.getString(mCursor.getColumnIndex("username"));
                    final String firstName = mCursor.getString(mCursor.getColumnIndex("first_name"));
                    // A row with a non-empty first name is labelled as its username followed by
                    // the first name in parentheses; otherwise the bare username is shown.
                    if (!TextUtils.isEmpty(firstName)) {
                        username += " (" + firstName + ")";
                    }
                    users.add(username);
                } while (mCursor.moveToNext());

                // A lone user is preselected even when it did not match the stored number, so the
                // positive button is enabled at once.
                if (mCursor.getCount() == 1) {
                    mSelectedItem = 0;
                }
            }

            // With more than one user, offer an extra "any" entry after the real users.
            if (users.size() > 1) {
                // Example: three users fill indices 0 to 2 and "any" lands at index 3, which
                // equals the cursor count of 3 and makes updateJsonData store 255.
                users.add(mContext.getString(R.string.keyfob_any));
            }
            CharSequence[] cs = new CharSequence[users.size()];
            users.toArray(cs);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setSingleChoiceItems(cs, mSelectedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserPickerStep.this.mSelectedItem = which;
                    // mButton is already set here, because items can only be clicked after the
                    // dialog is shown and onShow has run.
                    mButton.setEnabled(true);
                }
            });
            builder.setCancelable(false);
            builder.setTitle(R.string.dialog_wizard_select_a_user_title);
            if (!mIsFirstStep) {
                builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving must come before destroyStep, which closes the cursor that
                        // updateJsonData reads.
                        updateJsonData();
                        if (mListener != null) {
                            mListener.showPreviousWizardStep();
                        }
                        // Clearing the field first means destroyStep only closes the cursor and
                        // does not dismiss the dialog a second time.
                        mAlert = null;
                        destroyStep();
                    }
                });
            }
            builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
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
                    // The button is fetched only once the dialog is showing, since an AlertDialog
                    // has no button views before then.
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
                // check below; -1 matches neither branch and leaves any earlier stored number in
                // place.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    data.putOpt("userNumber",
                            mCursor.getInt(mCursor.getColumnIndex("user_number")));
                } else if (mSelectedItem == mCursor.getCount()) {  // Any user
                    data.putOpt("userNumber", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
