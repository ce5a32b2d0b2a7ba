/*
 * Shows a non-cancelable single-choice dialog of weekdays and stores the chosen day in the wizard
 * JSON under "dayOfWeek" as the Weekday's string value. showStep turns a stored day into its
 * integer value to preselect that row, and updateJsonData turns the chosen row back into a
 * Weekday, so the code relies on positions in R.array.weekdays equaling Weekday integer values.
 * The positive button stays disabled until a day is chosen. The Previous, Next and Finish handlers
 * save before notifying the listener; Cancel saves nothing.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.Weekday;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekdayPickerStep extends WizardStep {

    private AlertDialog mAlert;
    private Button mButton;
    /**
     * -1 means no day chosen; any other value is both a list row and a Weekday integer value.
     */
    private int mSelectedIndex = -1;


    public WeekdayPickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {

        final String dayOfWeek = Wizard.getJsonData().optString("dayOfWeek");
        // optString returns an empty string for a missing key, so an absent day gives no
        // preselection.
        if (TextUtils.isEmpty(dayOfWeek)) {
            mSelectedIndex = -1;
        } else {
            final Weekday weekday = Weekday.getFromValueString(dayOfWeek);
            mSelectedIndex = weekday.getValueInt();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(R.array.weekdays, mSelectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedIndex = which;
                // mButton was set in onShow, which runs before any item can be clicked.
                mButton.setEnabled(true);
            }
        });
        builder.setTitle(R.string.dialog_wizard_select_weekday_title);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }
                    // These handlers clear mAlert without calling destroyStep; an AlertDialog
                    // button click dismisses the dialog on its own.
                    mAlert = null;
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
                }
            });
        }

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                // Example: a stored day whose integer value is 2 preselects row 2 and enables the
                // button at once.
                mButton.setEnabled(mSelectedIndex > -1);
            }
        });

        mAlert.show();
    }

    @Override
    void updateJsonData() {
        // Only the Previous button can reach here with nothing chosen, since Next and Finish start
        // disabled; any day already stored is then left unchanged.
        if (mSelectedIndex == -1) {
            // Nothing selected.
            return;
        }
        final Weekday weekday = Weekday.getFromValueInt(mSelectedIndex);

        JSONObject data = Wizard.getJsonData();
        try {
            data.put("dayOfWeek", weekday.getValueString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
