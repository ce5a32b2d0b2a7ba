package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.standin.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main screen: picking a system, the tabs and the drawer, locations and the cameras app.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        CloudServer.start();
        CloudServer.reset();
        Host.boot();
    }

    @Test
    public void theOwnerPicksOneOfHerSystemsAndBackReturnsToTheList() {
        Activity main = Host.signIn("rgarcia", "Garcia2024!");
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
        assertTrue(Host.runUntil(() -> drawer.findItem(R.id.lights).isVisible(), 5000));
        ViewPager pager = main.findViewById(R.id.viewpager);

        Finger.drawer(main, R.id.lights);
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
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + cameras, store.getDataString());

        ComponentName app = new ComponentName(cameras, cameras + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        Finger.drawer(main, R.id.nav_cameras);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(app, open.getComponent());
    }
}
