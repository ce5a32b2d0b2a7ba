/*
 * Identifies the kind of security panel from an auto-configuration value and gives each kind a
 * channel name; HELIX has device.helix and every other constant has device.keypad.
 */
package com.telvilix.network.api.enums;

import java.util.HashMap;

public enum SecurityPanelType {
    CINCH("device.keypad"),
    CONCORD("device.keypad"),
    DSC("device.keypad"),
    GATEWAY("device.keypad"),
    GE("device.keypad"),
    HELIX("device.helix"),
    HONEYWELL("device.keypad"),
    SIMON("device.keypad"),
    USIG("device.keypad");

    private static final HashMap<Integer, SecurityPanelType> sEnumMap = new HashMap<>();

    private String mChannelName;

    //initalizes values in a map
    static {
        sEnumMap.put(0x0, HONEYWELL);
        sEnumMap.put(0x1, HONEYWELL);
        sEnumMap.put(0x2, HONEYWELL);
        sEnumMap.put(0x3, HONEYWELL);
        sEnumMap.put(0x4, DSC);
        sEnumMap.put(0x5, GE);
        sEnumMap.put(0x6, DSC);
        sEnumMap.put(0x7, DSC);
        sEnumMap.put(0x8, USIG);
        sEnumMap.put(0x9, CONCORD);
        sEnumMap.put(0xA, null);
        sEnumMap.put(0xB, GATEWAY);
        sEnumMap.put(0xC, SIMON);
        sEnumMap.put(0xD, CINCH);
        sEnumMap.put(0xE, HELIX);
    }

    /**
     * Only the low 8 bits count: 0x105 masks to 0x05 and gives GE, and -1 masks to 0xFF; codes
     * 0x0F to 0xFF have no entry and 0xA is stored as null, so all of these return null.
     */
    public static SecurityPanelType getTypeFromAutoCfg(int autoCfg) {
        return sEnumMap.get(autoCfg & 0xFF);
    }

    SecurityPanelType(String channelName) {
        mChannelName = channelName;
    }

    public String getChannelName() {
        return mChannelName;
    }
}
