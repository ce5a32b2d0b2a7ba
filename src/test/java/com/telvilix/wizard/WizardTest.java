package com.telvilix.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.telvilix.R;
import com.telvilix.content.AppContentProvider;
import com.telvilix.network.api.enums.SceneTrigger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private JSONObject mResult;

    @Test
    public void weeklyTriggerWizardCollectsDayAndTime() {
        Robolectric.setupContentProvider(AppContentProvider.class, "com.telvilix.SYSTEM_CONTENT");
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);

        Wizard wizard = WizardFactory.getWizardSteps(activity, "dev-1", SceneTrigger.TIME_WEEKLY);
        wizard.setWizardCompleteListener(new WizardCompleteListener() {
            @Override
            public void wizardCancelled() {
            }

            @Override
            public void wizardComplete(JSONObject jsonData) {
                mResult = jsonData;
            }
        });
        assertEquals(2, wizard.getWizardStepCount());
        wizard.showNextWizardStep();
        ShadowLooper.idleMainLooper();

        AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(days.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        shadowOf(days).clickOnItem(2);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog time = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TimePicker picker = time.findViewById(R.id.time_picker);
        picker.setHour(18);
        picker.setMinute(45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(mResult);
        assertEquals("tuesday", mResult.optString("dayOfWeek"));
        assertEquals(18, mResult.optInt("hour"));
        assertEquals(45, mResult.optInt("minute"));
    }
}
