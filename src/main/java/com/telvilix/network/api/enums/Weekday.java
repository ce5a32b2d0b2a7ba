/*
 * Represents days of the week in two wire forms, a number from 0 for Sunday to 6 for Saturday and
 * a lowercase name, plus an Android string resource for the day label. Two static maps, built
 * together when the class loads, resolve either form back to a constant. It does not implement
 * ThermostatEnum but follows the same lookup pattern.
 */
package com.telvilix.network.api.enums;

import com.telvilix.R;

import java.util.HashMap;

public enum Weekday {
    SUNDAY(0, "sunday", R.string.weekdays_sunday),
    MONDAY(1, "monday", R.string.weekdays_monday),
    TUESDAY(2, "tuesday", R.string.weekdays_tuesday),
    WEDNESDAY(3, "wednesday", R.string.weekdays_wednesday),
    THURSDAY(4, "thursday", R.string.weekdays_thursday),
    FRIDAY(5, "friday", R.string.weekdays_friday),
    SATURDAY(6, "saturday", R.string.weekdays_saturday);

    /**
     * valueInt is boxed to an Integer key, and anything outside 0 to 6 returns null; for example,
     * 7 gives null rather than wrapping to SUNDAY.
     */
    public static Weekday getFromValueInt(int valueInt) {
        return sIntMap.get(valueInt);
    }

    /**
     * Case-sensitive, so "sunday" gives SUNDAY and "Sunday" gives null.
     */
    public static Weekday getFromValueString(String valueString) {
        return sValueMap.get(valueString);
    }

    private static final HashMap<Integer, Weekday> sIntMap = new HashMap<Integer, Weekday>();
    private static final HashMap<String, Weekday> sValueMap = new HashMap<String, Weekday>();

    static {
        // Both maps are filled here, after the constants exist, because enum constructors run
        // before static fields are initialized.
        sValueMap.put(SUNDAY.getValueString(), SUNDAY);
        sValueMap.put(MONDAY.getValueString(), MONDAY);
        sValueMap.put(TUESDAY.getValueString(), TUESDAY);
        sValueMap.put(WEDNESDAY.getValueString(), WEDNESDAY);
        sValueMap.put(THURSDAY.getValueString(), THURSDAY);
        sValueMap.put(FRIDAY.getValueString(), FRIDAY);
        sValueMap.put(SATURDAY.getValueString(), SATURDAY);
        sIntMap.put(SUNDAY.getValueInt(), SUNDAY);
        sIntMap.put(MONDAY.getValueInt(), MONDAY);
        sIntMap.put(TUESDAY.getValueInt(), TUESDAY);
        sIntMap.put(WEDNESDAY.getValueInt(), WEDNESDAY);
        sIntMap.put(THURSDAY.getValueInt(), THURSDAY);
        sIntMap.put(FRIDAY.getValueInt(), FRIDAY);
        sIntMap.put(SATURDAY.getValueInt(), SATURDAY);
    }

    private Weekday(int valueInt, String valueString, int stringResourceId) {
        mValueInt = valueInt;
        mValueString = valueString;
        mStringResourceId = stringResourceId;
    }

    public int getStringResourceId() {
        return mStringResourceId;
    }

    public int getValueInt() {
        return mValueInt;
    }

    public String getValueString() {
        return mValueString;
    }

    private int mValueInt;
    private String mValueString;
    private int mStringResourceId;
}
