// Stand-in for the cloud server: its entry points. It starts, once per JVM, the REST server (TLS on
// port 443 of the address that api.vendor.example resolves to, for api.vendor.example,
// api.panelcloud.example and portal.vendor.example) and the WebSocket server (TLS on port 443 of
// api.securepanel.example's address), both with the key in target/standin/cloud.p12, and lets
// tests read its state and push events as a panel would. The addresses come from the hosts file
// that -Djdk.net.hosts.file names (stubs/server/hosts: 127.0.0.1 and 127.0.0.2).
package com.telvilix.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.json.JSONObject;

public final class CloudServer {

    private static final String KEY_STORE = "target/standin/cloud.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static final State STATE = new State();
    private static HttpsServer rest;
    private static SocketServer socket;

    private CloudServer() {
    }

    /** Starts both servers, the first time only. */
    public static synchronized void start() {
        if (rest != null) {
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            SocketServer webSocket = new SocketServer(new InetSocketAddress(InetAddress.getByName("api.securepanel.example"), 443), STATE);
            webSocket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
            webSocket.startAndWait();

            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.vendor.example"), 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", new RestServer(STATE));
            https.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "cloud-stand-in-rest");
                thread.setDaemon(true);
                return thread;
            }));
            https.start();
            socket = webSocket;
            rest = https;
        } catch (Exception e) {
            throw new IllegalStateException("The cloud server stand-in could not start (is " + KEY_STORE
                    + " there, made by build/standin-cert.sh, and is port 443 free on the addresses of the hosts file?)", e);
        }
    }

    public static State state() {
        return STATE;
    }

    /** Puts the state back to the initial fixture and closes the open sockets. */
    public static void reset() {
        STATE.reset();
        if (socket != null) {
            socket.closeAll();
        }
    }

    /**
     * Sends {"channel": channel, "event": event} to every socket subscribed to channel and device,
     * as the panel or the cloud would; event gets "deviceId" when it has none.
     */
    public static void sendEvent(String channel, String deviceId, JSONObject event) {
        if (socket != null) {
            socket.publish(channel, deviceId, event);
        }
    }

    /**
     * Sends message to every open socket: as it is when it has a "channel", else as the event of
     * an internal.auth message (e.g. {"name": "accessTokenExpired"}).
     */
    public static void sendToAll(JSONObject message) {
        if (socket != null) {
            socket.sendToAll(message);
        }
    }
}
