/*
 * Parses JSON responses from the REST API and writes them into local content tables. The address
 * and phone handlers copy the non-blank fields of one data object into the users row matching
 * api_id. The association and panel-user handlers read paged lists. Each one follows a links.next
 * path through Api.handleNextLink and recurses with that response before writing its own page, so
 * the last page is stored first. A response that fails to parse is printed, and nothing more is
 * written for it.
 */
package com.telvilix.network.api.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.api.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rest {

    private static String TAG = "Rest";

    public static void handleAddress(ContentResolver resolver, String api_id, String respStr) {

        // An empty or null response returns before any write and leaves the stored address as it
        // is.
        if (TextUtils.isEmpty(respStr)) {
            return;
        }

        try {

            JSONObject resp = new JSONObject(respStr);
            // getJSONObject throws JSONException when data or attributes is missing, which jumps
            // to the catch with no update.
            JSONObject data = resp.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");

            ContentValues addressValues = new ContentValues();

            String stNumber = attributes.optString("stNumber");
            // A JSON null can come back from optString as the text "null". Both that text and
            // blanks are skipped, so the stored column is kept.
            if (!TextUtils.isEmpty(stNumber) && !stNumber.equals("null")) {
                addressValues.put("street_number", stNumber);
            }

            String address1 = attributes.optString("address1");
            if (!TextUtils.isEmpty(address1) && !address1.equals("null")) {
                addressValues.put("addr_line_1", address1);
            }

            String address2 = attributes.optString("address2");
            if (!TextUtils.isEmpty(address2) && !address2.equals("null")) {
                addressValues.put("addr_line_2", address2);
            }

            String city = attributes.optString("city");
            if (!TextUtils.isEmpty(city) && !city.equals("null")) {
                addressValues.put("city", city);
            }

            String state = attributes.optString("state");
            if (!TextUtils.isEmpty(state) && !state.equals("null")) {
                addressValues.put("state", state);
            }

            String zipCode = attributes.optString("zipCode");
            if (!TextUtils.isEmpty(zipCode) && !zipCode.equals("null")) {
                addressValues.put("zip_code", zipCode);
            }

            // Only the users row whose api_id matches is changed. Columns not in addressValues
            // keep their values.
            resolver.update(UsersTable.CONTENT_URI, addressValues, "api_id = ?", new String[] {api_id});
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores device-user associations from one page. A links.next path is fetched and handled by
     * calling this method again before this page is written, so all pages are in when it returns.
     */
    public static void handleAssociations(final ContentResolver resolver, final String access_token, String respStr) {

        if (TextUtils.isEmpty(respStr)) {
            return;
        }

        try {

            JSONObject resp = new JSONObject(respStr);

            // Check for "next"
            JSONObject links = resp.optJSONObject("links");
            if (links != null) {
                String next = links.optString("next");
                if (!TextUtils.isEmpty(next)) {
                    // next is a path, joined to the fixed API host.
                    final String url = "https://api.panelcloud.example" + next;
                    // The fetched response is passed straight in. An empty result stops the
                    // recursion at the isEmpty check.
                    handleAssociations(resolver, access_token, Api.handleNextLink(access_token, url));
                }
            }

            JSONArray data = resp.optJSONArray("data");
            if (data != null) {
                for (int k = 0; k < data.length(); k++) {
                    JSONObject data0 = data.optJSONObject(k);
                    if (data0 != null) {
                        JSONObject attributes = data0.optJSONObject("attributes");
                        if (attributes != null) {

                            // The association's own id becomes the row's _id. The row links the
                            // device and the user by their ids.
                            String api_id = data0.optString("id");
                            String device_id = attributes.optString("deviceId");
                            String user_id = attributes.optString("userId");

                            ContentValues values = new ContentValues();

                            // Any exception from one insert is swallowed, so the other rows on the
                            // page are still stored.
                            try {
                                values.put("_id", api_id);
                                values.put("device_id_fkey", device_id);
                                values.put("user_id_fkey", user_id);
                                resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                            }
                            catch (Exception e) {}
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * firstPage marks the first page. Only then are this panel's existing rows deleted, and
     * follow-up pages pass false so they add to the fresh set instead of wiping it.
     */
    public static void handleHelixUsers(final ContentResolver resolver, final String access_token, final String helix_id, String respStr, boolean firstPage) {

        if (TextUtils.isEmpty(respStr)) {
            return;
        }

        if (firstPage) {
            // This runs before parsing, so a first page that fails to parse still leaves the panel
            // with no rows.
            resolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[] {helix_id});
        }

        try {

            JSONObject resp = new JSONObject(respStr);

            // Check for "next"
            JSONObject links = resp.optJSONObject("links");
            if (links != null) {
                String next = links.optString("next");
                // The next page is fetched and handled before this page is written.
                if (!TextUtils.isEmpty(next)) {
                    final String url = "https://api.panelcloud.example" + next;
                    handleHelixUsers(resolver, access_token, helix_id, Api.handleNextLink(access_token, url), false);
                }
            }

            JSONArray data = resp.optJSONArray("data");
            // Empty data writes nothing. With firstPage the delete above has already run, so the
            // panel is left with no users.
            if (data != null && data.length() != 0) {

                for (int k = 0; k < data.length(); k++) {

                    JSONObject data0 = data.optJSONObject(k);

                    // The panel-user id from the API serves as the HelixUsers _id for the
                    // update-or-insert below.
                    String user_id = data0.optString("id");
                    ContentValues values = new ContentValues();

                    JSONObject attributes = data0.optJSONObject("attributes");

                    String api_user_id = attributes.optString("userId");
                    values.put("api_user_id", api_user_id);

                    // Fob numbers from the API are 1-based
                    values.put("fob_id_fkey", (attributes.optInt("fobNumber")) - 1);
                    // By the line above, fobNumber 3 is stored as 2. A missing fobNumber reads as
                    // 0 and is stored as -1. Each allow or auth flag that is absent is stored as
                    // false.
                    values.put("can_arm_level_1", attributes.optBoolean("allowDisarm"));
                    values.put("can_arm_level_2", attributes.optBoolean("allowStay"));
                    values.put("can_arm_level_3", attributes.optBoolean("allowNight"));
                    values.put("can_arm_level_4", attributes.optBoolean("allowAway"));
                    values.put("can_arm_level_5", attributes.optBoolean("allowAllOff"));
                    values.put("can_arm_level_6", attributes.optBoolean("allowLevel6"));
                    values.put("can_arm_level_7", attributes.optBoolean("allowLevel7"));
                    values.put("can_arm_level_8", attributes.optBoolean("allowLevel8"));
                    values.put("can_bypass_zones", attributes.optBoolean("authBypassZones"));
                    values.put("can_edit_user_creds", attributes.optBoolean("authEditUserCredentials"));
                    values.put("is_dealer", attributes.optBoolean("authDealer"));
                    values.put("is_installer", attributes.optBoolean("authInstaller"));
                    values.put("is_master", attributes.optBoolean("authMaster"));
                    values.put("is_system", attributes.optBoolean("authSystemTest"));
                    values.put("user_number", attributes.optInt("number"));
                    values.put("device_id_fkey", helix_id);

                    // This updates by _id and inserts only when no row matched, so a user seen
                    // again is overwritten rather than added twice.
                    int updated = resolver.update(HelixUsersTable.CONTENT_URI, values, "_id = ?", new String[] {user_id});
                    if (updated == 0) {
                        // _id is added only for the insert, so the update never rewrites the key.
                        values.put("_id", user_id);
                        try {
                            resolver.insert(HelixUsersTable.CONTENT_URI, values);
                        }
                        catch (Exception e) {}
                    }


                    // Looks up the local users row whose api_id is this user's userId. With no
                    // match, no names are copied.
                    Cursor u = resolver.query(UsersTable.CONTENT_URI, new String[]{"user", "first_name", "last_name"}, "api_id = ?", new String[]{api_user_id}, null);
                    if (u != null) {

                        if (u.moveToFirst()) {

                            String username = u.getString(u.getColumnIndex("user"));
                            String first_name = u.getString(u.getColumnIndex("first_name"));
                            String last_name = u.getString(u.getColumnIndex("last_name"));

                            // values is reused, and clearing it makes the second update set only
                            // the three name columns.
                            values.clear();
                            values.put("username", username);
                            values.put("first_name", first_name);
                            values.put("last_name", last_name);

                            // The match is on api_user_id alone, so every panel-user row for that
                            // account, on any panel, gets these names.
                            resolver.update(HelixUsersTable.CONTENT_URI, values, "api_user_id = ?", new String[] {api_user_id});
                        }

                        u.close();
                    }
                }
            }

        }
        catch (JSONException e) {

            e.printStackTrace();
        }
    }


    /**
     * Follows the same pattern as handleAddress for the three contact phone fields. Blank or
     * "null" values are left out, and only the users row matching api_id is updated.
     */
    public static void handlePhones(ContentResolver resolver, String api_id, String respStr) {

        if (TextUtils.isEmpty(respStr)) {
            return;
        }

        try {

            JSONObject resp = new JSONObject(respStr);
            JSONObject data = resp.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");

            ContentValues phoneValues = new ContentValues();

            String primePhone = attributes.optString("phonePriContact");
            if (!TextUtils.isEmpty(primePhone) && !primePhone.equals("null")) {
                phoneValues.put("prime_phone", primePhone);
            }

            String secondPhone = attributes.optString("phoneSecContact");
            if (!TextUtils.isEmpty(secondPhone) && !secondPhone.equals("null")) {
                phoneValues.put("second_phone", secondPhone);
            }

            String cellPhone = attributes.optString("cellText");
            if (!TextUtils.isEmpty(cellPhone) && !cellPhone.equals("null")) {
                phoneValues.put("cell_phone", cellPhone);
            }

            resolver.update(UsersTable.CONTENT_URI, phoneValues, "api_id = ?", new String[] {api_id});
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
