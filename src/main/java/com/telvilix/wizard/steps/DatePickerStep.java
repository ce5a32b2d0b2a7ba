/*
 * Asks for a month and day in a non-cancelable dialog with a DatePicker and stores them as a
 * 1-based "month" and a "dayOfMonth" in the shared wizard JSON. The constructor looks up
 * timezone_offset for the given helixId row so that "today" is computed in that zone, falling back
 * to GMT. showStep preselects the stored date, or today if none, within that zone's current year,
 * and bounds the picker around it. Next and Finish save through updateJsonData before notifying
 * the listener; Previous and Cancel leave the stored date as it was.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.telvilix.R;
import com.telvilix.content.HelixesTable;
import com.telvilix.wizard.Wizard;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerStep extends WizardStep {
	/**
	 * Used only to work out the current year, month and day; the constructor replaces it when it
	 * finds a non-zero offset.
	 */
	private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
	private AlertDialog mAlert;
	private DatePicker mPicker;
	
	public DatePickerStep(Context context, String helixId) {
		super(context);
		
		ContentResolver resolver = mContext.getContentResolver();
		String[] projection = new String[]{
				"timezone_offset",
		};
		Cursor c = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, helixId), projection, null, null, null);
		
		if (c != null) {
			if (c.moveToFirst()) {
				int offset = c.getInt(c.getColumnIndex("timezone_offset"));
				
				// Builds an ID such as "GMT+3" for offset 3 or "GMT-5" for offset -5, since
				// appending a negative int already supplies the minus sign; offset 0 keeps the GMT
				// default.
				StringBuilder tz = new StringBuilder("GMT");
				if (offset != 0) {
					if (offset >= 0) {
						tz.append("+");
					}
					tz.append(offset);
					
					mPanelTimeZone = TimeZone.getTimeZone(tz.toString());
				}
			}
			
			c.close();
		}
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
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_date_picker_input, null, false);
		
		Calendar now = Calendar.getInstance();
		now.setTimeZone(mPanelTimeZone);
		
		JSONObject data = Wizard.getJsonData();
		int month = data.optInt("month", -1);
		// Missing keys fall back to today's month and day in the looked-up zone.
		int day = data.optInt("dayOfMonth", now.get(Calendar.DAY_OF_MONTH));
		
		// The JSON month is 1-based while Calendar months are 0-based, so a stored 3 becomes index
		// 2.
		month = (month == -1) ? now.get(Calendar.MONTH) : month - 1;
		
		int year = now.get(Calendar.YEAR);
		// clear() drops the current time fields so the bounds set below hold only the date and
		// time parts given to set.
		now.clear();
		// The picker reads its bounds in the phone's time zone
		now.setTimeZone(TimeZone.getDefault());
		
		// selectable range spans six months either side of the chosen date
		mPicker = v.findViewById(R.id.date_picker);
		// Calendar is lenient by default, so out-of-range months roll over: with month index 2,
		// month - 6 is -4, which lands on month index 8 of the previous year.
		now.set(year, month - 6, day, 0, 0, 0);
		mPicker.setMinDate(now.getTimeInMillis());
		// day - 1 makes the upper bound the day before the same day six months on, at 23:59:59;
		// with day 1 it becomes day 0, the last day of the previous month.
		now.set(year, month + 6, day - 1, 23, 59, 59);
		mPicker.setMaxDate(now.getTimeInMillis());
		// The year is always the current one in the looked-up zone, and no change listener is
		// needed because the values are read when a button is pressed.
		mPicker.init(year, month, day, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_date_title);
		builder.setView(v);
				
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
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
		mAlert.show();
	}

	@Override
	void updateJsonData() {
		JSONObject jsonObject = Wizard.getJsonData();		
		
		try {
			// Turns the picker's 0-based month back into the 1-based form that showStep reads.
			jsonObject.put("month", mPicker.getMonth() + 1);
			jsonObject.put("dayOfMonth", mPicker.getDayOfMonth());
		} catch (JSONException e) {
        	e.printStackTrace();
		}
	}
	
	
}
