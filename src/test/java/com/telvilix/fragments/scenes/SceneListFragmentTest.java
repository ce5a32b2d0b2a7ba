/*
 * Exercises the scene list tab of the Helix system Home against CloudServer's panel state. Each
 * test starts from Host.fresh() and acts through a row switch, the options menu, the long-press
 * popup or a swipe. It then polls until the list and the panel's scenes map agree. scene() and
 * nameOf() read one scene by panel index under the state's lock; nameOf gives null once that index
 * is gone. The last test repeats these actions in demo mode, where perform now is refused with a
 * toast.
 */
package com.telvilix.fragments.scenes;

import static com.telvilix.fragments.scenes.ScenesUi.dimmerAt;
import static com.telvilix.fragments.scenes.ScenesUi.doneUpdating;
import static com.telvilix.fragments.scenes.ScenesUi.hasRow;
import static com.telvilix.fragments.scenes.ScenesUi.longPress;
import static com.telvilix.fragments.scenes.ScenesUi.name;
import static com.telvilix.fragments.scenes.ScenesUi.openScenes;
import static com.telvilix.fragments.scenes.ScenesUi.ownerScenes;
import static com.telvilix.fragments.scenes.ScenesUi.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.HelixPanelState;
import com.telvilix.standin.State;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SceneListFragmentTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    /**
     * scenes is keyed by panel index, so get yields null for an index with no scene. The lock is
     * the one the tests' other reads and writes of this state take.
     */
    private static JSONObject scene(int index) {
        HelixPanelState panel = CloudServer.state().helix(State.HELIX_ID);
        synchronized (CloudServer.state()) {
            return panel.scenes.get(index);
        }
    }

    private static String nameOf(int index) {
        JSONObject scene = scene(index);
        return scene == null ? null : scene.optString("name");
    }

    @Test
    public void switchDeactivatesTheSceneOnThePanel() throws Exception {
        Activity main = ownerScenes();
        // The switch starts enabled and checked because Good Night begins active on the panel.
        SwitchCompat active = row(main, "Good Night").findViewById(R.id.state);
        assertTrue(active.isEnabled() && active.isChecked());

        active.performClick();

        // Panel scene 0 is Good Night. The extra half-second lets the list redraw before the row
        // is looked up again; the old view is not reused, since the list may have rebound it.
        assertTrue(Host.runUntil(() -> !scene(0).optBoolean("active"), 5000));
        Host.run(500);
        active = row(main, "Good Night").findViewById(R.id.state);
        assertFalse(active.isChecked());
        assertEquals(main.getString(R.string.inactive), active.getText().toString());
    }

    @Test
    public void addSceneAddsItOnThePanelAndRefusesAnEmptyName() {
        Activity main = ownerScenes();
        shadowOf(main).clickMenuItem(R.id.add_scene);
        // A name of only spaces sends nothing, so no localSceneAdd command is recorded by the
        // server.
        name("   ");
        assertNull(CloudServer.state().lastCommand("setMfd", "localSceneAdd"));

        shadowOf(main).clickMenuItem(R.id.add_scene);
        // The angle brackets are dropped, so both the row and the panel read Movie Night. The new
        // scene takes index 2, after Good Night at 0 and Welcome Home at 1.
        name("Movie <Night>");

        // Right after OK the Updating Scenes wait is showing; doneUpdating then waits for it to
        // close.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.runUntil(() -> hasRow(main, "Movie Night") && doneUpdating(), 8000));
        assertEquals("Movie Night", nameOf(2));
        // describe dumps the screen. It serves both as the failure message and as the text
        // searched for the new scene's empty summary.
        assertTrue(Host.describe(main), Host.describe(main).contains("0 triggers, 0 actions"));
    }

    @Test
    public void renameFromTheSceneMenuRenamesItOnThePanel() {
        Activity main = ownerScenes();
        // The rename dialog opens prefilled with the old name, which name() hands back.
        longPress(main, "Good Night");
        Finger.popup(main.getString(R.string.menu_item_rename_scene));

        assertEquals("Good Night", name("Sleep"));

        assertTrue(Host.runUntil(() -> hasRow(main, "Sleep") && "Sleep".equals(nameOf(0)), 5000));
    }

    @Test
    public void deleteFromTheSceneMenuDeletesItOnThePanel() {
        Activity main = ownerScenes();
        longPress(main, "Welcome Home");
        Finger.popup(main.getString(R.string.menu_item_delete_scene));
        Finger.press(DialogInterface.BUTTON_POSITIVE);

        // The row is gone as soon as the delete is confirmed. The removal of panel index 1 is
        // awaited afterwards, for up to eight seconds.
        assertFalse(hasRow(main, "Welcome Home"));
        assertTrue(Host.runUntil(() -> nameOf(1) == null && doneUpdating(), 8000));
        assertTrue(hasRow(main, "Good Night"));
    }

    @Test
    public void runNowRunsTheScenesActionsOnThePanel() {
        Activity main = ownerScenes();
        longPress(main, "Welcome Home");
        Finger.popup(main.getString(R.string.menu_item_perform_now));

        // Welcome Home sets the living room dimmer (node 2) to 60
        assertTrue(Host.runUntil(() -> dimmerAt(60), 5000));
    }

    @Test
    public void swipeRefreshShowsWhatChangedOnThePanel() throws Exception {
        Activity main = ownerScenes();
        synchronized (CloudServer.state()) {
            // The name is changed only on the server, under its lock. put can throw JSONException,
            // hence the throws clause.
            CloudServer.state().helix(State.HELIX_ID).scenes.get(0).put("name", "Lights Out");
        }

        // Until this swipe the list still shows Good Night; the refresh it starts brings in Lights
        // Out.
        Finger.swipe(row(main, "Good Night"));

        assertTrue(Host.runUntil(() -> hasRow(main, "Lights Out") && doneUpdating(), 8000));
        assertFalse(hasRow(main, "Good Night"));
    }

    @Test
    public void demoModeEditsTheScenesOnThePhone() {
        // In demo mode the switch click gets a fixed three-second run. The empty name adds
        // nothing; Movie is then added and renamed to Film.
        Activity main = Host.demo();
        openScenes(main, null);
        SwitchCompat active = row(main, "Sunset").findViewById(R.id.state);
        active.performClick();
        Host.run(3000);
        assertFalse(((SwitchCompat) row(main, "Sunset").findViewById(R.id.state)).isChecked());

        shadowOf(main).clickMenuItem(R.id.add_scene);
        name("");
        shadowOf(main).clickMenuItem(R.id.add_scene);
        name("Movie");
        longPress(main, "Movie");
        Finger.popup(main.getString(R.string.menu_item_rename_scene));
        name("Film");
        assertTrue(hasRow(main, "Film"));
        assertFalse(hasRow(main, "Movie"));

        longPress(main, "Sunrise");
        // In demo mode perform now only shows the not-available toast.
        Finger.popup(main.getString(R.string.menu_item_perform_now));
        assertEquals(main.getString(R.string.toast_not_available_in_demo), ShadowToast.getTextOfLatestToast());

        longPress(main, "Film");
        Finger.popup(main.getString(R.string.menu_item_delete_scene));
        // Deleting Film leaves the demo's two scenes, Sunrise and Sunset.
        Finger.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(hasRow(main, "Film"));
        assertTrue(hasRow(main, "Sunrise") && hasRow(main, "Sunset"));
    }
}
