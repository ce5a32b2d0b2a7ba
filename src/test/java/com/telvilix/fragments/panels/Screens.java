package com.telvilix.fragments.panels;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the panel tests do as a user: sign in, pick a system from the list, tap what shows a text,
 * read the screen and the dialog on top of it.
 */
public final class Screens {

    private Screens() {
    }

    /** A fresh stand-in and app, signed in as the owner, with the named system open. */
    public static Activity open(String system) {
        fresh();
        return signIn(system);
    }

    /** A fresh stand-in and app. */
    public static void fresh() {
        CloudServer.start();
        CloudServer.reset();
        Host.boot();
    }

    /** Signs in as the owner and opens the named system. */
    public static Activity signIn(String system) {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        pick(main, system);
        settle();
        return main;
    }

    /**
     * Waits until the app has sent the stand-in nothing for 3 seconds: it has (re)connected its
     * socket and fetched the panels' data, which it does again when its start-up token check
     * restarts the socket.
     */
    public static void settle() {
        for (int sent = -1; sent != CloudServer.state().commands().size(); ) {
            sent = CloudServer.state().commands().size();
            Host.run(3000);
        }
    }

    /** A fresh app in demo mode, its panel's status shown. */
    public static Activity demo() {
        fresh();
        Activity main = Host.demo();
        assertTrue(shows(main, "Connect+ Demo Panel", "Disarmed"));
        return main;
    }

    /** Scrolls the systems list to the named system and taps it. */
    public static void pick(Activity main, String system) {
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.list) instanceof RecyclerView
                && ((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount() > 0, 15000));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        scrollTo(list, system);
        tap(list, system);
        Host.run(1000);
    }

    /** Runs until the screen shows all the texts; true when it does. */
    public static boolean shows(Activity activity, String... texts) {
        return Host.runUntil(() -> {
            String screen = text(activity.getWindow().getDecorView());
            for (String text : texts) {
                if (!screen.contains(text)) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }

    /** Fails, telling what the screen shows, unless it comes to show all the texts. */
    public static void expect(Activity activity, String... texts) {
        if (!shows(activity, texts)) {
            throw new AssertionError("expected " + String.join(", ", texts) + " on " + Host.describe(activity)
                    + "dialog: " + dialog());
        }
    }

    /** Taps, as a finger would, the enabled control that shows text (or holds a view that does). */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        assertTrue(text + " is disabled", view.isEnabled());
        view.performClick();
        Host.run(300);
    }

    public static void keys(Activity activity, String... labels) {
        for (String label : labels) {
            tap(activity, label);
        }
    }

    /** Taps an item of the panel's bottom navigation. */
    public static void nav(Activity activity, int item) {
        activity.findViewById(item).performClick();
        Host.run(500);
    }

    /** Picks an item of the toolbar's menu, as a finger does from the overflow menu. */
    public static void menu(Activity activity, int item) {
        Menu menu = first(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertTrue(menu.findItem(item).isVisible() && menu.findItem(item).isEnabled());
        menu.performIdentifierAction(item, 0);
        Host.run(500);
    }

    /** The first view of that class at or under view, or null. */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the list in the panel's frame until a row shows text. */
    public static void scrollTo(Activity activity, String text) {
        scrollTo(first(activity.findViewById(R.id.system_frame), RecyclerView.class), text);
    }

    private static void scrollTo(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount() && !text(list).contains(text); i++) {
            list.scrollToPosition(i);
            Host.run(100);
        }
    }

    /** Taps the item with this title in the popup menu on top. */
    public static void popup(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                assertTrue(title + " is disabled", list.getAdapter().isEnabled(i));
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                Host.run(500);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup menu");
    }

    /** Pulls the list in the panel's frame down, as a finger does to refresh it. */
    public static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.system_frame).findViewById(R.id.swiperefresh);
        assertTrue(swipe.isEnabled());
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.run(1000);
    }

    /** The visible texts under view, a line each. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** The texts of the dialog on top, "" when none is showing. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** Presses a button (AlertDialog.BUTTON_...) of the dialog on top. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.run(300);
    }

    /** The clickable view that shows text or holds one that does; null when none is visible. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
