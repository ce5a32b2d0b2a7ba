// Stand-in for the cloud server: one key pad panel (channel device.keypad, here a Concord): its
// arming state, zones and user codes, driven by key presses, and the key pad display (lines and
// lights) computed from them. Callers hold the State's lock.
package com.telvilix.standin;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeypadPanelState {

    public final String deviceId;
    private final State state;

    /** "disarmed", "stay" or "away". */
    public String armed = "disarmed";
    /** By zone number, from 1: {"name", "open"}. */
    public final TreeMap<Integer, JSONObject> zones = new TreeMap<>();
    /** By user number, from 1: {"name", "code"}. */
    public final TreeMap<Integer, JSONObject> users = new TreeMap<>();

    private final StringBuilder entry = new StringBuilder();
    /** The zone the arrow keys show on line 2, 0 for none. */
    private int shownZone;

    KeypadPanelState(State state, String deviceId) {
        this.state = state;
        this.deviceId = deviceId;
        zones.put(1, Json.obj("name", "Shop Front Door", "open", false));
        zones.put(2, Json.obj("name", "Shop Back Door", "open", false));
        zones.put(3, Json.obj("name", "Office Motion", "open", false));
        zones.put(4, Json.obj("name", "Stockroom Window", "open", false));
        users.put(1, Json.obj("name", "Rosa Garcia", "code", "1234"));
        users.put(2, Json.obj("name", "Lucia Garcia", "code", "3456"));
    }

    /**
     * keyPress: digits build a 4-digit code; then J (Concord) or s arms stay, K or a arms away and L
     * disarms; * and # clear the entry; > and < step through the zones. Returns the display event.
     */
    public JSONArray keyPress(String key) {
        String message = null;
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            if (entry.length() == 4) {
                entry.setLength(0);
            }
            entry.append(key);
            shownZone = 0;
        } else if (key.equals("J") || key.equals("s") || key.equals("K") || key.equals("a") || key.equals("L")) {
            Map.Entry<Integer, JSONObject> user = userWithCode(entry.toString());
            entry.setLength(0);
            if (user == null) {
                message = "INVALID CODE";
            } else if (key.equals("L")) {
                if (!armed.equals("disarmed")) {
                    armed = "disarmed";
                    log("Disarmed", user);
                }
            } else if (openZone() != null) {
                message = "NOT READY";
            } else {
                armed = key.equals("J") || key.equals("s") ? "stay" : "away";
                log(armed.equals("stay") ? "Armed Stay" : "Armed Away", user);
            }
        } else if (key.equals("*") || key.equals("#")) {
            entry.setLength(0);
            shownZone = 0;
        } else if (key.equals(">") || key.equals("<")) {
            Integer zone = key.equals(">") ? zones.higherKey(shownZone) : zones.lowerKey(shownZone == 0 ? Integer.MAX_VALUE : shownZone);
            shownZone = zone == null ? 0 : zone;
        }
        return Json.arr(display(message));
    }

    /**
     * The display event {"deviceId", "data": {"line1", "line2", "lights"}}; message, when given,
     * replaces line 1 once.
     */
    public JSONObject display(String message) {
        Integer open = openZone();
        String line1 = message != null ? message
                : armed.equals("away") ? "ARMED AWAY"
                : armed.equals("stay") ? "ARMED STAY"
                : open != null ? "NOT READY" : "READY TO ARM";
        String line2;
        if (entry.length() > 0) {
            line2 = "****".substring(0, entry.length());
        } else if (shownZone != 0 || (open != null && armed.equals("disarmed"))) {
            int number = shownZone != 0 ? shownZone : open;
            JSONObject zone = zones.get(number);
            line2 = "ZONE " + number + " " + zone.optString("name").toUpperCase()
                    + (zone.optBoolean("open") ? " OPEN" : " CLOSED");
        } else {
            line2 = armed.equals("disarmed") ? "ENTER CODE" : "ENTER CODE TO DISARM";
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
        return Json.obj("deviceId", deviceId, "data", Json.obj("line1", line1, "line2", line2, "lights", lights));
    }

    private Integer openZone() {
        for (Map.Entry<Integer, JSONObject> zone : zones.entrySet()) {
            if (zone.getValue().optBoolean("open")) {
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
                user.getValue().optString("name"), user.getKey());
    }
}
