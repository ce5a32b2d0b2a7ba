/*
 * Loads the mobile devices stored for one device id whose type contains the given text, sorted by
 * name, and shows them in a dialog that cannot be cancelled. When there is more than one device,
 * an extra "Any" item is added. On Previous, Next or Finish, updateJsonData writes the chosen
 * row's mob_dev_index, or 255 for "Any", into the wizard's shared JSON as "number" before the
 * listener is told. The cursor stays open while the dialog is up because that write reads the
 * selected row back by position, and destroyStep closes it. The title is chosen from the device
 * type.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.widget.Button;

import com.telvilix.R;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.wizard.Wizard;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Let's see which Mobile Devices we have of the specified type and allow the user to choose from them
 */

public class MobileDevicePickerStep extends WizardStep
{
    private AlertDialog mAlert;
    private String mDeviceId;
    /**
     * Used as a substring pattern in the query and as the key for choosing the dialog title.
     */
    private String mDeviceType;
    /**
     * Kept open after showStep; each row's position equals its item index in the dialog.
     */
    private Cursor mCursor;
    /**
     * -1 means no choice, 0 to count-1 are rows, and a value equal to the cursor count means the
     * "Any" item.
     */
    private int mSelectedItem;
    private Button mButton;

    public MobileDevicePickerStep(Context context, String deviceId, @NonNull String mobDevType)
    {
        super(context);
        mSelectedItem = -1;
        mDeviceId = deviceId;
        mDeviceType = mobDevType;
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
        ArrayList<String> mobdevNames = new ArrayList<>();
        // The type is matched with LIKE and % on both sides, so any stored type containing
        // mDeviceType matches. Sorting by name fixes the row order shared by the dialog and
        // updateJsonData.
        mCursor = mContext.getContentResolver().query(
            HelixMobileDevicesTable.CONTENT_URI,
            new String[]
            {
                "mob_dev_index",
                "mob_dev_name",
                BaseColumns._ID
            },
            "device_id_fkey = ? AND mob_dev_type LIKE ?",
            new String[] { mDeviceId, "%" + mDeviceType + "%" },
            "mob_dev_name");

        // If the query returns null, no dialog is shown and the step returns without telling the
        // listener.
        if (mCursor == null)
        {
            return;
        }

        JSONObject jsonObject = Wizard.getJsonData();
        if(mCursor.moveToFirst())
        {
            // The mob_dev_index saved by an earlier pass, or -1 when none is stored, so an earlier
            // choice is preselected.
            int mobDevIndex = jsonObject.optInt("number", -1);

            do
            {
                int mobdevIndex = mCursor.getInt(mCursor.getColumnIndex("mob_dev_index"));
                if(mobdevIndex == mobDevIndex)
                {
                    // The selection is a cursor position; for example, a saved number 5 found on
                    // the first row sorted by name selects position 0.
                    mSelectedItem = mCursor.getPosition();
                }
                // The item text comes from the row's _ID column, in name order.
                mobdevNames.add(mCursor.getString(mCursor.getColumnIndex(BaseColumns._ID)));
            }
            while(mCursor.moveToNext());

            // A single matching device is selected by default, so the positive button starts
            // enabled.
            if(mCursor.getCount() == 1)
            {
                mSelectedItem = 0;
            }
        }

        // "Any" is only added when there are two or more devices, and its index equals the cursor
        // count; with two devices, "Any" is item 2.
        if(mobdevNames.size() > 1)
        {
            // add an "Any" at the end
            mobdevNames.add(mContext.getString(R.string.keyfob_any));
        }

        final CharSequence items[] = new CharSequence[mobdevNames.size()];
        mobdevNames.toArray(items);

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

        // Only "helipad" and "helitouch", ignoring case, set a title; any other type shows the
        // dialog without one.
        if(mDeviceType.equalsIgnoreCase("helipad"))
        {
            builder.setTitle(R.string.dialog_wizard_select_a_helipad_title);
        }
        else if(mDeviceType.equalsIgnoreCase("helitouch"))
        {
            builder.setTitle(R.string.dialog_wizard_select_a_helitouch_title);
        }

        if(!mIsFirstStep)
        {
            builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The JSON is saved before the listener runs, and destroyStep comes last
                    // because it closes the cursor that updateJsonData reads.
                    updateJsonData();
                    if(mListener != null)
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

                if(mListener != null)
                {
                    mListener.cancelWizard();
                }
                destroyStep();
            }
        });

        if(mIsLastStep)
        {
            builder.setPositiveButton(R.string.finish_wizard, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    updateJsonData();
                    if(mListener != null)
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
                    // The choice is saved before the next step is shown, so that step can read
                    // "number" from the shared JSON.
                    updateJsonData();
                    if(mListener != null)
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
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                // The positive button only exists after show, so it is enabled here only if a
                // device was preselected or only one matched.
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
            if(mCursor != null)
            {
                // moveToPosition returns false for -1 and for positions past the last row; the
                // "Any" index equals the count and stores 255, while -1 writes nothing.
                if(mCursor.moveToPosition(mSelectedItem))
                {
                    jsonObject.putOpt("number", mCursor.getInt(mCursor.getColumnIndex("mob_dev_index")));
                }
                else if(mSelectedItem == mCursor.getCount())
                {
                    // we have selected the "Any" option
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
