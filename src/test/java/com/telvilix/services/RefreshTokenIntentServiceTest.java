/*
 * Tests how the signed-in app renews or ends its session when access tokens expire or are
 * rejected. setUp starts the app fresh, signs in and waits until the main screen reads not ready
 * to arm. It then keeps the token held at that moment. renewed is the check shared by the tests:
 * the stored token has changed and CloudServer maps it to a user. The tests cover a recurring
 * refresh job, an accessTokenExpired socket event and an accessTokenRejected event.
 */
package com.telvilix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.LoginActivity;
import com.telvilix.standin.CloudServer;
import com.telvilix.util.Persistence;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class RefreshTokenIntentServiceTest {
    private Activity mMain;
    /**
     * The token from setUp. renewed compares against it, and the first test checks that the server
     * no longer accepts it.
     */
    private String mOldToken;

    @Before
    public void setUp() {
        Host.fresh();
        mMain = Host.signIn("tgarcia", "Tomas2024!");
        // signed in, synced and connected to the socket
        assertTrue(Host.runUntil(() -> Host.describe(mMain).contains(mMain.getString(R.string.not_ready_to_arm)), 20000));
        mOldToken = Persistence.getAccessToken(mMain);
    }

    private boolean renewed() {
        String token = Persistence.getAccessToken(mMain);
        // Both parts are needed: a changed token that the server cannot map to a user does not
        // count as renewed.
        return !mOldToken.equals(token) && CloudServer.state().userForToken(token) != null;
    }

    @Test
    public void theRecurringRefreshJobRenewsAnExpiredTokenAtTheServer() {
        // The server stops accepting current tokens, and a stored expiry of 0 makes the app's
        // token look already due.
        CloudServer.state().expireAccessTokens();
        Persistence.saveTokenExpiration(mMain, 0);
        // the job's window opens at 90% of the token's hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3300));
        // 3300 s is past 3240 s, which is 90% of a 3600 s hour, so the job has run by the time
        // polling starts.
        assertTrue(Host.runUntil(this::renewed, 10000));
        assertTrue(Persistence.getTokenExpiration(mMain) > 0);
        // The old token is no longer known to the server.
        assertNull(CloudServer.state().userForToken(mOldToken));
    }

    @Test
    public void anAccessTokenExpiredEventRenewsTheTokensAndTheSocketsToken() throws Exception {
        CloudServer.sendToAll(new JSONObject("{\"name\": \"accessTokenExpired\"}"));
        assertTrue(Host.runUntil(this::renewed, 10000));
        // After renewing, the app sends refreshAccessToken over the socket. Its payload carries
        // the same token that is stored locally.
        assertTrue(Host.runUntil(() -> CloudServer.state().lastCommand("refreshAccessToken", null) != null, 5000));
        assertEquals(Persistence.getAccessToken(mMain), CloudServer.state().lastCommand("refreshAccessToken", null)
                .optJSONObject("payload").optString("accessToken"));
    }

    @Test
    public void anAccessTokenRejectedEventEndsTheSessionSoTheNextStartShowsLogin() throws Exception {
        CloudServer.sendToAll(new JSONObject("{\"name\": \"accessTokenRejected\"}"));
        // A rejected token finishes the main activity and clears the stored token.
        assertTrue(Host.runUntil(() -> mMain.isFinishing() && Persistence.getAccessToken(mMain) == null, 10000));
        // The username is still kept after the session ends.
        assertNotEquals(null, Persistence.getUsername(mMain));
        // A new boot with no token starts at LoginActivity.
        Host.boot();
        assertTrue(Host.start() instanceof LoginActivity);
    }
}
