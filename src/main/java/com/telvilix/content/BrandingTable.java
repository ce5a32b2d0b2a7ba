package com.telvilix.content;

import android.net.Uri;

/**
 * Helix content provider branding table details.
 *
 * Stores dealer branding information.
 */
public interface BrandingTable {

    /* -- object fields -- */

    // the object's unique identifier (the ROW_ID, not a dealerId)
    String ROW_ID = "_id";

    // the dealer identifier
    String DEALER_ID = "dealer_id";

    // the shortened text name to refer to the app/device
    String SHORT_NAME = "short_name";

    // the longer text name to refer to the app/device
    String LONG_NAME = "long_name";

    // the dealer's phone number
    String PHONE = "phone";

    // the name of the primary contact
    String CONTACT_NAME = "contact_name";

    // the email address of the primary contact
    String CONTACT_EMAIL = "contact_email";

    // the dealer's support web page
    String SUPPORT_URL = "support_url";

    // non-zero, this brand is enabled
    String ENABLED = "enabled";

    // non-zero, the splash screen is enabled
    String SPLASH_ENABLED = "splash_enabled";

    // the splash background
    String SPLASH_BG = "splash_bg";

    // a non-zero value indicates an image represents the splash screen
    String IMAGE_SPLASH = "image_splash";

    // URL for the remote image
    String IMAGE_URL = "image_url";

    // the logo border
    String LOGO_BORDER = "logo_border";

    // URL for the remote logo
    String LOGO_URL = "logo_url";

    // non-zero, the keypad logo is enabled
    String KEYPAD_LOGO_ENABLED = "keypad_logo_enabled";

    /* -- relative object constraints -- */

    /**
     * The table name supported in the local database.
     */
    String TABLE_NAME = "branding";

    /**
     * The DDL to create the table.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEALER_ID
            + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " + SHORT_NAME
            + " TEXT, " + LONG_NAME + " TEXT, " + PHONE + " TEXT, " + CONTACT_NAME + " TEXT, "
            + CONTACT_EMAIL + " TEXT" + ", " + SUPPORT_URL + " TEXT" + ", " + ENABLED
            + " INTEGER DEFAULT 0, " + SPLASH_ENABLED + " INTEGER DEFAULT 0, " + SPLASH_BG
            + " TEXT, " + IMAGE_SPLASH + " INTEGER DEFAULT 0, " + IMAGE_URL + " TEXT, "
            + LOGO_BORDER + " TEXT, " + LOGO_URL + " TEXT, " + KEYPAD_LOGO_ENABLED
            + " INTEGER DEFAULT 0" + ")";

    // the table's content URI
    Uri CONTENT_URI = Uri.parse("content://com.telvilix.SYSTEM_CONTENT/branding");
}
