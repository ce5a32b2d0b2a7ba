/*
 * Holds only static String constants: local broadcast action names, each prefixed with
 * com.telvilix., and the short extra keys sent with them. The class cannot be instantiated, so it
 * is used only through these fields.
 */
package com.telvilix.util;

/**
 * This class holds a set of constants for the local broadcasts used in the TelviLix app.
 */
public class LocalBroadcasts {
  public static final String ACTION_INVALID_ACCESS_CODE =
      "com.telvilix.INVALID_ACCESS_CODE";

  /**
   * Unlike the other actions, this string keeps the ACTION_ prefix, so receivers must match this
   * exact constant rather than build the name from the field name.
   */
  public static final String ACTION_LOGIN_NEEDED =
      "com.telvilix.ACTION_LOGIN_NEEDED";
  public static final String ACTION_SCENE_LOADING_COMPLETE =
      "com.telvilix.SCENE_LOADING_COMPLETE";
  public static final String ACTION_SCROLL_TO_PAGE =
      "com.telvilix.SCROLL_TO_PAGE";
  public static final String ACTION_SOCKET_CONNECTED =
      "com.telvilix.SOCKET_CONNECTED";
  public static final String ACTION_SOCKET_DISCONNECTED =
      "com.telvilix.SOCKET_DISCONNECTED";
  public static final String ACTION_ZWAVE_DOORLOCK_NOTIFICATION =
      "com.telvilix.ZWAVE_DOORLOCK_NOTIFICATION";

  public static final String ACTION_ZWAVE_RESET_COMPLETE =
      "com.telvilix.ZWAVE_RESET_COMPLETE";

  /**
   * The five ZWAVE_STATUS values leave out the word STATUS, for example
   * "com.telvilix.ZWAVE_CANCELLED".
   */
  public static final String ACTION_ZWAVE_STATUS_CANCELLED =
      "com.telvilix.ZWAVE_CANCELLED";
  public static final String ACTION_ZWAVE_STATUS_COMPLETE =
      "com.telvilix.ZWAVE_COMPLETE";
  public static final String ACTION_ZWAVE_STATUS_FAILED =
      "com.telvilix.ZWAVE_FAILED";
  public static final String ACTION_ZWAVE_STATUS_IN_PROG =
      "com.telvilix.ZWAVE_IN_PROG";
  public static final String ACTION_ZWAVE_STATUS_WAITING =
      "com.telvilix.ZWAVE_WAITING";

  /**
   * Extra keys are plain lowercase names with no package prefix, unlike the action strings above.
   */
  public static final String EXTRA_CURRENT_PAGE =
      "current_page";
  public static final String EXTRA_DEVICE_ID =
      "device_id";
  public static final String EXTRA_NODE_ID =
      "node_id";
  public static final String EXTRA_NOTIFICATION_TYPE =
      "notification_type";
  public static final String EXTRA_SCENE_ID =
      "scene_id";

  private LocalBroadcasts() {
    // Private constructor prevents instantiation
  }
}
