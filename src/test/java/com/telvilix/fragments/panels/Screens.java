package com.telvilix.fragments.panels;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

/**
 * What the panel tests do as a user: sign in, pick a system from the list, wait for what the
 * screen shows, press the key pad's keys, the bottom navigation and the menu; Finger taps the rest.
 */
public final class Screens {

    private Screens() {
    }

    /** A fresh stand-in and app, signed in as the owner, with the named system open. */
    public static Activity open(String system) {
        Host.fresh();
        return signIn(system);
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
        Host.fresh();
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
        Finger.tap(list, system);
        Host.run(1000);
    }

    /** Runs until the screen shows all the texts; true when it does. */
    public static boolean shows(Activity activity, String... texts) {
        return Host.runUntil(() -> {
            String screen = Finger.text(activity.getWindow().getDecorView());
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
                    + "dialog: " + Finger.dialogText());
        }
    }

    public static void keys(Activity activity, String... labels) {
        for (String label : labels) {
            Finger.tap(activity, label);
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
        for (int i = 0; i < list.getAdapter().getItemCount() && !Finger.text(list).contains(text); i++) {
            list.scrollToPosition(i);
            Host.run(100);
        }
    }

    /** Pulls the list in the panel's frame down, as a finger does to refresh it. */
    public static void pullToRefresh(Activity activity) {
        Finger.swipe(activity.findViewById(R.id.system_frame).findViewById(R.id.swiperefresh));
        Host.run(700);
    }
}
