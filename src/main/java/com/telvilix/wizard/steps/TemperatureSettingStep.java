/*
 * Shows a non-cancelable dialog with a NumberPicker of whole numbers for the JSON key passed to
 * the constructor. Keys ending in "Offset" get the values 30 down to -30 and always start at 0;
 * any other key gets 99 down to 30 and starts at its stored value, or 72 when none is stored. The
 * picker's index is turned back into an integer through mTemperatureValues, and updateJsonData
 * writes it on Previous, Next or Finish. The title is picked from a case-insensitive match on the
 * key.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for adjusting values by changing the value using a NumberPicker.
 **/
public class TemperatureSettingStep extends WizardStep {

    /**
     * JSON key that is read and written; it also decides the value range and the dialog title.
     */
    private String mJsonTag;

    private AlertDialog mAlert;
    private NumberPicker mTemperature;
    /**
     * Display strings indexed by picker value; kept so updateJsonData can turn the selected index
     * back into a number.
     */
    private String[] mTemperatureValues;

    public TemperatureSettingStep(Context context, String jsonTag) {
        super(context);

        mJsonTag = jsonTag;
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
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_temperature_setting_input, null, false);

        mTemperature = layout.findViewById(R.id.temperature);

        final JSONObject jsonData = Wizard.getJsonData();
        List<String> temperatures = new ArrayList<String>();

        if (mJsonTag.endsWith("Offset")) {
            // Descending list of 61 entries, so index 0 is "30", index 30 is "0" and index 60 is
            // "-30".
            for (int i = 30; i >= -30; i--) {
                temperatures.add(String.valueOf(i));
            }
        } else {
            // Descending list of 70 entries from index 0 = "99" to index 69 = "30"; for example,
            // 72 sits at index 99 - 72 = 27.
            for (int i = 99; i >= 30; i--) {
                temperatures.add(String.valueOf(i));
            }
        }

        mTemperatureValues = temperatures.toArray(new String[temperatures.size()]);

        // The starting value is found by string lookup in the list; offset keys ignore any stored
        // value and always open at "0".
        int temperature = temperatures.indexOf(
                String.valueOf(mJsonTag.endsWith("Offset") ? 0 : jsonData.optInt(mJsonTag, 72)));

        // The picker's minimum stays at its default of 0, so setting the maximum to length - 1
        // lines up indices 0 to length - 1 one-to-one with the strings.
        mTemperature.setDisplayedValues(mTemperatureValues);
        mTemperature.setMaxValue(mTemperatureValues.length - 1);
        mTemperature.setValue((temperature));
        // With wrapping off, the wheel stops at the first and last entries instead of cycling from
        // the lowest value back to the highest.
        mTemperature.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);

        // A key that matches none of these names leaves the dialog without a title.
        if (mJsonTag.equalsIgnoreCase("temperature")) {
            builder.setTitle(R.string.dialog_wizard_temperature_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("humidity")) {
            builder.setTitle(R.string.dialog_wizard_humidity_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("coolOffset")) {
            builder.setTitle(R.string.dialog_wizard_cool_offset_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("coolMinimum")) {
            builder.setTitle(R.string.dialog_wizard_cool_min_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("coolMaximum")) {
            builder.setTitle(R.string.dialog_wizard_cool_max_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("heatOffset")) {
            builder.setTitle(R.string.dialog_wizard_heat_offset_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("heatMinimum")) {
            builder.setTitle(R.string.dialog_wizard_heat_min_setting_title);
        } else if (mJsonTag.equalsIgnoreCase("heatMaximum")) {
            builder.setTitle(R.string.dialog_wizard_heat_max_setting_title);
        }

        builder.setView(layout);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Saving before going back keeps the chosen value when the user returns to
                    // this step.
                    updateJsonData();

                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }

                    mAlert = null;
                }
            });
        }

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel does not call updateJsonData, so the picker's value is dropped.
                mAlert = null;

                if (mListener != null) {
                    mListener.cancelWizard();
                }
            }
        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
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
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateJsonData();

                    if (mListener != null) {
                        mListener.showNextWizardStep();
                    }

                    mAlert = null;
                }
            });
        }

        mAlert = builder.create();
        mAlert.show();
    }

    @Override
    void updateJsonData() {
        JSONObject jsonData = Wizard.getJsonData();

        try {
            // Parses the string shown at the picker's index; for example, index 27 gives "72",
            // stored as 72, and index 35 in an offset list gives "-5", stored as -5.
            jsonData.put(mJsonTag, Integer.parseInt(mTemperatureValues[mTemperature.getValue()]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
