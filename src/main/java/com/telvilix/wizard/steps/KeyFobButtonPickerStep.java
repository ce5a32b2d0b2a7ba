/*
 * Shows a dialog that cannot be cancelled, listing key fob buttons for the user to pick one. The
 * list is narrowed by the static fob type that KeyFobPickerStep.updateJsonData sets, so that step
 * has to run first for the filter to apply. Tapping an item writes the button's value string into
 * the wizard's shared JSON under "button" at once. Previous, Cancel and Next/Finish then hand
 * control to the listener. The positive button stays disabled until an item is preselected from an
 * existing "button" entry or tapped, and destroyStep dismisses any dialog still showing.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.network.api.enums.KeyFobButton;
import com.telvilix.network.api.enums.ZoneDeviceType;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyFobButtonPickerStep extends WizardStep
{
    private AlertDialog mAlert;
    /**
     * Index into the filtered list shown in the dialog; -1 means nothing is selected, which keeps
     * the positive button disabled when the dialog appears.
     */
    private int mSelectedItem;
    private Button mButton;
    /**
     * Written by KeyFobPickerStep.updateJsonData and shared by every instance because it is
     * static; null lists buttons of all types.
     */
    static ZoneDeviceType sKeyFobType;

    public KeyFobButtonPickerStep(Context context)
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
        ArrayList<KeyFobButton> buttons = new ArrayList<>();
        for (KeyFobButton button : KeyFobButton.values())
        {
            // A button is kept when no type is set, when the button has no type of its own, or
            // when its type is the same object as sKeyFobType; for example, with sKeyFobType null
            // every value is listed.
            if (sKeyFobType == null || button.getFobType() == null || sKeyFobType == button.getFobType())
            {
                buttons.add(button);
            }
        }

        final KeyFobButton[] values = new KeyFobButton[buttons.size()];
        buttons.toArray(values);
        final CharSequence[] items = new CharSequence[values.length];


        // optString returns an empty string for an absent key, and the isEmpty check below treats
        // that as no preselection.
        String button = jsonObject.optString("button");
        // Reset on each showing so that an index left from an earlier showing cannot preselect a
        // button that the filter may no longer list.
        mSelectedItem = -1;
        for (int i = 0; i < values.length; i++)
        {
            // The match ignores case, and if several values matched, the last one would win.
            if (!TextUtils.isEmpty(button) && values[i].getValueString().equalsIgnoreCase(button))
            {
                mSelectedItem = i;
            }

            // Labels are built at the same indices as values, so the dialog's "which" maps
            // straight back to a KeyFobButton.
            items[i] = mContext.getString(values[i].getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // With cancelling off, the back key and outside touches do nothing, so the dialog can only
        // be left through its buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_keyfob_button_title);
        builder.setSingleChoiceItems(items, mSelectedItem, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // The choice goes into the JSON on each tap rather than on Next, so Previous
                    // and Cancel leave the last tapped button recorded.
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
                // The positive button only exists once the dialog is shown, so it is fetched here
                // and enabled only if a stored "button" value matched an item.
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
            }
        });
        mAlert.show();
    }

}
