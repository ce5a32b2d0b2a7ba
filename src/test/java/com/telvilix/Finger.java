package com.telvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What a user's finger does on a screen: finds, taps and holds what shows a text, picks from the
 * drawer or a popup menu, reads and answers the dialog on top, types and swipes down to refresh.
 * Each step then lets the app run a little.
 */
public final class Finger {

    private Finger() {
    }

    /**
     * The first visible view under root that shows exactly text, as its text or its content
     * description, or null.
     */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    /**
     * What a finger reaches to tap text: the nearest clickable view at or above the first visible
     * view under root that shows it, or null.
     */
    public static View reach(View root, String text) {
        return clickable(find(root, text, true));
    }

    private static View find(View root, String text, boolean tappable) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(root.getContentDescription())))
                && (!tappable || clickable(root) != null)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, tappable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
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

    /** Taps what shows text on the screen: the nearest clickable view holding it. */
    public static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps what shows text under root: the nearest clickable view holding it. */
    public static void tap(View root, String text) {
        View view = reach(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        if (!view.isEnabled()) {
            throw new AssertionError(text + " is disabled");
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

    /** Picks the entry that shows text in the popup menu or choice list on top. */
    public static void popup(String text) {
        Host.run(200);
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(global);
            for (int i = roots.size() - 1; i >= 0; i--) {
                AbsListView list = list((View) roots.get(i));
                for (int position = 0; list != null && position < list.getChildCount(); position++) {
                    if (find(list.getChildAt(position), text) != null) {
                        if (!list.getChildAt(position).isEnabled()) {
                            throw new AssertionError(text + " is disabled");
                        }
                        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                        Host.run(300);
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no entry " + text);
    }

    private static AbsListView list(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types text into the field with this id, replacing what it held. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog on top, if it is showing, else null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The texts of the dialog on top, "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The message of the dialog on top, "" when none is showing. */
    public static String message() {
        AlertDialog dialog = dialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types text into the input box of the dialog on top and presses its OK button. */
    public static void answer(String text) {
        answer(text, AlertDialog.BUTTON_POSITIVE);
    }

    /** Types text (unless null) into the input box of the dialog on top and presses a button. */
    public static void answer(String text, int button) {
        AlertDialog dialog = dialog();
        if (dialog == null) {
            throw new AssertionError("no dialog shows");
        }
        if (text != null) {
            ((TextView) dialog.findViewById(R.id.text_input_box)).setText(text);
        }
        press(button);
    }

    /** Presses a button (AlertDialog.BUTTON_...) of the dialog shown last. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.run(300);
    }

    /**
     * Pulls down the list or page that holds view, to refresh it: the layout shows its spinner and
     * tells its listener, as it does when a finger lets go past the threshold.
     */
    public static void swipe(View view) {
        while (!(view instanceof SwipeRefreshLayout)) {
            view = (View) view.getParent();
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
        if (!swipe.isEnabled()) {
            throw new AssertionError("the list does not refresh");
        }
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.run(300);
    }
}
