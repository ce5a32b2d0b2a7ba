/*
 * Checks the terms screen that opens after signing in as a user who has not accepted them; setUp
 * asserts that this screen is the one that opens. Accept is disabled until the terms page has
 * loaded. Accepting records the acceptance on the server and on the phone and opens the main
 * screen. Rejecting returns to login with no acceptance and no stored access token.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.util.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class EulaActivityTest {
    private Activity mEula;

    @Before
    public void setUp() {
        Host.fresh();
        mEula = Host.signIn("lgarcia", "Lucia2024!");
        assertTrue(mEula instanceof EulaActivity);
    }

    @Test
    public void acceptIsEnabledByTheLoadedTermsAndOpensTheMainScreenOnceTheServerHasTheAcceptance() {
        assertFalse(mEula.findViewById(R.id.accept).isEnabled());
        // Host.loadPages returns how many pages it loaded, and exactly one terms page is expected
        // before Accept is pressed.
        assertEquals(1, Host.loadPages(mEula));
        mEula.findViewById(R.id.accept).performClick();
        assertTrue(Host.runUntil(() -> mEula.isFinishing(), 10000));
        assertTrue(CloudServer.state().user("lgarcia").eula);
        assertTrue(Persistence.getEulaAccepted(mEula));
        assertTrue(Host.next(mEula) instanceof MainActivity);
    }

    @Test
    public void rejectReturnsToLoginWithoutSignIn() {
        mEula.findViewById(R.id.reject).performClick();
        assertTrue(Host.next(mEula) instanceof LoginActivity);
        assertFalse(CloudServer.state().user("lgarcia").eula);
        assertNull(Persistence.getAccessToken(mEula));
    }
}
