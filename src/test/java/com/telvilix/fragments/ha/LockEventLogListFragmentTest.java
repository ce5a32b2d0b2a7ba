/*
 * Tests the lock's event log screen, which log opens through Ha.lock and the Event log entry. The
 * first test checks that the first page fills in and that the next page comes only after scrolling
 * to the end. The second checks that a rotation while reading closes the old progress dialog and
 * shows a new one.
 */
package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Job 45: the lock's event log, newest first, read a record a second and 20 records a page. */
@RunWith(AppTestRunner.class)
public class LockEventLogListFragmentTest {

    @Test
    public void theLogShowsTwentyRecordsAndTheNextPageOnceScrolledToTheEnd() {
        Activity log = log();
        RecyclerView list = log.findViewById(R.id.list);
        Ha.waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Child 0 is the top row, which holds the newest record.
        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.eventSummary);
        assertEquals("Locked by keypad (1)", newest.getText().toString());
        // Two more seconds without scrolling must add nothing: the next page is read only once the
        // end is reached.
        Host.run(2000);
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling far past the end asks for the next page, taking the count from 20 to 30.
        list.scrollBy(0, 100000);
        Ha.waitFor(() -> list.getAdapter().getItemCount() == 30);
    }

    /** Rotated while it reads, the log leaves no progress on the screen that went, and reads again. */
    @Test
    public void aRotationWhileReadingMovesTheProgressToTheNewScreen() {
        Activity log = log();
        RecyclerView list = log.findViewById(R.id.list);
        Ha.waitFor(() -> list.getAdapter().getItemCount() > 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.rotate(log);
        // The rotation closes the old screen's dialog; a different dialog must then show on the
        // new screen.
        assertFalse(progress.isShowing());
        Ha.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
    }

    private static Activity log() {
        Activity detail = Ha.lock();
        Finger.tap(detail, "Event log");
        return Host.next(detail);
    }
}
