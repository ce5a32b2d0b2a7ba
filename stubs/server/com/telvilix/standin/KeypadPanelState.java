// Stand-in for the cloud server: one key pad panel (channel device.keypad: a Concord, DSC, GE,
// Honeywell or USIG): its arming state, zones, chime and user codes, driven by the key presses its
// app key pad sends, and the key pad display (lines and lights) computed from them. Callers hold
// the State's lock.
package com.telvilix.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeypadPanelState {

    /**
     * What each type's keys do ("type key"): stay, away and disarm take the code typed before
     * them; the quick ones need none; * and # clear what was typed unless listed here.
     */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        String[] keys = {
                "concord J", "stay", "concord K", "away", "concord L", "disarm",
                "concord >", "next", "concord <", "previous", "dsc >", "next", "dsc <", "previous",
                "dsc s", "quick stay", "dsc a", "quick away",
                "ge s", "quick stay", "ge e", "quick away", "ge c", "chime", "ge b", "bypass", "ge #", "enter",
                "ge u", "next", "ge d", "previous",
                "honeywell 10", "next", "honeywell 11", "quick", "usig 11", "toggle"};
        for (int i = 0; i < keys.length; i += 2) {
            KEYS.put(keys[i], keys[i + 1]);
        }
    }

    public final String deviceId;
    /** "concord", "dsc", "ge", "honeywell" or "usig". */
    public final String type;
    private final State state;

    /** "disarmed", "stay" or "away". */
    public String armed = "disarmed";
    public boolean chime;
    /** By zone number, from 1: {"name", "open", "bypassed"}. */
    public final TreeMap<Integer, JSONObject> zones = new TreeMap<>();
    /** By user number, from 1: {"name", "code"}. */
    public final TreeMap<Integer, JSONObject> users = new TreeMap<>();

    private final StringBuilder entry = new StringBuilder();
    /** The zone the arrow keys show on line 2, 0 for none. */
    private int shownZone;
    /** GE: the digits typed name the zone to bypass. Honeywell: the next digit arms without a code. */
    private boolean bypassing, quick;

    KeypadPanelState(State state, String deviceId, String type, String... zoneNames) {
        this.state = state;
        this.deviceId = deviceId;
        this.type = type;
        for (String name : zoneNames) {
            zones.put(zones.size() + 1, Json.obj("name", name, "open", false, "bypassed", false));
        }
        users.put(1, Json.obj("name", "Rosa Garcia", "code", "1234"));
        users.put(2, Json.obj("name", "Lucia Garcia", "code", "3456"));
    }

    /**
     * keyPress: digits build a 4-digit code (on a DSC or GE, a complete code disarms, and on a GE
     * also arms away; on a Honeywell, the digit after a code disarms (1), arms away (2) or stay
     * (3)); the other keys act as KEYS says. Returns the display event.
     */
    public JSONArray keyPress(String key) {
        String action = KEYS.get(type + " " + key);
        boolean digit = key.length() == 1 && Character.isDigit(key.charAt(0));
        if (digit && type.equals("honeywell") && (quick || entry.length() == 4)) {
            action = key.equals("1") ? "disarm" : key.equals("2") ? "away" : key.equals("3") ? "stay" : null;
            action = quick && action != null ? "quick " + action : action;
        } else if (digit) {
            if (entry.length() == 4) {
                entry.setLength(0);
            }
            entry.append(key);
            shownZone = 0;
            if (entry.length() == 4 && !bypassing && (type.equals("dsc") || type.equals("ge"))) {
                action = !armed.equals("disarmed") ? "disarm" : type.equals("ge") ? "away" : null;
            }
        } else if (action == null) {
            action = "clear";
        }
        String message = action == null ? null : act(action);
        if (!digit || action != null) {
            entry.setLength(0);
        }
        return Json.arr(display(message));
    }

    /** Does what a key asks; returns a message for line 1, or null. */
    private String act(String action) {
        quick = action.equals("quick");
        if (action.equals("next") || action.equals("previous")) {
            Integer zone = action.equals("next") ? zones.higherKey(shownZone)
                    : zones.lowerKey(shownZone == 0 ? Integer.MAX_VALUE : shownZone);
            shownZone = zone == null ? 0 : zone;
        } else if (action.equals("chime")) {
            chime = !chime;
        } else if (action.equals("bypass")) {
            bypassing = true;
        } else if (action.equals("enter") && bypassing) {
            bypassing = false;
            JSONObject zone = zones.get(Integer.valueOf("0" + entry));
            if (zone == null || !armed.equals("disarmed")) {
                return "INVALID ZONE";
            }
            Json.put(zone, "bypassed", !zone.optBoolean("bypassed"));
        } else if (action.equals("toggle")) {
            return act(armed.equals("disarmed") ? "quick away" : "quick disarm");
        } else if (action.equals("stay") || action.equals("away") || action.equals("disarm") || action.startsWith("quick ")) {
            Map.Entry<Integer, JSONObject> user = action.startsWith("quick ") ? null : userWithCode(entry.toString());
            String level = action.replace("quick ", "");
            if (user == null && !action.startsWith("quick ")) {
                return "INVALID CODE";
            }
            if (level.equals("disarm")) {
                if (!armed.equals("disarmed")) {
                    armed = "disarmed";
                    log("Disarmed", user);
                }
            } else if (openZone() != null) {
                return "NOT READY";
            } else {
                armed = level;
                log(level.equals("stay") ? "Armed Stay" : "Armed Away", user);
            }
        } else {
            shownZone = 0;
            bypassing = false;
        }
        return null;
    }

    /**
     * The display event {"deviceId", "data": {"line1", "line2", "lights"}}; message, when given,
     * replaces line 1 once. A USIG's line 1 starts with its arming state.
     */
    public JSONObject display(String message) {
        Integer open = openZone();
        String line1 = message != null ? message
                : armed.equals("away") ? "ARMED AWAY"
                : armed.equals("stay") ? "ARMED STAY"
                : (type.equals("usig") ? "DISARMED " : "") + (open != null ? "NOT READY" : "READY TO ARM");
        String line2;
        if (entry.length() > 0) {
            line2 = bypassing ? "BYPASS ZONE " + entry : "****".substring(0, entry.length());
        } else if (shownZone != 0 || (open != null && armed.equals("disarmed"))) {
            int number = shownZone != 0 ? shownZone : open;
            JSONObject zone = zones.get(number);
            line2 = "ZONE " + number + " " + zone.optString("name").toUpperCase()
                    + (zone.optBoolean("bypassed") ? " BYPASSED" : zone.optBoolean("open") ? " OPEN" : " CLOSED");
        } else {
            line2 = bypassing ? "ENTER ZONE NUMBER" : armed.equals("disarmed") ? "ENTER CODE" : "ENTER CODE TO DISARM";
        }
        JSONArray lights = Json.arr("power");
        if (armed.equals("disarmed") && open == null) {
            lights.put("ready");
        }
        if (!armed.equals("disarmed")) {
            lights.put("armed");
        }
        if (armed.equals("stay")) {
            lights.put("stay");
        }
        if (chime) {
            lights.put("chime");
        }
        for (JSONObject zone : zones.values()) {
            if (zone.optBoolean("bypassed")) {
                lights.put("bypass");
                break;
            }
        }
        return Json.obj("deviceId", deviceId, "data", Json.obj("line1", line1, "line2", line2, "lights", lights));
    }

    /** The first open zone that isn't bypassed, or null. */
    private Integer openZone() {
        for (Map.Entry<Integer, JSONObject> zone : zones.entrySet()) {
            if (zone.getValue().optBoolean("open") && !zone.getValue().optBoolean("bypassed")) {
                return zone.getKey();
            }
        }
        return null;
    }

    private Map.Entry<Integer, JSONObject> userWithCode(String code) {
        for (Map.Entry<Integer, JSONObject> user : users.entrySet()) {
            if (code.length() == 4 && code.equals(user.getValue().optString("code"))) {
                return user;
            }
        }
        return null;
    }

    private void log(String description, Map.Entry<Integer, JSONObject> user) {
        state.addEvent(deviceId, System.currentTimeMillis(), description, "User",
                user == null ? "Quick Arm" : user.getValue().optString("name"), user == null ? 0 : user.getKey());
    }
}
