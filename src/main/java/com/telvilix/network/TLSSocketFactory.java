/*
 * Wraps the platform's default TLS socket factory so that each socket it hands out has TLS 1.2 and
 * 1.3 added to its enabled protocols wherever the device supports them. Every createSocket
 * overload delegates to that factory and passes the result through enableTLS, while the cipher
 * suite queries pass straight through unchanged.
 */
package com.telvilix.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with TLS 1.2 and 1.3 switched on for every socket, since older
 * devices support them without enabling them by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Only these names are added; whatever the platform already enables is kept as it is.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // init with three nulls uses the platform's default key managers, trust managers and
        // random source, so certificate checks stay those of the default factory.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        mDelegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected; the protocols set now take effect at its later
        // handshake.
        return enableTLS(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps a socket that is already connected, for example through a proxy.
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS(Socket socket) {
        // A delegate socket that isn't an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Starts from the current enabled list so nothing is dropped, and appends only wanted
            // protocols that the socket supports, since setEnabledProtocols rejects unsupported
            // names. Example: with TLSv1 enabled and TLSv1, TLSv1.1 and TLSv1.2 supported, the
            // result is TLSv1 and TLSv1.2.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (PROTOCOLS.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
