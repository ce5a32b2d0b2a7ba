package com.telvilix.fragments.scenes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;
import com.telvilix.wizard.Answer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the scene screens: opens a system's Scenes tab, finds and long-presses rows,
 * fills the name dialogs and runs the add-member wizards; Finger taps, picks and swipes.
 */
final class ScenesUi {

    private ScenesUi() {
    }

    /** From the main screen: taps the system when a list of systems shows, then the Scenes tab. */
    static void openScenes(Activity main, String system) {
        if (system != null) {
            assertTrue(Host.runUntil(() -> hasRow(main, system), 10000));
            row(main, system).performClick();
        }
        assertTrue(Host.runUntil(() -> ((MainActivity) main).getTabs().getTabCount() == 6, 10000));
        ((MainActivity) main).getTabs().getTabAt(5).select();
        Host.run(1000);
    }

    /** Signs in as the account owner and opens the Scenes tab of the Helix system, Home. */
    static Activity ownerScenes() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        openScenes(main, "Home");
        assertTrue(Host.runUntil(() -> hasRow(main, "Welcome Home"), 10000));
        return main;
    }

    /** The list row that shows text, scrolling its list to it. */
    static View row(Activity activity, String text) {
        List<RecyclerView> lists = new ArrayList<>();
        lists(activity.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int i = -1; i < list.getAdapter().getItemCount(); i++) {
                if (i >= 0) {
                    list.scrollToPosition(i);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                }
                View found = Finger.find(list, text);
                if (found != null) {
                    while (found.getParent() != list) {
                        found = (View) found.getParent();
                    }
                    return found;
                }
            }
        }
        throw new AssertionError("No row " + text + " in\n" + Host.describe(activity));
    }

    static boolean hasRow(Activity activity, String text) {
        try {
            row(activity, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The second line of the row that shows text. */
    static String detail(Activity activity, String text) {
        return ((TextView) row(activity, text).findViewById(R.id.detail)).getText().toString();
    }

    static void longPress(Activity activity, String text) {
        row(activity, text).performLongClick();
        Host.run(100);
    }

    /** Types name into the shown name dialog and taps OK; returns the text it showed first. */
    static String name(String name) {
        String shown = ((EditText) Finger.dialog().findViewById(R.id.text_input_box)).getText().toString();
        Finger.answer(name);
        return shown;
    }

    /**
     * On the scene detail screen: taps Add trigger or Add action, the member with this label, and
     * answers its wizard; hands the picker's result back.
     */
    static void addMember(Activity detail, boolean trigger, String label, Answer... answers) {
        Toolbar toolbar = detail.findViewById(trigger ? R.id.toolbar_triggers : R.id.toolbar_actions);
        toolbar.getMenu().performIdentifierAction(trigger ? R.id.add_trigger : R.id.add_action, 0);
        Activity picker = Host.next(detail);
        Host.run(1000);
        View member = row(picker, label);
        assertTrue(label + " is disabled", member.isEnabled());
        member.performClick();
        Answer.steps(answers);
        assertTrue(Host.runUntil(picker::isFinishing, 2000));
        Host.result(picker, detail);
    }

    /** Taps the scene member row that shows label, Delete in its menu, and confirms. */
    static void deleteMember(Activity detail, String label) {
        row(detail, label).performClick();
        Finger.popup(detail.getString(R.string.text_delete));
        Finger.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The "Updating Scenes" wait has closed, or never opened. */
    static boolean doneUpdating() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == null || !latest.isShowing();
    }

    /** The stand-in panel's living room dimmer (Z-Wave node 2) reports this level. */
    static boolean dimmerAt(int level) {
        synchronized (CloudServer.state()) {
            return CloudServer.state().helix(State.HELIX_ID).zwaveNodes.get(2).optJSONObject("state")
                    .optJSONObject("switchMultilevelReport").optInt("value") == level;
        }
    }

    private static void lists(View view, List<RecyclerView> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }
}
