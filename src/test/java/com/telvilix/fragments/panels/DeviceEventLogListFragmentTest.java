package com.telvilix.fragments.panels;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.KeypadPanelState;
import com.telvilix.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DeviceEventLogListFragmentTest {

    /** The newest page shows first, scrolling down brings the older pages, pulling down the newer events. */
    @Test
    public void showsTheLogPageByPageAndPullsInNewerEvents() {
        Activity main = Screens.open("Shop");
        Screens.nav(main, R.id.view_events);
        Screens.expect(main, "Disarmed", "User: Rosa Garcia", "Armed Away");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.system_frame).findViewById(R.id.list);

        // Each pass scrolls to the last row and waits 1.5 seconds for the next older page,
        // stopping after 5 passes or once the list text holds the no-more-events string.
        for (int i = 0; i < 5 && !Finger.text(list).contains(main.getString(R.string.no_more_events)); i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            Host.run(1500);
        }
        Screens.expect(main, "Low Battery", main.getString(R.string.no_more_events));
        // Written as 12 plus 1: twelve events and one further row.
        assertEquals(12 + 1, list.getAdapter().getItemCount());

        // someone arms the panel at its own key pad
        synchronized (CloudServer.state()) {
            KeypadPanelState panel = CloudServer.state().keypad(State.CONCORD_ID);
            for (String key : new String[] {"3", "4", "5", "6", "K"}) {
                panel.keyPress(key);
            }
        }
        Screens.pullToRefresh(main);
        // Newest events come first, so the new one is at the top.
        list.scrollToPosition(0);
        Screens.expect(main, "User: Lucia Garcia");
        // One event more than before: 13 plus the same extra row.
        assertEquals(13 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void theDemoPanelShowsItsOwnEvents() {
        Activity main = Screens.demo();
        Screens.expect(main, "Ready to arm");
        Screens.nav(main, R.id.view_events);
        Screens.expect(main, "Armed Stay", "User: Jack Doe");
    }
}
