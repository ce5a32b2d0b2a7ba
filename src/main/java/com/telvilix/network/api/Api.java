/*
 * Turns each app action into either an HTTPS request or a socket message, with no state kept
 * between calls. REST methods build a URL under API_URL, wrap attributes in a JSON:API document
 * where the server expects one, and go through get or send; both end in read, which returns the
 * body only for a 2xx status and disconnects every connection it is given. The helpers data and
 * attributes unwrap the response envelope for the methods that return a single field. Socket
 * methods compose nested JSON with object and command, and getMfd, setMfd, zwave and generalValue
 * choose the message shape, so callers must match the answers from later events themselves.
 */
package com.telvilix.network.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.HelixesTable;
import com.telvilix.network.QueryStringParams;
import com.telvilix.network.SharedHttpClient;
import com.telvilix.network.SharedWebSocket;
import com.telvilix.network.api.enums.ThermostatSetpointType;
import com.telvilix.util.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server's calls. Every method blocks, so callers run them off the main thread.
 *
 * REST calls go to API_URL with the access token as a bearer token and return the response body,
 * or null when the request fails or the server answers with an error status; lists come in
 * JSON:API pages whose links.next the callers follow with handleNextLink.
 *
 * The request* calls each send one JSON message over the shared socket (dropped in demo mode or
 * while it is down) and return at once; the server answers with events on the same channel:
 * {"channel": "device.helix", "command": {"deviceId": id, "cmd": cmd, "payload": payload}} where
 * cmd is "getMfd" (payload [{"name": n}] or [{"name": n, "from": i, "to": j}] for indexed lists,
 * answered by a "sendMfd" event with that name), "setMfd" (payload [{"name": n, "index": i,
 * "value": v}], answered by the "sendMfd" events of what changed, or a "nak") or "sendLocalZwave"
 * (payload [{"cmd": c, "nodeId": id, "data": d}], answered by "sendLocalZwave" events with the same
 * cmd and a status). Key presses go to "device.keypad" with cmd "keyPress", subscriptions are
 * {"channel": c, "subscribe": {"deviceId": id}} and {"channel": c, "unsubscribe":
 * {"consumerTag": t}}.
 */
public class Api {
    private static final String TAG = "Api";

    /**
     * Package-visible; every REST path below is appended to it directly, so each path starts with
     * a slash.
     */
    static final String API_URL = "https://api.vendor.example/v1";
    /**
     * The JSON:API media type, sent as Accept on every request and as the body type of POSTs.
     */
    private static final String CONTENT_TYPE = "application/vnd.api+json";

    /**
     * No instances; every member is static.
     */
    private Api() {
    }

    //**********************************************************************************************
    //*  REST
    //**********************************************************************************************

    public static String addUser(String accessToken, JSONObject attributes) {
        // The created user comes back as the raw JSON:API document, which AddUserActivity parses
        // for data.id and data.attributes; null on failure.
        return send("POST", accessToken, API_URL + "/users", document("users", null, attributes));
    }

    public static boolean deleteUser(String accessToken, String userId) {
        // A DELETE answer may have no body, in which case read gives an empty string that is still
        // not null, so any 2xx status counts as success.
        return send("DELETE", accessToken, API_URL + "/users/" + userId, null) != null;
    }

    public static String getAccountUsers(String accessToken) {
        // Only the first page of users.
        return get(accessToken, API_URL + "/users", null);
    }

    public static String getDealerBranding(String accessToken, String dealerId) {
        return get(accessToken, API_URL + "/dealers/" + dealerId + "/branding", null);
    }

    /**
     * A page of the device's events, newest first: those after since when it is given, else those
     * before until when it is given, else the newest.
     */
    public static String getDeviceEventLog(String accessToken, String deviceId, String since, String until) {
        QueryStringParams params = new QueryStringParams();
        if (since != null) {
            params.add("since", since);
        }
        if (until != null) {
            params.add("until", until);
        }
        // With neither bound given the parameters are passed as null, the same as the calls that
        // take no query; with both given, both are sent.
        return get(accessToken, API_URL + "/devices/" + deviceId + "/events", params.isEmpty() ? null : params);
    }

    public static String getDeviceUsers(String accessToken, String deviceId) {
        return get(accessToken, API_URL + "/devices/" + deviceId + "/device-users", null);
    }

    public static String getDevices(String accessToken) {
        return get(accessToken, API_URL + "/devices", null);
    }

    /**
     * The user's PIN on the panel, or null.
     */
    public static String getHelixUserPin(String accessToken, String deviceId, String apiUserId) {
        // attributes() gives null for a failed request, a body without data, or data without
        // attributes, and each of those makes the PIN null.
        JSONObject attributes = attributes(get(accessToken,
                API_URL + "/devices/" + deviceId + "/helix-users/" + apiUserId + "/pin", null));
        // The null fallback keeps an absent pin key null instead of turning it into an empty
        // string.
        return attributes == null ? null : attributes.optString("pin", null);
    }

    public static String getHelixUsers(String accessToken, String deviceId) {
        return get(accessToken, API_URL + "/devices/" + deviceId + "/helix-users", null);
    }

    public static String getSelf(String accessToken) {
        return get(accessToken, API_URL + "/users/self", null);
    }

    /**
     * Looks up the time zone at the panel's coordinates and stores its offset from GMT, in hours,
     * with the panel.
     */
    public static void getTimezoneOffsetForCoordinates(Context context, String deviceId, double latitude, double longitude) {
        QueryStringParams params = new QueryStringParams();
        // Coordinates go in as decimal strings from String.valueOf, for example "51.5" and
        // "-0.12".
        params.add("latitude", String.valueOf(latitude));
        params.add("longitude", String.valueOf(longitude));
        JSONObject attributes = attributes(get(Persistence.getAccessToken(context), API_URL + "/timezones", params));
        // has() guards the write: without the key optInt would give 0 and overwrite the stored
        // offset with GMT.
        if (attributes != null && attributes.has("timeZoneOffsetFromGmt")) {
            ContentValues values = new ContentValues();
            values.put("timezone_offset", attributes.optInt("timeZoneOffsetFromGmt"));
            // The helix row is addressed by appending the device id to the table URI.
            context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values,
                    null, null);
        }
    }

    public static String getUserAddress(String accessToken, String userId) {
        return get(accessToken, API_URL + "/users/" + userId + "/address", null);
    }

    public static String getUserPhones(String accessToken, String userId) {
        return get(accessToken, API_URL + "/users/" + userId + "/phones", null);
    }

    /**
     * Gives the user access to the device; returns the id of the new device-user link, or null.
     */
    public static String grantUserAccess(String accessToken, String deviceId, String userId) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("deviceId", deviceId);
            attributes.put("userId", userId);
        } catch (JSONException e) {
            return null;
        }
        // The link takes the type device-users and no id, since the server assigns one.
        String response = send("POST", accessToken, API_URL + "/device-users", document("device-users", null, attributes));
        JSONObject data = data(response);
        // A failed POST and a successful one whose answer has no data.id both give null.
        return data == null ? null : data.optString("id", null);
    }

    /**
     * Fetches a next-page link that the caller made absolute.
     */
    public static String handleNextLink(String accessToken, String url) {
        // Unlike the other GETs the url is used as given, with no API_URL prefix and no
        // parameters.
        return get(accessToken, url, null);
    }

    /**
     * Whether the PIN is free for a user of the device.
     */
    public static boolean isPinValid(String accessToken, String deviceId, String pin) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("pin", pin);
        } catch (JSONException e) {
            return false;
        }
        // A failed request counts as not valid, and so does an answer whose attributes lack the
        // valid key, since optBoolean then gives false.
        JSONObject result = attributes(send("POST", accessToken, API_URL + "/devices/" + deviceId + "/pin-checks",
                document("pin-checks", null, attributes)));
        return result != null && result.optBoolean("valid");
    }

    public static String login(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "password");
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            return null;
        }
        // The token request carries no bearer header and posts a bare JSON body rather than a
        // JSON:API document; the raw token answer goes back to the caller.
        return send("POST", null, API_URL + "/oauth/token", body);
    }

    public static String refreshAccessToken(String refreshToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "refresh_token");
            body.put("refresh_token", refreshToken);
        } catch (JSONException e) {
            return null;
        }
        // Same endpoint as login with the refresh grant; a failed refresh returns null rather than
        // throwing, so callers check for null.
        return send("POST", null, API_URL + "/oauth/token", body);
    }

    public static String registerFcmToken(String fcmToken, String accessToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", fcmToken);
            body.put("platform", "android");
        } catch (JSONException e) {
            return null;
        }
        // A plain JSON body like the token calls, not a JSON:API document; the push token comes
        // first and the access token second.
        return send("POST", accessToken, API_URL + "/push-tokens", body);
    }

    public static boolean removeUserAccess(String accessToken, String deviceUserId) {
        return send("DELETE", accessToken, API_URL + "/device-users/" + deviceUserId, null) != null;
    }

    /**
     * The access token comes last here, as in the push-token calls, unlike most methods in this
     * class.
     */
    public static boolean renameDevice(String deviceId, String newName, String accessToken) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("friendlyName", newName);
        } catch (JSONException e) {
            return false;
        }
        // The device id goes both in the URL and in data.id, as JSON:API asks of a PATCH.
        return send("PATCH", accessToken, API_URL + "/devices/" + deviceId, document("devices", deviceId, attributes)) != null;
    }

    public static boolean requestPasswordRecovery(String username) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
        } catch (JSONException e) {
            return false;
        }
        // No access token, so the request goes without an Authorization header.
        return send("POST", null, API_URL + "/password-recoveries", body) != null;
    }

    public static boolean unregisterFcmToken(String fcmTokenId, String accessToken) {
        return send("DELETE", accessToken, API_URL + "/push-tokens/" + fcmTokenId, null) != null;
    }

    public static boolean updateHelixUserOptions(String accessToken, String helixUserId, JSONObject options) {
        // options is sent as the attributes object as given.
        return send("PATCH", accessToken, API_URL + "/helix-users/" + helixUserId,
                document("helix-users", helixUserId, options)) != null;
    }

    public static boolean updateUserAddress(String accessToken, String userId, JSONObject address) {
        // The user id doubles as the id of the address resource in data.id.
        return send("PATCH", accessToken, API_URL + "/users/" + userId + "/address",
                document("addresses", userId, address)) != null;
    }

    public static boolean updateUserInfo(String accessToken, String userId, JSONObject info) {
        return send("PATCH", accessToken, API_URL + "/users/" + userId, document("users", userId, info)) != null;
    }

    public static boolean updateUserPhones(String accessToken, String userId, JSONObject phones) {
        return send("PATCH", accessToken, API_URL + "/users/" + userId + "/phones",
                document("phones", userId, phones)) != null;
    }

    /**
     * {"data": {"type": type, "id": id, "attributes": attributes}}, the id left out when null.
     */
    private static JSONObject document(String type, String id, JSONObject attributes) {
        // Example: type devices, id 42 and attributes with friendlyName Hall give data with those
        // three members wrapped in an outer object under "data". A null attributes object leaves
        // the key out, since put with a null value removes the mapping.
        JSONObject data = new JSONObject();
        try {
            data.put("type", type);
            if (id != null) {
                data.put("id", id);
            }
            data.put("attributes", attributes);
            return new JSONObject().put("data", data);
        } catch (JSONException e) {
            // A null document makes send post no body, because it builds bytes only from a
            // non-null object.
            return null;
        }
    }

    private static JSONObject data(String response) {
        // An empty or unparsable body gives null, so a body-less success and a bad answer look the
        // same to the callers.
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response).optJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject attributes(String response) {
        JSONObject data = data(response);
        // Null whenever data is missing or has no attributes object.
        return data == null ? null : data.optJSONObject("attributes");
    }

    private static HashMap<String, String> headers(String accessToken) {
        // Accept goes on every request; Authorization is added only when a token is given, so
        // login, refresh and password recovery go out without it.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", CONTENT_TYPE);
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    /**
     * An IOException from connecting or reading is logged and mapped to null, like an error
     * status.
     */
    private static String get(String accessToken, String url, QueryStringParams params) {
        try {
            return read(SharedHttpClient.getInstance().get(url, headers(accessToken), params));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a POST, PATCH or DELETE; the body of a successful answer, "" when it has none.
     */
    private static String send(String method, String accessToken, String url, JSONObject body) {
        SharedHttpClient client = SharedHttpClient.getInstance();
        HashMap<String, String> headers = headers(accessToken);
        // Serialised as UTF-8 bytes here so the body has a fixed encoding; a null body stays null
        // for DELETE and for calls without one.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            HttpsURLConnection connection;
            // Any method string other than DELETE and PATCH is sent as a POST.
            if (method.equals("DELETE")) {
                connection = client.delete(url, headers);
            } else if (method.equals("PATCH")) {
                connection = client.patch(url, headers, bytes);
            } else {
                connection = client.post(url, headers, bytes, CONTENT_TYPE);
            }
            return read(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String read(HttpsURLConnection connection) throws IOException {
        try {
            // getResponseCode sends the request if it hasn't gone out yet.
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, including a redirect that was not followed, returns
            // null without reading the error body.
            if (status < 200 || status >= 300) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until the end of the stream; a 300 KB body takes 75 reads.
            for (int count; (count = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, the early null return and exceptions included, so each
            // connection is used for one request only.
            connection.disconnect();
        }
    }

    //**********************************************************************************************
    //*  WebSocket: subscriptions, auth and key pads
    //**********************************************************************************************

    public static void requestSubscribeToChannel(String channel, String deviceId) {
        // Example: channel device.helix and device 7 give
        // {"channel":"device.helix","subscribe":{"deviceId":"7"}}.
        SharedWebSocket.send(object("channel", channel, "subscribe", object("deviceId", deviceId)));
    }

    public static void requestUnsubscribeFromDevice(String channel, String consumerTag) {
        // Unsubscribing goes by consumer tag rather than by device id, so the caller must keep
        // that tag; the channel is still named.
        SharedWebSocket.send(object("channel", channel, "unsubscribe", object("consumerTag", consumerTag)));
    }

    public static void refreshSocketAccessToken(String accessToken) {
        // deviceId is null, so object() drops it and the command carries only cmd and payload.
        command("internal.auth", null, "refreshAccessToken", object("accessToken", accessToken));
    }

    public static void requestKeyPadSendKeyPress(String deviceId, String key) {
        // The key string is sent unchanged inside the payload.
        command("device.keypad", deviceId, "keyPress", object("key", key));
    }

    //**********************************************************************************************
    //*  WebSocket: Helix panel data
    //**********************************************************************************************

    public static void requestHelixPanelStatus(String deviceId) {
        // Single-value reads use the unindexed getMfd form, payload [{"name":"panelStatus"}].
        getMfd(deviceId, "panelStatus");
    }

    public static void requestHelixFirmwareVersion(String deviceId) {
        getMfd(deviceId, "gatewayVersions");
    }

    public static void requestHelixPanelIndices(String deviceId) {
        getMfd(deviceId, "highestUsedIndexes");
    }

    public static void requestHelixZwaveIsBoardInstalled(String deviceId) {
        getMfd(deviceId, "expansionSlot3ModuleInfo");
    }

    public static void requestHelixTimezoneOffset(String deviceId) {
        getMfd(deviceId, "timeOptions");
    }

    public static void requestHelixLocation(String deviceId) {
        getMfd(deviceId, "locationCoordinates");
    }

    public static void requestHelixLocationUpdate(String deviceId, double latitude, double longitude) {
        // Index -1 marks an unindexed value, so setMfd leaves the index out; the coordinates go
        // out as JSON numbers.
        setMfd(deviceId, "locationCoordinates", -1, object("latitude", latitude, "longitude", longitude));
    }

    public static void requestHelixLocalScenes(String deviceId, int from, int to) {
        // The range is sent as given, with no check that from is at most to.
        getMfd(deviceId, "localScenes", from, to);
    }

    public static void requestHelixLocalSceneActions(String deviceId, int from, int to) {
        getMfd(deviceId, "localSceneActions", from, to);
    }

    public static void requestHelixLocalSceneTriggers(String deviceId, int from, int to) {
        getMfd(deviceId, "localSceneTriggers", from, to);
    }

    public static void requestHelixUser(String deviceId, int from, int to) {
        getMfd(deviceId, "userConfigurationAll", from, to);
    }

    public static void requestHelixZoneConfigurations(String deviceId, int from, int to) {
        getMfd(deviceId, "zoneConfiguration", from, to);
    }

    public static void requestHelixZoneStatuses(String deviceId, int from, int to) {
        getMfd(deviceId, "zoneStatus", from, to);
    }

    public static void requestHelixZoneOptions(String deviceId, int zoneIndex) {
        // Zone options are read one zone at a time, as a range whose from and to are both
        // zoneIndex.
        getMfd(deviceId, "zoneOptions", zoneIndex, zoneIndex);
    }

    public static void requestHelixZoneOptionsUpdate(String deviceId, int zoneIndex, JSONObject zoneValues) {
        // zoneValues becomes the value object as given, at the zone's index.
        setMfd(deviceId, "zoneOptions", zoneIndex, zoneValues);
    }

    public static void requestHelixZoneRename(String deviceId, int zoneIndex, String name) {
        // Only zoneName is written into the zone's configuration entry at zoneIndex.
        setMfd(deviceId, "zoneConfiguration", zoneIndex, object("zoneName", name));
    }

    public static void requestHelixKeyFobIds(String deviceId, int from, int to) {
        getMfd(deviceId, "fobId", from, to);
    }

    public static void requestHelixPinpadIds(String deviceId, int from, int to) {
        getMfd(deviceId, "wirelessPinpadConfig", from, to);
    }

    public static void requestHelixMobDeviceConfigs(String deviceId, int from, int to) {
        getMfd(deviceId, "mobileDeviceConfig", from, to);
    }

    public static void requestHelixMobDeviceNames(String deviceId, int from, int to) {
        getMfd(deviceId, "mobileDeviceName", from, to);
    }

    //**********************************************************************************************
    //*  WebSocket: Helix panel commands
    //**********************************************************************************************

    public static void requestHelixSetArmingLevel(String deviceId, int level, boolean silent, boolean noEntryDelay,
                                                  int userNumber) {
        // Example: level 2, silent false, noEntryDelay true and user 3 give the value
        // {"level":2,"silent":false,"noEntryDelay":true,"userNumber":3}, with no index.
        setMfd(deviceId, "armingLevel", -1, object("level", level, "silent", silent, "noEntryDelay", noEntryDelay,
                "userNumber", userNumber));
    }

    public static void requestHelixForceArm(String deviceId, int level, int userNumber) {
        // The same armingLevel entry, with force true in place of the silent and entry-delay
        // flags.
        setMfd(deviceId, "armingLevel", -1, object("level", level, "force", true, "userNumber", userNumber));
    }

    public static void requestHelixDisarmWithPin(String deviceId, String pin) {
        // Sends a fixed level of 1 with the PIN in place of a user number.
        setMfd(deviceId, "armingLevel", -1, object("level", 1, "pin", pin));
    }

    public static void requestHelixBypassZone(String deviceId, int zoneIndex, boolean bypass, int userNumber) {
        // The zone index goes in the item's index, and bypassed carries the requested state.
        setMfd(deviceId, "zoneBypass", zoneIndex, object("bypassed", bypass, "userNumber", userNumber));
    }

    public static void requestHelixSilenceTroubleBeeps(String deviceId, int userNumber) {
        // Unindexed, with only the user number as its value.
        setMfd(deviceId, "silenceTroubleBeeps", -1, object("userNumber", userNumber));
    }

    public static void requestHelixSetGlobalChime(String deviceId, boolean enabled) {
        setMfd(deviceId, "chimeMode", -1, object("enabled", enabled));
    }

    public static void requestHelixSoftwareReset(String deviceId) {
        // An empty value object, since the reset takes no parameters.
        setMfd(deviceId, "softwareReset", -1, new JSONObject());
    }

    //**********************************************************************************************
    //*  WebSocket: Helix scenes
    //**********************************************************************************************

    public static void requestHelixLocalSceneAdd(String deviceId, String name) {
        // Unindexed, so the new scene's number is not chosen here.
        setMfd(deviceId, "localSceneAdd", -1, object("name", name));
    }

    /**
     * member is {"sceneActionType": type, "data": {...}}.
     */
    public static void requestHelixLocalSceneAddAction(String deviceId, int sceneId, JSONObject member) {
        // sceneId travels as the setMfd index, so a negative id drops the index altogether.
        setMfd(deviceId, "localSceneAddAction", sceneId, member);
    }

    /**
     * member is {"sceneTriggerType": type, "data": {...}}.
     */
    public static void requestHelixLocalSceneAddTrigger(String deviceId, int sceneId, JSONObject member) {
        setMfd(deviceId, "localSceneAddTrigger", sceneId, member);
    }

    public static void requestHelixLocalSceneDelete(String deviceId, int sceneId, String sceneName) {
        setMfd(deviceId, "localSceneDelete", sceneId, object("name", sceneName));
    }

    public static void requestHelixLocalSceneDeleteActions(String deviceId, JSONArray actionIds) {
        // The two-argument form is the -1 case of the overload below.
        requestHelixLocalSceneDeleteActions(deviceId, -1, actionIds);
    }

    /**
     * sceneId -1 takes the actions out of whichever scenes hold them.
     */
    public static void requestHelixLocalSceneDeleteActions(String deviceId, int sceneId, JSONArray actionIds) {
        // actionIds is sent as the actionIndexes array as given.
        setMfd(deviceId, "localSceneDeleteActions", sceneId, object("actionIndexes", actionIds));
    }

    public static void requestHelixLocalSceneDeleteTriggers(String deviceId, JSONArray triggerIds) {
        requestHelixLocalSceneDeleteTriggers(deviceId, -1, triggerIds);
    }

    /**
     * sceneId -1 takes the triggers out of whichever scenes hold them.
     */
    public static void requestHelixLocalSceneDeleteTriggers(String deviceId, int sceneId, JSONArray triggerIds) {
        // triggerIds is sent as the triggerIndexes array as given.
        setMfd(deviceId, "localSceneDeleteTriggers", sceneId, object("triggerIndexes", triggerIds));
    }

    public static void requestHelixLocalSceneExecuteNow(String deviceId, int sceneId) {
        // An empty value: the scene id alone names what to run.
        setMfd(deviceId, "localSceneExecute", sceneId, new JSONObject());
    }

    public static void requestHelixLocalSceneModify(String deviceId, int sceneId, boolean active, String name,
                                                    JSONArray triggerIds, JSONArray actionIds) {
        // Modify and rename both write the localScenes entry; modify sends every field, while
        // rename sends only the name, and a null array here is left out.
        setMfd(deviceId, "localScenes", sceneId, object("name", name, "active", active, "triggerIndexes", triggerIds,
                "actionIndexes", actionIds));
    }

    public static void requestHelixLocalSceneRename(String deviceId, int sceneId, String name) {
        setMfd(deviceId, "localScenes", sceneId, object("name", name));
    }

    //**********************************************************************************************
    //*  WebSocket: Z-Wave network
    //**********************************************************************************************

    public static void requestHelixZwaveNodes(String deviceId) {
        // Controller-wide commands pass -1 and no data, so the item is just {"cmd":"nodeList"}.
        zwave(deviceId, "nodeList", -1, null);
    }

    public static void requestHelixZwaveNodeProtocolInfo(String deviceId, int nodeId) {
        // Example: node 5 gives [{"cmd":"getProtocolInfo","nodeId":5}]; the null data is left out.
        zwave(deviceId, "getProtocolInfo", nodeId, null);
    }

    public static void requestHelixZwaveNodeCommandClasses(String deviceId, int nodeId) {
        zwave(deviceId, "getNodeCmdClasses", nodeId, null);
    }

    public static void requestHelixZwaveDeviceName(String deviceId, int nodeId) {
        // Naming goes through the generic get: cmd generalGetValue with data
        // {"commandClass":"nodeNaming","command":"nodeNameGet"}.
        generalValue(deviceId, "generalGetValue", nodeId, "nodeNaming", "nodeNameGet", null);
    }

    public static void requestHelixZwaveDeviceRename(String deviceId, int nodeId, String name) {
        // The new name goes one level deeper, as {"nodeNameChar":name} inside the general data.
        generalValue(deviceId, "generalSetValue", nodeId, "nodeNaming", "nodeNameSet", object("nodeNameChar", name));
    }

    public static void requestHelixZwaveAddDevice(String deviceId) {
        // Add, remove and cancel take no node, so each goes to the controller itself.
        zwave(deviceId, "addDevice", -1, null);
    }

    public static void requestHelixZwaveRemoveDevice(String deviceId) {
        zwave(deviceId, "removeDevice", -1, null);
    }

    public static void requestHelixZwaveReplaceFailedNode(String deviceId, int nodeId) {
        // The failed node's id is the only argument; no data is sent.
        zwave(deviceId, "replaceFailedNode", nodeId, null);
    }

    public static void requestHelixZwaveRemoveFailedNode(String deviceId, int nodeId) {
        zwave(deviceId, "removeFailedNode", nodeId, null);
    }

    public static void requestHelixZwaveCancelOperation(String deviceId) {
        zwave(deviceId, "cancel", -1, null);
    }

    public static void requestHelixZwaveHardReset(String deviceId) {
        // A controller-wide reset with no node and no data, like the soft reset below.
        zwave(deviceId, "hardReset", -1, null);
    }

    public static void requestHelixZwaveSoftReset(String deviceId) {
        zwave(deviceId, "softReset", -1, null);
    }

    //**********************************************************************************************
    //*  WebSocket: Z-Wave lights, locks, garage doors
    //**********************************************************************************************

    public static void requestHelixZwaveSwitchBinaryState(String deviceId, int nodeId) {
        zwave(deviceId, "switchBinaryGet", nodeId, null);
    }

    public static void requestHelixZwaveSwitchBinaryStateChange(String deviceId, int nodeId, boolean on) {
        // value goes out as a JSON boolean, while the multilevel set sends an int.
        zwave(deviceId, "switchBinarySet", nodeId, object("value", on));
    }

    public static void requestHelixZwaveSwitchMultiLevelState(String deviceId, int nodeId) {
        zwave(deviceId, "switchMultilevelGet", nodeId, null);
    }

    public static void requestHelixZwaveSwitchMultiLevelChange(String deviceId, int nodeId, int level) {
        // level is passed through without a range check.
        zwave(deviceId, "switchMultilevelSet", nodeId, object("value", level));
    }

    public static void requestHelixZwaveDoorLockState(String deviceId, int nodeId) {
        zwave(deviceId, "doorLockGet", nodeId, null);
    }

    public static void requestHelixZwaveDoorLockStateChange(String deviceId, int nodeId, boolean lock) {
        // locked carries the requested state as a boolean.
        zwave(deviceId, "doorLockSet", nodeId, object("locked", lock));
    }

    public static void requestHelixZwaveGarageDoorState(String deviceId, int nodeId) {
        zwave(deviceId, "garageDoorGet", nodeId, null);
    }

    public static void requestHelixZwaveGarageDoorStateChange(String deviceId, int nodeId, boolean open) {
        // open carries the requested state as a boolean.
        zwave(deviceId, "garageDoorSet", nodeId, object("open", open));
    }

    public static void requestHelixZwaveBatteryLevel(String deviceId, int nodeId) {
        zwave(deviceId, "batteryGet", nodeId, null);
    }

    public static void requestHelixZwaveMultiChannelEndpointCount(String deviceId, int nodeId) {
        zwave(deviceId, "multichannelNumEndpointsGet", nodeId, null);
    }

    public static void requestHelixZwaveMultiChannelFindAllEndpoints(String deviceId, int nodeId) {
        zwave(deviceId, "multichannelEndpointFind", nodeId, null);
    }

    public static void requestHelixZwaveMultiChannelGetCapabilities(String deviceId, int nodeId, int endPoint) {
        // endPoint goes inside data, with the node id outside it.
        zwave(deviceId, "multichannelCapsGet", nodeId, object("endPoint", endPoint));
    }

    /**
     * Sends cmd, with its data, to one end point of the node.
     */
    public static void requestHelixZwaveMultiChannelCommand(String deviceId, int nodeId, int endPoint, String cmd,
                                                            JSONObject data) {
        // The inner cmd and data nest inside the outer data, as
        // {"cmd":"multichannelCmdEncap","nodeId":n,"data":{"endPoint":e,"cmd":cmd,"data":data}}; a
        // null inner data is left out.
        zwave(deviceId, "multichannelCmdEncap", nodeId, object("endPoint", endPoint, "cmd", cmd, "data", data));
    }

    //**********************************************************************************************
    //*  WebSocket: Z-Wave thermostats
    //**********************************************************************************************

    public static void requestHelixZwaveThermostatCurrentAirTemp(String deviceId, int nodeId) {
        zwave(deviceId, "temperatureGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatMode(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatModeGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatModeChange(String deviceId, int nodeId, String mode) {
        // mode is sent as the given string.
        zwave(deviceId, "thermostatModeSet", nodeId, object("mode", mode));
    }

    public static void requestHelixZwaveThermostatOperatingState(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatStateGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatFanMode(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatFanModeGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatFanModeChange(String deviceId, int nodeId, String mode) {
        zwave(deviceId, "thermostatFanModeSet", nodeId, object("mode", mode));
    }

    public static void requestHelixZwaveThermostatFanState(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatFanStateGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatSetpoint(String deviceId, int nodeId, ThermostatSetpointType setpointType) {
        // The enum form sends its value string, so both overloads build the same message.
        requestHelixZwaveThermostatSetpoint(deviceId, nodeId, setpointType.getValueString());
    }

    /**
     * setpointType is a ThermostatSetpointType value string, such as "heating1".
     */
    public static void requestHelixZwaveThermostatSetpoint(String deviceId, int nodeId, String setpointType) {
        zwave(deviceId, "thermostatSetpointGet", nodeId, object("setpointType", setpointType));
    }

    public static void requestHelixZwaveThermostatSetpointChange(String deviceId, int nodeId,
                                                                 ThermostatSetpointType setpointType, int value,
                                                                 String scale) {
        // value is an int and scale a string, both passed through unchanged; a null scale is
        // dropped by object().
        zwave(deviceId, "thermostatSetpointSet", nodeId, object("setpointType", setpointType.getValueString(),
                "value", value, "scale", scale));
    }

    public static void requestHelixZwaveThermostatSupportedModes(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatModeSupportedGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatSupportedFanModes(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatFanSupportedGet", nodeId, null);
    }

    public static void requestHelixZwaveThermostatSupportedSetpoints(String deviceId, int nodeId) {
        zwave(deviceId, "thermostatSetpointSupportedGet", nodeId, null);
    }

    //**********************************************************************************************
    //*  WebSocket: Z-Wave lock users, log and clock
    //**********************************************************************************************

    public static void requestHelixZwaveDeviceUserCode(String deviceId, int nodeId, int userId) {
        // userId is sent as userIdentifier.
        zwave(deviceId, "doorLockUserCodeGet", nodeId, object("userIdentifier", userId));
    }

    public static void requestHelixZwaveDeviceUserCodeAdd(String deviceId, int nodeId, int userId, String code) {
        // Editing calls this same method, so adding and editing are one write of the code with the
        // status occupied.
        zwave(deviceId, "doorLockUserCodeSet", nodeId, object("userIdentifier", userId, "userIdStatus", "occupied",
                "userCode", code));
    }

    public static void requestHelixZwaveDeviceUserCodeEdit(String deviceId, int nodeId, int userId, String code) {
        requestHelixZwaveDeviceUserCodeAdd(deviceId, nodeId, userId, code);
    }

    public static void requestHelixZwaveDeviceUserCodeDelete(String deviceId, int nodeId, int userId) {
        // The same command as add, with the status availableNotSet and no code.
        zwave(deviceId, "doorLockUserCodeSet", nodeId, object("userIdentifier", userId, "userIdStatus",
                "availableNotSet"));
    }

    public static void requestHelixZwaveDeviceUsersCount(String deviceId, int nodeId) {
        // Reads through the generic get, with the command class userCode.
        generalValue(deviceId, "generalGetValue", nodeId, "userCode", "usersNumberGet", null);
    }

    public static void requestHelixZwaveDoorLockLog(String deviceId, int nodeId, int recordNumber) {
        // recordNumber picks one log entry, so each request reads one record.
        generalValue(deviceId, "generalGetValue", nodeId, "doorLockLogging", "recordGet",
                object("recordNumber", recordNumber));
    }

    public static void requestHelixZwaveDoorLockLogMaxCount(String deviceId, int nodeId) {
        generalValue(deviceId, "generalGetValue", nodeId, "doorLockLogging", "doorLockLoggingRecordsSupportedGet", null);
    }

    public static void requestHelixZwaveDeviceTimeOffset(String deviceId, int nodeId) {
        generalValue(deviceId, "generalGetValue", nodeId, "timeParameters", "timeOffsetGet", null);
    }

    /**
     * The lock keeps UTC, so its offset is set to zero.
     */
    public static void requestHelixZwaveDeviceTimeOffsetSync(String deviceId, int nodeId) {
        // The sign, hours and minutes of the offset are three separate fields, all zero.
        generalValue(deviceId, "generalSetValue", nodeId, "timeParameters", "timeOffsetSet",
                object("signTzo", 0, "hourTzo", 0, "minuteTzo", 0));
    }

    public static void requestHelixZwaveDeviceTimeParameters(String deviceId, int nodeId) {
        generalValue(deviceId, "generalGetValue", nodeId, "timeParameters", "timeParametersGet", null);
    }

    /**
     * Sets the lock's clock to the current UTC time.
     */
    public static void requestHelixZwaveDeviceTimeParametersSync(String deviceId, int nodeId) {
        // Calendar.MONTH counts from 0, hence the +1: January, MONTH 0, goes out as month 1;
        // HOUR_OF_DAY gives 0 to 23, all read in GMT.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        generalValue(deviceId, "generalSetValue", nodeId, "timeParameters", "timeParametersSet",
                object("year", now.get(Calendar.YEAR), "month", now.get(Calendar.MONTH) + 1,
                        "day", now.get(Calendar.DAY_OF_MONTH), "hourUtc", now.get(Calendar.HOUR_OF_DAY),
                        "minuteUtc", now.get(Calendar.MINUTE), "secondUtc", now.get(Calendar.SECOND)));
    }

    //**********************************************************************************************
    //*  WebSocket message building
    //**********************************************************************************************

    /**
     * A JSON object from key, value pairs; null values are left out.
     */
    private static JSONObject object(Object... pairs) {
        // Pairs are read two at a time, key then value, and each key must be a String or the cast
        // throws.
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // putOpt skips a null value together with its key, which is how optional node ids,
                // device ids and data drop out of the messages.
                object.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as for a NaN double, is logged and the pairs put so far are
            // returned.
            e.printStackTrace();
        }
        return object;
    }

    private static void command(String channel, String deviceId, String cmd, Object payload) {
        // A null deviceId or payload is left out of the inner command object.
        SharedWebSocket.send(object("channel", channel, "command", object("deviceId", deviceId, "cmd", cmd,
                "payload", payload)));
    }

    private static void getMfd(String deviceId, String name) {
        // The payload is a one-element array even for a single read.
        command("device.helix", deviceId, "getMfd", new JSONArray().put(object("name", name)));
    }

    private static void getMfd(String deviceId, String name, int from, int to) {
        // from and to sit beside the name in the same element.
        command("device.helix", deviceId, "getMfd", new JSONArray().put(object("name", name, "from", from, "to", to)));
    }

    /**
     * index -1 leaves the index out, for values that aren't in an indexed list.
     */
    private static void setMfd(String deviceId, String name, int index, JSONObject value) {
        // Built first without an index and rebuilt with one when the index is 0 or more, so index
        // 0 is a real index and is kept.
        JSONObject item = object("name", name, "value", value);
        if (index >= 0) {
            item = object("name", name, "index", index, "value", value);
        }
        command("device.helix", deviceId, "setMfd", new JSONArray().put(item));
    }

    /**
     * nodeId -1 leaves the node out, for commands to the Z-Wave controller itself.
     */
    private static void zwave(String deviceId, String cmd, int nodeId, JSONObject data) {
        // A negative nodeId becomes null so object() omits it; node 0 is kept.
        command("device.helix", deviceId, "sendLocalZwave",
                new JSONArray().put(object("cmd", cmd, "nodeId", nodeId < 0 ? null : nodeId, "data", data)));
    }

    private static void generalValue(String deviceId, String cmd, int nodeId, String commandClass, String command,
                                     JSONObject data) {
        // The command class and command become the zwave data, with the caller's data nested one
        // level deeper as {"commandClass":cc,"command":c,"data":d}.
        zwave(deviceId, cmd, nodeId, object("commandClass", commandClass, "command", command, "data", data));
    }
}
