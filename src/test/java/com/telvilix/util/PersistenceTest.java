/*
 * Checks that EULA acceptance is kept separately for each user: acceptance saved while
 * App.sUsername is alice reads false for bob and still reads true when alice is set again.
 */
package com.telvilix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvilix.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void eulaAcceptanceIsKeptPerUser() {
        Context context = RuntimeEnvironment.getApplication();
        // Changing this static field is all it takes to change which user's flag Persistence reads
        // and writes.
        App.sUsername = "alice";
        assertFalse(Persistence.getEulaAccepted(context));
        Persistence.saveEulaAccepted(context, true);
        assertTrue(Persistence.getEulaAccepted(context));

        App.sUsername = "bob";
        assertFalse(Persistence.getEulaAccepted(context));
        App.sUsername = "alice";
        assertTrue(Persistence.getEulaAccepted(context));
    }
}
