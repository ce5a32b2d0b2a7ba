// Stand-in for the cloud server: the HTTPS side. One handler serves the REST API (/v1/..., the same
// on api.vendor.example and api.panelcloud.example) and the portal's pages and dealer images
// (portal.vendor.example); every answer is computed from the request and the State.
package com.telvilix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class RestServer implements HttpHandler {

    private static final String API_TYPE = "application/vnd.api+json";

    /** An error answer, thrown from anywhere in a route. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String title) {
            super(title);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final State state;
    private byte[] logo;

    RestServer(State state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) {
                method = override.toUpperCase();
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7).trim() : null;
            synchronized (state) {
                reply = route(method, exchange.getRequestURI().getRawPath(),
                        query(exchange.getRequestURI().getRawQuery()), token, new String(body, StandardCharsets.UTF_8));
            }
        } catch (Fail fail) {
            reply = json(fail.status, Json.obj("errors", Json.arr(Json.obj("status", String.valueOf(fail.status),
                    "title", fail.getMessage()))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, Json.obj("errors", Json.arr(Json.obj("status", "500", "title", String.valueOf(e)))));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> query, String token, String body) {
        // the portal: the EULA and privacy pages and the dealers' images
        if (method.equals("GET") && path.equals("/eula.html")) {
            return html("Terms of Service", "By using this app you agree to these terms of service.",
                    "The service lets you monitor and control your security system, its devices and users.");
        }
        if (method.equals("GET") && path.equals("/privacy.html")) {
            return html("Privacy Policy", "We keep your account details and system events to run the service.",
                    "We share them with your security dealer and with no one else.");
        }
        for (JSONObject branding : state.dealers.values()) {
            if (method.equals("GET") && (path.equals(branding.optString("logoURL"))
                    || path.equals(branding.optString("imageURL")))) {
                return new Reply(200, "image/png", logo());
            }
        }
        if (method.equals("POST") && path.equals("/v1/oauth/token")) {
            return token(body(body));
        }
        if (method.equals("POST") && path.equals("/v1/password-recoveries")) {
            String username = Json.str(body(body), "username");
            if (blank(username)) {
                throw new Fail(400, "username is required");
            }
            state.passwordRecoveries.add(username.trim());
            return new Reply(204, API_TYPE, new byte[0]);
        }
        if (!path.startsWith("/v1/")) {
            throw new Fail(404, "Not found");
        }
        State.User me = state.userForToken(token);
        if (me == null) {
            throw new Fail(401, "Invalid or expired access token");
        }
        // the shape of the path: ids (the 2nd and 4th segments after /v1, but "self") become *
        String[] segments = path.substring(4).split("/");
        String[] ids = new String[2];
        StringBuilder shape = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            if ((i == 1 || i == 3) && !segment.equals("self")) {
                ids[i / 2] = segment;
                segment = "*";
            }
            shape.append(i == 0 ? "" : "/").append(segment);
        }
        switch (method + " " + shape) {
            case "GET users": {
                List<JSONObject> docs = new ArrayList<>();
                for (State.User user : state.users.values()) {
                    if (user == me || (me.uType == 96 && me.id.equals(user.parentId))) {
                        docs.add(userDoc(user));
                    }
                }
                return page(docs, State.USERS_PAGE, query, "/v1/users");
            }
            case "GET users/self":
                return json(200, Json.obj("data", userDoc(me)));
            case "POST users":
                return addUser(me, attributes(body));
            case "PATCH users/*": {
                State.User user = managed(me, ids[0]);
                JSONObject attributes = attributes(body);
                for (String key : new String[]{"nameFirst", "nameLast", "email"}) {
                    if (attributes.has(key) && blank(Json.str(attributes, key))) {
                        throw new Fail(400, key + " must not be blank");
                    }
                }
                if (attributes.has("email") && !attributes.optString("email").contains("@")) {
                    throw new Fail(400, "email is not valid");
                }
                user.nameFirst = attributes.optString("nameFirst", user.nameFirst).trim();
                user.nameLast = attributes.optString("nameLast", user.nameLast).trim();
                user.email = attributes.optString("email", user.email).trim();
                user.eula = attributes.optBoolean("eula", user.eula);
                for (HelixPanelState helix : state.helixes.values()) {
                    HelixPanelState.PanelUser panelUser = helix.userFor(user.id);
                    if (panelUser != null) {
                        panelUser.displayName = user.displayName();
                    }
                }
                return json(200, Json.obj("data", userDoc(user)));
            }
            case "DELETE users/*": {
                State.User user = user(ids[0]);
                if (user == me) {
                    throw new Fail(403, "Users cannot delete themselves");
                }
                if (me.uType != 96 || !me.id.equals(user.parentId)) {
                    throw new Fail(403, "Only the account owner manages its users");
                }
                for (State.Link link : new ArrayList<>(state.links.values())) {
                    if (link.userId.equals(user.id)) {
                        state.unlink(link);
                    }
                }
                state.pushTokens.values().removeIf(pushToken -> pushToken.optString("userId").equals(user.id));
                state.dropTokens(user.id);
                state.users.remove(user.id);
                return new Reply(204, API_TYPE, new byte[0]);
            }
            case "GET users/*/address":
                return json(200, Json.obj("data", detailsDoc("addresses", managed(me, ids[0]), false)));
            case "PATCH users/*/address":
                return updateDetails(managed(me, ids[0]), attributes(body), false);
            case "GET users/*/phones":
                return json(200, Json.obj("data", detailsDoc("phones", managed(me, ids[0]), true)));
            case "PATCH users/*/phones":
                return updateDetails(managed(me, ids[0]), attributes(body), true);
            case "GET dealers/*/branding": {
                JSONObject branding = state.dealers.get(ids[0]);
                if (branding == null) {
                    throw new Fail(404, "No such dealer");
                }
                if (!ids[0].equals(me.dealerId)) {
                    throw new Fail(403, "Not this user's dealer");
                }
                return json(200, Json.obj("data", Json.obj("type", "brandings", "id", ids[0],
                        "attributes", Json.copy(branding))));
            }
            case "GET devices": {
                List<JSONObject> docs = new ArrayList<>();
                for (State.Device device : state.devices.values()) {
                    if (state.canUse(me, device)) {
                        docs.add(deviceDoc(device));
                    }
                }
                return page(docs, State.DEVICES_PAGE, query, "/v1/devices");
            }
            case "PATCH devices/*": {
                State.Device device = usable(me, ids[0]);
                String name = Json.str(attributes(body), "friendlyName");
                if (blank(name)) {
                    throw new Fail(400, "friendlyName must not be blank");
                }
                device.friendlyName = name.trim();
                return json(200, Json.obj("data", deviceDoc(device)));
            }
            case "GET devices/*/device-users": {
                State.Device device = usable(me, ids[0]);
                List<JSONObject> docs = new ArrayList<>();
                for (State.Link link : state.links.values()) {
                    if (link.deviceId.equals(device.id)) {
                        docs.add(linkDoc(link));
                    }
                }
                return page(docs, State.DEVICE_USERS_PAGE, query, path);
            }
            case "GET devices/*/helix-users": {
                HelixPanelState helix = helix(me, ids[0]);
                List<JSONObject> docs = new ArrayList<>();
                for (HelixPanelState.PanelUser user : helix.users.values()) {
                    docs.add(Json.obj("type", "helix-users", "id", user.id, "attributes", user.rest()));
                }
                return page(docs, State.HELIX_USERS_PAGE, query, "/v1/devices/" + ids[0] + "/helix-users");
            }
            case "GET devices/*/helix-users/*/pin": {
                HelixPanelState helix = helix(me, ids[0]);
                HelixPanelState.PanelUser user = helix.userFor(managed(me, ids[1]).id);
                if (user == null) {
                    throw new Fail(404, "The user has no access to this panel");
                }
                JSONObject attributes = new JSONObject();
                if (user.pin != null) {
                    Json.put(attributes, "pin", user.pin);
                }
                return json(200, Json.obj("data", Json.obj("type", "pins", "id", user.id, "attributes", attributes)));
            }
            case "POST devices/*/pin-checks": {
                HelixPanelState helix = helix(me, ids[0]);
                String pin = Json.str(attributes(body), "pin");
                boolean valid = pin != null && pin.matches("\\d{4,10}") && !helix.pinTaken(pin, null);
                return json(200, Json.obj("data", Json.obj("type", "pin-checks",
                        "attributes", Json.obj("pin", pin, "valid", valid))));
            }
            case "GET devices/*/events":
                return events(usable(me, ids[0]), query);
            case "POST device-users": {
                JSONObject attributes = attributes(body);
                if (me.uType != 96) {
                    throw new Fail(403, "Only the account owner grants access");
                }
                State.Device device = state.devices.get(Json.str(attributes, "deviceId"));
                State.User user = state.users.get(Json.str(attributes, "userId"));
                if (device == null || !device.ownerId.equals(me.id)) {
                    throw new Fail(404, "No such device in this account");
                }
                if (user == null || !me.id.equals(user.parentId)) {
                    throw new Fail(404, "No such user in this account");
                }
                if (state.linkFor(device.id, user.id) != null) {
                    throw new Fail(409, "The user already has access");
                }
                return json(201, Json.obj("data", linkDoc(state.link(device.id, user.id))));
            }
            case "DELETE device-users/*": {
                State.Link link = state.links.get(ids[0]);
                if (link == null) {
                    throw new Fail(404, "No such device-user");
                }
                State.Device device = state.devices.get(link.deviceId);
                if (me.uType != 96 || !device.ownerId.equals(me.id)) {
                    throw new Fail(403, "Only the account owner removes access");
                }
                if (link.userId.equals(device.ownerId)) {
                    throw new Fail(403, "The owner always has access");
                }
                state.unlink(link);
                return new Reply(204, API_TYPE, new byte[0]);
            }
            case "PATCH helix-users/*":
                return updateHelixUser(me, ids[0], attributes(body));
            case "POST push-tokens": {
                JSONObject request = body(body);
                String value = Json.str(request, "token");
                if (blank(value)) {
                    throw new Fail(400, "token is required");
                }
                for (JSONObject pushToken : state.pushTokens.values()) {
                    if (pushToken.optString("token").equals(value) && pushToken.optString("userId").equals(me.id)) {
                        return json(200, Json.obj("result", Json.obj("id", pushToken.optString("id"))));
                    }
                }
                String id = state.nextId("pt");
                state.pushTokens.put(id, Json.obj("id", id, "token", value,
                        "platform", Json.str(request, "platform"), "userId", me.id));
                return json(201, Json.obj("result", Json.obj("id", id)));
            }
            case "DELETE push-tokens/*": {
                JSONObject pushToken = state.pushTokens.get(ids[0]);
                if (pushToken == null) {
                    throw new Fail(404, "No such push token");
                }
                if (!pushToken.optString("userId").equals(me.id)) {
                    throw new Fail(403, "Not this user's push token");
                }
                state.pushTokens.remove(ids[0]);
                return new Reply(204, API_TYPE, new byte[0]);
            }
            case "GET timezones": {
                double latitude, longitude;
                try {
                    latitude = Double.parseDouble(query.get("latitude"));
                    longitude = Double.parseDouble(query.get("longitude"));
                } catch (RuntimeException e) {
                    throw new Fail(400, "latitude and longitude are required");
                }
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                    throw new Fail(400, "latitude or longitude out of range");
                }
                return json(200, Json.obj("data", Json.obj("type", "timezones",
                        "attributes", Json.obj("timeZoneOffsetFromGmt", (int) Math.round(longitude / 15)))));
            }
            default:
                throw new Fail(404, "Not found: " + method + " " + path);
        }
    }

    //**********************************************************************************************
    //*  Routes with more to them
    //**********************************************************************************************

    private Reply token(JSONObject request) {
        String grant = Json.str(request, "grant_type");
        State.Token token;
        if ("password".equals(grant)) {
            String username = String.valueOf(Json.str(request, "username")).trim().toLowerCase();
            State.User user = state.user(username);
            if (user == null || !user.password.equals(Json.str(request, "password"))) {
                throw new Fail(401, "Wrong username or password");
            }
            user.lastLogin = Json.date(System.currentTimeMillis());
            token = state.issueToken(user.id);
        } else if ("refresh_token".equals(grant)) {
            token = state.refresh(Json.str(request, "refresh_token"));
            if (token == null) {
                throw new Fail(401, "Unknown refresh token");
            }
        } else {
            throw new Fail(400, "Unsupported grant_type");
        }
        return json(200, Json.obj("access_token", token.access, "refresh_token", token.refresh,
                "token_type", "Bearer", "expires_in", State.TOKEN_SECONDS));
    }

    private Reply addUser(State.User me, JSONObject attributes) {
        if (me.uType != 96) {
            throw new Fail(403, "Only the account owner adds users");
        }
        for (String key : new String[]{"username", "nameFirst", "nameLast", "email", "password"}) {
            if (blank(Json.str(attributes, key))) {
                throw new Fail(400, key + " is required");
            }
        }
        String username = attributes.optString("username").trim().toLowerCase();
        if (state.user(username) != null) {
            throw new Fail(409, "The username is taken");
        }
        if (!attributes.optString("email").contains("@")) {
            throw new Fail(400, "email is not valid");
        }
        State.User user = new State.User(state.nextId("u"));
        user.username = username;
        user.password = attributes.optString("password");
        user.nameFirst = attributes.optString("nameFirst").trim();
        user.nameLast = attributes.optString("nameLast").trim();
        user.email = attributes.optString("email").trim();
        user.uType = 64;
        user.parentId = me.id;
        user.dealerId = me.dealerId;
        Json.put(user.address, "stNumber", null, "address1", null, "address2", null, "city", null, "state", null,
                "zipCode", null);
        Json.put(user.phones, "phonePriContact", null, "phoneSecContact", null, "cellText", null);
        state.users.put(user.id, user);
        return json(201, Json.obj("data", userDoc(user)));
    }

    private Reply updateDetails(State.User user, JSONObject attributes, boolean phones) {
        String[] keys = phones ? new String[]{"phonePriContact", "phoneSecContact", "cellText"}
                : new String[]{"stNumber", "address1", "address2", "city", "state", "zipCode"};
        JSONObject target = phones ? user.phones : user.address;
        for (String key : keys) {
            if (attributes.has(key)) {
                String value = Json.str(attributes, key);
                Json.put(target, key, blank(value) ? null : value.trim());
            }
        }
        return json(200, Json.obj("data", detailsDoc(phones ? "phones" : "addresses", user, phones)));
    }

    private Reply updateHelixUser(State.User me, String helixUserId, JSONObject options) {
        HelixPanelState helix = null;
        HelixPanelState.PanelUser user = null;
        for (HelixPanelState panel : state.helixes.values()) {
            for (HelixPanelState.PanelUser candidate : panel.users.values()) {
                if (candidate.id.equals(helixUserId)) {
                    helix = panel;
                    user = candidate;
                }
            }
        }
        if (user == null) {
            throw new Fail(404, "No such helix-user");
        }
        if (me.uType != 96 || !state.devices.get(helix.deviceId).ownerId.equals(me.id)) {
            throw new Fail(403, "Only the account owner changes panel users");
        }
        if (options.has("fobNumber")) {
            int fob = options.optInt("fobNumber", -1);
            if (fob < 0 || (fob > 0 && !helix.fobs.containsKey(fob - 1))) {
                throw new Fail(400, "No such fob");
            }
        }
        String pin = Json.str(options, "pin");
        if (!blank(pin)) {
            if (!pin.matches("\\d{4,10}")) {
                throw new Fail(400, "A PIN has 4 to 10 digits");
            }
            if (helix.pinTaken(pin, user)) {
                throw new Fail(409, "The PIN is taken");
            }
            user.pin = pin;
        }
        user.fobNumber = options.optInt("fobNumber", user.fobNumber);
        user.master = options.optBoolean("authMaster", user.master);
        user.bypassZones = options.optBoolean("authBypassZones", user.bypassZones);
        user.disarm = options.optBoolean("allowDisarm", user.disarm);
        user.stay = options.optBoolean("allowStay", user.stay);
        user.night = options.optBoolean("allowNight", user.night);
        user.away = options.optBoolean("allowAway", user.away);
        user.allOff = options.optBoolean("allowAllOff", user.allOff);
        return json(200, Json.obj("data", Json.obj("type", "helix-users", "id", user.id, "attributes", user.rest())));
    }

    /**
     * A page of the device's events, newest first: with since, the (oldest) page of those after it;
     * with until, the page just before it; else the newest page.
     */
    private Reply events(State.Device device, Map<String, String> query) {
        long since, until;
        try {
            since = query.containsKey("since") ? Json.dateFormat().parse(query.get("since")).getTime() : Long.MIN_VALUE;
            until = query.containsKey("until") ? Json.dateFormat().parse(query.get("until")).getTime() : Long.MAX_VALUE;
        } catch (ParseException e) {
            throw new Fail(400, "since and until are dates like 2024-05-01T12:00:00.000Z");
        }
        List<State.Event> matching = new ArrayList<>();
        for (State.Event event : state.events.getOrDefault(device.id, new ArrayList<>())) {
            if (event.time > since && event.time < until) {
                matching.add(event);
            }
        }
        int from = since != Long.MIN_VALUE ? Math.max(0, matching.size() - State.EVENTS_PAGE) : 0;
        JSONArray data = new JSONArray();
        for (State.Event event : matching.subList(from, Math.min(matching.size(), from + State.EVENTS_PAGE))) {
            data.put(Json.obj("type", "events", "id", event.id, "attributes", Json.copy(event.attributes)));
        }
        return json(200, Json.obj("data", data));
    }

    //**********************************************************************************************
    //*  Lookups that fail with 404 or 403
    //**********************************************************************************************

    private State.User user(String id) {
        State.User user = state.users.get(id);
        if (user == null) {
            throw new Fail(404, "No such user");
        }
        return user;
    }

    private State.User managed(State.User me, String id) {
        State.User user = user(id);
        if (!state.canManage(me, user)) {
            throw new Fail(403, "Not allowed for this user");
        }
        return user;
    }

    private State.Device usable(State.User me, String id) {
        State.Device device = state.devices.get(id);
        if (device == null) {
            throw new Fail(404, "No such device");
        }
        if (!state.canUse(me, device)) {
            throw new Fail(403, "No access to this device");
        }
        return device;
    }

    private HelixPanelState helix(State.User me, String id) {
        usable(me, id);
        HelixPanelState helix = state.helixes.get(id);
        if (helix == null) {
            throw new Fail(404, "Not a Helix panel");
        }
        return helix;
    }

    //**********************************************************************************************
    //*  Documents
    //**********************************************************************************************

    private static JSONObject userDoc(State.User user) {
        return Json.obj("type", "users", "id", user.id, "attributes", Json.obj("username", user.username,
                "nameFirst", user.nameFirst, "nameLast", user.nameLast, "email", user.email, "uType", user.uType,
                "parentId", user.parentId, "dealerId", user.dealerId, "eula", user.eula, "lastLogin", user.lastLogin));
    }

    private static JSONObject detailsDoc(String type, State.User user, boolean phones) {
        return Json.obj("type", type, "id", user.id, "attributes", Json.copy(phones ? user.phones : user.address));
    }

    private static JSONObject deviceDoc(State.Device device) {
        return Json.obj("type", "devices", "id", device.id, "attributes", Json.obj("friendlyName", device.friendlyName,
                "autoCfg", device.autoCfg, "mac", device.mac, "onlineStatus", device.online));
    }

    private static JSONObject linkDoc(State.Link link) {
        return Json.obj("type", "device-users", "id", link.id,
                "attributes", Json.obj("deviceId", link.deviceId, "userId", link.userId));
    }

    /** One page of docs; links.next, a path, while more follow. */
    private static Reply page(List<JSONObject> docs, int size, Map<String, String> query, String path) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "page is a number");
        }
        int from = Math.min(docs.size(), (page - 1) * size);
        int to = Math.min(docs.size(), from + size);
        JSONObject links = Json.obj("self", path + "?page=" + page);
        if (to < docs.size()) {
            Json.put(links, "next", path + "?page=" + (page + 1));
        }
        return json(200, Json.obj("data", new JSONArray(docs.subList(from, to)), "links", links));
    }

    //**********************************************************************************************
    //*  Requests and replies
    //**********************************************************************************************

    private static JSONObject body(String body) {
        JSONObject json = Json.parse(body);
        if (json == null) {
            throw new Fail(400, "The body is not a JSON object");
        }
        return json;
    }

    /** data.attributes of a JSON:API document. */
    private static JSONObject attributes(String body) {
        JSONObject data = body(body).optJSONObject("data");
        JSONObject attributes = data == null ? null : data.optJSONObject("attributes");
        if (attributes == null) {
            throw new Fail(400, "The body has no data.attributes");
        }
        return attributes;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, API_TYPE, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String... paragraphs) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        for (String paragraph : paragraphs) {
            html.append("<p>").append(paragraph).append("</p>");
        }
        html.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The dealer logo, drawn once: a white shield on the dealer's blue. */
    private synchronized byte[] logo() {
        if (logo == null) {
            int width = 160, height = 64;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double dx = (x - 32) / 20.0, dy = (y - 32) / 24.0;
                    boolean shield = Math.abs(dx) < 1 && dy > -1 && (dy < 0.2 || dx * dx + (dy - 0.2) * (dy - 0.2) * 1.6 < 1);
                    boolean bar = x >= 64 && x < 148 && ((y >= 20 && y < 28) || (y >= 36 && y < 44 && x < 120));
                    image.setRGB(x, y, shield || bar ? 0xFFFFFFFF : 0xFF1B4F72);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            logo = out.toByteArray();
        }
        return logo;
    }
}
