package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.telvilix.AppTestRunner;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;
import com.telvilix.util.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    private Activity mLogin;
    private EditText mUsername;
    private EditText mPassword;

    @Before
    public void setUp() {
        Host.fresh();
        mLogin = Host.start();
        mUsername = mLogin.findViewById(R.id.username);
        mPassword = mLogin.findViewById(R.id.password);
    }

    /**
     * Takes the progress dialog right after the click and waits up to 15000 ms for it to close,
     * then asks Host for the activity the login screen started.
     */
    private Activity signIn(String username, String password) {
        mUsername.setText(username);
        mPassword.setText(password);
        mLogin.findViewById(R.id.sign_in_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.runUntil(() -> !progress.isShowing(), 15000);
        return Host.next(mLogin);
    }

    @Test
    public void anEmptyFieldShowsItsError() {
        // With both fields empty, the password error is the one set. Once a password is typed, the
        // username error follows, and no activity is started.
        mLogin.findViewById(R.id.sign_in_button).performClick();
        assertEquals(mLogin.getString(R.string.error_field_required), mPassword.getError().toString());
        mPassword.setText("Garcia2024!");
        mLogin.findViewById(R.id.sign_in_button).performClick();
        assertEquals(mLogin.getString(R.string.error_field_required), mUsername.getError().toString());
        assertNull(shadowOf(mLogin).peekNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStoresNoTokens() {
        assertNull(signIn("rgarcia", "Garcia2023!"));
        assertEquals(mLogin.getString(R.string.error_incorrect_password), mPassword.getError().toString());
        assertNull(Persistence.getAccessToken(mLogin));
    }

    @Test
    public void anUnsupportedUserTypeShowsItsDialog() {
        assertNull(signIn("kpatel", "Kiran2024!"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mLogin.getString(R.string.dlg_user_type_not_supported_title), shadowOf(dialog).getTitle());
        assertNull(Persistence.getAccessToken(mLogin));
    }

    @Test
    public void aGoodLoginOpensTheMainScreenWithTokensThatExpireAtNinetyPercent() {
        long before = System.currentTimeMillis();
        // The username is typed in mixed case but stored lower-cased, and the server maps the
        // stored access token back to that same user.
        Activity main = signIn("RGarcia", "Garcia2024!");
        assertTrue(main instanceof MainActivity);
        assertEquals("rgarcia", Persistence.getUsername(main));
        assertEquals("rgarcia", CloudServer.state().userForToken(Persistence.getAccessToken(main)).username);
        long lifetime = Persistence.getTokenExpiration(main) - before;
        // 3240000 ms is 90 percent of 3600000 ms, one hour. The lifetime is measured from before
        // sign-in, with 15000 ms allowed for the login itself.
        assertTrue(lifetime >= 3240_000 && lifetime < 3240_000 + 15_000);
    }

    @Test
    public void aGoodLoginOfAUserWhoHasNotAcceptedTheEulaOpensIt() {
        assertTrue(signIn("lgarcia", "Lucia2024!") instanceof EulaActivity);
        // the tokens wait for the acceptance
        assertNull(Persistence.getAccessToken(mLogin));
    }

    @Test
    public void passwordRecoveryNeedsAUsernameAndReachesTheServer() {
        mLogin.findViewById(R.id.forgot).performClick();
        assertEquals(mLogin.getString(R.string.error_field_required), mUsername.getError().toString());
        assertTrue(CloudServer.state().passwordRecoveries().isEmpty());

        // The padded username is sent trimmed, so the server records a recovery for the bare name.
        mUsername.setText(" tgarcia ");
        mLogin.findViewById(R.id.forgot).performClick();
        assertEquals(mLogin.getString(R.string.toast_recovery_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(() -> CloudServer.state().passwordRecoveries().contains("tgarcia"), 5000));
    }

    @Test
    public void demoModeOpensTheMainScreenWithTheDemoPanelAndItsStatus() {
        // Demo mode is a menu item on the login screen. It must open the main screen with the demo
        // panel showing ready to arm and no connecting message.
        assertTrue(shadowOf(mLogin).clickMenuItem(R.id.demo_mode));
        final Activity main = Host.next(mLogin);
        assertTrue(main instanceof MainActivity);
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Connect+ Demo Panel"), 5000));
        String screen = Host.describe(main);
        assertTrue(screen, screen.contains(main.getString(R.string.ready_to_arm)));
        assertFalse(screen.contains(main.getString(R.string.connecting_to_device)));
    }
}
