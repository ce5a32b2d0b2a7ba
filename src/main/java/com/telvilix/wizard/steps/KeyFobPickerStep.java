/*
 * Loads the key fob rows stored for one device id and shows them in a dialog that cannot be
 * cancelled. When there is more than one row, an extra "Any" item is added. On Previous, Next or
 * Finish, updateJsonData writes the choice to the wizard's shared JSON as "number" before the
 * listener is told. The cursor stays open while the dialog is up because updateJsonData reads the
 * chosen row back by position, and destroyStep then dismisses the dialog and closes the cursor.
 * The chosen row's fob type, or the one type shared by all rows when "Any" is picked, goes into
 * KeyFobButtonPickerStep.sKeyFobType to filter the button step.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.network.api.enums.ZoneDeviceType;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Let's see which KeyFobs we have and allow the user to choose from them
 */

public class KeyFobPickerStep extends WizardStep
{
    private AlertDialog mAlert;
    private String mDeviceId;
    /**
     * Kept open after showStep; each row's position equals its item index in the dialog.
     */
    private Cursor mCursor;
    /**
     * -1 means no choice, 0 to count-1 are rows, and a value equal to the cursor count means the
     * "Any" item.
     */
    private int mSelectedItem;
    /**
     * Distinct fob_type strings seen while filling the list; the set decides which type "Any"
     * passes on.
     */
    private HashSet<String> mTypes;
    private Button mButton;

    public KeyFobPickerStep(Context context, String deviceID)
    {
        super(context);
        mSelectedItem = -1;
        mTypes = new HashSet<>();
        mDeviceId = deviceID;
    }

    public void destroyStep()
    {

        if (mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mCursor != null)
        {
            mCursor.close();
        }
    }

    public void showStep()
    {
        // let's populate our dialog item with the strings we want to show
        ArrayList<String> fobNumbers = new ArrayList<>();
        String fobType;

        // Sorting by _ID gives a fixed row order, so cursor positions read in updateJsonData line
        // up with the indices the dialog reports.
        mCursor = mContext.getContentResolver().query(HelixKeyFobsTable.CONTENT_URI,
            new String[]
            {
                BaseColumns._ID,
                "fob_index",
                "fob_type"
            },
            "device_id_fkey = ?",
            new String[] { mDeviceId },
            BaseColumns._ID);

        // If the query returns null, no dialog is shown and the step returns without telling the
        // listener.
        if (mCursor == null)
        {
            return;
        }

        JSONObject jsonObject = Wizard.getJsonData();
        if (mCursor.moveToFirst())
        {
            // The fob index saved by an earlier pass, or -1 when none is stored, so an earlier
            // choice is preselected.
            int keyFob = jsonObject.optInt("number", -1);

            do
            {
                int fobIndex = mCursor.getInt(mCursor.getColumnIndex("fob_index"));
                if (fobIndex == keyFob)
                {
                    // The selection is a cursor position, not the fob index; for example, a saved
                    // number 7 found on the third row selects position 2.
                    mSelectedItem = mCursor.getPosition();
                }
                fobType = mCursor.getString(mCursor.getColumnIndex("fob_type"));
                mTypes.add(fobType);
                // The item text comes from the row's _ID column, in cursor order.
                fobNumbers.add(mCursor.getString(mCursor.getColumnIndex(BaseColumns._ID)));
            }
            while (mCursor.moveToNext());

            // A device with exactly one fob has it selected, so the positive button starts
            // enabled.
            if (mCursor.getCount() == 1)
            {
                mSelectedItem = 0;
            }
        }

        // "Any" is only added when there are two or more fobs, and its index equals the cursor
        // count; with three fobs, items 0 to 2 are rows and item 3 is "Any".
        if (fobNumbers.size() > 1)
        {
            // add an "Any" at the end
            fobNumbers.add(mContext.getString(R.string.keyfob_any));
        }

        final CharSequence items[] = new CharSequence[fobNumbers.size()];
        fobNumbers.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setSingleChoiceItems(items, mSelectedItem, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the index is kept here; updateJsonData turns it into a JSON value when the
                // user moves on.
                mSelectedItem = which;
                mButton.setEnabled(true);
            }
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_a_fob_title);

        if (!mIsFirstStep)
        {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The JSON is saved before the listener runs so the next step sees it, and
                    // destroyStep comes last because it closes the cursor that updateJsonData
                    // reads.
                    updateJsonData();
                    if (mListener != null)
                    {
                        mListener.showPreviousWizardStep();
                    }
                    mAlert = null;
                    destroyStep();
                }
            });

        }

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel skips updateJsonData, so the current choice is not saved to the JSON.
                mAlert = null;

                if (mListener != null)
                {
                    mListener.cancelWizard();
                }
                destroyStep();
            }
        });


        if (mIsLastStep)
        {
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    updateJsonData();
                    if (mListener != null)
                    {
                        mListener.wizardComplete();
                    }
                    mAlert = null;
                    destroyStep();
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
                    updateJsonData();
                    if (mListener != null)
                    {
                        mListener.showNextWizardStep();
                    }
                    mAlert = null;
                    destroyStep();
                }
            });
        }

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The positive button only exists after show, so it is enabled here only if a row
                // was preselected or there is a single fob.
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
            }
        });
        mAlert.show();
    }

    @Override
    void updateJsonData()
    {
        JSONObject jsonObject = Wizard.getJsonData();
        try
        {
            if (mCursor != null)
            {
                // moveToPosition returns false for -1 and for positions past the last row, which
                // sends the "Any" index to the branch below and makes -1 write nothing.
                if (mCursor.moveToPosition(mSelectedItem))
                {
                    int keyFob = mCursor.getInt(mCursor.getColumnIndex("fob_index"));
                    // The type string from the chosen row sets the filter used by the button
                    // picker step.
                    KeyFobButtonPickerStep.sKeyFobType = ZoneDeviceType.getFromValueString(mCursor.getString(mCursor.getColumnIndex("fob_type")));
                    jsonObject.putOpt("number", keyFob);
                }
                else if (mSelectedItem == mCursor.getCount())
                {
                    // we have selected the "Any" option
                    if(mTypes.size() == 1)
                    {
                        // If all fobs share one type, "Any" still filters the buttons to that
                        // type; mixed types clear the filter so every button is listed.
                        KeyFobButtonPickerStep.sKeyFobType = ZoneDeviceType.getFromValueString(mTypes.iterator().next());
                    }
                    else
                    {
                        KeyFobButtonPickerStep.sKeyFobType = null;
                    }

                    // "Any" is stored as the fixed number 255 rather than a row's fob index.
                    jsonObject.putOpt("number", 255);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
