/*
 * Shows a non-cancelable dialog with a seek bar for a level, prefilled from "level" in the shared
 * wizard JSON, with a label that shows the bar's position as a percentage. Previous, Next and
 * Finish all write the bar's progress back through updateJsonData before notifying the step
 * listener, while Cancel leaves the JSON unchanged. When the JSON has no "nodeId", the step
 * cancels the wizard at once and shows no dialog.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for adjusting a switch level by changing the value using a seeker view.
 **/
public class SwitchSettingStep extends WizardStep {

    private AlertDialog mAlert;
    /**
     * Kept as a field because updateJsonData reads it from the button handlers after showStep has
     * returned.
     */
    private SeekBar mSeeker;

    public SwitchSettingStep(Context context) {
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
        JSONObject jsonData = Wizard.getJsonData();
        // -1 is the fallback when the key is missing, and it is treated as having no target.
        int nodeId = jsonData.optInt("nodeId", -1);

        if (nodeId == -1) {
            if (mListener != null) {
                mListener.cancelWizard();
            }

            return;
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_switch_level_input, null, false);

        mSeeker = view.findViewById(R.id.seeker);
        final TextView textView = view.findViewById(R.id.switch_level);

        // Registered before setProgress below, so a stored level such as 40 triggers the listener
        // and the label reads "40%" when the dialog opens.
        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        int level = jsonData.optInt("level", 0);
        // SeekBar clamps progress to its own range, so a stored value outside that range is shown
        // at the nearest end and saved back in clamped form.
        mSeeker.setProgress(level);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_set_brightness_level_title);
        builder.setView(view);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    // Saving before going back means the level survives when the user returns to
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
            public void onClick(DialogInterface di, int i) {
                // Cancel deliberately skips updateJsonData, so a moved bar is not stored.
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
            jsonData.put("level", mSeeker.getProgress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
