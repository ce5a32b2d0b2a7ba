package com.telvilix.fragments;

/**
 * Lets the hosting activity offer the Back key to a fragment first.
 */
public interface OnBackPressedListener {

    /**
     * @return true if the fragment handled Back, false to let the activity handle it
     */
    boolean onBackPressed();
}
