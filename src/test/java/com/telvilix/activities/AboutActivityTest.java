/*
 * Checks the About screen in demo mode. It is opened from the drawer, and its first page must list
 * the libraries with their licences. Tapping the Terms of Use and Privacy Policy tabs must turn
 * the pager to pages 1 and 2, and each page's web view must have loaded the matching URL from the
 * app's string resources.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.telvilix.AppTestRunner;
import com.telvilix.Finger;
import com.telvilix.Host;
import com.telvilix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        Host.boot();
    }

    @Test
    public void aboutShowsTheLibrariesTheTermsAndThePrivacyPolicy() {
        Activity main = Host.demo();
        // Lets 1000 ms run so the demo main screen is ready before its drawer is used.
        Host.run(1000);
        Finger.drawer(main, R.id.nav_about);
        Activity about = Host.next(main);
        Host.run(500);
        String libraries = Host.describe(about);
        assertTrue(libraries, libraries.contains("AboutLibraries") && libraries.contains("Apache Version 2.0"));

        ViewPager pager = about.findViewById(R.id.about_pager);
        Finger.tap(about.findViewById(R.id.about_tabs), "Terms of Use");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(about.getString(R.string.eula_url), page(pager, 1));
        Finger.tap(about.findViewById(R.id.about_tabs), "Privacy Policy");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(about.getString(R.string.privacy_policy_url), page(pager, 2));
    }

    /**
     * Gets the fragment for the given position from the pager's adapter, finds the web view inside
     * that fragment's view, and returns the URL the web view's shadow last loaded.
     */
    private static String page(ViewPager pager, int position) {
        WebView web = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position))
                .getView().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }
}
