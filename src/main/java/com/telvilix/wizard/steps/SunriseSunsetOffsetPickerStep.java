/*
 * Shows a dialog with three radio choices (before, on schedule and after), and the positive
 * button's label and action are rebuilt every time the checked radio changes. Before and after
 * store "offset" in the shared wizard JSON and advance to the next step, while on schedule stores
 * "before" with hour and minute set to 0 and completes the wizard. The initial radio is restored
 * in onShow from the stored offset, hour and minute, once the positive button exists. This dialog
 * is cancelable, so dismissing it with back or an outside touch also cancels the wizard.
 */
package com.telvilix.wizard.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.telvilix.R;
import com.telvilix.wizard.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for choosing a sunrise/sunset offset.
 **/
public class SunriseSunsetOffsetPickerStep extends WizardStep {


    private AlertDialog mAlert;
    private Button mButton;

    public SunriseSunsetOffsetPickerStep(Context context) {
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sunrise_sunset_adjust, null, false);
        // Final because the onShow listener below captures it to restore the saved choice.
        final RadioGroup radios = view.findViewById(R.id.offset_adjust);
        radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checked) {
                // Check changes that arrive before onShow has fetched the button are ignored,
                // which is why the initial check is made from onShow and not here.
                if (mButton == null) {
                    return;
                }

                if (checked == R.id.radio_before) {
                    mButton.setText(R.string.next_step);
                    // Setting the listener directly on the Button replaces the dialog's own button
                    // handling, so the dialog no longer dismisses itself; each handler therefore
                    // ends with an explicit destroyStep.
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject jsonData = Wizard.getJsonData();
                            try {
                                jsonData.put("offset", "before");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (mListener != null) {
                                mListener.showNextWizardStep();
                            }

                            // Runs after the listener has been notified and dismisses this dialog
                            // and clears mAlert.
                            destroyStep();
                        }
                    });
                } else if (checked == R.id.radio_on_schedule) {
                    mButton.setText(R.string.finish_wizard);
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject jsonData = Wizard.getJsonData();
                            try {
                                // On schedule is encoded as offset "before" with zero hours and
                                // minutes; the zero-time check in onShow maps exactly this back to
                                // the on-schedule radio.
                                jsonData.put("offset", "before");
                                jsonData.put("hour", 0);
                                jsonData.put("minute", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (mListener != null) {
                                mListener.wizardComplete();
                            }

                            destroyStep();
                        }
                    });
                } else if (checked == R.id.radio_after) {
                    mButton.setText(R.string.next_step);
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject jsonData = Wizard.getJsonData();
                            try {
                                jsonData.put("offset", "after");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (mListener != null) {
                                mListener.showNextWizardStep();
                            }

                            destroyStep();
                        }
                    });
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_wizard_offset_sunrise_sunset_title);
        builder.setView(view);
        // Fires when the dialog is cancelled by back or an outside touch, which is possible
        // because setCancelable(false) is not used here.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mAlert = null;

                if (mListener != null) {
                    mListener.cancelWizard();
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

        // The null listener only makes the dialog create the positive button; its text and click
        // handler are replaced when a radio is checked, and the starting label matches the
        // on-schedule choice.
        builder.setPositiveButton(R.string.finish_wizard, null);

        mAlert = builder.create();
        mAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);

                JSONObject jsonData = Wizard.getJsonData();
                String offset = jsonData.optString("offset");
                int hour = jsonData.optInt("hour", 0);
                int minute = jsonData.optInt("minute", 0);

                // Example: offset "after" with hour 0 and minute 30 checks the after radio, while
                // any stored offset with hour 0 and minute 0, or no offset at all, checks on
                // schedule.
                if (TextUtils.isEmpty(offset) || (hour == 0 && minute == 0)) {
                    radios.check(R.id.radio_on_schedule);
                    return;
                }

                // A non-empty offset that is neither "before" nor "after", with a non-zero time,
                // checks no radio here.
                if (offset.equals("before")) {
                    radios.check(R.id.radio_before);
                } else if (offset.equals("after")) {
                    radios.check(R.id.radio_after);
                }
            }
        });
        mAlert.show();
    }
}
