/*
 * Drives scene wizards built by WizardFactory through their Robolectric dialogs and checks the
 * JSON that each one gives to wizardComplete. begin clears mResult, builds the wizard and shows
 * its first step. Answer.steps then answers each dialog in turn and taps its positive button.
 * check compares the result with the expected JSON, with keys put in order and values turned to
 * strings. The first test drives the weekly trigger by hand. The second covers each kind of step
 * on the demo panel, with an added pin pad, HeliPad and HeliTouch.
 */
package com.telvilix.wizard;

import static com.telvilix.wizard.Answer.date;
import static com.telvilix.wizard.Answer.keep;
import static com.telvilix.wizard.Answer.number;
import static com.telvilix.wizard.Answer.pick;
import static com.telvilix.wizard.Answer.radio;
import static com.telvilix.wizard.Answer.seek;
import static com.telvilix.wizard.Answer.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TimePicker;

import com.telvilix.R;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.api.enums.SceneAction;
import com.telvilix.network.api.enums.SceneMember;
import com.telvilix.network.api.enums.SceneMemberFilter;
import com.telvilix.network.api.enums.SceneMemberValueType;
import com.telvilix.network.api.enums.SceneTrigger;
import com.telvilix.util.Demo;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Set only by the completion listener in begin. It stays null while a wizard is unfinished or
     * cancelled.
     */
    private JSONObject mResult;

    @Test
    public void weeklyTriggerWizardCollectsDayAndTime() {
        Robolectric.setupContentProvider(AppContentProvider.class, "com.telvilix.SYSTEM_CONTENT");
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);

        Wizard wizard = begin(activity, "dev-1", SceneTrigger.TIME_WEEKLY);
        // The weekly trigger has two steps: a day, then a time.
        assertEquals(2, wizard.getWizardStepCount());

        AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Next starts disabled until a day is chosen.
        assertFalse(days.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The item at index 2 is the one the result reports as tuesday.
        shadowOf(days).clickOnItem(2);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the time dialog appear before getLatestDialog is called.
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

    /**
     * Each kind of step, on the demo panel's users, fobs, zones and Z-Wave nodes plus a pin pad,
     * a HeliPad and a HeliTouch (no trigger offers those three yet).
     */
    @Test
    public void eachWizardBuildsTheDataOfItsMember() throws JSONException {
        Robolectric.setupContentProvider(AppContentProvider.class, "com.telvilix.SYSTEM_CONTENT");
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);
        // Fills in the demo panel. Its id is then read back from HelixesTable and used for every
        // row and check below.
        Demo.initPanel(activity);
        Cursor cursor = activity.getContentResolver().query(HelixesTable.CONTENT_URI, new String[]{"device_id_fkey"},
                null, null, null);
        cursor.moveToFirst();
        String panel = cursor.getString(0);
        cursor.close();
        ContentValues pad = new ContentValues();
        pad.put("device_id_fkey", panel);
        // Index 0 is the number the pin pad check expects.
        pad.put("pin_pad_index", 0);
        pad.put("_id", "3B0219");
        pad.put("pin_pad_type", "PINPad");
        activity.getContentResolver().insert(HelixPinpadsTable.CONTENT_URI, pad);
        for (String type : new String[]{"HeliPad", "HeliTouch"}) {
            ContentValues device = new ContentValues();
            device.put("device_id_fkey", panel);
            // HeliPad has 7 letters, so its index is 0, and HeliTouch has 9, so its index is 2.
            // These are the numbers the HeliPad and HeliTouch checks expect.
            device.put("mob_dev_index", type.length() - 7);
            device.put("mob_device_id", 1);
            device.put("_id", type.toUpperCase());
            device.put("mob_dev_type", type);
            activity.getContentResolver().insert(HelixMobileDevicesTable.CONTENT_URI, device);
        }

        // Each check passes the member, the expected JSON and one answer for each wizard step, in
        // dialog order.
        check(activity, panel, SceneTrigger.ACCESS_CODE, "{userNumber: 2}", pick("jackdoe (Jack)"));
        // Picking "Any" gives 255, here and also for zones and for locks further down.
        check(activity, panel, SceneTrigger.ACCESS_CODE, "{userNumber: 255}", pick("Any"));
        check(activity, panel, SceneTrigger.ALARM, "{alarmType: 'Carbon Monoxide'}", pick("Carbon Monoxide Alarm"));
        // Two steps: the fob by its id, then its button.
        check(activity, panel, SceneTrigger.KEYFOB, "{number: 1, button: 'on (lock)'}", pick("40E4346A"), pick("On (lock)"));
        // Picking the silent stay item gives armSilent true, while noEntryDelay stays false.
        check(activity, panel, SceneAction.SYS_ARM_LEVEL, "{armingLevel: stay, armSilent: true, noEntryDelay: false}",
                pick("Arm Stay"), pick("Arm Stay silently"));
        // keep leaves the second step at its defaults, so armSilent is false.
        check(activity, panel, SceneTrigger.SYS_ARM_LVL, "{armingLevel: disarm, armSilent: false, noEntryDelay: false}",
                pick("Disarm"), keep());
        check(activity, panel, SceneAction.SYS_SOUND, "{soundType: '2 short beeps'}", pick("2 short beeps"));
        check(activity, panel, SceneTrigger.TIME_DAILY, "{hour: 7, minute: 45}", time(7, 45));
        // The date step is given month 2, but the monthly result keeps only the day of month.
        check(activity, panel, SceneTrigger.TIME_MONTHLY, "{dayOfMonth: 14, hour: 9, minute: 15}", date(2, 14), time(9, 15));
        // Month 7 comes back as 7, so the result counts months from 1, while date() passes month -
        // 1 to the DatePicker.
        check(activity, panel, SceneTrigger.TIME_YEARLY, "{month: 7, dayOfMonth: 4, hour: 21, minute: 0}",
                date(7, 4), time(21, 0));
        // Both number pickers sit on one dialog, so they are set with and().
        check(activity, panel, SceneTrigger.TIME_SUNSET, "{offset: before, hour: 1, minute: 15}",
                radio(R.id.radio_before), number(R.id.hours, 1).and(number(R.id.minutes, 15)));
        // Choosing on schedule still gives offset before, with 0 hours and 0 minutes.
        check(activity, panel, SceneTrigger.TIME_SUNRISE, "{offset: before, hour: 0, minute: 0}",
                radio(R.id.radio_on_schedule));
        // Only the hours are set, so the minutes stay at 0.
        check(activity, panel, SceneTrigger.ZONE_INACT_ELAPSED_TIME, "{zoneNumber: 1, hour: 2, minute: 0}",
                pick("Front Door"), number(R.id.hours, 2));
        check(activity, panel, SceneTrigger.ZONE_OPEN, "{zoneNumber: 255}", pick("Any"));
        // member builds a member that no real trigger or action has. The kept first step leaves
        // pad 0, the only pin pad added above.
        check(activity, panel, member(SceneMemberValueType.PINPAD), "{number: 0, button: armNight}",
                keep(), pick("Arm Night"));
        check(activity, panel, member(SceneMemberValueType.HELIPAD), "{number: 0, button: '*'}", keep(), pick("*"));
        // A single kept step gives the HeliTouch's mob_dev_index, 2.
        check(activity, panel, member(SceneMemberValueType.HELITOUCH), "{number: 2}", keep());
        // The kept first step leaves node 2 selected, and the seek bar at 70 gives level 70.
        check(activity, panel, SceneAction.ZW_SWITCH_LEVEL, "{endpoint: 0, nodeId: 2, level: 70}", keep(), seek(70));
        check(activity, panel, SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED,
                "{endpoint: 0, nodeId: 2, level: 40, hour: 0, minute: 10}", keep(), seek(40), number(R.id.minutes, 10));
        check(activity, panel, SceneAction.ZW_SWITCH_MOM, "{endpoint: 0, nodeId: 3, type: lowHighLow}",
                keep(), pick("Momentary on"));
        check(activity, panel, SceneAction.ZW_TSTAT_SET_COOL, "{endpoint: 0, nodeId: 32, temperature: 79}",
                keep(), number(R.id.temperature, 79));
        // Picking "Back Door" here selects node 23.
        check(activity, panel, SceneTrigger.ZW_BATT_LO, "{endpoint: 0, nodeId: 23, level: 30}",
                pick("Back Door"), number(R.id.batt_level, 30));
        // These two checks run before node 32's supported modes are changed below.
        check(activity, panel, SceneAction.ZW_TSTAT_MODE, "{endpoint: 0, nodeId: 32, mode: heat}", keep(), pick("Heat"));
        check(activity, panel, SceneAction.ZW_TSTAT_FAN_MODE, "{endpoint: 0, nodeId: 32, mode: low}", keep(), pick("Low"));
        // a mode the app has no name for is not offered, and the others keep their own values
        ContentValues modes = new ContentValues();
        // Only node 32's row is changed. Its supported mode and fan mode lists replace the ones
        // the first two thermostat checks used.
        modes.put("static_state_data", "{thermostatModeSupportedReport: {autoChangeover: true, heat: true, cool: true},"
                + " thermostatFanModeSupportedReport: {quiet: true, low: true, high: true}}");
        activity.getContentResolver().update(ZWaveDevicesTable.CONTENT_URI, modes, "device_id_fkey = ? AND _id = ?",
                new String[]{panel, "32"});
        check(activity, panel, SceneAction.ZW_TSTAT_MODE, "{endpoint: 0, nodeId: 32, mode: cool}", keep(), pick("Cool"));
        check(activity, panel, SceneAction.ZW_TSTAT_FAN_MODE, "{endpoint: 0, nodeId: 32, mode: high}", keep(), pick("High"));
        // Picking "Front Door" in the lock list selects node 22.
        check(activity, panel, SceneAction.ZW_LOCK_LOCK, "{endpoint: 0, nodeId: 22}", pick("Front Door"));
        check(activity, panel, SceneTrigger.ZW_LOCK_UNLOCK, "{endpoint: 0, nodeId: 255}", pick("Any"));
    }

    /**
     * Fails with the member's name if the wizard never completed. It compares sorted strings, so
     * key order does not matter.
     */
    private void check(Activity activity, String panel, SceneMember member, String expected, Answer... answers)
            throws JSONException {
        begin(activity, panel, member);
        Answer.steps(answers);
        assertNotNull(member + " did not complete", mResult);
        // Values are compared as strings, so a number and a string with the same text compare
        // equal. Unquoted words in the expected JSON parse as strings.
        assertEquals(member.toString(), sorted(new JSONObject(expected)), sorted(mResult));
    }

    /** Builds the member's wizard as the pickers do and shows its first step. */
    private Wizard begin(Activity activity, String panel, SceneMember member) {
        // Clearing the result first keeps an earlier check's result from passing this one.
        mResult = null;
        Wizard wizard = WizardFactory.getWizardSteps(activity, panel, member);
        wizard.setWizardCompleteListener(new WizardCompleteListener() {
            @Override
            public void wizardCancelled() {
            }

            @Override
            public void wizardComplete(JSONObject jsonData) {
                mResult = jsonData;
            }
        });
        wizard.showNextWizardStep();
        // Idling makes the first dialog the latest one before steps or the test read it.
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    /**
     * TreeMap puts the keys in order, and String.valueOf turns each value, nested objects
     * included, into text. Only the top level is sorted.
     */
    private static String sorted(JSONObject json) {
        TreeMap<String, String> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map.toString();
    }

    /** A member of a value type that no trigger or action has. */
    private static SceneMember member(final SceneMemberValueType type) {
        // The name from toString appears in check's failure messages. A string resource id of 0
        // and the ALL filter are returned for every type.
        return new SceneMember() {
            @Override
            public SceneMemberFilter getMemberFilter() {
                return SceneMemberFilter.ALL;
            }

            @Override
            public SceneMemberValueType getSceneMemberValueType() {
                return type;
            }

            @Override
            public int getStringResourceId() {
                return 0;
            }

            @Override
            public String getTypeString() {
                return type.name();
            }

            @Override
            public String toString() {
                return type.name();
            }
        };
    }
}
