package com.telvilix.wizard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.telvilix.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a user does on one step dialog of a scene wizard before tapping its Next or Finish button.
 */
public interface Answer {

    void on(AlertDialog dialog);

    /** This answer, then that one, on the same dialog. */
    default Answer and(Answer then) {
        return dialog -> {
            on(dialog);
            then.on(dialog);
        };
    }

    /** Answers the wizard's dialogs in turn: each answer, then a tap on the (enabled) Next/Finish. */
    static void steps(Answer... answers) {
        for (Answer answer : answers) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            answer.on(dialog);
            Button next = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(next.getText() + " is disabled", next.isEnabled());
            next.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list item with this text. */
    static Answer pick(String text) {
        return dialog -> {
            ListAdapter items = dialog.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                if (text.equals(String.valueOf(items.getItem(i)))) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
            throw new AssertionError("no item " + text);
        };
    }

    static Answer time(int hour, int minute) {
        return dialog -> {
            TimePicker picker = dialog.findViewById(R.id.time_picker);
            picker.setHour(hour);
            picker.setMinute(minute);
        };
    }

    /** month from 1. */
    static Answer date(int month, int day) {
        return dialog -> {
            DatePicker picker = dialog.findViewById(R.id.date_picker);
            picker.updateDate(picker.getYear(), month - 1, day);
        };
    }

    static Answer radio(int id) {
        return dialog -> dialog.findViewById(id).performClick();
    }

    /** Turns the number picker to the row that shows value. */
    static Answer number(int id, int value) {
        return dialog -> {
            NumberPicker picker = dialog.findViewById(id);
            List<String> shown = Arrays.asList(picker.getDisplayedValues());
            int old = picker.getValue();
            picker.setValue(shown.contains(String.valueOf(value)) ? shown.indexOf(String.valueOf(value))
                    : shown.indexOf(String.format(Locale.US, "%02d", value)));
            NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
            if (listener != null) {
                listener.onValueChange(picker, old, picker.getValue());
            }
        };
    }

    static Answer seek(int level) {
        return dialog -> ((SeekBar) dialog.findViewById(R.id.seeker)).setProgress(level);
    }

    /** Leaves the step as it is. */
    static Answer keep() {
        return dialog -> {
        };
    }
}
