// Stand-in for the cloud server: small org.json helpers (android-all's org.json throws checked
// JSONExceptions, which the stand-in turns into unchecked ones).
package com.telvilix.standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {

    private Json() {
    }

    /**
     * An object from key, value pairs; a null value becomes JSON null.
     */
    static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    static JSONObject put(JSONObject target, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                target.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return target;
    }

    static JSONArray arr(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject copy(JSONObject source) {
        return parse(source.toString());
    }

    /**
     * Null for a missing key and for JSON null.
     */
    static String str(JSONObject source, String key) {
        return source == null || source.isNull(key) ? null : source.optString(key);
    }

    /**
     * The date form the app's event log and users list use: UTC with milliseconds.
     */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String date(long millis) {
        return dateFormat().format(new Date(millis));
    }
}
