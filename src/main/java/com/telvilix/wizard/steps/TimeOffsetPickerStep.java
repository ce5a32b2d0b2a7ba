/*
 * Shows a dialog with two number pickers for an offset of 0 to 3 hours and 0 to 59 minutes, seeded
 * from "hour" and "minute" in the wizard JSON, and writes the chosen values back there. Both
 * pickers list their values in descending order, so a picker position is not the value itself and
 * updateJsonData converts it back. The positive button starts disabled; validateInput enables it
 * only while either picker differs from its starting position. Navigation buttons save before
 * calling the listener, and Cancel does not.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeOffsetPickerStep extends WizardStep {
    private AlertDialog mAlert;
    /**
     * Fetched in onShow; validateInput uses it on every picker change.
     */
    private Button mButton;
    /**
     * Starting picker positions, kept so validateInput can tell whether anything changed.
     */
    private int mHourValueInit;
    private String[] mHourValues;
    private NumberPicker mHours;
    private int mMinuteValueInit;
    private String[] mMinuteValues;
    private NumberPicker mMinutes;

    public TimeOffsetPickerStep(Context context) {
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
        View view = LayoutInflater.from(mContext).inflate(R.layout
                .dialog_time_offset_picker_input, null, false);
        mHours = view.findViewById(R.id.hours);
        mMinutes = view.findViewById(R.id.minutes);

        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                validateInput();
            }
        };

        JSONObject rootTree = Wizard.getJsonData();

        ArrayList<String> valueList = new ArrayList<>();
        // Hour labels are "03","02","01","00", so position 0 shows 3 hours.
        for (int i = 3; i >= 0; --i) {
            valueList.add(String.format(Locale.getDefault(), "%02d", i));
        }

        mHourValues = valueList.toArray(new String[valueList.size()]);
        // The stored hour is formatted with the same pattern and locale as the labels, so the
        // lookup matches; stored hour 2 gives "02" at position 1.
        mHourValueInit = valueList.indexOf(String.format(Locale.getDefault(), "%02d",
                rootTree.optInt("hour", 0)));
        mHours.setDisplayedValues(mHourValues);
        // The minimum stays at its default of 0, so positions run from 0 to one less than the
        // number of labels.
        mHours.setMaxValue(mHourValues.length - 1);
        mHours.setValue(mHourValueInit);
        // Wrapping is off so scrolling stops at the ends instead of jumping from 00 back to the
        // largest value.
        mHours.setWrapSelectorWheel(false);
        mHours.setOnValueChangedListener(listener);

        // The list is reused for minutes: "59" sits at position 0 and "00" at 59, so a stored
        // minute of 15 lands at position 44.
        valueList.clear();
        for (int i = 59; i >= 0; --i) {
            valueList.add(String.format(Locale.getDefault(), "%02d", i));
        }

        mMinuteValues = valueList.toArray(new String[valueList.size()]);
        mMinuteValueInit = valueList.indexOf(String.format(Locale.getDefault(), "%02d",
                rootTree.optInt("minute", 0)));
        mMinutes.setDisplayedValues(mMinuteValues);
        mMinutes.setMaxValue(mMinuteValues.length - 1);
        mMinutes.setValue(mMinuteValueInit);
        mMinutes.setWrapSelectorWheel(false);
        mMinutes.setOnValueChangedListener(listener);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the dialog closes only through a button handler.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_set_offset_title);
        builder.setView(view);

        // Previous saves the current values before going back, as Next and Finish do.
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateJsonData();
                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }
                    mAlert = null;
                }
            });
        }

        // Cancel ends the wizard without writing the picked values.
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
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener
                    () {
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
                // Disabled even when stored values were loaded; only moving a picker enables it.
                mButton.setEnabled(false);
            }
        });

        mAlert.show();
    }

    @Override
    void updateJsonData() {
        JSONObject rootTree = Wizard.getJsonData();
        try {
            // Values are listed in descending order, so the picker index maps inversely
            rootTree.put("hour", mHourValues.length - mHours.getValue() - 1);
            rootTree.put("minute", mMinuteValues.length - mMinutes.getValue() - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void validateInput() {
        // Moving a picker back to its starting position disables the button again.
        mButton.setEnabled(mMinutes.getValue() != mMinuteValueInit
                || mHours.getValue() != mHourValueInit);
    }
}
