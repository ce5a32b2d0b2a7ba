/*
 * Exercises the scene detail screen against the Helix panel held in CloudServer's state. Each test
 * starts from Host.fresh(), opens a scene through detailOf, edits it through the ScenesUi helpers,
 * then waits with Host.runUntil until the screen rows and the panel's stored scenes, triggers or
 * actions agree. Panel checks read JSON text through panel(). Expected times are rebuilt with
 * shown() and sunset(), so they follow the phone's default locale and zone. The last test repeats
 * the edits in demo mode, where only the screen is checked.
 */
package com.telvilix.fragments.scenes;

import static com.telvilix.fragments.scenes.ScenesUi.addMember;
import static com.telvilix.fragments.scenes.ScenesUi.deleteMember;
import static com.telvilix.fragments.scenes.ScenesUi.detail;
import static com.telvilix.fragments.scenes.ScenesUi.dimmerAt;
import static com.telvilix.fragments.scenes.ScenesUi.doneUpdating;
import static com.telvilix.fragments.scenes.ScenesUi.hasRow;
import static com.telvilix.fragments.scenes.ScenesUi.name;
import static com.telvilix.fragments.scenes.ScenesUi.openScenes;
import static com.telvilix.fragments.scenes.ScenesUi.ownerScenes;
import static com.telvilix.fragments.scenes.ScenesUi.row;
import static com.telvilix.wizard.Answer.keep;
import static com.telvilix.wizard.Answer.number;
import static com.telvilix.wizard.Answer.pick;
import static com.telvilix.wizard.Answer.radio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SceneDetailFragmentTest {

    /**
     * Resets before each test, so the panel slots asserted below (trigger 2, action 4, actions 0
     * and 1) start from the same data every time.
     */
    @Before
    public void setUp() {
        Host.fresh();
    }

    /** Signs in as the owner and opens the Helix panel's scene with this name. */
    private static Activity[] detailOf(String scene) {
        // ownerScenes() waits until the list shows Welcome Home before the row is clicked.
        // Host.next picks up the detail activity that the click started, and the one-second run
        // lets it load its rows. main is returned too, so a test can check the list after detail
        // finishes.
        Activity main = ownerScenes();
        row(main, scene).performClick();
        Activity detail = Host.next(main);
        Host.run(1000);
        return new Activity[]{main, detail};
    }

    private static String panel(String what) {
        // Any value other than scenes or triggers reads the actions. The lock is the one the other
        // readers and writers of this state take, so toString does not run in the middle of an
        // update.
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        synchronized (CloudServer.state()) {
            return what.equals("scenes") ? panel.scenes.toString()
                    : what.equals("triggers") ? panel.sceneTriggers.toString() : panel.sceneActions.toString();
        }
    }

    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /** The phone's way of showing a time of day: "h:mm a z" in its own time zone. */
    private static String shown(Date time) {
        // With no zone set, SimpleDateFormat renders in the JVM's default zone, so the expected
        // text and the screen are compared in the same zone on any machine.
        return new SimpleDateFormat("h:mm a z", Locale.getDefault()).format(time);
    }

    /** Today's sunset at the panel's place, with its offset from GMT. */
    private static Date sunset(double latitude, double longitude, String zone) {
        // The calendar is taken in the given zone, so today means the panel's date. The same zone
        // id is handed to the calculator: GMT-5 for Home, GMT-6 for demo mode.
        return new SunriseSunsetCalculator(new Location(latitude, longitude), zone)
                .getOfficialSunsetCalendarForDate(Calendar.getInstance(TimeZone.getTimeZone(zone))).getTime();
    }

    @Test
    public void detailShowsTheScenesTriggersAndActions() {
        Activity detail = detailOf("Good Night")[1];

        // The title is the scene name. For the time, 27 h 30 min after the epoch is 03:30 GMT,
        // which at GMT-5 is 22:30 of the previous day; only the time of day reaches the screen.
        assertEquals("Good Night", title(detail));
        // daily at 22:30 on the panel, which is at GMT-5
        assertEquals(shown(new Date(27 * 3600000L + 30 * 60000L)), detail(detail, detail.getString(R.string.at_time_daily)));
        assertTrue(hasRow(detail, detail.getString(R.string.lock_lock)));
        assertTrue(hasRow(detail, detail.getString(R.string.switch_off)));
    }

    @Test
    public void addTriggerWizardAddsItOnThePanel() {
        Activity detail = detailOf("Good Night")[1];

        // The wizard is answered in order: the Before radio, then 15 typed into the minutes field.
        addMember(detail, true, detail.getString(R.string.at_sunset),
                radio(R.id.radio_before), number(R.id.minutes, 15));

        // Adding goes to the panel and back, so the test waits up to eight seconds for both the
        // new row and the closing of the Updating Scenes wait.
        assertTrue(Host.runUntil(() -> hasRow(detail, detail.getString(R.string.at_sunset)) && doneUpdating(), 8000));
        assertEquals(shown(sunset(40.7357, -74.1724, "GMT-5")) + ", 15 minutes Before",
                detail(detail, detail.getString(R.string.at_sunset)));
        // Fifteen minutes before sunset is stored in trigger slot 2 as offset before, hour 0,
        // minute 15. The failure message prints the whole trigger map.
        assertTrue(panel("triggers"), panel("triggers").contains(
                "2={\"sceneTriggerType\":\"timeSunset\",\"data\":{\"offset\":\"before\",\"hour\":0,\"minute\":15}}"));
        // The scene keeps trigger 0, its only trigger as the delete test shows, and gains 2.
        assertTrue(panel("scenes"), panel("scenes").contains("\"triggerIndexes\":[0,2]"));
    }

    @Test
    public void addActionWizardAddsItOnThePanel() {
        Activity detail = detailOf("Good Night")[1];

        // The first pick chooses the arming level and the second the Arm Stay variant. The detail
        // line renders that variant as Arm Stay - silently, with entry delay.
        addMember(detail, false, detail.getString(R.string.change_arming_level),
                pick("Arm Stay"), pick("Arm Stay silently"));

        String label = detail.getString(R.string.change_arming_level);
        assertTrue(Host.runUntil(() -> hasRow(detail, label) && doneUpdating(), 8000));
        assertEquals("Arm Stay - silently, with entry delay", detail(detail, label));
        // Only the type and the opening of data are matched. The new action lands in slot 4 and is
        // appended after the scene's actions 0 and 1.
        assertTrue(panel("actions"), panel("actions").contains("4={\"sceneActionType\":\"sysArmingLevel\",\"data\":{"));
        assertTrue(panel("scenes"), panel("scenes").contains("\"actionIndexes\":[0,1,4]"));
    }

    @Test
    public void deleteTriggerAndActionDeletesThemOnThePanel() {
        Activity detail = detailOf("Good Night")[1];
        String daily = detail.getString(R.string.at_time_daily);
        String off = detail.getString(R.string.switch_off);

        // Deletes the scene's only trigger first and then the switch-off action. Each is followed
        // by a fixed four-second run, so each round trip ends before the next delete.
        deleteMember(detail, daily);
        Host.run(4000);
        assertFalse(hasRow(detail, daily));
        assertTrue("the wait outlasts the panel's answer", doneUpdating());

        // Removing the switch-off leaves only action 0, the lock. That is why the final check
        // expects actionIndexes [0], with active turned off.
        deleteMember(detail, off);
        Host.run(4000);
        assertFalse(hasRow(detail, off));
        assertTrue(doneUpdating());

        // the scene list turns off a scene left without triggers
        assertTrue(Host.runUntil(() -> panel("scenes").startsWith(
                "{0={\"name\":\"Good Night\",\"active\":false,\"triggerIndexes\":[],\"actionIndexes\":[0]}"), 3000));
    }

    @Test
    public void detailMenuRunsRenamesAndDeletesTheScene() {
        // Running Welcome Home sets the living room dimmer to 60, which is how the test sees that
        // the scene ran.
        Activity[] screens = detailOf("Welcome Home");
        Activity main = screens[0], detail = screens[1];

        shadowOf(detail).clickMenuItem(R.id.perform_now);
        assertTrue(Host.runUntil(() -> dimmerAt(60), 5000));

        // name() answers the rename dialog and returns the text it first showed, which proves the
        // dialog was prefilled. The title changes at once; the panel is polled afterwards.
        shadowOf(detail).clickMenuItem(R.id.rename_scene);
        assertEquals("Welcome Home", name("Hello Home"));
        assertEquals("Hello Home", title(detail));
        assertTrue(Host.runUntil(() -> panel("scenes").contains("\"Hello Home\""), 5000));

        // Confirming the delete finishes detail, and Host.result hands its result back to main.
        // The scene must then leave both the panel and the list, while Good Night stays.
        shadowOf(detail).clickMenuItem(R.id.delete_scene);
        Finger.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        Host.result(detail, main);
        assertTrue(Host.runUntil(() -> !panel("scenes").contains("Hello Home") && doneUpdating(), 8000));
        assertFalse(hasRow(main, "Hello Home"));
        assertTrue(hasRow(main, "Good Night"));
    }

    @Test
    public void demoModeEditsTheSceneOnThePhone() {
        // demo() opens the app in demo mode, and openScenes with null skips picking a system. The
        // Sunset trigger's time is computed for the demo coordinates at GMT-6.
        Activity main = Host.demo();
        openScenes(main, null);
        row(main, "Sunset").performClick();
        Activity detail = Host.next(main);
        Host.run(1000);
        String atSunset = detail.getString(R.string.at_sunset);
        assertEquals(shown(sunset(39.833333, -98.585522, "GMT-6")), detail(detail, atSunset));

        // keep() answers the first wizard step as it stands, which here is the switch shown as
        // Lamp - Study. The row checks follow addMember directly, with no polling.
        addMember(detail, false, detail.getString(R.string.switch_momentary), keep(), pick("Momentary on"));
        assertEquals("Lamp - Study - Momentary on", detail(detail, detail.getString(R.string.switch_momentary)));
        addMember(detail, true, detail.getString(R.string.when_user_access_code), pick("jackdoe (Jack)"));
        assertEquals("jackdoe (Jack)", detail(detail, detail.getString(R.string.when_user_access_code)));

        // Both the sunset trigger and the switch-on action are removed. A half-second run is all
        // the test allows before checking.
        deleteMember(detail, atSunset);
        String on = detail.getString(R.string.switch_on);
        deleteMember(detail, on);
        Host.run(500);
        assertFalse(hasRow(detail, atSunset));
        assertFalse(hasRow(detail, on));
    }
}
