// Stand-in for the cloud server: what it keeps in memory (users, dealer, devices, device-user
// links, panels, event logs, tokens, and what clients sent it), with the initial fixture.
package com.telvilix.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The fixture's logins (username / password, uType):
 * <pre>
 *   rgarcia / Garcia2024!  96  Rosa Garcia, the account owner; EULA accepted
 *   tgarcia / Tomas2024!   64  Tomas Garcia, sub-user; EULA accepted
 *   lgarcia / Lucia2024!   32  Lucia Garcia, sub-user; EULA not accepted (shows the EULA screen)
 *   egarcia / Elena2024!   64  Elena Garcia, sub-user; EULA accepted
 *   kpatel  / Kiran2024!   16  Kiran Patel, own account; a user type the app refuses
 * </pre>
 * The account's devices: dev-helix-home (Helix, autoCfg 270), dev-concord-shop (Concord, autoCfg 9,
 * key pad), dev-simon-cabin (Simon, autoCfg 12, which the app shows as unsupported) and the key pad
 * panels dev-dsc-office (DSC, 4), dev-ge-barn (GE, 5), dev-honeywell-studio (Honeywell, 1) and
 * dev-usig-dock (USIG, 8). Helix PINs: Rosa 1234, Tomas 2345, Lucia 3456, Elena 4567; key pad
 * codes: Rosa 1234, Lucia 3456.
 * <p>
 * Every method is synchronized; code that reads or changes the fields or the panels directly
 * holds the lock (synchronized (state) {...}).
 */
public final class State {

    public static final String OWNER_ID = "u-rosa", TOMAS_ID = "u-tomas", LUCIA_ID = "u-lucia",
            ELENA_ID = "u-elena", KIRAN_ID = "u-kiran";
    public static final String HELIX_ID = "dev-helix-home", CONCORD_ID = "dev-concord-shop",
            SIMON_ID = "dev-simon-cabin", DSC_ID = "dev-dsc-office", GE_ID = "dev-ge-barn",
            HONEYWELL_ID = "dev-honeywell-studio", USIG_ID = "dev-usig-dock";
    public static final String DEALER_ID = "dlr-4471";
    public static final int TOKEN_SECONDS = 3600;
    static final int USERS_PAGE = 3, DEVICES_PAGE = 4, DEVICE_USERS_PAGE = 3, HELIX_USERS_PAGE = 3, EVENTS_PAGE = 5;

    public static final class User {
        public final String id;
        public String username, password, nameFirst, nameLast, email, parentId, dealerId, lastLogin;
        public int uType;
        public boolean eula;
        /** stNumber, address1, address2, city, state, zipCode. */
        public final JSONObject address = new JSONObject();
        /** phonePriContact, phoneSecContact, cellText. */
        public final JSONObject phones = new JSONObject();

        User(String id) {
            this.id = id;
        }

        public String displayName() {
            return nameFirst + " " + nameLast;
        }
    }

    public static final class Device {
        public final String id, ownerId;
        public String friendlyName, mac;
        public int autoCfg;
        public boolean online = true;

        Device(String id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    /** A device-user link: this user may use this device. */
    public static final class Link {
        public final String id, deviceId, userId;

        Link(String id, String deviceId, String userId) {
            this.id = id;
            this.deviceId = deviceId;
            this.userId = userId;
        }
    }

    static final class Token {
        final String userId, access, refresh;
        long expires;

        Token(String userId) {
            this.userId = userId;
            access = UUID.randomUUID().toString().replace("-", "");
            refresh = UUID.randomUUID().toString().replace("-", "");
            expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        }
    }

    /** A panel event: its time and its attributes (the fields widgets.PanelEvent reads). */
    static final class Event {
        final String id;
        final long time;
        final JSONObject attributes;

        Event(String id, long time, JSONObject attributes) {
            this.id = id;
            this.time = time;
            this.attributes = attributes;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final Map<String, HelixPanelState> helixes = new LinkedHashMap<>();
    final Map<String, KeypadPanelState> keypads = new LinkedHashMap<>();
    /** By device, newest first. */
    final Map<String, List<Event>> events = new LinkedHashMap<>();
    /** Branding attributes by dealer id. */
    final Map<String, JSONObject> dealers = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new LinkedHashMap<>();
    final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    final List<String> passwordRecoveries = new ArrayList<>();
    /** By id: {"id", "token", "platform", "userId"}. */
    final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    /** Every socket command received: {"channel", "userId", "deviceId", "cmd", "payload"}. */
    final List<JSONObject> commands = new ArrayList<>();
    private int lastId;

    State() {
        reset();
    }

    //**********************************************************************************************
    //*  For tests
    //**********************************************************************************************

    /** Back to the initial fixture; every token issued so far stops working. */
    public synchronized void reset() {
        users.clear();
        devices.clear();
        links.clear();
        helixes.clear();
        keypads.clear();
        events.clear();
        dealers.clear();
        accessTokens.clear();
        refreshTokens.clear();
        passwordRecoveries.clear();
        pushTokens.clear();
        commands.clear();
        lastId = 0;
        fixture();
    }

    /** The usernames sent to /v1/password-recoveries, in order. */
    public synchronized List<String> passwordRecoveries() {
        return new ArrayList<>(passwordRecoveries);
    }

    /** The registered push tokens: {"id", "token", "platform", "userId"}. */
    public synchronized List<JSONObject> pushTokens() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject token : pushTokens.values()) {
            list.add(Json.copy(token));
        }
        return list;
    }

    /** Every socket command received, in order: {"channel", "userId", "deviceId", "cmd", "payload"}. */
    public synchronized List<JSONObject> commands() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject command : commands) {
            list.add(Json.copy(command));
        }
        return list;
    }

    /**
     * The last socket command with this cmd ("setMfd", "keyPress", ...) whose payload mentions
     * name (e.g. "armingLevel"; null for any), or null.
     */
    public synchronized JSONObject lastCommand(String cmd, String name) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            JSONObject command = commands.get(i);
            if (command.optString("cmd").equals(cmd)
                    && (name == null || command.optString("payload").contains("\"" + name + "\""))) {
                return Json.copy(command);
            }
        }
        return null;
    }

    public synchronized User user(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized HelixPanelState helix(String deviceId) {
        return helixes.get(deviceId);
    }

    public synchronized KeypadPanelState keypad(String deviceId) {
        return keypads.get(deviceId);
    }

    /** Makes every access token issued so far expired (refresh tokens still work). */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) {
            token.expires = 0;
        }
    }

    //**********************************************************************************************
    //*  For the servers
    //**********************************************************************************************

    synchronized String nextId(String prefix) {
        return prefix + "-" + (++lastId);
    }

    /** The user a valid, unexpired access token was issued to, or null. */
    public synchronized User userForToken(String accessToken) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        return token == null || token.expires < System.currentTimeMillis() ? null : users.get(token.userId);
    }

    synchronized Token issueToken(String userId) {
        Token token = new Token(userId);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    /** Swaps a refresh token for a new token pair; the old pair stops working. Null if unknown. */
    synchronized Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null || !users.containsKey(old.userId)) {
            return null;
        }
        accessTokens.remove(old.access);
        return issueToken(old.userId);
    }

    synchronized void dropTokens(String userId) {
        for (Iterator<Token> it = accessTokens.values().iterator(); it.hasNext(); ) {
            if (it.next().userId.equals(userId)) {
                it.remove();
            }
        }
        refreshTokens.values().removeIf(token -> token.userId.equals(userId));
    }

    /** Whether the user may use the device: its owner, or linked to it. */
    synchronized boolean canUse(User user, Device device) {
        return device.ownerId.equals(user.id) || linkFor(device.id, user.id) != null;
    }

    /** Whether actor may see and change target's details: itself, or the owner of its account. */
    synchronized boolean canManage(User actor, User target) {
        return actor.id.equals(target.id) || (actor.uType == 96 && actor.id.equals(target.parentId));
    }

    synchronized Link linkFor(String deviceId, String userId) {
        for (Link link : links.values()) {
            if (link.deviceId.equals(deviceId) && link.userId.equals(userId)) {
                return link;
            }
        }
        return null;
    }

    synchronized Link link(String deviceId, String userId) {
        Link link = new Link(nextId("du"), deviceId, userId);
        links.put(link.id, link);
        HelixPanelState helix = helixes.get(deviceId);
        User user = users.get(userId);
        if (helix != null && helix.userFor(userId) == null) {
            helix.addUser(nextId("hu"), userId, user.username, user.displayName());
        }
        return link;
    }

    synchronized void unlink(Link link) {
        links.remove(link.id);
        HelixPanelState helix = helixes.get(link.deviceId);
        if (helix != null) {
            helix.removeUser(link.userId);
        }
    }

    /** Adds an event to the device's log, keeping it newest first. */
    synchronized void addEvent(String deviceId, long time, String description, String type, String alias,
                               int number) {
        List<Event> log = events.computeIfAbsent(deviceId, id -> new ArrayList<>());
        Event event = new Event(nextId("ev"), time, Json.obj("dateEntered", Json.date(time),
                "signalEventDescription", description, "signalUserZoneType", type, "signalUserZoneAlias", alias,
                "signalUserZone", number));
        int at = 0;
        while (at < log.size() && log.get(at).time >= time) {
            at++;
        }
        log.add(at, event);
    }

    //**********************************************************************************************
    //*  The fixture
    //**********************************************************************************************

    private void fixture() {
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        User rosa = user(OWNER_ID, "rgarcia", "Garcia2024!", 96, "Rosa", "Garcia", "rosa.garcia@example.com", true);
        rosa.lastLogin = Json.date(now - 26 * hour);
        address(rosa, "418", "Maple Avenue", null, "Montclair", "NJ", "07042");
        phones(rosa, "973-555-0142", "973-555-0178", "201-555-0113");
        User tomas = user(TOMAS_ID, "tgarcia", "Tomas2024!", 64, "Tomas", "Garcia", "tomas.garcia@example.com", true);
        tomas.lastLogin = Json.date(now - 50 * hour);
        address(tomas, "418", "Maple Avenue", null, "Montclair", "NJ", "07042");
        phones(tomas, "973-555-0142", null, "201-555-0159");
        User lucia = user(LUCIA_ID, "lgarcia", "Lucia2024!", 32, "Lucia", "Garcia", "lucia.garcia@example.com", false);
        address(lucia, "418", "Maple Avenue", "Apt 2", "Montclair", "NJ", "07042");
        phones(lucia, "973-555-0142", null, "201-555-0187");
        User elena = user(ELENA_ID, "egarcia", "Elena2024!", 64, "Elena", "Garcia", "elena.garcia@example.com", true);
        elena.lastLogin = Json.date(now - 8 * 24 * hour);
        address(elena, "22", "Orchard Street", null, "Bloomfield", "NJ", "07003");
        phones(elena, "973-555-0190", null, null);
        for (User user : new User[]{rosa, tomas, lucia, elena}) {
            user.parentId = OWNER_ID;
        }
        User kiran = user(KIRAN_ID, "kpatel", "Kiran2024!", 16, "Kiran", "Patel", "kiran.patel@example.com", false);
        kiran.parentId = KIRAN_ID;
        address(kiran, "9", "Elm Court", null, "Nutley", "NJ", "07110");
        phones(kiran, "973-555-0121", null, null);

        dealers.put(DEALER_ID, Json.obj("companyNameShort", "Garden State Security",
                "companyNameLong", "Garden State Security & Monitoring LLC", "contactName", "Dana Whitfield",
                "contactEmail", "support@gardenstatesecurity.example", "centralStationPhone", "1-800-555-0199",
                "supportURL", "https://portal.vendor.example/support", "isEnabled", "Y", "isImageSplash", "N",
                "imageURL", "/dealers/" + DEALER_ID + "/splash.png", "enableKeypadLogo", "Y", "logoBorder", "N",
                "logoURL", "/dealers/" + DEALER_ID + "/logo.png", "splashBg", "#1B4F72", "enableSplash", "N"));

        device(HELIX_ID, "Home", "54:21:6A:10:58:92", 270);
        device(CONCORD_ID, "Shop", "00:1E:C0:3A:77:14", 9);
        device(SIMON_ID, "Cabin", "00:0B:9E:51:20:C6", 12);
        device(DSC_ID, "Office", "00:1E:C0:3A:81:02", 4);
        device(GE_ID, "Barn", "00:1E:C0:3A:81:37", 5);
        device(HONEYWELL_ID, "Studio", "00:1E:C0:3A:81:5B", 1);
        device(USIG_ID, "Dock", "00:1E:C0:3A:81:90", 8);
        helixes.put(HELIX_ID, new HelixPanelState(this, HELIX_ID));
        keypads.put(CONCORD_ID, new KeypadPanelState(this, CONCORD_ID, "concord", "Shop Front Door",
                "Shop Back Door", "Office Motion", "Stockroom Window"));
        keypads.put(DSC_ID, new KeypadPanelState(this, DSC_ID, "dsc", "Office Door", "Office Window"));
        keypads.put(GE_ID, new KeypadPanelState(this, GE_ID, "ge", "Barn Door", "Hayloft Window"));
        keypads.put(HONEYWELL_ID, new KeypadPanelState(this, HONEYWELL_ID, "honeywell", "Studio Door", "Studio Window"));
        keypads.put(USIG_ID, new KeypadPanelState(this, USIG_ID, "usig", "Dock Door"));
        for (User user : new User[]{rosa, tomas, lucia, elena}) {
            link(HELIX_ID, user.id);
        }
        link(CONCORD_ID, OWNER_ID);
        link(CONCORD_ID, LUCIA_ID);
        link(SIMON_ID, OWNER_ID);
        for (String id : new String[]{DSC_ID, GE_ID, HONEYWELL_ID, USIG_ID}) {
            link(id, OWNER_ID);
        }

        HelixPanelState helix = helixes.get(HELIX_ID);
        HelixPanelState.PanelUser owner = helix.userFor(OWNER_ID);
        owner.pin = "1234";
        owner.fobNumber = 1;
        owner.master = owner.bypassZones = owner.night = owner.allOff = owner.editUserCredentials = true;
        HelixPanelState.PanelUser panelTomas = helix.userFor(TOMAS_ID);
        panelTomas.pin = "2345";
        panelTomas.fobNumber = 2;
        panelTomas.bypassZones = panelTomas.night = true;
        helix.userFor(LUCIA_ID).pin = "3456";
        helix.userFor(ELENA_ID).pin = "4567";
        helix.userFor(ELENA_ID).away = false;

        // a dozen events per panel, 6 hours apart, the newest an hour ago
        Object[][] helixLog = {
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Zone Open", "Zone", "Kitchen Window", 4},
                {"Armed Stay", "User", "Rosa Garcia", 1}, {"Zone Close", "Zone", "Back Door", 2},
                {"Zone Open", "Zone", "Back Door", 2}, {"Disarmed", "User", "Tomas Garcia", 2},
                {"Entry Delay", "Zone", "Front Door", 1}, {"Armed Away", "User", "Tomas Garcia", 2},
                {"Zone Bypassed", "Zone", "Living Room Motion", 3}, {"Disarmed", "User", "Lucia Garcia", 3},
                {"AC Power Restored", "", "", 0}, {"AC Power Failure", "", "", 0}};
        Object[][] concordLog = {
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Armed Away", "User", "Rosa Garcia", 1},
                {"Zone Close", "Zone", "Stockroom Window", 4}, {"Zone Open", "Zone", "Stockroom Window", 4},
                {"Disarmed", "User", "Lucia Garcia", 2}, {"Armed Away", "User", "Lucia Garcia", 2},
                {"Zone Close", "Zone", "Shop Back Door", 2}, {"Zone Open", "Zone", "Shop Back Door", 2},
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Armed Stay", "User", "Rosa Garcia", 1},
                {"Low Battery Restore", "Zone", "Office Motion", 3}, {"Low Battery", "Zone", "Office Motion", 3}};
        Object[][] simonLog = {
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Armed Away", "User", "Rosa Garcia", 1},
                {"Zone Close", "Zone", "Cabin Door", 1}, {"Zone Open", "Zone", "Cabin Door", 1},
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Armed Away", "User", "Rosa Garcia", 1},
                {"Zone Close", "Zone", "Cabin Door", 1}, {"Zone Open", "Zone", "Cabin Door", 1},
                {"Trouble Restore", "Zone", "Porch Motion", 2}, {"Trouble", "Zone", "Porch Motion", 2},
                {"Disarmed", "User", "Rosa Garcia", 1}, {"Armed Away", "User", "Rosa Garcia", 1}};
        Object[][][] logs = {helixLog, concordLog, simonLog};
        String[] ids = {HELIX_ID, CONCORD_ID, SIMON_ID};
        for (int d = 0; d < ids.length; d++) {
            for (int i = 0; i < logs[d].length; i++) {
                Object[] e = logs[d][i];
                addEvent(ids[d], now - hour - i * 6 * hour, (String) e[0], (String) e[1], (String) e[2], (Integer) e[3]);
            }
        }
    }

    private User user(String id, String username, String password, int uType, String first, String last,
                      String email, boolean eula) {
        User user = new User(id);
        user.username = username;
        user.password = password;
        user.uType = uType;
        user.nameFirst = first;
        user.nameLast = last;
        user.email = email;
        user.eula = eula;
        user.dealerId = DEALER_ID;
        users.put(id, user);
        return user;
    }

    private static void address(User user, String number, String line1, String line2, String city, String state,
                                String zip) {
        Json.put(user.address, "stNumber", number, "address1", line1, "address2", line2, "city", city,
                "state", state, "zipCode", zip);
    }

    private static void phones(User user, String primary, String secondary, String cell) {
        Json.put(user.phones, "phonePriContact", primary, "phoneSecContact", secondary, "cellText", cell);
    }

    private void device(String id, String name, String mac, int autoCfg) {
        Device device = new Device(id, OWNER_ID);
        device.friendlyName = name;
        device.mac = mac;
        device.autoCfg = autoCfg;
        devices.put(id, device);
    }
}
