/*
 * Shows a wizard dialog with a time picker, seeded from "hour" and "minute" in the wizard JSON,
 * and writes the picked hour and minute back there. The constructor reads the panel's
 * "timezone_offset" and turns it into a GMT offset zone. showStep formats the current time in that
 * zone with the "z" pattern to name the zone in the dialog message. Previous, Next and Finish save
 * before calling the listener, and Cancel does not. Unlike the other picker steps, the positive
 * button is never disabled.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.telvilix.R;
import com.telvilix.content.HelixesTable;
import com.telvilix.wizard.Wizard;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerStep extends WizardStep {
    /**
     * Static, so every instance shares it; showStep sets its time zone just before each use.
     */
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("z", Locale
            .getDefault());
    private AlertDialog mAlert;
    /**
     * Remains GMT when the panel row is missing or its offset is 0.
     */
    private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
    private TimePicker mPicker;

    public TimePickerStep(Context context, String panelId) {
        super(context);

        // Reads the single panel row addressed by appending the panel id to the content URI.
        Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath
                (HelixesTable.CONTENT_URI, panelId), new String[] { "timezone_offset" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int offset = cursor.getInt(cursor.getColumnIndex("timezone_offset"));
                StringBuilder sb = new StringBuilder("GMT");
                // An offset of 0 keeps the GMT default; others are appended as they are, so 5
                // gives "GMT+5" and -3 gives "GMT-3", the minus coming from the number itself.
                if (offset != 0) {
                    if (offset >= 0) {
                        sb.append("+");
                    }
                    sb.append(offset);
                    // TimeZone.getTimeZone returns GMT for an id it cannot parse, so a bad offset
                    // falls back to GMT.
                    mPanelTimeZone = TimeZone.getTimeZone(sb.toString());
                }
            }
            cursor.close();
        }
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showStep() {
        View view = LayoutInflater.from(mContext).inflate(R.layout
                .dialog_time_picker_input, null, false);

        JSONObject rootTree = Wizard.getJsonData();
        // Missing values default to 0, so the picker starts at 00:00.
        int hour = rootTree.optInt("hour", 0);
        int minute = rootTree.optInt("minute", 0);

        mPicker = view.findViewById(R.id.time_picker);
        // setHour and setMinute exist from API 23; older devices use the deprecated setters, which
        // is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPicker.setHour(hour);
            mPicker.setMinute(minute);
        } else {
            mPicker.setCurrentHour(hour);
            mPicker.setCurrentMinute(minute);
        }

        // Setting the zone first makes the "z" pattern give the panel's zone name rather than the
        // device's.
        sFormatter.setTimeZone(mPanelTimeZone);
        String date = sFormatter.format(Calendar.getInstance(mPanelTimeZone).getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_set_a_time_title);
        // The zone name is inserted into the message so the user knows which zone the time refers
        // to.
        builder.setMessage(mContext.getString(R.string.dialog_wizard_time_message, date));
        builder.setView(view);

        // Previous is only offered after the first step, and it saves the picked time before going
        // back.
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

        // Cancel leaves the wizard JSON unchanged and abandons the wizard.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlert = null;
                if (mListener != null) {
                    mListener.cancelWizard();
                }
            }
        });

        // Finish on the last step, Next otherwise; both write the time first.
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
        // No OnShowListener is set, so the positive button is enabled from the start.
        mAlert.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    void updateJsonData() {
        JSONObject rootTree = Wizard.getJsonData();
        try {
            // Reads the picker with the same API-level split used when setting it in showStep.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rootTree.put("hour", mPicker.getHour());
                rootTree.put("minute", mPicker.getMinute());
            } else {
                rootTree.put("hour", mPicker.getCurrentHour());
                rootTree.put("minute", mPicker.getCurrentMinute());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
