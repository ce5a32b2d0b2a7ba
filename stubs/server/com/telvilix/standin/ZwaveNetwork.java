// Stand-in for the cloud server: the Helix panel's Z-Wave network as its controller runs it. It
// keeps the nodes (in HelixPanelState.zwaveNodes: the controller, a dimmer, two switches, a lock
// with its user codes, clock and event log, a garage door and a thermostat; a node whose device no
// longer answers has "failed": true) and the devices lying outside the network that inclusion can
// take in, and answers the "sendLocalZwave" cmds (all but softReset and hardReset, which
// HelixPanelState keeps) with the "sendLocalZwave" events that network/api/handlers/ZWave.java
// reads. What takes a real network time (inclusion, exclusion, replacement, a garage door's travel,
// a thermostat's relay, a node that no longer answers) goes on on a timer thread.
package com.telvilix.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZwaveNetwork {

    /**
     * Between the steps of an inclusion, exclusion or replacement; a garage door's travel; a
     * thermostat's change and the reports it sends of it (the app handles each event on its own
     * thread, so a device's reports come apart, as they do from a real one); a command to a node
     * that no longer answers and its error.
     */
    static final long STEP_MS = 1500, TRAVEL_MS = 3000, LIFELINE_MS = 1500, ROUTE_MS = 2000;
    /** The lock's log size, code lengths and the longest node name the nodes keep. */
    private static final int MAX_RECORDS = 30, MIN_CODE = 4, MAX_CODE = 8, NAME_LENGTH = 16;
    /** Setpoint limits of the thermostat, in its own scale (fahrenheit). */
    private static final int HEAT_MIN = 40, HEAT_MAX = 90, COOL_MIN = 50, COOL_MAX = 99;
    /** cmd prefix and the command class it needs, the longer prefixes first. */
    private static final String[][] CLASSES = {{"doorLockUserCode", "userCode"}, {"doorLock", "doorLock"},
            {"switchBinary", "switchBinary"}, {"switchMultilevel", "switchMultilevel"},
            {"garageDoor", "barrierOperator"}, {"battery", "battery"}, {"temperature", "sensorMultilevel"},
            {"thermostatMode", "thermostatMode"}, {"thermostatState", "thermostatOperatingState"},
            {"thermostatFanState", "thermostatFanState"}, {"thermostatFan", "thermostatFanMode"},
            {"thermostatSetpoint", "thermostatSetpoint"}, {"multichannel", "multiChannel"}};
    private static final String[] LOG_EVENTS = {"Unlocked by keypad", "Locked by keypad", "Unlocked manually",
            "Locked manually", "Auto-locked"};
    /** The gets that answer one stored report. */
    private static final Map<String, String> REPORTS = Map.of("switchBinaryGet", "switchBinaryReport",
            "switchMultilevelGet", "switchMultilevelReport", "doorLockGet", "doorLockOperationReport",
            "garageDoorGet", "barrierOperatorReport", "batteryGet", "batteryReport",
            "thermostatModeGet", "thermostatModeReport", "thermostatFanModeGet", "thermostatFanModeReport",
            "thermostatModeSupportedGet", "thermostatModeSupportedReport",
            "thermostatFanSupportedGet", "thermostatFanModeSupportedReport",
            "thermostatSetpointSupportedGet", "thermostatSetpointSupportedReport");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "cloud-stand-in-zwave");
        thread.setDaemon(true);
        return thread;
    });

    private final HelixPanelState helix;
    private final TreeMap<Integer, JSONObject> nodes;
    /** Devices outside the network whose owner will press their button when the panel includes. */
    private final ArrayDeque<JSONObject> outside = new ArrayDeque<>();
    /** The inclusion, exclusion or replacement under way, and its steps still to come. */
    private String operation;
    private final List<Future<?>> steps = new ArrayList<>();

    ZwaveNetwork(HelixPanelState helix) {
        this.helix = helix;
        nodes = helix.zwaveNodes;
        node(1, "Helix Z-Wave Controller", "staticController", "pcController", Json.obj());
        node(2, "Living Room Dimmer", "switchMultilevel", "powerSwitchMultilevel",
                Json.obj("switchMultilevelReport", level(0)), "switchMultilevel", "switchAll", "nodeNaming", "version");
        Json.put(nodes.get(2), "lastLevel", 60);
        node(3, "Porch Light", "switchBinary", "powerSwitchBinary",
                Json.obj("switchBinaryReport", Json.obj("currentValue", "off")), "switchBinary", "switchAll",
                "nodeNaming", "version");
        JSONObject lock = node(4, "Front Door Lock", "entryControl", "secureKeypadDoorLock",
                Json.obj("doorLockOperationReport", Json.obj("currentDoorLockMode", "secured"),
                        "batteryReport", Json.obj("batteryLevel", 80),
                        "usersNumberReport", Json.obj("supportedUsers", 30),
                        "doorLockLoggingRecordsSupportedReport", Json.obj("maxRecordsStored", MAX_RECORDS),
                        "timeOffsetReport", Json.obj("signTzo", 1, "hourTzo", 5, "minuteTzo", 0)),
                "doorLock", "userCode", "battery", "doorLockLogging", "timeParameters", "notification", "nodeNaming");
        // its clock lost three hours and a quarter with its last battery change
        Json.put(lock, "clockOffset", -(3 * 60 + 15) * 60000L, "lastRecord", 0, "log", Json.obj(),
                "userCodes", Json.obj("1", "1234", "2", "2580", "5", "9146"));
        // a full log, a record every five hours; users 1 and 5 use the keypad
        for (int i = MAX_RECORDS; i > 0; i--) {
            record(lock, LOG_EVENTS[i % 5], i % 5 > 1 ? 0 : i % 3 == 0 ? 5 : 1, i * 5 * 3600000L);
        }
        node(5, "Garage Door", "entryControl", "secureBarrierAddon",
                Json.obj("barrierOperatorReport", Json.obj("state", "closed")), "barrierOperator", "notification",
                "nodeNaming");
        node(6, "Hallway Thermostat", "thermostat", "thermostatGeneralV2",
                Json.obj("sensorMultilevelReport", Json.obj("temperature", Json.obj("scale", "fahrenheit", "sensorValue", 69)),
                        "thermostatModeReport", Json.obj("mode", "heat"),
                        "thermostatFanModeReport", Json.obj("fanMode", "autoLow"),
                        "thermostatSetpointReport", Json.obj("heating1", Json.obj("scale", "fahrenheit", "value", 68),
                                "cooling1", Json.obj("scale", "fahrenheit", "value", 76)),
                        "thermostatModeSupportedReport", Json.obj("off", true, "heat", true, "cool", true, "auto", true, "fanOnly", true),
                        "thermostatFanModeSupportedReport", Json.obj("autoLow", true, "low", true, "circulation", true),
                        "thermostatSetpointSupportedReport", Json.obj("heating1", true, "cooling1", true),
                        "batteryReport", Json.obj("batteryLevel", 90)),
                "thermostatMode", "thermostatFanMode", "thermostatFanState", "thermostatSetpoint",
                "thermostatOperatingState", "sensorMultilevel", "battery", "nodeNaming");
        node(7, "Basement Light", "switchBinary", "powerSwitchBinary",
                Json.obj("switchBinaryReport", Json.obj("currentValue", "off")), "switchBinary", "switchAll", "nodeNaming");
        outside.add(device("", "switchBinary", "powerSwitchBinary",
                Json.obj("switchBinaryReport", Json.obj("currentValue", "off")), "switchBinary", "switchAll", "nodeNaming"));
    }

    private JSONObject node(int id, String name, String generic, String specific, JSONObject state, String... classes) {
        JSONObject node = Json.put(device(name, generic, specific, state, classes), "nodeId", id,
                "basicDeviceType", id == 1 ? "staticController" : "routingSlave");
        nodes.put(id, node);
        return node;
    }

    private static JSONObject device(String name, String generic, String specific, JSONObject state,
                                     String... classes) {
        return Json.obj("name", name, "basicDeviceType", "routingSlave", "genericDeviceType", generic,
                "specificDeviceType", specific, "supportedCommandClasses", Json.arr((Object[]) classes),
                "state", state);
    }

    /**
     * Runs one cmd; returns the events to send now. nodeId is null for the controller's own cmds.
     */
    JSONArray command(String cmd, Integer nodeId, JSONObject data) {
        JSONObject request = data == null ? new JSONObject() : data;
        switch (cmd) {
            case "nodeList":
                return events(helix.zwaveEvent(cmd, null, "data", Json.obj("nodeIds", new JSONArray(nodes.keySet()))));
            case "addDevice":
                return include();
            case "removeDevice":
                return exclude();
            case "cancel":
                return cancel();
            default:
                break;
        }
        JSONObject node = nodeId == null ? null : nodes.get(nodeId);
        if (node == null) {
            return error(cmd, nodeId, "nodeNotFound");
        }
        switch (cmd) {
            case "getProtocolInfo":
                return data(cmd, nodeId, info(node, "basicDeviceType", "genericDeviceType", "specificDeviceType"));
            case "getNodeCmdClasses":
                return data(cmd, nodeId, info(node, "supportedCommandClasses"));
            case "removeFailedNode":
                if (!node.optBoolean("failed")) {
                    return events(helix.zwaveEvent(cmd, nodeId, "failed", null));
                }
                nodes.remove(nodeId);
                return events(helix.zwaveEvent(cmd, nodeId, "complete", null));
            case "replaceFailedNode":
                return replace(node);
            default:
                break;
        }
        if (node.optBoolean("failed")) {
            // the controller gives up on it once its routes have timed out
            later(ROUTE_MS, () -> errorEvent(cmd, nodeId, "nodeOutOfRange"));
            return new JSONArray();
        }
        String commandClass = cmd.startsWith("general") ? request.optString("commandClass") : commandClass(cmd);
        if (!node.optJSONArray("supportedCommandClasses").toString().contains("\"" + commandClass + "\"")) {
            return error(cmd, nodeId, "commandClassNotSupported");
        }
        return run(cmd, nodeId, node, node.optJSONObject("state"), request);
    }

    private JSONArray run(String cmd, int nodeId, JSONObject node, JSONObject state, JSONObject request) {
        switch (cmd) {
            case "switchBinarySet":
                Json.put(state, "switchBinaryReport", Json.obj("currentValue", request.optBoolean("value") ? "on" : "off"));
                return report(cmd, nodeId, state, "switchBinaryReport");
            case "switchMultilevelSet": {
                // 255 brings back the last level the light was on at
                int value = request.optInt("value");
                int level = value == 255 ? node.optInt("lastLevel", 99) : Math.max(0, Math.min(value, 99));
                Json.put(state, "switchMultilevelReport", level(level));
                if (level > 0) {
                    Json.put(node, "lastLevel", level);
                }
                return report(cmd, nodeId, state, "switchMultilevelReport");
            }
            case "doorLockSet": {
                boolean locked = request.optBoolean("locked");
                Json.put(state, "doorLockOperationReport", Json.obj("currentDoorLockMode", locked ? "secured" : "unsecured"));
                record(node, locked ? "Locked remotely" : "Unlocked remotely", 0, 0);
                return report(cmd, nodeId, state, "doorLockOperationReport");
            }
            case "garageDoorSet":
                return moveDoor(nodeId, state, request.optBoolean("open"));
            case "doorLockUserCodeSet":
                setCode(node, request);
                return data(cmd, nodeId, code(node, request.optInt("userIdentifier")));
            case "doorLockUserCodeGet":
                return data(cmd, nodeId, code(node, request.optInt("userIdentifier")));
            case "temperatureGet":
                return data(cmd, nodeId, Json.put(Json.copy(temperature(state)), "sensorType", "temperature"));
            case "thermostatStateGet":
                return data(cmd, nodeId, Json.obj("operatingState", operatingState(state)));
            case "thermostatFanStateGet":
                return data(cmd, nodeId, Json.obj("fanState", fanState(state)));
            case "thermostatModeSet":
            case "thermostatFanModeSet":
            case "thermostatSetpointSet":
                return setThermostat(cmd, nodeId, state, request);
            case "thermostatSetpointGet":
                return data(cmd, nodeId, setpoint(state, request.optString("setpointType")));
            case "generalGetValue":
                return generalGet(nodeId, node, state, request);
            case "generalSetValue":
                return generalSet(nodeId, node, state, request);
            default:
                String name = REPORTS.get(cmd);
                return name == null || !state.has(name) ? error(cmd, nodeId, "commandNotSupported")
                        : report(cmd, nodeId, state, name);
        }
    }

    //**********************************************************************************************
    //*  Inclusion, exclusion and replacement
    //**********************************************************************************************

    /** Waits for a device's button; the first device outside answers and joins as a new node. */
    private JSONArray include() {
        begin("addDevice");
        JSONObject device = outside.peek();
        if (device != null) {
            step(1, () -> helix.zwaveEvent("addDevice", null, "inProgress", null));
            step(2, () -> {
                outside.remove(device);
                int id = nodes.lastKey() + 1;
                nodes.put(id, Json.put(device, "nodeId", id));
                operation = null;
                return helix.zwaveEvent("addDevice", id, "complete", info(device, "nodeId", "basicDeviceType",
                        "genericDeviceType", "specificDeviceType", "supportedCommandClasses"));
            });
        }
        return events(helix.zwaveEvent("addDevice", null, "waiting", null));
    }

    /** Waits for a device's button; the node included last answers and leaves the network. */
    private JSONArray exclude() {
        begin("removeDevice");
        Integer last = null;
        for (Map.Entry<Integer, JSONObject> entry : nodes.tailMap(2).entrySet()) {
            last = entry.getValue().optBoolean("failed") ? last : entry.getKey();
        }
        if (last != null) {
            int id = last;
            step(1, () -> helix.zwaveEvent("removeDevice", null, "inProgress", null));
            step(2, () -> {
                JSONObject node = nodes.remove(id);
                node.remove("nodeId");
                outside.push(node);
                operation = null;
                return helix.zwaveEvent("removeDevice", id, "complete", null);
            });
        }
        return events(helix.zwaveEvent("removeDevice", null, "waiting", null));
    }

    /** A failed node only: a new device of its kind takes its place and its node id. */
    private JSONArray replace(JSONObject node) {
        int id = node.optInt("nodeId");
        if (!node.optBoolean("failed")) {
            return events(helix.zwaveEvent("replaceFailedNode", id, "failed", null));
        }
        begin("replaceFailedNode");
        step(1, () -> helix.zwaveEvent("replaceFailedNode", id, "inProgress", null));
        step(2, () -> {
            node.remove("failed");
            Json.put(node, "name", "");
            operation = null;
            return helix.zwaveEvent("replaceFailedNode", id, "complete", null);
        });
        return events(helix.zwaveEvent("replaceFailedNode", id, "waiting", null));
    }

    private JSONArray cancel() {
        JSONArray events = new JSONArray();
        if (operation != null) {
            events.put(helix.zwaveEvent(operation, null, "canceled", null));
        }
        begin(null);
        events.put(helix.zwaveEvent("cancel", null, "complete", null));
        return events;
    }

    private void begin(String cmd) {
        for (Future<?> step : steps) {
            step.cancel(false);
        }
        steps.clear();
        operation = cmd;
    }

    private void step(int n, Supplier<JSONObject> step) {
        steps.add(later(n * STEP_MS, step));
    }

    /** Sends what step gives after ms, unless the state has been reset since. */
    private Future<?> later(long ms, Supplier<JSONObject> step) {
        return TIMER.schedule(() -> {
            synchronized (helix.state) {
                if (helix.state.helixes.get(helix.deviceId) == helix) {
                    CloudServer.sendEvent("device.helix", helix.deviceId, step.get());
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    //**********************************************************************************************
    //*  Devices
    //**********************************************************************************************

    private static JSONObject level(int level) {
        return Json.obj("currentValue", level, "targetValue", level, "duration", 0, "currentUnknown", false);
    }

    /** Starts the door moving: it reports opening or closing now and where it stopped later. */
    private JSONArray moveDoor(int nodeId, JSONObject state, boolean open) {
        String end = open ? "open" : "closed";
        if (!state.optJSONObject("barrierOperatorReport").optString("state").equals(end)) {
            Json.put(state, "barrierOperatorReport", Json.obj("state", open ? "opening" : "closing"));
            later(TRAVEL_MS, () -> {
                Json.put(state, "barrierOperatorReport", Json.obj("state", end));
                return unsolicited(nodeId, "barrierOperator", "barrierOperatorReport", Json.obj("state", end));
            });
        }
        return report("garageDoorSet", nodeId, state, "barrierOperatorReport");
    }

    /** A slot's userCodeReport: occupied with its code, or available. */
    private static JSONObject code(JSONObject node, int slot) {
        String code = Json.str(node.optJSONObject("userCodes"), String.valueOf(slot));
        return Json.obj("userIdentifier", slot, "userIdStatus", code == null ? "availableNotSet" : "occupied",
                "userCode", code == null ? "" : code);
    }

    /** Frees a slot, or gives it a code of 4 to 8 digits that no other slot has; else leaves it. */
    private static void setCode(JSONObject node, JSONObject request) {
        JSONObject codes = node.optJSONObject("userCodes");
        int number = request.optInt("userIdentifier");
        String slot = String.valueOf(number), code = request.optString("userCode");
        if (number < 1 || number > node.optJSONObject("state").optJSONObject("usersNumberReport").optInt("supportedUsers")) {
            return;
        }
        if (!request.optString("userIdStatus").equals("occupied")) {
            codes.remove(slot);
            return;
        }
        for (Iterator<String> keys = codes.keys(); keys.hasNext(); ) {
            String other = keys.next();
            if (!other.equals(slot) && codes.optString(other).equals(code)) {
                return;
            }
        }
        if (code.matches("[0-9]{" + MIN_CODE + "," + MAX_CODE + "}")) {
            Json.put(codes, slot, code);
        }
    }

    /** Writes a record at the lock's clock, ago ms back, over the oldest once the log is full. */
    private static void record(JSONObject lock, String event, int user, long ago) {
        int number = lock.optInt("lastRecord") % MAX_RECORDS + 1;
        Calendar time = clock(lock);
        time.setTimeInMillis(time.getTimeInMillis() - ago);
        Json.put(lock.optJSONObject("log"), String.valueOf(number), Json.obj("recordNumber", number,
                "eventType", event, "userIdentifier", user, "year", time.get(Calendar.YEAR),
                "month", time.get(Calendar.MONTH) + 1, "day", time.get(Calendar.DAY_OF_MONTH),
                "hourLocalTime", time.get(Calendar.HOUR_OF_DAY), "minuteLocalTime", time.get(Calendar.MINUTE),
                "secondLocalTime", time.get(Calendar.SECOND)));
        Json.put(lock, "lastRecord", number);
    }

    /** The lock's clock, in UTC. */
    private static Calendar clock(JSONObject lock) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.setTimeInMillis(System.currentTimeMillis() + lock.optLong("clockOffset"));
        return time;
    }

    private JSONArray generalGet(int nodeId, JSONObject node, JSONObject state, JSONObject request) {
        String command = request.optString("command");
        JSONObject args = request.optJSONObject("data");
        JSONObject report;
        String name = command.replaceAll("Get$", "Report");
        if (command.equals("nodeNameGet")) {
            name = "nodeNamingNodeNameReport";
            report = Json.obj("nodeNameChar", node.optString("name"));
        } else if (command.equals("recordGet")) {
            // record 0 is the newest; a slot never written answers without an event
            int number = args == null ? 0 : args.optInt("recordNumber");
            number = number == 0 ? node.optInt("lastRecord") : number;
            JSONObject record = node.optJSONObject("log").optJSONObject(String.valueOf(number));
            report = record == null ? Json.obj("recordNumber", number) : Json.copy(record);
        } else if (command.equals("timeParametersGet")) {
            Calendar time = clock(node);
            report = Json.obj("year", time.get(Calendar.YEAR), "month", time.get(Calendar.MONTH) + 1,
                    "day", time.get(Calendar.DAY_OF_MONTH), "hourUtc", time.get(Calendar.HOUR_OF_DAY),
                    "minuteUtc", time.get(Calendar.MINUTE), "secondUtc", time.get(Calendar.SECOND));
        } else if (state.has(name) && !command.equals(name)) {
            report = Json.copy(state.optJSONObject(name));
        } else {
            return error("generalGetValue", nodeId, "commandNotSupported");
        }
        return events(helix.zwaveEvent("generalGetValue", nodeId, "data", Json.obj("commandClass",
                request.optString("commandClass"), "command", name, "data", report)));
    }

    private JSONArray generalSet(int nodeId, JSONObject node, JSONObject state, JSONObject request) {
        JSONObject args = request.optJSONObject("data");
        args = args == null ? new JSONObject() : args;
        switch (request.optString("command")) {
            case "nodeNameSet": {
                String name = args.optString("nodeNameChar");
                Json.put(node, "name", name.substring(0, Math.min(name.length(), NAME_LENGTH)));
                break;
            }
            case "timeParametersSet": {
                Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                time.clear();
                time.set(args.optInt("year"), args.optInt("month") - 1, args.optInt("day"), args.optInt("hourUtc"),
                        args.optInt("minuteUtc"), args.optInt("secondUtc"));
                Json.put(node, "clockOffset", time.getTimeInMillis() - System.currentTimeMillis());
                break;
            }
            case "timeOffsetSet":
                Json.put(state, "timeOffsetReport", Json.obj("signTzo", args.optInt("signTzo"),
                        "hourTzo", args.optInt("hourTzo"), "minuteTzo", args.optInt("minuteTzo")));
                break;
            default:
                return error("generalSetValue", nodeId, "commandNotSupported");
        }
        return events(helix.zwaveEvent("generalSetValue", nodeId, "complete", null));
    }

    //**********************************************************************************************
    //*  The thermostat: it heats below its heating setpoint and cools above its cooling one
    //**********************************************************************************************

    private static JSONObject temperature(JSONObject state) {
        return state.optJSONObject("sensorMultilevelReport").optJSONObject("temperature");
    }

    private static String operatingState(JSONObject state) {
        String mode = state.optJSONObject("thermostatModeReport").optString("mode");
        double temperature = temperature(state).optDouble("sensorValue");
        JSONObject setpoints = state.optJSONObject("thermostatSetpointReport");
        if ((mode.equals("heat") || mode.equals("auto"))
                && temperature < setpoints.optJSONObject("heating1").optDouble("value")) {
            return "heating";
        }
        if ((mode.equals("cool") || mode.equals("auto"))
                && temperature > setpoints.optJSONObject("cooling1").optDouble("value")) {
            return "cooling";
        }
        return "idle";
    }

    /** The fan runs while the thermostat heats or cools, and always in its non-auto modes. */
    private static String fanState(JSONObject state) {
        return !operatingState(state).equals("idle")
                || !state.optJSONObject("thermostatFanModeReport").optString("fanMode").startsWith("auto")
                ? "running" : "idle";
    }

    private static JSONObject setpoint(JSONObject state, String type) {
        JSONObject setpoint = state.optJSONObject("thermostatSetpointReport").optJSONObject(type);
        return setpoint == null ? Json.obj("setpointType", "n/a")
                : Json.put(Json.copy(setpoint), "setpointType", type);
    }

    /**
     * A mode or fan mode from its supported lists, or a setpoint, which it takes in either scale
     * and keeps in its own, within its limits. Reports the new value now, and through its
     * lifeline, the operating and fan states that changed with it.
     */
    private JSONArray setThermostat(String cmd, int nodeId, JSONObject state, JSONObject request) {
        String operating = operatingState(state), fan = fanState(state);
        JSONArray events;
        if (cmd.equals("thermostatSetpointSet")) {
            String type = request.optString("setpointType");
            JSONObject setpoint = state.optJSONObject("thermostatSetpointReport").optJSONObject(type);
            if (setpoint != null) {
                double value = request.optDouble("value");
                if (request.optString("scale").equals("celsius")) {
                    value = value * 9 / 5 + 32;
                }
                boolean heating = type.equals("heating1");
                long kept = Math.round(Math.max(heating ? HEAT_MIN : COOL_MIN, Math.min(value, heating ? HEAT_MAX : COOL_MAX)));
                Json.put(setpoint, "value", kept);
            }
            events = data(cmd, nodeId, setpoint(state, type));
        } else {
            boolean fanMode = cmd.equals("thermostatFanModeSet");
            String mode = request.optString("mode");
            String name = fanMode ? "thermostatFanModeReport" : "thermostatModeReport";
            if (state.optJSONObject(fanMode ? "thermostatFanModeSupportedReport" : "thermostatModeSupportedReport")
                    .optBoolean(mode)) {
                Json.put(state, name, Json.obj(fanMode ? "fanMode" : "mode", mode));
            }
            events = report(cmd, nodeId, state, name);
        }
        // its relay and fan answer the change a moment later
        String nowOperating = operatingState(state), nowFan = fanState(state);
        if (!nowOperating.equals(operating)) {
            later(LIFELINE_MS, () -> unsolicited(nodeId, "thermostatOperatingState", "thermostatOperatingStateReport",
                    Json.obj("operatingState", nowOperating)));
        }
        if (!nowFan.equals(fan)) {
            later(2 * LIFELINE_MS, () -> unsolicited(nodeId, "thermostatFanState", "thermostatFanStateReport",
                    Json.obj("fanState", nowFan)));
        }
        return events;
    }

    //**********************************************************************************************
    //*  Answers
    //**********************************************************************************************

    private static String commandClass(String cmd) {
        for (String[] pair : CLASSES) {
            if (cmd.startsWith(pair[0])) {
                return pair[1];
            }
        }
        return cmd;
    }

    private static JSONObject info(JSONObject node, String... keys) {
        JSONObject info = new JSONObject();
        for (String key : keys) {
            Json.put(info, key, node.opt(key));
        }
        return info;
    }

    private JSONArray report(String cmd, int nodeId, JSONObject state, String name) {
        return data(cmd, nodeId, Json.copy(state.optJSONObject(name)));
    }

    private JSONArray data(String cmd, int nodeId, JSONObject data) {
        return events(helix.zwaveEvent(cmd, nodeId, "data", data));
    }

    /** A report the device sends by itself, as the panel passes it on. */
    private JSONObject unsolicited(int nodeId, String commandClass, String command, JSONObject data) {
        return helix.zwaveEvent("generalGetValue", nodeId, "dataUnsolicited",
                Json.obj("commandClass", commandClass, "command", command, "data", data));
    }

    private JSONArray error(String cmd, Integer nodeId, String errorType) {
        return events(errorEvent(cmd, nodeId, errorType));
    }

    /** An error names its type in the entry, which the app keeps whole, and in its data. */
    private JSONObject errorEvent(String cmd, Integer nodeId, String errorType) {
        JSONObject event = helix.zwaveEvent(cmd, nodeId, "error", Json.obj("errorType", errorType));
        Json.put(event.optJSONObject("data").optJSONArray("payload").optJSONObject(0), "errorType", errorType);
        return event;
    }

    private static JSONArray events(JSONObject... events) {
        return Json.arr((Object[]) events);
    }
}
