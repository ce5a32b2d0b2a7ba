// Stand-in for the cloud server: the secure WebSocket (wss://api.securepanel.example/ws/v1). It
// checks the access token on connect, says ready, keeps each connection's subscriptions, runs the
// commands of channels device.helix, device.keypad and internal.auth, and sends panel events only
// to the connections subscribed to that channel and device.
package com.telvilix.standin;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each accepted connection carries a Session attachment holding its user id and its consumer tags.
 * onMessage handles subscribe, unsubscribe and command frames while holding the lock on the shared
 * State, and command turns helix and keypad replies into events that publish sends to open
 * connections subscribed to that channel and device. startAndWait blocks on a latch that onStart
 * releases. onError also releases it, keeping the error, when that error has no connection and
 * startup is still pending, so a failed listen is rethrown to the caller rather than only logged.
 */
final class SocketServer extends WebSocketServer {

    /** One connection: its user and its subscriptions, consumerTag to {channel, deviceId}. */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final Map<String, String[]> subscriptions = new ConcurrentHashMap<>();

        Session(String userId) {
            this.userId = userId;
        }

        boolean subscribed(String channel, String deviceId) {
            for (String[] subscription : subscriptions.values()) {
                if (subscription[0].equals(channel) && subscription[1].equals(deviceId)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final State state;
    private final AtomicInteger lastTag = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SocketServer(InetSocketAddress address, State state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts listening and waits until it does; throws what kept it from listening. */
    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The WebSocket server did not start");
        }
        if (startError != null) {
            throw startError;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int at = resource.indexOf('?');
        String path = at < 0 ? resource : resource.substring(0, at);
        String token = null;
        if (at >= 0) {
            for (String pair : resource.substring(at + 1).split("&")) {
                if (pair.startsWith("access_token=")) {
                    token = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
                }
            }
        }
        State.User user = path.equals("/ws/v1") ? state.userForToken(token) : null;
        if (user == null) {
            connection.close(CloseFrame.POLICY_VALIDATION, "Invalid access token");
            return;
        }
        Session session = new Session(user.id);
        connection.setAttachment(session);
        connection.send(Json.obj("channel", "*", "sessionId", session.id, "message", "ready").toString());
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        Session session = connection.getAttachment();
        JSONObject message = Json.parse(text.trim());
        if (session == null || message == null) {
            return;
        }
        String channel = message.optString("channel");
        synchronized (state) {
            if (message.has("subscribe")) {
                subscribe(connection, session, channel, message.optJSONObject("subscribe"));
            } else if (message.has("unsubscribe")) {
                JSONObject request = message.optJSONObject("unsubscribe");
                String tag = Json.str(request, "consumerTag");
                // by tag alone: the app unsubscribes its key pad tags on channel device.helix too
                boolean removed = tag != null && session.subscriptions.remove(tag) != null;
                connection.send(Json.obj("channel", channel, "unsubscribe", removed ? Json.obj("consumerTag", tag)
                        : Json.obj("consumerTag", tag, "error", "unknown consumerTag")).toString());
            } else if (message.has("command")) {
                command(connection, session, channel, message.optJSONObject("command"));
            }
        }
    }

    private void subscribe(WebSocket connection, Session session, String channel, JSONObject request) {
        String deviceId = Json.str(request, "deviceId");
        State.User user = state.users.get(session.userId);
        State.Device device = deviceId == null ? null : state.devices.get(deviceId);
        int type = device == null ? -1 : device.autoCfg & 0xFF;
        boolean fits = channel.equals("device.status") || (channel.equals("device.helix") && type == 0xE)
                || (channel.equals("device.keypad") && type >= 0 && type < 0xE && type != 0xA);
        if (user == null || device == null || !state.canUse(user, device) || !fits) {
            connection.send(Json.obj("channel", channel, "subscribe", Json.obj("deviceId", deviceId,
                    "error", device == null ? "unknown device" : "not allowed")).toString());
            return;
        }
        String tag = "ctag-" + lastTag.incrementAndGet() + "-" + session.id.substring(0, 8);
        session.subscriptions.put(tag, new String[]{channel, deviceId});
        connection.send(Json.obj("channel", channel, "subscribe", Json.obj("deviceId", deviceId, "consumerTag", tag))
                .toString());
        if (channel.equals("device.status")) {
            connection.send(frame(channel, Json.obj("deviceId", deviceId, "status", Json.obj("online", device.online))));
        } else if (channel.equals("device.keypad") && state.keypads.containsKey(deviceId)) {
            connection.send(frame(channel, state.keypads.get(deviceId).display(null)));
        }
    }

    private void command(WebSocket connection, Session session, String channel, JSONObject command) {
        if (command == null) {
            return;
        }
        String deviceId = Json.str(command, "deviceId");
        String cmd = command.optString("cmd");
        Object payload = command.opt("payload");
        state.commands.add(Json.obj("channel", channel, "userId", session.userId, "deviceId", deviceId, "cmd", cmd,
                "payload", payload));
        if (channel.equals("internal.auth")) {
            if (cmd.equals("refreshAccessToken")) {
                State.User user = state.userForToken(Json.str(command.optJSONObject("payload"), "accessToken"));
                boolean valid = user != null && user.id.equals(session.userId);
                connection.send(frame(channel, Json.obj("name", valid ? "accessTokenRefreshed" : "accessTokenRejected")));
            }
            return;
        }
        State.User user = state.users.get(session.userId);
        State.Device device = deviceId == null ? null : state.devices.get(deviceId);
        if (user == null || device == null || !state.canUse(user, device)) {
            return;
        }
        JSONArray events = new JSONArray();
        HelixPanelState helix = state.helixes.get(deviceId);
        JSONArray items = command.optJSONArray("payload");
        if (channel.equals("device.helix") && helix != null && items != null) {
            JSONArray entries = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String name = item.optString("name");
                if (cmd.equals("getMfd")) {
                    JSONObject entry = helix.get(name, item.optInt("from", -1), item.optInt("to", -1));
                    if (entry == null) {
                        events.put(helix.nak("Unknown name: " + name));
                    } else {
                        entries.put(entry);
                    }
                } else if (cmd.equals("setMfd")) {
                    add(events, helix.set(name, item.optInt("index", -1), item.optJSONObject("value")));
                } else if (cmd.equals("sendLocalZwave")) {
                    add(events, helix.zwave(item.optString("cmd"), item.has("nodeId") ? item.optInt("nodeId") : null,
                            item.optJSONObject("data")));
                }
            }
            if (entries.length() > 0) {
                events.put(helix.event("sendMfd", entries));
            }
        } else if (channel.equals("device.keypad") && cmd.equals("keyPress") && state.keypads.containsKey(deviceId)) {
            JSONObject key = command.optJSONObject("payload");
            add(events, state.keypads.get(deviceId).keyPress(key == null ? "" : key.optString("key")));
        }
        for (int i = 0; i < events.length(); i++) {
            publish(channel, deviceId, events.optJSONObject(i));
        }
    }

    /** Sends {"channel", "event"} to every connection subscribed to the channel and device. */
    void publish(String channel, String deviceId, JSONObject event) {
        if (event != null && !event.has("deviceId")) {
            Json.put(event, "deviceId", deviceId);
        }
        String frame = frame(channel, event);
        for (WebSocket connection : getConnections()) {
            Session session = connection.getAttachment();
            if (session != null && connection.isOpen() && session.subscribed(channel, deviceId)) {
                connection.send(frame);
            }
        }
    }

    /** Sends message to every connection; one without a channel is sent as an internal.auth event. */
    void sendToAll(JSONObject message) {
        String frame = message.has("channel") ? message.toString() : frame("internal.auth", message);
        for (WebSocket connection : getConnections()) {
            if (connection.getAttachment() != null && connection.isOpen()) {
                connection.send(frame);
            }
        }
    }

    void closeAll() {
        for (WebSocket connection : getConnections()) {
            connection.close(CloseFrame.GOING_AWAY, "Server reset");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        if (connection == null && started.getCount() > 0) {
            startError = error;
            started.countDown();
        } else {
            System.err.println("Cloud server stand-in, WebSocket: " + error);
        }
    }

    private static String frame(String channel, JSONObject event) {
        return Json.obj("channel", channel, "event", event).toString();
    }

    private static void add(JSONArray to, JSONArray events) {
        for (int i = 0; i < events.length(); i++) {
            to.put(events.opt(i));
        }
    }
}
