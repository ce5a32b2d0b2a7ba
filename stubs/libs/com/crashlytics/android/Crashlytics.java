/*
 * Stand-in for Crashlytics (Fabric telemetry, not served): it records the keys and user name that
 * the app gives it, and sends nothing.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final Map<String, String> sKeys = new ConcurrentHashMap<>();
    private static volatile String sUserName;

    public static void setString(String key, String value) {
        if (value == null) {
            sKeys.remove(key);
        } else {
            sKeys.put(key, value);
        }
    }

    public static void setUserName(String name) {
        sUserName = name;
    }
}
