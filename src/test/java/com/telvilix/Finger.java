package com.telvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * What a user's finger does on a screen: taps and holds what shows a text, picks from the drawer,
 * a popup menu or a dialog, types and swipes down to refresh. Each step then lets the app run a
 * little.
 */
public final class Finger {

    private Finger() {
    }

    /** The first visible view under root that shows exactly text, or null. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (the child of the RecyclerView) that shows text. */
    public static View row(View list, String text) {
        View view = find(list, text);
        if (view == null) {
            throw new AssertionError("no row shows " + text);
        }
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps what shows text under root: the nearest clickable view holding it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.run(300);
    }

    /** Touches and holds what shows text under root. */
    public static void hold(View root, String text) {
        View view = find(root, text);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        Host.run(300);
    }

    /** Opens the drawer, taps a visible item of its menu, and lets the drawer close. */
    public static void drawer(Activity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Host.run(100);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        if (!menu.findItem(itemId).isVisible()) {
            throw new AssertionError("the drawer hides " + menu.findItem(itemId).getTitle());
        }
        menu.performIdentifierAction(itemId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        Host.run(300);
    }

    /** Opens the drawer and taps its header (the current location), which shows the locations. */
    public static void drawerHeader(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Host.run(100);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.location_wrapper)
                .performClick();
        Host.run(100);
    }

    /** The entries of the popup menu shown last, the enabled ones only. */
    public static String popupEntries() {
        ListView list = (ListView) popup().getContentView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isEnabled()) {
                entries.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('\n');
            }
        }
        return entries.toString();
    }

    /** Taps the entry of the popup menu shown last that reads text. */
    public static void popup(String text) {
        ListView list = (ListView) popup().getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Host.run(300);
                return;
            }
        }
        throw new AssertionError("the popup has no " + text);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types text into the field with this id, replacing what it held. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Types text into the input box of the dialog shown last and presses its OK button. */
    public static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.text_input_box)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.run(300);
    }

    /**
     * Pulls the list under root down until it refreshes: SwipeRefreshLayout then calls the
     * listener the app gave it.
     */
    public static void swipe(View root) {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swiperefresh);
        if (!swipe.isEnabled()) {
            throw new AssertionError("the list does not refresh");
        }
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.run(300);
    }
}
