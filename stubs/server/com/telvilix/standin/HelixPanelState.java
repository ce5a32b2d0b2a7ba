// Stand-in for the cloud server: one Helix panel (channel device.helix) as the cloud sees it: its
// status, zones, fobs, pin pads, mobile devices, users, scenes and Z-Wave nodes, and the "sendMfd"
// answers computed from them; its clock counts the exit and entry delays down. Callers hold the
// State's lock.
package com.telvilix.standin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelixPanelState {

    /**
     * A panel user: its panel number (1-based), PIN, fob (fob index + 1, 0 for none) and rights.
     * id is the helix-users id the REST API gives it; userId is the cloud user it belongs to.
     */
    public static final class PanelUser {
        public final String id;
        public final String userId;
        public final int number;
        public String username;
        public String displayName;
        public String pin;
        public int fobNumber;
        public boolean master, bypassZones, disarm, stay, night, away, allOff;
        public boolean editUserCredentials, dealer, installer, systemTest;

        PanelUser(String id, String userId, int number) {
            this.id = id;
            this.userId = userId;
            this.number = number;
        }

        /** The attributes of its helix-users document (Rest.handleHelixUsers). */
        JSONObject rest() {
            return Json.obj("userId", userId, "number", number, "fobNumber", fobNumber,
                    "allowDisarm", disarm, "allowStay", stay, "allowNight", night, "allowAway", away,
                    "allowAllOff", allOff, "allowLevel6", false, "allowLevel7", false, "allowLevel8", false,
                    "authBypassZones", bypassZones, "authEditUserCredentials", editUserCredentials,
                    "authDealer", dealer, "authInstaller", installer, "authMaster", master,
                    "authSystemTest", systemTest);
        }

        /** Its userConfigurationAll value (HelixPanel.processUserConfiguration). */
        JSONObject mfd() {
            return Json.obj("userName", username, "displayName", displayName, "userFobNumber", fobNumber,
                    "disarm", disarm, "stay", stay, "night", night, "away", away, "level5", allOff,
                    "level6", false, "level7", false, "level8", false, "bypassZones", bypassZones,
                    "editUserCredentials", editUserCredentials, "dealer", dealer, "installer", installer,
                    "master", master, "systemTest", systemTest);
        }
    }

    /** A zone: its zoneConfiguration value (which holds its zoneOptions) and its zoneStatus value. */
    public static final class Zone {
        public final JSONObject config;
        public final JSONObject status;

        Zone(JSONObject config, JSONObject status) {
            this.config = config;
            this.status = status;
        }
    }

    private static final String[] ZONE_OPTIONS = {"alarmReportDelayEnabled", "alarmType", "bypassAllowed",
            "chimeClose", "chimeOpen", "restoralReportNeeded", "sirenType", "supervisionType"};

    public final String deviceId;
    final State state;

    /** panelStatus, less the zone summaries that status() computes from the zones. */
    public final JSONObject status = Json.obj("armingLevel", 1, "alarmType", "No Alarm",
            "alarmTypeMemory", "No Alarm", "armingWithNoDelay", false, "armingProtest", false,
            "armingSilent", false, "chimeModeEnabled", true, "inEntryDelay", false, "inExitDelay", false,
            "entryExitDelayTimer", 0, "acFailure", false, "alarmPanelCoverTamper", false,
            "alarmPanelWallTamper", false, "alarmReportAborted", false, "alarmReportCancel", false,
            "missingBattery", false, "btleEnrollModeEnabled", false, "configurationDataVersion", 1,
            "csCommFail", false, "enrollModeActive", false, "expansionSlot1Trouble", false,
            "expansionSlot2Trouble", false, "expansionSlot3Trouble", false, "firmwareUpdateInProgress", false,
            "helipadTrouble", false, "inCommunicatorDelay", false, "localSecurityAppDeviceTrouble", false,
            "lowBattery", false, "onboardEthernetTrouble", false, "pinPadTrouble", false, "receiverJam", false,
            "serverCommFail", false, "sirenTroubleCondition", false, "statusVersion", 1,
            "troubleBeepsActive", false);
    public final JSONObject firmware = Json.obj("major", "3", "mid", "4", "minor", "1", "build", "212",
            "hardware", "7");
    public String expansionSlot3Module = "ZWave 500 Series";
    public int timeZoneOffset = -5;
    public double latitude = 40.7357, longitude = -74.1724;

    /** By zone number, from 1. */
    public final TreeMap<Integer, Zone> zones = new TreeMap<>();
    /** By fob index, from 0: {"id": radio id, "deviceType": ...}. */
    public final TreeMap<Integer, JSONObject> fobs = new TreeMap<>();
    /** By pin pad index, from 0: {"id": radio id, "deviceType": ...}. */
    public final TreeMap<Integer, JSONObject> pinpads = new TreeMap<>();
    /** By index, from 0: {"hardwareId": [low byte first], "deviceType", "deviceId", "name"}. */
    public final TreeMap<Integer, JSONObject> mobileDevices = new TreeMap<>();
    /** By user number, from 1. */
    public final TreeMap<Integer, PanelUser> users = new TreeMap<>();
    /** By index, from 0: {"name", "active", "triggerIndexes", "actionIndexes"}. */
    public final TreeMap<Integer, JSONObject> scenes = new TreeMap<>();
    /** By index, from 0: {"sceneActionType", "data"}. */
    public final TreeMap<Integer, JSONObject> sceneActions = new TreeMap<>();
    /** By index, from 0: {"sceneTriggerType", "data"}. */
    public final TreeMap<Integer, JSONObject> sceneTriggers = new TreeMap<>();
    private final HelixScenes sceneEdits = new HelixScenes(this);
    /**
     * By node id (1 is the controller): {"nodeId", "name", "basicDeviceType", "genericDeviceType",
     * "specificDeviceType", "supportedCommandClasses", "state": reports keyed by command name};
     * zwaveNetwork fills it and keeps its other keys.
     */
    public final TreeMap<Integer, JSONObject> zwaveNodes = new TreeMap<>();
    final ZwaveNetwork zwaveNetwork;

    HelixPanelState(State state, String deviceId) {
        this.state = state;
        this.deviceId = deviceId;
        zone(1, 0x51A2C3, "Front Door", "DWS", "standard", false, 2, 3, 4);
        zone(2, 0x51A2D7, "Back Door", "DWS", "standard", false, 2, 3, 4);
        zone(3, 0x6C0419, "Living Room Motion", "PIR", "none", false, 4);
        zone(4, 0x51B380, "Kitchen Window", "Micro", "none", true, 2, 3, 4);
        zone(5, 0x7E2201, "Hallway Smoke", "Smoke", "none", false, 0, 1, 2, 3, 4, 5, 6, 7);
        fobs.put(0, Json.obj("id", 0x4A17C203, "deviceType", "Keyfob"));
        fobs.put(1, Json.obj("id", 0x4A17C2F1, "deviceType", "Keyfob - 5 Button"));
        pinpads.put(0, Json.obj("id", 0x3B0219, "deviceType", "PINPad"));
        mobileDevices.put(0, Json.obj("hardwareId", Json.arr(0x5C, 0x1E, 0x92, 0x07, 0, 0),
                "deviceType", "BLE", "deviceId", 1, "name", "Rosa's Phone"));
        sceneTriggers.put(0, Json.obj("sceneTriggerType", "timeDaily", "data", Json.obj("hour", 22, "minute", 30)));
        sceneTriggers.put(1, Json.obj("sceneTriggerType", "sysArmingLevel",
                "data", Json.obj("armingLevel", "disarm", "armSilent", false, "noEntryDelay", false)));
        sceneActions.put(0, Json.obj("sceneActionType", "zwLock", "data", Json.obj("nodeId", 4)));
        sceneActions.put(1, Json.obj("sceneActionType", "zwOff", "data", Json.obj("nodeId", 3)));
        sceneActions.put(2, Json.obj("sceneActionType", "zwSwitchLevel", "data", Json.obj("nodeId", 2, "level", 60)));
        sceneActions.put(3, Json.obj("sceneActionType", "zwThermostatMode", "data", Json.obj("nodeId", 6, "mode", "heat")));
        scenes.put(0, Json.obj("name", "Good Night", "active", true, "triggerIndexes", Json.arr(0),
                "actionIndexes", Json.arr(0, 1)));
        scenes.put(1, Json.obj("name", "Welcome Home", "active", true, "triggerIndexes", Json.arr(1),
                "actionIndexes", Json.arr(2, 3)));
        zwaveNetwork = new ZwaveNetwork(this);
    }

    private void zone(int number, int id, String name, String deviceType, String entryDelayType, boolean open,
                      int... activeLevels) {
        boolean fire = deviceType.equals("Smoke");
        JSONObject config = Json.obj("id", id, "zoneName", name, "deviceType", deviceType,
                "alarmType", fire ? "Fire" : "Intrusion", "sirenType", fire ? "Fire" : "Intrusion",
                "entryDelayType", entryDelayType, "supervisionType", fire ? "high" : "medium",
                "alarmReportDelayEnabled", !fire, "autoBypassEnabled", false, "bypassAllowed", !fire,
                "chimeOpen", !fire, "chimeClose", false, "crossZoningEnabled", false, "fireAlarmVerify", fire,
                "followerZone", deviceType.equals("PIR"), "inputIndex", number,
                "lowBatteryDetectionEnabled", true, "reportCode", fire ? 110 : 130, "restoralReportNeeded", true,
                "swingerBypassThreshold", 2, "tamperAlarm", false, "tamperDetectionEnabled", true,
                "zoneInactive", false, "zoneSource", 1);
        for (int level = 0; level < 8; level++) {
            Json.put(config, "activeLevel" + level, false);
        }
        for (int level : activeLevels) {
            Json.put(config, "activeLevel" + level, true);
        }
        JSONObject status = Json.obj("open", open, "alarm", false, "alarmMemory", false, "bypassed", false,
                "deviceTypeData", 0, "data", Json.obj(), "entryDelay", false, "generalTrouble", false,
                "lowBatteryTrouble", false, "momentaryOpen", false, "nanoLowTemp", false, "protesting", false,
                "sensorEolTrouble", false, "sensorMalfunctionTrouble", false, "seqNumOutOfSync", false,
                "signalLevel", 60 + 7 * number, "supervisoryRecevied", false, "supervisoryTrouble", false,
                "tamper", false, "testButton", false);
        zones.put(number, new Zone(config, status));
    }

    //**********************************************************************************************
    //*  Users (the REST helix-users and the panel's userConfigurationAll are both this list)
    //**********************************************************************************************

    /** A new panel user at the lowest free number, who may disarm and arm stay and away. */
    PanelUser addUser(String id, String userId, String username, String displayName) {
        int number = 1;
        while (users.containsKey(number)) {
            number++;
        }
        PanelUser user = new PanelUser(id, userId, number);
        user.username = username;
        user.displayName = displayName;
        user.disarm = user.stay = user.away = true;
        users.put(number, user);
        return user;
    }

    public PanelUser userFor(String userId) {
        for (PanelUser user : users.values()) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    void removeUser(String userId) {
        PanelUser user = userFor(userId);
        if (user != null) {
            users.remove(user.number);
        }
    }

    boolean pinTaken(String pin, PanelUser except) {
        for (PanelUser user : users.values()) {
            if (user != except && pin.equals(user.pin)) {
                return true;
            }
        }
        return false;
    }

    //**********************************************************************************************
    //*  The commands of channel device.helix
    //**********************************************************************************************

    /**
     * getMfd: the "sendMfd" payload entry for name, {"name", "value"} or, for the indexed lists,
     * {"name", "items": [{"index", "value"}]} over from..to (-1 for either end means open); null
     * for a name the panel doesn't have.
     */
    public JSONObject get(String name, int from, int to) {
        int lo = Math.max(from, 0);
        int hi = to < 0 ? Integer.MAX_VALUE : to;
        switch (name) {
            case "panelStatus":
                return Json.obj("name", name, "value", status());
            case "gatewayVersions":
                return Json.obj("name", name, "value", Json.copy(firmware));
            case "highestUsedIndexes":
                // each is one past the highest index in use: the app asks for indexes 0 to it - 1
                return Json.obj("name", name, "value", Json.obj("fobIndex", next(fobs),
                        "mobileDeviceIndex", next(mobileDevices), "pinpadIndex", next(pinpads),
                        "localSceneIndex", next(scenes), "localSceneActionIndex", next(sceneActions),
                        "localSceneTriggerIndex", next(sceneTriggers), "userIndex", next(users),
                        "zoneIndex", next(zones), "pingerIndex", 0, "zwaveNameIndex", next(zwaveNodes)));
            case "expansionSlot3ModuleInfo":
                return Json.obj("name", name, "value", Json.obj("deviceType", expansionSlot3Module));
            case "timeOptions":
                return Json.obj("name", name, "value", Json.obj("timeZoneOffsetFromGmt", timeZoneOffset));
            case "locationCoordinates":
                return Json.obj("name", name, "value", Json.obj("latitude", latitude, "longitude", longitude));
            case "zoneConfiguration": {
                // an empty slot answers id 0, which is how the app learns that a zone is gone
                JSONArray items = new JSONArray();
                int end = to >= 0 ? Math.min(to, lo + 255) : next(zones) - 1;
                for (int i = lo; i <= end; i++) {
                    Zone zone = zones.get(i);
                    items.put(Json.obj("index", i, "value", zone == null ? Json.obj("id", 0) : Json.copy(zone.config)));
                }
                return Json.obj("name", name, "items", items);
            }
            case "zoneStatus":
                return items(name, zones, lo, hi, zone -> Json.copy(zone.status));
            case "zoneOptions":
                return items(name, zones, lo, hi, zone -> {
                    JSONObject options = new JSONObject();
                    for (String key : ZONE_OPTIONS) {
                        Json.put(options, key, zone.config.opt(key));
                    }
                    return options;
                });
            case "userConfigurationAll":
                return items(name, users, lo, hi, PanelUser::mfd);
            case "fobId":
                return items(name, fobs, lo, hi, Json::copy);
            case "wirelessPinpadConfig":
                return items(name, pinpads, lo, hi, Json::copy);
            case "mobileDeviceConfig":
                return items(name, mobileDevices, lo, hi, device -> Json.obj("hardwareId",
                        device.optJSONArray("hardwareId"), "deviceType", device.optString("deviceType"),
                        "deviceId", device.optInt("deviceId")));
            case "mobileDeviceName":
                return items(name, mobileDevices, lo, hi, device -> device.optString("name"));
            case "localScenes":
                return items(name, scenes, lo, hi, Json::copy);
            case "localSceneActions":
                return items(name, sceneActions, lo, hi, Json::copy);
            case "localSceneTriggers":
                return items(name, sceneTriggers, lo, hi, Json::copy);
            default:
                return null;
        }
    }

    /**
     * setMfd: applies one setting and returns the events to send: "sendMfd" events of what changed,
     * or a "nak" event (nak(...)). index is -1 when the request has none. An arming level counts
     * its exit delay down on the panel's clock, which sends panelStatus every second meanwhile.
     * The scene edits (localScene*) go to HelixScenes.
     */
    public JSONArray set(String name, int index, JSONObject value) {
        if (name.startsWith("localScene")) {
            return sceneEdits.set(name, index, value);
        }
        Zone zone = zones.get(index);
        switch (name) {
            case "armingLevel":
                return arm(value);
            case "zoneBypass":
                Json.put(zone.status, "bypassed", value.optBoolean("bypassed"), "protesting", false);
                return Json.arr(changed());
            case "silenceTroubleBeeps":
                Json.put(status, "troubleBeepsActive", false);
                return Json.arr(changed());
            case "chimeMode":
                Json.put(status, "chimeModeEnabled", value.optBoolean("enabled"));
                return Json.arr(changed());
            case "softwareReset":
                restart();
                return new JSONArray();
            case "zoneOptions":
            case "zoneConfiguration":
                if (value.optString("zoneName", "-").trim().isEmpty()) {
                    // a blank name is refused, as the app's rename dialog refuses it
                    return Json.arr(nak("Invalid Zone Name"));
                }
                for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (name.equals("zoneConfiguration") || Arrays.asList(ZONE_OPTIONS).contains(key)) {
                        Json.put(zone.config, key, value.opt(key));
                    }
                }
                return Json.arr(sendMfd(get(name, index, index)));
            case "locationCoordinates":
                latitude = value.optDouble("latitude");
                longitude = value.optDouble("longitude");
                return Json.arr(sendMfd(get(name, -1, -1)));
            default:
                return new JSONArray();
        }
    }

    /**
     * sendLocalZwave: runs one Z-Wave command, a module reset here and the rest on the network
     * (ZwaveNetwork), and returns its "sendLocalZwave" events (zwaveEvent(...)). nodeId is null
     * for commands to the controller.
     */
    public JSONArray zwave(String cmd, Integer nodeId, JSONObject data) {
        if (cmd.equals("softReset") || cmd.equals("hardReset")) {
            return resetZwave(cmd);
        }
        return zwaveNetwork.command(cmd, nodeId, data);
    }

    /** A soft reset restarts the Z-Wave module; a hard one also forgets every node but the controller. */
    private JSONArray resetZwave(String cmd) {
        if (cmd.equals("hardReset")) {
            zwaveNodes.tailMap(1, false).clear();
        }
        return Json.arr(zwaveEvent(cmd, null, "complete", null));
    }

    //**********************************************************************************************
    //*  Arming, the delays and the alarm
    //**********************************************************************************************

    private static final String[] LEVEL_EVENTS = {"", "Disarmed", "Armed Stay", "Armed Night", "Armed Away", "All Off"};
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "helix-panel-clock");
        thread.setDaemon(true);
        return thread;
    });

    /** The delays' lengths in seconds. */
    public int exitDelay = 30, entryDelay = 30;
    private ScheduledFuture<?> countdown;

    /**
     * armingLevel {level, silent, noEntryDelay, userNumber}, {level, force, userNumber} or
     * {level: 1, pin}. Arming protests while a zone active at that level is open and not bypassed,
     * unless forced, which bypasses those zones; disarming ends the alarm and the bypasses.
     */
    private JSONArray arm(JSONObject value) {
        int level = value.optInt("level", 1);
        PanelUser user = value.has("pin") ? userWithPin(value.optString("pin")) : users.get(value.optInt("userNumber"));
        if (user == null) {
            return Json.arr(nak("Invalid Access Code"));
        }
        Json.put(status, "armingSilent", value.optBoolean("silent", status.optBoolean("armingSilent")),
                "armingWithNoDelay", value.optBoolean("noEntryDelay", status.optBoolean("armingWithNoDelay")));
        boolean force = value.optBoolean("force"), protest = false;
        for (Zone zone : zones.values()) {
            boolean blocks = level > 1 && zone.status.optBoolean("open") && !zone.status.optBoolean("bypassed")
                    && zone.config.optBoolean("activeLevel" + level);
            protest |= blocks && !force;
            Json.put(zone.status, "protesting", blocks && !force, "bypassed", zone.status.optBoolean("bypassed") || blocks && force);
        }
        Json.put(status, "armingProtest", protest);
        if (protest) {
            return Json.arr(changed());
        }
        boolean exit = level == 2 || level == 4;
        Json.put(status, "armingLevel", level, "inExitDelay", exit, "inEntryDelay", false,
                "entryExitDelayTimer", exit ? exitDelay : 0);
        if (level == 1) {
            Json.put(status, "alarmType", "No Alarm", "armingSilent", false, "armingWithNoDelay", false);
            for (Zone zone : zones.values()) {
                Json.put(zone.status, "alarm", false, "entryDelay", false, "bypassed", false);
            }
        }
        state.addEvent(deviceId, System.currentTimeMillis(), LEVEL_EVENTS[Math.min(level, 5)], "User",
                user.displayName, user.number);
        countDown();
        return Json.arr(changed());
    }

    /**
     * A sensor opens or closes a zone (for tests, as the house would). Opening a zone that is
     * active at the arming level and not bypassed starts the entry delay for an entry zone, else
     * sets off the alarm. Sends the panel's events.
     */
    public void sensor(int number, boolean open) {
        synchronized (state) {
            Zone zone = zones.get(number);
            Json.put(zone.status, "open", open);
            if (open && !zone.status.optBoolean("bypassed")
                    && zone.config.optBoolean("activeLevel" + status.optInt("armingLevel"))) {
                if (zone.config.optString("entryDelayType").equals("standard") && !status.optBoolean("armingWithNoDelay")) {
                    Json.put(zone.status, "entryDelay", true);
                    Json.put(status, "inEntryDelay", true, "entryExitDelayTimer", entryDelay);
                    countDown();
                } else {
                    alarm(zone);
                }
            }
            CloudServer.sendEvent("device.helix", deviceId, changed());
        }
    }

    private void alarm(Zone zone) {
        Json.put(zone.status, "alarm", true, "alarmMemory", true, "entryDelay", false);
        Json.put(status, "alarmType", zone.config.optString("alarmType"), "alarmTypeMemory", zone.config.optString("alarmType"));
    }

    /** Runs the panel's clock while a delay counts down. */
    private void countDown() {
        if (countdown == null && status.optInt("entryExitDelayTimer") > 0) {
            countdown = CLOCK.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        }
    }

    private void tick() {
        synchronized (state) {
            int left = status.optInt("entryExitDelayTimer") - 1;
            if (state.helixes.get(deviceId) != this || left < 0) {
                countdown.cancel(false);
                countdown = null;
                return;
            }
            Json.put(status, "entryExitDelayTimer", left);
            if (left == 0) {
                for (Zone zone : zones.values()) {
                    if (zone.status.optBoolean("entryDelay")) {
                        alarm(zone);
                    }
                }
                Json.put(status, "inExitDelay", false, "inEntryDelay", false);
            }
            CloudServer.sendEvent("device.helix", deviceId, changed());
        }
    }

    /** A software reset: the panel goes offline for a few seconds and comes back. */
    private void restart() {
        online(false);
        CLOCK.schedule(() -> {
            synchronized (state) {
                if (state.helixes.get(deviceId) == this) {
                    online(true);
                }
            }
        }, 3, TimeUnit.SECONDS);
    }

    private void online(boolean online) {
        state.devices.get(deviceId).online = online;
        CloudServer.sendEvent("device.status", deviceId, Json.obj("status", Json.obj("online", online)));
    }

    private PanelUser userWithPin(String pin) {
        for (PanelUser user : users.values()) {
            if (pin.equals(user.pin)) {
                return user;
            }
        }
        return null;
    }

    /** The "sendMfd" event of every zone's status and the panel's. */
    private JSONObject changed() {
        return sendMfd(get("zoneStatus", -1, -1), get("panelStatus", -1, -1));
    }

    //**********************************************************************************************
    //*  Building answers
    //**********************************************************************************************

    /** panelStatus with the zone summaries computed from the zones. */
    public JSONObject status() {
        JSONObject value = Json.copy(status);
        boolean open = false, bypassed = false, lowBattery = false, tamper = false, trouble = false, supervisory = false;
        for (Zone zone : zones.values()) {
            open |= zone.status.optBoolean("open");
            bypassed |= zone.status.optBoolean("bypassed");
            lowBattery |= zone.status.optBoolean("lowBatteryTrouble");
            tamper |= zone.status.optBoolean("tamper");
            trouble |= zone.status.optBoolean("generalTrouble") || zone.status.optBoolean("sensorMalfunctionTrouble");
            supervisory |= zone.status.optBoolean("supervisoryTrouble");
        }
        return Json.put(value, "openZones", open, "bypassedZones", bypassed, "lowBatteryZones", lowBattery,
                "tamperZones", tamper, "troubleZones", trouble, "supervisoryZones", supervisory);
    }

    /** An event of this panel: {"deviceId", "data": {"cmdrsp", "payload"}}. */
    public JSONObject event(String cmdrsp, Object payload) {
        return Json.obj("deviceId", deviceId, "data", Json.obj("cmdrsp", cmdrsp, "payload", payload));
    }

    /** A "sendMfd" event holding the given get(...) entries. */
    public JSONObject sendMfd(JSONObject... entries) {
        return event("sendMfd", Json.arr((Object[]) entries));
    }

    /** A "nak" event, e.g. nak("Invalid Access Code"). */
    public JSONObject nak(String... reasons) {
        return event("nak", Json.obj("nakReasons", Json.arr((Object[]) reasons)));
    }

    /** A "sendLocalZwave" event with one entry {"cmd", "nodeId", "status", "data"}. */
    public JSONObject zwaveEvent(String cmd, Integer nodeId, String status, JSONObject data) {
        JSONObject entry = Json.obj("cmd", cmd, "status", status);
        if (nodeId != null) {
            Json.put(entry, "nodeId", nodeId);
        }
        if (data != null) {
            Json.put(entry, "data", data);
        }
        return event("sendLocalZwave", Json.arr(entry));
    }

    private static int next(TreeMap<Integer, ?> map) {
        return map.isEmpty() ? 0 : map.lastKey() + 1;
    }

    private static <T> JSONObject items(String name, TreeMap<Integer, T> map, int lo, int hi,
                                        Function<T, Object> value) {
        JSONArray items = new JSONArray();
        if (lo <= hi) {
            for (Map.Entry<Integer, T> entry : map.subMap(lo, true, hi, true).entrySet()) {
                items.put(Json.obj("index", entry.getKey(), "value", value.apply(entry.getValue())));
            }
        }
        return Json.obj("name", name, "items", items);
    }
}
