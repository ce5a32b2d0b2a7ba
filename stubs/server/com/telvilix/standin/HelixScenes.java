// Stand-in for the cloud server: the Helix panel's local scene edits (the setMfd names localScenes,
// localSceneAdd, localSceneAddTrigger, localSceneAddAction, localSceneDelete,
// localSceneDeleteTriggers, localSceneDeleteActions and localSceneExecute) on the panel's scenes,
// triggers and actions, answered with a "sendMfd" event of the items that changed and of
// highestUsedIndexes when an index moved. Callers hold the State's lock.
package com.telvilix.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class HelixScenes {

    private final HelixPanelState panel;

    HelixScenes(HelixPanelState panel) {
        this.panel = panel;
    }

    /** One scene edit; index is the scene's (-1 for none). */
    JSONArray set(String name, int index, JSONObject value) {
        JSONObject indexes = indexes();
        JSONObject scene = panel.scenes.get(index);
        List<JSONObject> changed = new ArrayList<>();
        if (scene == null && !name.equals("localSceneAdd") && !name.startsWith("localSceneDelete")) {
            return Json.arr(panel.nak("Invalid Scene Index"));
        }
        switch (name) {
            case "localSceneAdd":
                index = free(panel.scenes);
                panel.scenes.put(index, Json.obj("name", value.optString("name"), "active", false,
                        "triggerIndexes", new JSONArray(), "actionIndexes", new JSONArray()));
                changed.add(panel.get("localScenes", index, index));
                break;
            case "localScenes":
                for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Json.put(scene, key, value.opt(key));
                }
                changed.add(panel.get("localScenes", index, index));
                break;
            case "localSceneExecute":
                return execute(scene);
            case "localSceneAddTrigger":
                changed.add(add(panel.sceneTriggers, "localSceneTriggers", value, scene.optJSONArray("triggerIndexes")));
                changed.add(panel.get("localScenes", index, index));
                break;
            case "localSceneAddAction":
                changed.add(add(panel.sceneActions, "localSceneActions", value, scene.optJSONArray("actionIndexes")));
                changed.add(panel.get("localScenes", index, index));
                break;
            case "localSceneDelete":
                if (scene != null) {
                    panel.scenes.remove(index);
                    remove(panel.sceneTriggers, scene.optJSONArray("triggerIndexes"));
                    remove(panel.sceneActions, scene.optJSONArray("actionIndexes"));
                }
                break;
            case "localSceneDeleteTriggers":
                remove(panel.sceneTriggers, "triggerIndexes", value, index, changed);
                break;
            case "localSceneDeleteActions":
                remove(panel.sceneActions, "actionIndexes", value, index, changed);
                break;
            default:
                return Json.arr(panel.nak("Unknown name: " + name));
        }
        JSONObject moved = indexes();
        if (!moved.toString().equals(indexes.toString())) {
            changed.add(Json.obj("name", "highestUsedIndexes", "value", moved));
        }
        return changed.isEmpty() ? new JSONArray() : Json.arr(panel.sendMfd(changed.toArray(new JSONObject[0])));
    }

    /** Stores member at the lowest free index, adds that index to the scene's list and returns its item. */
    private JSONObject add(TreeMap<Integer, JSONObject> members, String name, JSONObject member, JSONArray list) {
        int at = free(members);
        members.put(at, Json.copy(member));
        list.put(at);
        return panel.get(name, at, at);
    }

    /**
     * Deletes the members that value lists under key and takes them out of the lists of the scene
     * (of every scene when index is -1), adding the changed scenes' items to changed.
     */
    private void remove(TreeMap<Integer, JSONObject> members, String key, JSONObject value, int index,
                        List<JSONObject> changed) {
        JSONArray gone = value.optJSONArray(key);
        remove(members, gone);
        for (int at : panel.scenes.keySet()) {
            JSONArray had = panel.scenes.get(at).optJSONArray(key);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < had.length(); i++) {
                if (!contains(gone, had.optInt(i))) {
                    kept.put(had.optInt(i));
                }
            }
            if ((index < 0 || index == at) && kept.length() != had.length()) {
                Json.put(panel.scenes.get(at), key, kept);
                changed.add(panel.get("localScenes", at, at));
            }
        }
    }

    /**
     * Runs the scene's actions on the panel: the arming level (answered with panelStatus) and the
     * Z-Wave nodes' reports.
     */
    private JSONArray execute(JSONObject scene) {
        JSONArray actions = scene.optJSONArray("actionIndexes");
        JSONArray events = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = panel.sceneActions.get(actions.optInt(i));
            if (action == null) {
                continue;
            }
            String type = action.optString("sceneActionType");
            JSONObject data = action.optJSONObject("data") == null ? new JSONObject() : action.optJSONObject("data");
            JSONObject node = panel.zwaveNodes.get(data.optInt("nodeId"));
            JSONObject state = node == null ? new JSONObject() : node.optJSONObject("state");
            switch (type) {
                case "sysArmingLevel":
                    String[] levels = {"disarm", "stay", "night", "away", "allOff"};
                    for (int level = 0; level < levels.length; level++) {
                        if (levels[level].equals(data.optString("armingLevel"))) {
                            Json.put(panel.status, "armingLevel", level + 1);
                        }
                    }
                    events.put(panel.sendMfd(panel.get("panelStatus", -1, -1)));
                    break;
                case "zwOn":
                case "zwOff":
                    Json.put(state, "switchBinaryReport", Json.obj("value", type.equals("zwOn")));
                    break;
                case "zwSwitchLevel":
                    Json.put(state, "switchMultilevelReport", Json.obj("value", data.optInt("level")));
                    break;
                case "zwLock":
                case "zwUnlock":
                    Json.put(state, "doorLockOperationReport", Json.obj("currentDoorLockMode",
                            type.equals("zwLock") ? "secured" : "unsecured"));
                    break;
                case "zwGarageOpen":
                case "zwGarageClose":
                    Json.put(state, "barrierOperatorReport", Json.obj("state",
                            type.equals("zwGarageOpen") ? "open" : "closed"));
                    break;
                case "zwThermostatMode":
                    Json.put(state, "thermostatModeReport", Json.obj("mode", data.optString("mode")));
                    break;
                default:
                    break;
            }
        }
        return events;
    }

    private JSONObject indexes() {
        return panel.get("highestUsedIndexes", -1, -1).optJSONObject("value");
    }

    /** The lowest index not in use. */
    private static int free(TreeMap<Integer, ?> map) {
        int at = 0;
        while (map.containsKey(at)) {
            at++;
        }
        return at;
    }

    private static void remove(TreeMap<Integer, JSONObject> map, JSONArray indexes) {
        for (int i = 0; indexes != null && i < indexes.length(); i++) {
            map.remove(indexes.optInt(i));
        }
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
