package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ImageView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.services.OurFcmListenerService;
import com.telvilix.standin.CloudServer;
import com.telvilix.standin.State;
import com.telvilix.util.Persistence;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main screen: the first sync, the socket's live status, push, logout, picking a system, the
 * tabs and the drawer, locations and the cameras app.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.fresh();
    }

    /**
     * Counts the rows of the table at uri that match the selection and its arguments.
     * Try-with-resources closes the cursor even if getCount throws.
     */
    private static int count(ContentResolver resolver, android.net.Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theFirstSyncFillsTheAccountFromBothPagesOfEachList() {
        final Activity main = Host.signIn("rgarcia", "Garcia2024!");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Shop"), 15000));
        String screen = Host.describe(main);
        assertTrue(screen, screen.contains("Home") && screen.contains("Cabin"));

        ContentResolver resolver = main.getContentResolver();
        // the account users come in two pages, each with its address and phones
        assertEquals(4, count(resolver, UsersTable.CONTENT_URI,
                "parent_id = ? AND updated = 1 AND addr_line_1 IS NOT NULL AND prime_phone IS NOT NULL", State.OWNER_ID));
        // Exactly one branding row must exist for the dealer, and at least four device users for
        // the panel.
        assertEquals(1, count(resolver, BrandingTable.CONTENT_URI, "dealer_id = ?", State.DEALER_ID));
        assertTrue(count(resolver, DeviceUsersTable.CONTENT_URI, "device_id_fkey = ?", State.HELIX_ID) >= 4);
        // the Helix users come in two pages too
        assertEquals(4, count(resolver, HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", State.HELIX_ID));
        // The logo in the drawer header may be set after the list shows, so the test waits up to
        // 5000 ms for it to get a drawable.
        ImageView logo = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageView);
        assertTrue(Host.runUntil(() -> logo.getDrawable() != null, 5000));
    }

    @Test
    public void aSingleSystemOpensItsPanelWithTheLiveStatusFromTheSocket() throws Exception {
        final Activity main = Host.signIn("tgarcia", "Tomas2024!");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains(main.getString(R.string.not_ready_to_arm)), 20000));

        // A device.status event with online set to false is sent for the panel, and the screen
        // must switch to the offline text.
        CloudServer.sendEvent("device.status", State.HELIX_ID, new JSONObject("{\"status\": {\"online\": false}}"));
        assertTrue(Host.runUntil(() -> Host.describe(main).contains(main.getString(R.string.device_offline)), 5000));
    }

    @Test
    public void aPushMessageShowsANotificationWhoseTapOpensTheMainScreenOnItsFirstPage() {
        final Activity main = Host.signIn("tgarcia", "Tomas2024!");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains(main.getString(R.string.not_ready_to_arm)), 20000));
        assertTrue(Host.runUntil(() -> Persistence.getFcmTokenId(main) != null, 5000));
        // Once the phone has stored a token id, the first push token on the server must equal the
        // token stored on the phone.
        assertEquals(Persistence.getFcmToken(main), CloudServer.state().pushTokens().get(0).optString("token"));
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Moving to page 3 first lets the notification tap show that it resets the pager to page
        // 0.
        pager.setCurrentItem(3);

        // The push is delivered by starting the listener service with the messaging action and an
        // alert extra. The notification text must be the alert without the part before the colon.
        main.startService(new Intent(main, OurFcmListenerService.class).setAction("com.google.firebase.MESSAGING_EVENT")
                .putExtra("alert", "Home: Front Door opened"));
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(() -> shadowOf(notices).size() == 1, 5000));
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Front Door opened", shadowOf(notice).getContentText());

        // Tapping the notification must bring back the same main activity instance, not a new one.
        assertTrue(Host.tap(notice) == main);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void logoutFromTheDrawerReturnsToLoginUnregistersThePushTokenAndClearsTheCredentials() {
        final Activity main = Host.signIn("tgarcia", "Tomas2024!");
        assertTrue(Host.runUntil(() -> !CloudServer.state().pushTokens().isEmpty(), 15000));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Logout is fired straight on the drawer menu, and 600 ms pass before the next activity is
        // checked.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Host.run(600);
        assertTrue(Host.next(main) instanceof LoginActivity);
        assertTrue(Host.runUntil(() -> CloudServer.state().pushTokens().isEmpty(), 5000));
        assertNull(Persistence.getAccessToken(main));
        assertNull(Persistence.getRefreshToken(main));
        // Both tokens are cleared, but the username stays stored.
        assertNotNull(Persistence.getUsername(main));
    }

    @Test
    public void theOwnerPicksOneOfHerSystemsAndBackReturnsToTheList() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
        // An owner with several systems first sees them as a list. Tapping one opens its panel and
        // sets the bar title, and Back returns to the list.
        assertTrue(Host.runUntil(() -> Finger.find(main.findViewById(R.id.list), "Shop") != null, 10000));
        String list = Host.describe(main);
        assertTrue(list, list.contains("Cabin") && list.contains("Home"));

        Finger.tap(main.findViewById(R.id.list), "Home");
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Disarmed"), 15000));
        assertEquals("Home", ((MainActivity) main).getSupportActionBar().getTitle());

        main.onBackPressed();
        Host.run(300);
        assertTrue(Host.describe(main).contains("Shop"));
    }

    @Test
    public void theDrawerAndTheTabsTurnTheDemoPanelsPages() {
        Activity main = Host.demo();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Waits until the lights item is visible in the drawer before using it.
        assertTrue(Host.runUntil(() -> drawer.findItem(R.id.lights).isVisible(), 5000));
        ViewPager pager = main.findViewById(R.id.viewpager);

        Finger.drawer(main, R.id.lights);
        // The lights item turns the pager to page 2, and the Scenes tab turns it to page 5, where
        // the scenes drawer item becomes checked.
        assertEquals(2, pager.getCurrentItem());
        Finger.tap(main.findViewById(R.id.main_tabs), "Scenes");
        assertEquals(5, pager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.scenes).isChecked());
        assertTrue(Host.describe(main).contains("Sunrise"));

        // Back leads to the security page first
        main.onBackPressed();
        Host.run(300);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(drawer.findItem(R.id.security).isChecked());
    }

    @Test
    public void aLocationIsAddedFromTheDrawerAndSwitchedTo() {
        Activity main = Host.demo();
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Connect+ Demo Panel"), 5000));

        Finger.drawerHeader(main);
        Finger.drawer(main, R.id.add_location);
        // An all-space name adds no location. After the padded name is answered, the drawer holds
        // one location with a trimmed title, and location_1 is absent.
        Finger.answer("   ");
        Finger.drawerHeader(main);
        Finger.drawer(main, R.id.add_location);
        Finger.answer("  Cabin ");
        Finger.drawerHeader(main);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Cabin", drawer.findItem(R.id.location_0).getTitle());
        assertEquals(null, drawer.findItem(R.id.location_1));

        Finger.drawer(main, R.id.location_0);
        assertEquals("Cabin", ((MainActivity) main).getSupportActionBar().getTitle());
        assertTrue(Host.runUntil(() -> Host.describe(main).contains(main.getString(R.string.no_systems)), 5000));

        // After the switch to the new, empty location, location_0 in the reopened drawer leads
        // back to the demo panel.
        Finger.drawerHeader(main);
        Finger.drawer(main, R.id.location_0);
        assertTrue(Host.runUntil(() -> Host.describe(main).contains("Connect+ Demo Panel"), 5000));
    }

    @Test
    public void camerasOpensTheStoreUntilTheCamerasAppIsInstalled() {
        Activity main = Host.demo();
        Host.run(1000);
        String cameras = main.getString(R.string.camera_package);

        Finger.drawer(main, R.id.nav_cameras);
        // With no cameras app installed, the item starts a store intent for the cameras package
        // name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + cameras, store.getDataString());

        ComponentName app = new ComponentName(cameras, cameras + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a main launcher filter under the cameras package makes the
        // app see the cameras app as installed, so the next tap starts that activity directly.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        Finger.drawer(main, R.id.nav_cameras);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(app, open.getComponent());
    }
}
