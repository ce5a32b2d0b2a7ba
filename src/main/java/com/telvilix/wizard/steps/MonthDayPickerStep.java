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

/**
 * <code>WizardStep</code> used to select the desired
 * day of the month for something.
 *
 */
public class MonthDayPickerStep extends WizardStep {

	private AlertDialog mAlert;
	private DatePicker mPicker;
	/**
	 * Stays GMT when the device row is missing or its offset is zero.
	 */
	private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");
	
	public MonthDayPickerStep(Context context, String deviceId) {
		super(context);
		
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
		Cursor c = cr.query(uri,
				new String[]{"timezone_offset"},
				null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// The offset is used as whole hours in a custom ID: 3 gives "GMT+3", and -5 gives
				// "GMT-5" because the sign comes from the int. TimeZone falls back to GMT for an
				// ID it cannot parse.
				int offset = c.getInt(c.getColumnIndex(
						"timezone_offset"));
				StringBuilder sb = new StringBuilder();
				sb.append("GMT");
				if (offset != 0) {
					if (offset >= 0) {
						sb.append("+");
					}
					sb.append(offset);
					mPanelTimeZone = TimeZone.getTimeZone(sb.toString());
				}
			}
			c.close();
		}
	}

	@Override
	void updateJsonData() {
		JSONObject json = Wizard.getJsonData();
		try {
			// Only the day is saved; the year and month shown are fixed and carry no meaning.
			json.put("dayOfMonth", mPicker.getDayOfMonth());
		} catch (JSONException e) {
			e.printStackTrace();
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
		// Inflate the layout and hide the header
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_month_day_picker_input,
				null, false);
		// The header is looked up by its platform id name, so hiding it leaves only the day
		// columns to pick from.
		View header = layout.findViewById(mContext.getResources().getIdentifier(
				"android:id/date_picker_header", null, null));
		header.setVisibility(View.GONE);
		
		// Initialize the date picker with the best data possible
		Calendar date = Calendar.getInstance();
		date.setTimeZone(mPanelTimeZone);
		// Without a saved day, the default is today's day of month in the panel's time zone, not
		// the phone's.
		int day = Wizard.getJsonData().optInt("dayOfMonth", date.get(
				Calendar.DAY_OF_MONTH));
		// Never allow start days after the 28th day
		day = Math.min(day, 28);
		// Zero out the date object time
		date.clear();
		// The picker reads its bounds in the phone's time zone
		date.setTimeZone(TimeZone.getDefault());
		// Initialize the date picker and set its scale
		mPicker = layout.findViewById(R.id.date_picker);
		// Calendar months are zero-based, so 1 is February. February 2015 has exactly 28 days,
		// which limits the picker to days 1 to 28 of a single month, from 00:00:00 on the 1st to
		// 23:59:59 on the 28th.
		date.set(2015, 1, 1, 0, 0, 0);
		mPicker.setMinDate(date.getTimeInMillis());
		date.set(2015, 1, 28, 23, 59, 59);
		mPicker.setMaxDate(date.getTimeInMillis());
		// The clamp to 28 above keeps this initial day inside the min and max bounds.
		mPicker.init(2015, 1, day, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_monthday_title);
		builder.setView(layout);
		
		// If this isn't the first step, show the back button
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Back does not save the picked day; only Next and Finish do.
					if (mListener != null) {
						mListener.showPreviousWizardStep();
					}
					mAlert = null;
				}
			});
		}
	
		// Show the cancel button
		builder.setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				mAlert = null;
				if (mListener != null) {
					mListener.cancelWizard();
				}
			}
		});
	
		// If this is the last step, show the done button
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					updateJsonData();
					if (mListener != null){
						mListener.wizardComplete();
					}
					mAlert = null;
				}
			});
		} else {
			// If this isn't the last step, show the next button
			builder.setPositiveButton(R.string.next_step,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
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

}
