/*
 * Shows a dialog that cannot be cancelled, listing every MobDevButton value without filtering, and
 * writes the tapped button's value string into the wizard's shared JSON under "button" at once.
 * Items are labelled from the string resource when one exists, and otherwise from the raw value
 * string. Previous, Cancel and Next/Finish then hand control to the listener. The positive button
 * is disabled on show until a button is preselected from an existing "button" entry or tapped, and
 * destroyStep dismisses any dialog still showing.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.MobDevButton;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

public class MobDevButtonPickerStep extends WizardStep
{
    private AlertDialog mAlert;
    /**
     * Index into MobDevButton.values(); -1 means nothing is selected, which keeps the positive
     * button disabled when the dialog appears.
     */
    private int mSelectedItem;
    private Button mButton;

    public MobDevButtonPickerStep(Context context)
    {
        super(context);
        mSelectedItem = -1;
    }

    public void destroyStep()
    {
        if (mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    public void showStep()
    {
        final JSONObject jsonObject = Wizard.getJsonData();
        final MobDevButton[] values = MobDevButton.values();
        final CharSequence[] items = new CharSequence[values.length];


        // optString returns an empty string for an absent key, and the isEmpty check below treats
        // that as no preselection.
        String button = jsonObject.optString("button");
        for (int i = 0; i < values.length; i++)
        {
            // The match ignores case, so a stored "ABC" would select a value whose string is
            // "abc"; if several values matched, the last one would win.
            if (!TextUtils.isEmpty(button) && values[i].getValueString().equalsIgnoreCase(button))
            {
                mSelectedItem = i;
            }

            // buttons without a string resource show their raw value
            int stringResourceId = values[i].getStringResourceId();
            if (stringResourceId != -1)
            {
                items[i] = mContext.getString(stringResourceId);
            }
            else
            {
                items[i] = values[i].getValueString();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // With cancelling off, the dialog can only be left through its buttons, so the listener is
        // always told which way the user went.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_keypad_button_title);
        builder.setSingleChoiceItems(items, mSelectedItem, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // The JSON is updated on each tap, so a choice is already recorded even if the
                    // user then presses Previous or Cancel.
                    jsonObject.put("button", values[which].getValueString());
                    mButton.setEnabled(true);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        if (!mIsFirstStep)
        {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mListener != null)
                    {
                        mListener.showPreviousWizardStep();
                    }

                    // Dialog buttons dismiss the dialog themselves, so the reference is cleared to
                    // stop destroyStep from dismissing it a second time.
                    mAlert = null;
                }
            });

        }

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mAlert = null;

                if (mListener != null)
                {
                    mListener.cancelWizard();
                }
            }
        });


        if (mIsLastStep)
        {
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mListener != null)
                    {
                        mListener.wizardComplete();
                    }
                    mAlert = null;
                }
            });
        }
        else
        {
            builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mListener != null)
                    {
                        mListener.showNextWizardStep();
                    }
                    mAlert = null;
                }
            });
        }

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The positive button exists only after show, so it is fetched here; a later tap
                // enables it through mButton.
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
            }
        });
        mAlert.show();
    }

}
