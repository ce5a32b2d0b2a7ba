/*
 * Builds HTTPS requests for each HTTP verb through one shared instance. Each public method opens a
 * connection for the target URL, sets the verb and hands it to sendRequest, which applies headers,
 * the shared TLS socket factory, redirects, the user agent and the content type, writes any body
 * and connects. The connection comes back already connected, and reading the response and
 * disconnecting are left to the caller. PATCH travels as a POST with an override header, and GET
 * can append a query string built from QueryStringParams.
 */
package com.telvilix.network;

import com.telvilix.App;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class SharedHttpClient {
    private static final String TAG = "SharedHttpClient";

    // Only 1 instance of this class is allowed to run
    private static volatile SharedHttpClient sInstance;

    // Socket factory applied to every connection
    private TLSSocketFactory mSocketFactory;

    //**********************************************************************************************
    //*  Static Methods
    //**********************************************************************************************
    public static SharedHttpClient getInstance() {
        // The lock covers both the null check and the creation, so concurrent first callers all
        // receive the same instance.
        synchronized (SharedHttpClient.class) {
            if (sInstance == null) { sInstance = new SharedHttpClient(); }
            return sInstance;
        }
    }

    //**********************************************************************************************
    //*  Private Methods
    //**********************************************************************************************
    private SharedHttpClient() {
        // If the TLS factory cannot be created, the exception is only printed and mSocketFactory
        // stays null; sendRequest then leaves the connection's default socket factory in place.
        try {
            // Create an SSL Socket Factory to handle TLS over the connection
            mSocketFactory = new TLSSocketFactory();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    //**********************************************************************************************
    //*  Public Methods
    //**********************************************************************************************

    public HttpsURLConnection delete(String targetPath) throws IOException {
        return delete(targetPath, null);
    }
    public HttpsURLConnection delete(String targetPath, HashMap<String, String> headers) throws IOException {
        HttpsURLConnection urlCon;
        URL url;
        url = new URL(targetPath);
        // The target must be an https URL, because the opened connection is cast to
        // HttpsURLConnection.
        urlCon = (HttpsURLConnection) url.openConnection();
        urlCon.setRequestMethod("DELETE");
        return sendRequest(urlCon, headers, null, null);
    }

    public HttpsURLConnection get(String targetPath) throws IOException {
        return get(targetPath, null, null);
    }
    public HttpsURLConnection get(String targetPath, HashMap<String, String> headers, QueryStringParams queryString) throws IOException {
        HttpsURLConnection urlCon;
        URL url;
        targetPath = getUrlWithQueryString(targetPath, queryString);
        url = new URL(targetPath);
        urlCon = (HttpsURLConnection) url.openConnection();
        // No request method is set here, so the connection uses its default of GET.
        return sendRequest(urlCon, headers, null, null);
    }
    public HttpsURLConnection get(String targetPath, QueryStringParams queryString) throws IOException {
        return get(targetPath, null, queryString);
    }

    /**
     * Appends the encoded parameters with ? when the path has none yet, otherwise with &: /list
     * plus {page=2} gives /list?page=2, and /list?sort=asc gives /list?sort=asc&page=2. A null
     * queryString returns the path unchanged.
     */
    public String getUrlWithQueryString(String targetPath, QueryStringParams queryString) throws UnsupportedEncodingException {
        String param;

        if (queryString != null) {
            param = queryString.getParamString();
            if (targetPath.indexOf("?") == -1) { targetPath += "?" + param; }
            else { targetPath += "&" + param; }
        }

        return targetPath;
    }

    public HttpsURLConnection head(String targetPath, HashMap<String, String> headers) throws IOException {
        HttpsURLConnection urlCon;
        URL url;
        url = new URL(targetPath);
        urlCon = (HttpsURLConnection) url.openConnection();
        urlCon.setRequestMethod("HEAD");
        return sendRequest(urlCon, headers, null, null);
    }

    // Sent as a POST with a method override header
    public HttpsURLConnection patch(String targetPath, HashMap<String, String> headers, byte[] body) throws IOException {
        // The override header is written into the caller's map, so headers must not be null and it
        // still holds the entry after the call.
        headers.put("X-HTTP-Method-Override", "PATCH");
        return post(targetPath, headers, body, null);
    }

    public HttpsURLConnection post(String targetPath) throws IOException {
        return post(targetPath, null, null, null);
    }
    public HttpsURLConnection post(String targetPath, byte[] body) throws IOException {
        return post(targetPath, null, body, null);
    }
    public HttpsURLConnection post(String targetPath, byte[] body, String type) throws IOException {
        return post(targetPath, null, body, type);
    }
    public HttpsURLConnection post(String targetPath, HashMap<String, String> headers, byte[] body, String type) throws IOException {
        HttpsURLConnection urlCon;
        URL url;
        url = new URL(targetPath);
        urlCon = (HttpsURLConnection) url.openConnection();
        // Enabling output lets sendRequest write the body; it writes only a non-empty body, and
        // type becomes the Content-Type header.
        urlCon.setDoOutput(true);
        urlCon.setRequestMethod("POST");
        return sendRequest(urlCon, headers, type, body);
    }

    public HttpsURLConnection put(String targetPath, byte[] body) throws IOException {
        return put(targetPath, null, body, null);
    }
    public HttpsURLConnection put(String targetPath, HashMap<String, String> headers) throws IOException {
        return put(targetPath, headers, null, null);
    }
    public HttpsURLConnection put(String targetPath, HashMap<String, String> headers, byte[] body, String type) throws IOException {
        HttpsURLConnection urlCon;
        URL url;
        url = new URL(targetPath);
        urlCon = (HttpsURLConnection) url.openConnection();
        // put(targetPath, headers) arrives here with a null body, so that request connects with
        // output enabled but writes nothing.
        urlCon.setDoOutput(true);
        urlCon.setRequestMethod("PUT");
        return sendRequest(urlCon, headers, type, body);
    }

    //**********************************************************************************************
    //*  Private Methods
    //**********************************************************************************************
    private HttpsURLConnection sendRequest(HttpsURLConnection urlCon, HashMap<String, String> headers, String type, byte[] body) throws IOException {
        // Caller headers are applied first, so the User-Agent and Content-Type set below replace
        // any values given under those names.
        if (headers != null) {
            for (String key : headers.keySet()) {
                urlCon.setRequestProperty(key, headers.get(key));
            }
        }
        if (mSocketFactory != null) { urlCon.setSSLSocketFactory(mSocketFactory); }
        urlCon.setInstanceFollowRedirects(true);
        urlCon.setRequestProperty("User-Agent", App.sUserAgent);
        if (type != null) { urlCon.setRequestProperty("Content-Type", type); }
        // A body is streamed only on POST and PUT connections, where output is enabled, and only
        // when it has bytes; otherwise the request just connects.
        if ((body != null) && (body.length > 0) && urlCon.getDoOutput()) {
            // Fixed-length mode sends a Content-Length equal to body.length, for example 12 for a
            // 12-byte body, and streams without buffering the whole request.
            urlCon.setFixedLengthStreamingMode(body.length);
            urlCon.connect();
            DataOutputStream os = null;
            try {
                os = new DataOutputStream(urlCon.getOutputStream());
                os.write(body);
                os.flush();
                os.close();
            } catch (IOException e) {
                // On a write failure the stream is closed quietly and the connection dropped
                // before the exception is rethrown, so the caller gets the IOException and no open
                // connection.
                if (os != null) {
                    try { os.close(); } catch (IOException ignored) { }
                }
                urlCon.disconnect();
                throw e;
            }
        } else { urlCon.connect(); }
        return urlCon;
    }

}
