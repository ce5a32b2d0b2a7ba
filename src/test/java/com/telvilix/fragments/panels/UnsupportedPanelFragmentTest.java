/*
 * Opens an unsupported system and checks that the dealer's contact details show and the bottom
 * navigation stays hidden.
 */
package com.telvilix.fragments.panels;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.telvilix.AppTestRunner;
import com.telvilix.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UnsupportedPanelFragmentTest {

    @Test
    public void anUnsupportedPanelShowsTheDealersDetailsAndNoNavigation() {
        Activity main = Screens.open("Cabin");
        Screens.expect(main, "Garden State Security & Monitoring LLC", "Dana Whitfield", "1-800-555-0199",
                "https://portal.vendor.example/support");
        assertFalse(main.findViewById(R.id.bottom_navigation).isShown());
    }
}
