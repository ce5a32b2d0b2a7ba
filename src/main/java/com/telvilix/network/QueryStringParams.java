/*
 * Holds query parameters as a string map and renders them as a URL-encoded key=value string joined
 * by &, in the map's iteration order rather than insertion order; getAsByteArray returns the same
 * string as bytes.
 */
package com.telvilix.network;

import java.net.URLEncoder;
import java.util.HashMap;

public class QueryStringParams extends HashMap<String, String> {
    private static final long serialVersionUID = 187803247327231569L;

    //**********************************************************************************************
    //*  Public Methods
    //**********************************************************************************************
    public void add(String key, String value) {
        put(key, value);
    }

    public byte[] getAsByteArray() { return getParamString().getBytes(); }

    public String getParamString() {
        String param;
        StringBuilder sb = new StringBuilder();

        try {
            for (String key : keySet()) {
                if (sb.length() > 0) { sb.append("&"); }
                // Keys and values are encoded as UTF-8 form data, so a space becomes + and a value
                // of a&b becomes a%26b; any failure while encoding makes the whole result null.
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(get(key), "UTF-8"));
            }
            param = sb.toString();
        } catch (Exception e) { param = null; }

        return param;
    }

}
