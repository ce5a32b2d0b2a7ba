/*
 * Shows a non-cancelable single-choice dialog listing every SoundType and preselects the one whose
 * value string matches "soundType" in the shared wizard JSON. Each tap on a row writes that type's
 * value string straight back into the JSON and enables the positive button. The positive button is
 * fetched once the dialog is shown, and it starts disabled when nothing is preselected. Previous,
 * Cancel and Next/Finish forward to the step listener and drop the dialog reference, and
 * destroyStep dismisses whatever dialog is still held.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.SoundType;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for choosing a sound type.
 **/
public class SoundTypePickerStep extends WizardStep {

    private AlertDialog mAlert;
    private Button mButton;

    /**
     * Index into SoundType.values(), where -1 means no row is chosen; passing -1 to
     * setSingleChoiceItems leaves every row unchecked.
     */
    private int mSelectedItem = -1;

    public SoundTypePickerStep(Context context) {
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
        final JSONObject jsonObject = Wizard.getJsonData();
        final SoundType[] soundTypes = SoundType.values();
        CharSequence[] choices = new CharSequence[soundTypes.length];

        String type = jsonObject.optString("soundType");

        // choices[i] and soundTypes[i] share an index, so the row index delivered to the click
        // listener maps straight back to the enum constant; if several value strings matched
        // case-insensitively, the last one would win.
        for (int i = 0; i < soundTypes.length; i++) {
            if (soundTypes[i].getValueString().equalsIgnoreCase(type)) {
                mSelectedItem = i;
            }

            choices[i] = mContext.getString(soundTypes[i].getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_sound_type_title);
        // The JSON is updated on the tap itself rather than on Next, so the choice is kept even
        // when the user goes back or cancels; mButton is already set because onShow runs before
        // any row can be tapped.
        builder.setSingleChoiceItems(choices, mSelectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selected) {
                try {
                    // Stores the same value string that the loop above compares against, so
                    // reopening this step preselects the saved row.
                    jsonObject.put("soundType", soundTypes[selected].getValueString());
                    mButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mListener != null) {
                        mListener.showPreviousWizardStep();
                    }

                    // Dialog buttons dismiss the dialog on their own after a click, so only the
                    // reference is cleared, which keeps a later destroyStep from dismissing it
                    // again.
                    mAlert = null;
                }
            });
        }

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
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
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button after the dialog has been shown, which is why
                // the lookup lives in onShow; the button is enabled only when a stored value
                // matched a row.
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
            }
        });
        mAlert.show();
    }
}
