package com.telvilix.fragments.ha;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 45: the lock's event log, newest first, read a record a second and 20 records a page. */
@RunWith(AppTestRunner.class)
public class LockEventLogListFragmentTest {

    @Test
    public void theLogShowsTwentyRecordsAndTheNextPageOnceScrolledToTheEnd() {
        Activity detail = Ha.lock();
        Finger.tap(detail, "Event log");
        Activity log = Host.next(detail);
        RecyclerView list = log.findViewById(R.id.list);
        Ha.waitFor(() -> list.getAdapter().getItemCount() == 20);
        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.eventSummary);
        assertEquals("Locked by keypad (1)", newest.getText().toString());
        Host.run(2000);
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollBy(0, 100000);
        Ha.waitFor(() -> list.getAdapter().getItemCount() == 30);
    }
}
