/*
 * Keeps one static WebSocket to the panel service and turns its traffic into subscriptions, data
 * requests and local broadcasts. The constructor builds the socket and its listener, connectAsync
 * marks the state as connecting and opens it, and the first message with a channel that arrives
 * while connecting decides whether the session is ready; if it is, each unsuspended device of the
 * current user with a known panel type is subscribed. Each subscription reply stores a consumer
 * tag, and a device.helix reply also starts a paced series of API requests, while event messages
 * go to per-channel handlers. The socket and the state flags are static and so shared by all
 * instances, and disconnectSocket unsubscribes every stored tag before closing.
 */
package com.telvilix.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.telvilix.App;
import com.telvilix.BuildConfig;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.api.Api;
import com.telvilix.network.api.enums.SecurityPanelType;
import com.telvilix.network.api.handlers.Auth;
import com.telvilix.network.api.handlers.HelixPanel;
import com.telvilix.network.api.handlers.KeyPad;
import com.telvilix.network.api.handlers.Status;
import com.telvilix.services.RefreshTokenIntentService;
import com.telvilix.util.Persistence;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import org.json.JSONException;
import org.json.JSONObject;

public class SharedWebSocket {
    private static final String TAG = "SharedWebSocket";

    // Delay between consecutive socket commands
    private static final long COMMAND_SPACING_INTERVAL = 250L;

    // True while a connection attempt is in progress
    private static volatile boolean sIsConnecting;
    // Status of the connection
    private static volatile boolean sIsConnected;
    // Time of the last panel data sync per deviceId
    private static final ConcurrentHashMap<String, Long> sLastConnectTimes = new ConcurrentHashMap<>();

    // Manages broadcasts of changes related to websocket
    private LocalBroadcastManager mBroadcastMan;
    // Mapping of deviceId to device consumerTag
    private final ConcurrentHashMap<String, String> mDeviceConsumerTags = new ConcurrentHashMap<>();
    // Used for database queries
    private ContentResolver mResolver;
    // Open socket
    private static WebSocket sWebSocket;
    // Mapping of deviceId to status consumerTag
    private final ConcurrentHashMap<String, String> mStatusConsumerTags = new ConcurrentHashMap<>();
    // Context used for broadcasts, resources and services
    private Context mContext;

    /**
     * Returns true while a connection is only being attempted and at all times in demo mode, so
     * send also writes while the ready reply is still pending.
     */
    public static boolean isConnected() { return (sIsConnected || sIsConnecting || App.sDemoMode); }

    /**
     * Clearing makes the next subscription of each panel run the full sync in getCurrentHelixData.
     */
    public static void resetLastConnectTime() { sLastConnectTimes.clear(); }

    public static void send(JSONObject json) {
        // Demo mode must return before the connection check, because isConnected alone would
        // report true in demo mode; each message goes out as JSON text followed by CRLF.
        if (App.sDemoMode) { return; }
        if (isConnected()) {
            sWebSocket.sendText(json.toString() + "\r\n");
        }
    }

    public SharedWebSocket(Context context) {
        mBroadcastMan = LocalBroadcastManager.getInstance(context);
        mContext = context;
        mResolver = context.getContentResolver();
        // The static flags are cleared because the socket built below replaces the shared one; the
        // connection itself opens only later, through connectAsync.
        setDisconnected(); // just to be safe
        try {
            WebSocketFactory factory = new WebSocketFactory()
                    // Timeout for the socket (otherwise it keeps trying over and over forever)
                    .setConnectionTimeout(5000);

            // SSL Socket Factory
            factory.setSocketFactory(new TLSSocketFactory());
            // Create the new socket
            sWebSocket = factory.createSocket("https://api.securepanel.example/ws/v1?access_token=" +
                                     Persistence.getAccessToken(context));
            // Allow missing closing frame
            sWebSocket.setMissingCloseFrameAllowed(true);
            // Set user agent
            sWebSocket.addHeader("User-Agent", App.sUserAgent);

            // Listener for socket connection and message events
            WebSocketAdapter adapter = new WebSocketAdapter() {
                // Nothing happens on the transport connect; the session counts as connected only
                // after the server's ready message is handled in processTextMessage.
                public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) {}
                public void onConnectError(WebSocket webSocket, WebSocketException exception) {
                    setDisconnected();
                    mBroadcastMan.sendBroadcast(new Intent("com.telvilix.SOCKET_DISCONNECTED"));
                    Intent refreshIntent = new Intent(mContext, RefreshTokenIntentService.class);
                    RefreshTokenIntentService.enqueueWork(mContext, refreshIntent);
                }

                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    setDisconnected(); // just to be safe
                    // Alert any listeners that socket is disconnected
                    mBroadcastMan.sendBroadcast(new Intent("com.telvilix.SOCKET_DISCONNECTED"));
                    // A token refresh is queued only when the server closed the socket; a close
                    // from this side, such as through disconnectSocket, only broadcasts.
                    if (closedByServer) {
                        Intent refreshIntent = new Intent(mContext, RefreshTokenIntentService.class);
                        RefreshTokenIntentService.enqueueWork(mContext, refreshIntent);
                    }
                }

                public void onTextMessage(WebSocket webSocket, final String message) throws Exception {
                    // Create new thread to process the message and return immediately from
                    // here so the message queue doesn't lock up
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            processTextMessage(message);
                        }
                    };
                    // Every message gets its own daemon thread, so messages can be handled
                    // concurrently and in any order, and the sleeps in the paced requests never
                    // hold up the socket's reading thread.
                    thread.setDaemon(true);
                    thread.start();
                }

            };
            sWebSocket.addListener(adapter);
        }
        catch (IOException e) {
            // Any failure while building the factory or the socket is only printed; the listener
            // is then not added and sWebSocket keeps the value it had before.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    public void connectAsync() {
        if (App.sDemoMode) { return; }
        if (sWebSocket != null) {
            // The flag is set before the asynchronous connect so that processTextMessage treats
            // the first channel message as the connect reply.
            setConnecting();
            sWebSocket.connectAsynchronously();
        }
    }

    public void disconnectSocket() {
        if (App.sDemoMode) { return; }
        // Free up the consumer tags
        for (String consumerTag : mDeviceConsumerTags.values()) {
            // Do directly to guarantee sequence of closing websocket
            Api.requestUnsubscribeFromDevice("device.helix", consumerTag);
            // Each unsubscribe is followed by a 250 ms pause, so this call blocks its thread for
            // about 250 ms per stored tag: two panels with their status tags hold four tags and
            // take about one second.
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }
        mDeviceConsumerTags.clear();

        for (String consumerTag : mStatusConsumerTags.values()) {
            // Do directly to guarantee sequence of closing websocket
            Api.requestUnsubscribeFromDevice("device.status", consumerTag);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        }
        mStatusConsumerTags.clear();

        // Flags are cleared before the socket closes, so isConnected and send stop using it at
        // once; onDisconnected then broadcasts the disconnect.
        setDisconnected();
        if (sWebSocket != null) { sWebSocket.disconnect(); }
    }

    private void getCurrentGarageDoorData(String deviceId, int zwaveDeviceId) {
        Api.requestHelixZwaveDeviceName(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveGarageDoorState(deviceId, zwaveDeviceId);
    }

    private void getCurrentHelixData(String deviceId) {
        // Panel status is requested on every device.helix subscription reply, before the
        // five-minute check.
        Api.requestHelixPanelStatus(deviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);

        long now = System.currentTimeMillis();
        // A panel gets a full sync when it has no recorded time or its last one is more than
        // 300000 ms old: last at 1,000,000 and now at 1,200,000 gives 200,000 and skips it, while
        // now at 1,400,000 gives 400,000 and runs it.
        Long lastSync = sLastConnectTimes.get(deviceId);
        // Don't sync stuff if we already synced this panel in the last 5 minutes
        if (lastSync == null || now - lastSync > 300000L) {

            // Each highest_index column on the panel's row is set to -1 before the index request
            // goes out; this update goes through CONTENT_URI_NO_NOTICE, while the zwave_installed
            // update below uses CONTENT_URI.
            ContentValues updateValues = new ContentValues();
            updateValues.put("highest_index_fob", -1);
            updateValues.put("highest_index_pinpad", -1);
            updateValues.put("highest_index_mob_dev", -1);
            updateValues.put("highest_index_user", -1);
            updateValues.put("highest_index_zone", -1);
            String where = "device_id_fkey = ?";
            String[] whereArgs = { deviceId };
            mResolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, updateValues, where, whereArgs);

            // These four requests go out in a fixed order, each followed by a 250 ms pause.
            Api.requestHelixPanelIndices(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            Api.requestHelixFirmwareVersion(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            Api.requestHelixTimezoneOffset(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            Api.requestHelixLocation(deviceId);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);

            updateValues = new ContentValues();
            updateValues.put("zwave_installed", false);
            // Clears zwave_installed on deviceId's row before the board check is requested.
            mResolver.update(HelixesTable.CONTENT_URI, updateValues, where, whereArgs);

            Api.requestHelixZwaveIsBoardInstalled(deviceId);
        }
        // The time is stored even when the sync was skipped, so repeated subscriptions within five
        // minutes keep pushing the next full sync back.
        sLastConnectTimes.put(deviceId, now);

        // Z-Wave polling runs only when the show_ha resource flag is true, and then on every
        // subscription, not only on a full sync.
        if (mContext.getResources().getBoolean(R.bool.show_ha)) {
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            getCurrentHelixZwaveData(deviceId);
        }
    }

    private void getCurrentHelixZwaveData(String deviceId) {
        // Per-device state is requested first, for the rows already stored, and then the panel's
        // node list.
        getCurrentZwaveDeviceData(deviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveNodes(deviceId);
    }

    /**
     * Switches whose type text contains multi get a multilevel state request; all others get a
     * binary one.
     */
    private void getCurrentLightData(String deviceId, int zwaveDeviceId, boolean multiLevel) {
        Api.requestHelixZwaveDeviceName(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        if (multiLevel) { Api.requestHelixZwaveSwitchMultiLevelState(deviceId, zwaveDeviceId); }
        else { Api.requestHelixZwaveSwitchBinaryState(deviceId, zwaveDeviceId); }
    }

    private void getCurrentLockData(String deviceId, int zwaveDeviceId) {
        Api.requestHelixZwaveDeviceName(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveDoorLockState(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveBatteryLevel(deviceId, zwaveDeviceId);
    }

    /**
     * Six requests follow the name, each after a 250 ms pause, so one thermostat holds this thread
     * for about 1.5 seconds.
     */
    private void getCurrentThermostatData(String deviceId, int zwaveDeviceId) {
        Api.requestHelixZwaveDeviceName(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveThermostatCurrentAirTemp(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveThermostatMode(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveThermostatOperatingState(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveThermostatFanMode(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveThermostatFanState(deviceId, zwaveDeviceId);
        SystemClock.sleep(COMMAND_SPACING_INTERVAL);
        Api.requestHelixZwaveBatteryLevel(deviceId, zwaveDeviceId);
    }

    private void getCurrentZwaveDeviceData(String deviceId) {
        String deviceType;
        String genericType;
        int zwaveDeviceId;
        // Walks every stored Z-Wave device row of this panel and chooses requests from its type
        // text.
        Cursor cursor = mResolver.query(ZWaveDevicesTable.CONTENT_URI, null, "device_id_fkey = ?", new String[]{ deviceId }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    deviceType = cursor.getString(cursor.getColumnIndex("specific_type"));
                    genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
                    zwaveDeviceId = cursor.getInt(cursor.getColumnIndex("_id"));

                    if (!TextUtils.isEmpty(deviceType) || !TextUtils.isEmpty(genericType)) {
                        // Fall back to the generic type when no specific type is set
                        deviceType = TextUtils.isEmpty(deviceType) ? (!TextUtils.isEmpty(genericType) ? genericType : null) : deviceType;
                        if (!TextUtils.isEmpty(deviceType)) {
                            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                            // The specific type wins when set and the generic one is used
                            // otherwise, so a row with an empty specific type and generic type
                            // Switch Multilevel becomes switch multilevel here and gets a
                            // multilevel light request.
                            deviceType = deviceType.toLowerCase();

                            // The checks run in this order and the first match wins, so a type
                            // containing both barrier and switch is treated as a garage door; a
                            // type that matches none gets no requests but still costs the pause
                            // above.
                            if (deviceType.contains("barrier")) {
                                getCurrentGarageDoorData(deviceId, zwaveDeviceId);
                            }
                            else if (deviceType.contains("switch")) {
                                getCurrentLightData(deviceId, zwaveDeviceId, deviceType.contains("multi"));
                            }
                            else if (deviceType.contains("lock")) {
                                getCurrentLockData(deviceId, zwaveDeviceId);
                            }
                            else if (deviceType.contains("thermostat")) {
                                getCurrentThermostatData(deviceId, zwaveDeviceId);
                            }
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            // The cursor is closed after the loop, including when the query returned no rows.
            cursor.close();
        }
    }

    private boolean isConnectSuccessResponse(JSONObject json) {
        // CHECK TO SEE IF WE HAVE A SUCCESSFUL CONNECT RESPONSE (by checking the 'channel' value)
        if (json.optString("channel", "").equals("*")) {
            // Extract the key sessionId to make sure we have a sessionId
            if (json.has("sessionId")) {
                // Check that the server reports the session as ready
                if (json.optString("message", "not ready").equalsIgnoreCase("ready")) {
                    // Alert any listeners that socket is connected
                    mBroadcastMan.sendBroadcast(new Intent("com.telvilix.SOCKET_CONNECTED"));
                    // Subscriptions run on their own thread, and setConnected runs only after this
                    // returns; their requests still go out because isConnected counts the
                    // connecting state.
                    subscribeToChannels();
                    return true;
                }
            }
        }
        // Any failed check, whether a wrong channel, a missing sessionId or a message other than
        // ready, broadcasts a disconnect; the caller then clears the flags and queues a token
        // refresh.
        mBroadcastMan.sendBroadcast(new Intent("com.telvilix.SOCKET_DISCONNECTED"));
        return false;
    }

    /**
     * True only from connectAsync until a ready reply or a disconnect clears the flags.
     */
    private boolean isConnecting() { return sIsConnecting && !sIsConnected; }

    private void processEvent(JSONObject json) {
        String channel = json.optString("channel");
        JSONObject eventData = json.optJSONObject("event");
        // Messages without a channel or an event object are dropped, and channels other than these
        // four are ignored.
        if (!TextUtils.isEmpty(channel) && (eventData != null)) {
            if (channel.equals("device.helix")) { HelixPanel.processEvent(mContext, eventData); }
            else if (channel.equals("device.keypad")) { KeyPad.processEvent(mContext, eventData); }
            else if (channel.equals("device.status")) { Status.processEvent(mContext, eventData); }
            else if (channel.equals("internal.auth")) { Auth.processEvent(mContext, eventData); }
        }
    }

    private void processSubscription(JSONObject json) {
        String channel = json.optString("channel");
        JSONObject subData = json.optJSONObject("subscribe");
        // A reply needs both deviceId and consumerTag; keypad and panel tags are both kept in
        // mDeviceConsumerTags keyed by deviceId, and only device.helix replies start the data
        // sync.
        if (!TextUtils.isEmpty(channel) && (subData != null) && subData.has("deviceId") && subData.has("consumerTag")) {
            String deviceId = subData.optString("deviceId");
            String consumerTag = subData.optString("consumerTag");
            if (channel.equals("device.helix")) {
                mDeviceConsumerTags.put(deviceId, consumerTag);
                // This runs on the message's own thread, so the paced requests and the Z-Wave
                // polling block only that thread.
                getCurrentHelixData(deviceId);
            }
            else if (channel.equals("device.keypad")) {
                mDeviceConsumerTags.put(deviceId, consumerTag);
            }
            else if (channel.equals("device.status")) {
                mStatusConsumerTags.put(deviceId, consumerTag);
            }
        }
    }

    private void processTextMessage(String message) {
        // Verify message isn't empty for some reason
        if (TextUtils.isEmpty(message)) { return; }

        try {
            JSONObject json = new JSONObject(message);
            // Verify we have a message with valid data
            if (json.has("channel")) {
                // While connecting, any message with a channel is taken as the connect reply, even
                // a subscribe or event message; after that, subscribe is checked before event.
                if (isConnecting()) {
                    if (isConnectSuccessResponse(json)) { setConnected(); }
                    else {
                        // A failed connect reply clears the flags and queues a token refresh but
                        // leaves the socket itself open.
                        setDisconnected(); // just to be safe
                        Intent refreshIntent = new Intent(mContext, RefreshTokenIntentService.class);
                        RefreshTokenIntentService.enqueueWork(mContext, refreshIntent);
                    }
                }
                else if (json.has("subscribe")) { processSubscription(json); }
                else if (json.has("event")) { processEvent(json); }
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The two flags are always written together by these three setters, giving the states
     * disconnected, connecting and connected.
     */
    private void setConnected() {
        sIsConnecting = false;
        sIsConnected = true;
    }

    private void setConnecting() {
        sIsConnecting = true;
        sIsConnected = false;
    }

    private void setDisconnected() {
        sIsConnecting = false;
        sIsConnected = false;
    }

    private void subscribeToChannels() {
        Thread thread = new Thread() {
            public void run() {
                // The query matches the devices of App.sUsername that are not suspended; each one
                // whose auto_cfg maps to a panel type is subscribed on that type's channel and on
                // device.status.
                Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI, null,
                        "B.user_fkey = ? AND A.suspended = 0",
                        new String[]{ App.sUsername }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String deviceId;
                        SecurityPanelType panelType;
                        do {
                            deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                            panelType = SecurityPanelType.getTypeFromAutoCfg(cursor.getInt(cursor.getColumnIndex("auto_cfg")));
                            if (panelType != null) {
                                // The two subscribe requests for a device go out back to back,
                                // without the 250 ms pause used elsewhere.
                                Api.requestSubscribeToChannel(panelType.getChannelName(), deviceId);
                                Api.requestSubscribeToChannel("device.status", deviceId);
                            }
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        };
        // Running on a new thread keeps the content query off the message thread that is handling
        // the ready reply.
        thread.start();
    }

}
