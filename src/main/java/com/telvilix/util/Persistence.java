/*
 * Wraps the app's default SharedPreferences behind static methods that store auth tokens and their
 * expiry, the username, environment, dealer ETag, FCM token and id, EULA acceptance and the PIN
 * requirement. Every method reaches the store through getPrefs, which caches it in one shared
 * static field on first use. Each save and delete applies its change with a synchronous commit and
 * returns whether the write succeeded. EULA acceptance is kept per user by building its key from
 * App.sUsername, so reads and writes of it depend on that field's value at the time of the call.
 */
package com.telvilix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvilix.App;

/**
 * Persistence - This class contains utility methods to store some data locally.
 */
public class Persistence {

  private static final String ACCESS_TOKEN_KEY = "access_token";
  private static final String DEALER_ETAG_KEY = "dealer_etag";
  private static final String ENVIRONMENT_KEY = "environment";
  private static final String EULA_ACCEPTED = "eula_accepted";
  private static final String FCM_TOKEN_ID_KEY = "fcm_token_id";
  private static final String FCM_TOKEN_KEY = "fcm_token";
  private static final String HELIX_REQUIRE_PIN_KEY = "helix_require_pin";
  private static final String REFRESH_TOKEN_KEY = "refresh_token";
  private static final String TOKEN_EXPIRES_KEY = "token_expires";
  private static final String USERNAME_KEY = "username";

  /**
   * Set on the first getPrefs call and reused afterward, so only the first Context passed in is
   * used to locate the store.
   */
  private static SharedPreferences sPrefs;

  // Private constructor to prevent instantiation
  private Persistence() {
  }

  /**
   * Removes all three token entries in a single commit and leaves username, environment and FCM
   * values in place; afterward getAccessToken returns null and isTokenExpired returns true,
   * because the expiry falls back to 0.
   */
  public static boolean clearCredentials(Context context) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.remove(ACCESS_TOKEN_KEY);
    editor.remove(REFRESH_TOKEN_KEY);
    editor.remove(TOKEN_EXPIRES_KEY);
    // commit writes synchronously and returns false if the write failed.
    return editor.commit();
  }

  public static boolean deleteFcmToken(Context context) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.remove(FCM_TOKEN_KEY);
    return editor.commit();
  }

  public static boolean deleteFcmTokenId(Context context) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.remove(FCM_TOKEN_ID_KEY);
    return editor.commit();
  }

  public static boolean deleteUsername(Context context) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.remove(USERNAME_KEY);
    return editor.commit();
  }

  public static String getAccessToken(Context context) {
    return getPrefs(context).getString(ACCESS_TOKEN_KEY, null);
  }

  public static String getDealerETag(Context context) {
    return getPrefs(context).getString(DEALER_ETAG_KEY, null);
  }

  public static String getEnvironment(Context context) {
    return getPrefs(context).getString(ENVIRONMENT_KEY, null);
  }

  /**
   * Checks if the EULA has been accepted by the current user.
   *
   * @return True if the EULA has been accepted; false otherwise.
   */
  public static boolean getEulaAccepted(Context context) {
    // The key gets an underscore and App.sUsername appended, so a user named user1 reads
    // eula_accepted_user1, and a null App.sUsername yields eula_accepted_null.
    return getPrefs(context).getBoolean(EULA_ACCEPTED + "_" + App.sUsername, false);
  }

  public static String getFcmToken(Context context) {
    return getPrefs(context).getString(FCM_TOKEN_KEY, null);
  }

  public static String getFcmTokenId(Context context) {
    return getPrefs(context).getString(FCM_TOKEN_ID_KEY, null);
  }

  /**
   * Not synchronized; later calls ignore their context argument once the cache is set.
   */
  private static SharedPreferences getPrefs(Context context) {
    if (sPrefs == null) {
      sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    return sPrefs;
  }

  public static String getRefreshToken(Context context) {
    return getPrefs(context).getString(REFRESH_TOKEN_KEY, null);
  }

  public static long getTokenExpiration(Context context) {
    // A missing expiry reads as 0, which isTokenExpired treats as already expired.
    return getPrefs(context).getLong(TOKEN_EXPIRES_KEY, 0);
  }

  public static String getUsername(Context context) {
    String username = getPrefs(context).getString(USERNAME_KEY, null);
    // The stored value keeps the case saveUsername was given, and only this read lowercases it,
    // using the default locale; null and empty values come back unchanged.
    if (!TextUtils.isEmpty(username)) {
      username = username.toLowerCase();
    }

    return username;
  }

  /**
   * Checks if the Helix panel requires a PIN to be entered by the user.
   *
   * @return True if the a PIN is required; false otherwise.
   */
  public static boolean helixRequiresPin(Context context) {
    // Returns true when nothing is stored, so a PIN counts as required until a false value is
    // written under this key.
    return getPrefs(context).getBoolean(HELIX_REQUIRE_PIN_KEY, true);
  }

  public static boolean isTokenExpired(Context context) {
    long expires = getTokenExpiration(context);
    // Compares against wall-clock epoch milliseconds, so the stored expiry must be an absolute
    // time rather than a duration; a token whose expiry equals the current millisecond still
    // counts as valid.
    return System.currentTimeMillis() > expires;
  }

  /**
   * SharedPreferences holds change listeners only weakly, so the caller must keep its own
   * reference to the listener or it may stop receiving callbacks.
   */
  public static void registerListener(Context context,
      SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
  }

  public static boolean saveAccessToken(Context context, String token) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(ACCESS_TOKEN_KEY, token);
    return editor.commit();
  }

  public static boolean saveDealerETag(Context context, String etag) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(DEALER_ETAG_KEY, etag);
    return editor.commit();
  }

  public static boolean saveEnvironment(Context context, String environment) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(ENVIRONMENT_KEY, environment);
    return editor.commit();
  }

  /**
   * Store the state of if the EULA has been accepted by the current user.
   */
  public static boolean saveEulaAccepted(Context context, boolean accepted) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    // Writes under the same per-user key that getEulaAccepted reads, so both calls must happen
    // while App.sUsername holds the same value.
    editor.putBoolean(EULA_ACCEPTED + "_" + App.sUsername, accepted);
    return editor.commit();
  }

  public static boolean saveFcmToken(Context context, String fcmToken) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(FCM_TOKEN_KEY, fcmToken);
    return editor.commit();
  }

  public static boolean saveFcmTokenId(Context context, String fcmTokenId) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(FCM_TOKEN_ID_KEY, fcmTokenId);
    return editor.commit();
  }

  public static boolean saveRefreshToken(Context context, String token) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putString(REFRESH_TOKEN_KEY, token);
    return editor.commit();
  }

  public static boolean saveTokenExpiration(Context context, long expires) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putLong(TOKEN_EXPIRES_KEY, expires);
    return editor.commit();
  }

  public static boolean saveUsername(Context context, String username) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    // Stored exactly as given; getUsername lowercases it on the way out.
    editor.putString(USERNAME_KEY, username);
    return editor.commit();
  }

  public static void unregisterListener(Context context,
      SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
  }
}
