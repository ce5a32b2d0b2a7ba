/*
 * Builds the screen shown for a device the app does not support. It sets the action bar title,
 * hides the bottom navigation and inflates explanatory text into the system frame. Dealer details
 * come from the first row of BrandingTable, joined into one text view. A non-empty logo URL starts
 * an AsyncTask that fetches the logo through App.sBitmapLruCache off the main thread. That task is
 * cancelled when a newer one starts or the fragment is destroyed.
 */
package com.telvilix.fragments.panels;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class UnsupportedPanelFragment extends PanelFragment {

	private ImageView mBrandingLogo;
	private UpdateBrandingImage mUpdateBrandingTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public void onDestroy() {
		if (mUpdateBrandingTask != null) {
			mUpdateBrandingTask.cancel(true);
			mUpdateBrandingTask = null;
		}
		super.onDestroy();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.unsupported_device_title);
		getActivity().invalidateOptionsMenu();

		mBottomNav = view.findViewById(R.id.bottom_navigation);
		mBottomNav.setVisibility(View.GONE);

		// get the content frame
		final FrameLayout systemFrame = view.findViewById(R.id.system_frame);
		// With attachToRoot true, inflate returns systemFrame itself, so the lookups below search
		// the frame that now holds the inflated layout.
		final View content = LayoutInflater.from(getActivity()).inflate(R.layout.view_unsupported_copy_text, systemFrame, true);

		mBrandingLogo = content.findViewById(R.id.dealer_logo);
		TextView dealerContact = content.findViewById(R.id.dealer_contact);

		// read the branding information from the DB
		Cursor cursor = getActivity().getContentResolver().query(BrandingTable.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// pull the text elements
				final String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
				// Cancels any earlier task so only one fetch is tracked in mUpdateBrandingTask.
				if (mUpdateBrandingTask != null) {
					mUpdateBrandingTask.cancel(true);
					mUpdateBrandingTask = null;
				}

				if (!TextUtils.isEmpty(logoUrl)) {
					mUpdateBrandingTask = new UpdateBrandingImage();
					mUpdateBrandingTask.execute(logoUrl);
				}

				final String longName = cursor.getString(cursor.getColumnIndex("long_name"));
				if (!TextUtils.isEmpty(longName)) {
					// Only this field replaces the text; the others append, so with an empty long
					// name they add to whatever text the layout set. Example: a long name "A" and
					// a phone "B", with the rest empty, give "A", a blank line, "B", then another
					// blank line.
					dealerContact.setText(longName + "\n\n");
				}

				final String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
				if (!TextUtils.isEmpty(contactName)) {
					dealerContact.append(contactName + "\n\n");
				}

				final String phone = cursor.getString(cursor.getColumnIndex("phone"));
				if (!TextUtils.isEmpty(phone)) {
					dealerContact.append(phone + "\n\n");
				}

				final String url = cursor.getString(cursor.getColumnIndex("support_url"));
				if (!TextUtils.isEmpty(url)) {
					dealerContact.append(url);
				}
			}

			// Closed whether or not a row was found.
			cursor.close();
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private final class UpdateBrandingImage extends AsyncTask<String, Void, CacheableBitmapDrawable> {
		@Override
		protected CacheableBitmapDrawable doInBackground(final String... params) {
			// Looks up the bitmap for the single URL passed to execute.
			return App.sBitmapLruCache.get(params[0]);
		}

		@Override
		protected void onPostExecute(final CacheableBitmapDrawable result) {
			// Cleared first so onDestroy does not cancel a task that has already finished.
			mUpdateBrandingTask = null;
			final Activity activity = getActivity();
			// Skips the update if the activity is gone or finishing, or if the cache returned no
			// drawable.
			if (activity == null || activity.isFinishing() || result == null) {
				return;
			}

			mBrandingLogo.setImageDrawable(null);
			mBrandingLogo.setImageDrawable(result);
		}
	}
}
