// Stand-in for the WMail business backend ("webapi") and its file service ("fileapi"), which the app
// reaches over Retrofit. It keeps its own data in memory, seeded from stubs/seed.json, and also runs
// the SignalR hub (SignalRHub) and the Google/Microsoft sign-in stand-ins (OAuthStandIn).
// Loopback only; used by the tests and the start command.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    // Business codes in the envelope; 4, 10 and 28 are the ones the app handles specially.
    static final int OK = 1, BAD_PARAM = 2, BAD_LOGIN = 3, SESSION_EXPIRED = 4, BAD_CODE = 5,
            NOT_FOUND = 6, DENIED = 8, DISABLED = 10, KICKED = 28, SERVER_ERROR = 9999;
    static final int DISABLED_STATUS = 2;
    private static final long TOKEN_MILLIS = 2 * 3600_000L, REFRESH_MILLIS = 30 * 24 * 3600_000L;
    private static final long SMS_MILLIS = 5 * 60_000L, TICKET_MILLIS = 10 * 60_000L;
    static final SecureRandom RANDOM = new SecureRandom();

    final Gson gson = new Gson();
    final Seed seed;
    final FileStore files = new FileStore(this);
    final MailDesk mail = new MailDesk(this);
    final OAuthStandIn oauth;
    SignalRHub hub;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> revoked = new ConcurrentHashMap<>();
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Object[]> tickets = new ConcurrentHashMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    private long nextContactId = 1;
    private HttpServer http;

    public BackendServer() {
        try (var reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/stubs/seed.json"), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json cannot be read", e);
        }
        for (Tenant tenant : seed.tenants) {
            if (tenant.signatures == null) tenant.signatures = List.of();
            if (tenant.mailGroups == null) tenant.mailGroups = List.of();
        }
        for (User user : seed.users) {
            for (Mailbox mailbox : user.mailboxes) {
                mailbox.user = user;
                mailbox.tenant = seed.tenants.stream().filter(t -> t.id == mailbox.tenantId).findFirst().orElseThrow();
            }
        }
        for (JsonObject c : seed.contacts) {
            addContact(mailboxById(c.get("ownerMailboxId").getAsLong()), c);
        }
        oauth = new OAuthStandIn(seed.oauthUsers);
    }

    // ---- host API ----

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(daemon("wmail-backend")));
        http.start();
        hub = new SignalRHub(this);
        hub.start(0, true);
        oauth.start();
        log("webapi " + baseUrl() + "  fileapi " + fileUrl() + "  hub " + hubUrl());
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (hub != null) hub.stop();
        oauth.stop();
        mail.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webapi/";
    }

    public String fileUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/fileapi/";
    }

    /** SignalR hub URL, for RemoteAppConfig.mailSignalRUrl. */
    public String hubUrl() {
        return hub.url();
    }

    /** System properties that point the app at this server (see the report for the literals they replace). */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("wmail.backend.url", baseUrl());
        settings.put("wmail.file.url", fileUrl());
        settings.putAll(oauth.settings());
        return settings;
    }

    /** Makes HttpsURLConnection (AppAuth, GoogleAuthManager) trust the sign-in stand-ins' certificate. */
    public void trustOAuthCertificate() {
        oauth.trust();
    }

    /** Mailboxes the mail server must hold: email to password (also the OAuth access token). */
    public Map<String, String> mailUsers() {
        Map<String, String> users = new LinkedHashMap<>();
        for (User user : seed.users) {
            for (Mailbox mailbox : user.mailboxes) users.put(mailbox.email, mailbox.mailPassword);
        }
        for (OAuthStandIn.Account account : seed.oauthUsers) users.put(account.email, account.mailPassword);
        return users;
    }

    /** Mail server used for scheduled sends, drafts and recalls (plain SMTP and IMAP). */
    public void setMailServer(String host, int smtpPort, int imapPort) {
        mail.configure(host, smtpPort, imapPort);
    }

    /** The last SMS code sent to a phone, as the SMS gateway would deliver it (null if none). */
    public String smsCode(String areaCode, String phoneNo) {
        String[] sent = smsCodes.get(phoneKey(areaCode, phoneNo));
        return sent == null ? null : sent[0];
    }

    /** Lets every issued access token run out (refresh tokens stay valid). */
    public void expireAccessTokens() {
        sessions.values().forEach(session -> session.expiresAt = 0);
    }

    /** Pushes new_mail_received to the hub connections whose current mailbox is this address. */
    public void notifyNewMail(String email) {
        Mailbox mailbox = mailboxByEmail(email);
        if (mailbox == null || hub == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", mailbox.user.id);
        payload.addProperty("email", mailbox.email);
        payload.addProperty("folder", "INBOX");
        hub.push("new_mail_received", session -> session.mailbox == mailbox, payload);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        if (args.length >= 4) server.setMailServer(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.settings().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
        System.out.println("mailSignalRUrl=" + server.hubUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object data;
            if (path.startsWith("/webapi/")) {
                data = webapi(ex, path.substring("/webapi/".length()));
            } else if (path.startsWith("/fileapi/")) {
                data = files.handle(ex, path.substring("/fileapi/".length()), auth(ex).mailbox);
                if (data == FileStore.RAW) return;
            } else {
                throw new HttpError(404);
            }
            send(ex, 200, envelope(OK, "success", data));
        } catch (ApiError e) {
            send(ex, 200, envelope(e.code, e.getMessage(), null));
        } catch (HttpError e) {
            send(ex, e.status, envelope(0, "HTTP " + e.status, null));
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            send(ex, 500, envelope(SERVER_ERROR, String.valueOf(e.getMessage()), null));
        } finally {
            ex.close();
        }
    }

    private JsonObject envelope(int code, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("timeStamp", System.currentTimeMillis());
        if (data != null) o.add("data", data instanceof JsonElement e ? e : gson.toJsonTree(data));
        return o;
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement element = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!element.isJsonObject()) throw new ApiError(BAD_PARAM, "JSON object expected");
        return element.getAsJsonObject();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (NumberFormatException ignored) {
            throw new ApiError(BAD_PARAM, key + " must be a number");
        }
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static void log(String message) {
        System.out.println("[wmail-backend] " + message);
    }

    static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    // ---- webapi ----

    private Object webapi(HttpExchange ex, String path) throws Exception {
        String route = ex.getRequestMethod() + " " + path;
        // Mail work talks to the mail server, so it runs outside the data lock.
        switch (route) {
            case "POST rest/wmail/v1/mailrecall/recall" -> {
                Session s = auth(ex);
                JsonObject b = body(ex);
                mail.recall(s.mailbox, str(b, "folder"), num(b, "sentFolderUid"), str(b, "reason"));
                return null;
            }
            case "POST rest/wmail/v1/scheduledmail/mail/send" -> {
                Session s = auth(ex);
                return mail.schedule(s.mailbox, body(ex));
            }
            case "GET rest/wmail/v1/login/accountlist" -> {
                JsonArray items;
                synchronized (this) {
                    items = (JsonArray) webapiLocked(ex, route);
                }
                // Storage: the tenant's capacity, the mail the mailbox holds on the mail server, its uploaded files.
                for (JsonElement item : items) {
                    JsonObject o = item.getAsJsonObject();
                    Mailbox m = mailboxById(o.get("tenantEmailId").getAsLong());
                    long mailBytes = mail.usedBytes(m), fileBytes = files.usedBytes(m);
                    o.addProperty("totalCapacityBytes", m.tenant.capacityBytes);
                    o.addProperty("usedMailBytes", mailBytes);
                    o.addProperty("usedFileBytes", fileBytes);
                    o.addProperty("usedBytes", mailBytes + fileBytes);
                }
                return items;
            }
            default -> {
                synchronized (this) {
                    return webapiLocked(ex, route);
                }
            }
        }
    }

    private Object webapiLocked(HttpExchange ex, String route) throws Exception {
        switch (route) {
            case "POST rest/wmail/v1/login/emailbypassword": {
                JsonObject b = body(ex);
                Mailbox mailbox = checkPassword(str(b, "email"), str(b, "passWord"));
                return loginResult(freshLogin(mailbox));
            }
            case "POST rest/wmail/v1/verificationcode/sendsmscode": {
                JsonObject b = body(ex);
                User user = userByPhone(str(b, "areaCode"), str(b, "phoneNo"));
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                smsCodes.put(phoneKey(user.areaCode, user.phoneNo),
                        new String[] {code, String.valueOf(System.currentTimeMillis() + SMS_MILLIS)});
                log("SMS code for +" + user.areaCode + " " + user.phoneNo + ": " + code);
                return null;
            }
            case "POST rest/wmail/v1/login/phonebycode": {
                JsonObject b = body(ex);
                User user = userByPhone(str(b, "areaCode"), str(b, "phoneNo"));
                String[] sent = smsCodes.get(phoneKey(user.areaCode, user.phoneNo));
                if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis() || !sent[0].equals(str(b, "code"))) {
                    throw new ApiError(BAD_CODE, "Verification code is wrong or expired");
                }
                smsCodes.remove(phoneKey(user.areaCode, user.phoneNo));
                String ticket = randomToken();
                tickets.put(ticket, new Object[] {user, System.currentTimeMillis() + TICKET_MILLIS});
                JsonObject o = new JsonObject();
                o.addProperty("preAuthTicket", ticket);
                o.addProperty("userId", user.id);
                o.addProperty("nickName", user.nickName);
                o.addProperty("email", user.mailboxes.get(0).email);
                o.addProperty("phoneNo", user.phoneNo);
                o.addProperty("areaCode", user.areaCode);
                return o;
            }
            case "GET rest/wmail/v1/login/gettenantemaillist": {
                User user = ticketUser(query(ex.getRequestURI().getRawQuery()).get("preAuthTicket"));
                JsonArray items = new JsonArray();
                for (Mailbox m : user.mailboxes) {
                    JsonObject o = new JsonObject();
                    o.addProperty("tenantId", m.tenantId);
                    o.addProperty("tenantEmailId", m.id);
                    o.addProperty("userName", m.userName);
                    o.addProperty("email", m.email);
                    o.addProperty("avatar", m.avatar);
                    o.addProperty("tenantName", m.tenant.name);
                    o.addProperty("tenantStatus", m.tenant.status == DISABLED_STATUS ? DISABLED_STATUS : m.status);
                    o.addProperty("userType", m.userType);
                    o.addProperty("mainDomain", m.tenant.mainDomain);
                    if (m.aliases != null) o.add("emailAliases", gson.toJsonTree(m.aliases));
                    items.add(o);
                }
                return items;
            }
            case "POST rest/wmail/v1/login/entertenantemail": {
                JsonObject b = body(ex);
                String ticket = str(b, "preAuthTicket");
                User user = ticketUser(ticket);
                Mailbox mailbox = mailboxById(num(b, "tenantEmailId"));
                if (mailbox == null || mailbox.user != user || mailbox.tenantId != num(b, "tenantId")) {
                    throw new ApiError(DENIED, "This mailbox does not belong to the user");
                }
                checkUsable(mailbox);
                tickets.remove(ticket);
                return loginResult(freshLogin(mailbox));
            }
            case "POST rest/wmail/v1/login/refreshtoken": {
                JsonObject b = body(ex);
                Session old = sessions.get(String.valueOf(str(b, "accessToken")));
                if (old == null || !old.refreshToken.equals(str(b, "refreshToken"))
                        || old.refreshExpiresAt < System.currentTimeMillis()) {
                    throw new ApiError(SESSION_EXPIRED, "Session expired, please sign in again");
                }
                checkUsable(old.mailbox);
                return loginResult(replace(old, old.mailbox));
            }
            case "GET rest/wmail/v1/country":
                return seed.countries;
            default:
                return authenticated(ex, route, auth(ex));
        }
    }

    private Object authenticated(HttpExchange ex, String route, Session s) throws Exception {
        Mailbox current = s.mailbox;
        switch (route) {
            case "POST rest/wmail/v1/login/switchtenantemail": {
                JsonObject b = body(ex);
                Mailbox target = targetMailbox(b);
                if (target.user != current.user) throw new ApiError(DENIED, "The mailbox belongs to another user");
                checkUsable(target);
                if (!s.group.contains(target)) s.group.add(target);
                return loginResult(replace(s, target));
            }
            case "POST rest/wmail/v1/login/switchtoaccount": {
                Mailbox target = targetMailbox(body(ex));
                if (!s.group.contains(target)) throw new ApiError(DENIED, "The account is not bound");
                checkUsable(target);
                return loginResult(replace(s, target));
            }
            case "POST rest/wmail/v1/login/addaccount": {
                JsonObject b = body(ex);
                // The add-account body names the password "password" (the login body says "passWord").
                Mailbox target = checkPassword(str(b, "email"), b.has("password") ? str(b, "password") : str(b, "passWord"));
                if (!s.group.contains(target)) s.group.add(target);
                return loginResult(replace(s, target));
            }
            case "GET rest/wmail/v1/login/accountlist": {
                JsonArray items = new JsonArray();
                for (Mailbox m : s.group) {
                    JsonObject o = new JsonObject();
                    o.addProperty("userId", m.user.id);
                    o.addProperty("tenantId", m.tenantId);
                    o.addProperty("tenantEmailId", m.id);
                    o.addProperty("tenantName", m.tenant.name);
                    o.addProperty("email", m.email);
                    o.addProperty("userName", m.userName);
                    o.addProperty("picture", m.avatar);
                    o.addProperty("userType", m.userType);
                    o.addProperty("lastLoginDate", m.lastLoginDate);
                    o.addProperty("isCurrent", m == current);
                    o.addProperty("needPassword", false);
                    o.addProperty("mainDomain", m.tenant.mainDomain);
                    if (m.aliases != null) o.add("emailAliases", gson.toJsonTree(m.aliases));
                    items.add(o);
                }
                return items;
            }
            case "POST rest/wmail/v1/login/removeaccount": {
                Mailbox target = targetMailbox(body(ex));
                if (!s.group.remove(target)) throw new ApiError(NOT_FOUND, "The account is not bound");
                return null;
            }
            case "POST rest/wmail/v1/reset/changepassword": {
                JsonObject b = body(ex);
                Mailbox mailbox = mailboxByEmail(str(b, "email"));
                String password = str(b, "newPassWord");
                if (mailbox == null || mailbox.user != current.user) throw new ApiError(DENIED, "Not your account");
                if (password == null || password.length() < 6 || password.length() > 32) {
                    throw new ApiError(BAD_PARAM, "The password must have 6 to 32 characters");
                }
                current.user.password = password;
                return null;
            }
            case "GET rest/wmail/v1/mailgateprotocol/protocol/credential": {
                String id = UUID.randomUUID().toString();
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("username", current.email);
                o.addProperty("passwordCiphertext", encryptCredential(id, current.mailPassword));
                return o;
            }
            case "GET rest/wmail/v1/accountsettings/mailconfig":
                return current.tenant.mailConfig == null ? new JsonObject() : current.tenant.mailConfig;
            case "GET rest/wmail/v1/accountsettings/signature/list": {
                String tenantId = query(ex.getRequestURI().getRawQuery()).get("tenantId");
                if (!String.valueOf(current.tenantId).equals(tenantId)) throw new ApiError(DENIED, "Not your tenant");
                JsonArray items = new JsonArray();
                for (JsonObject signature : current.tenant.signatures) {
                    JsonObject o = signature.deepCopy();
                    o.addProperty("tenantId", current.tenantId);
                    items.add(o);
                }
                return items;
            }
            case "POST rest/wmail/v1/accountsettings/avatar/update": {
                JsonObject b = body(ex);
                Mailbox mailbox = mailboxById(num(b, "tenantEmailId"));
                String url = str(b, "avatarUrl");
                if (mailbox == null || mailbox.user != current.user) throw new ApiError(DENIED, "Not your mailbox");
                if (url == null || url.isEmpty() || url.length() > 200) throw new ApiError(BAD_PARAM, "Invalid avatar URL");
                mailbox.avatar = url;
                return null;
            }
            case "GET rest/wmail/v1/orguser/orguser/tree":
                return directory(current);
            case "POST rest/wmail/v1/contact/addcontact":
                addContact(current, body(ex));
                return null;
            case "POST rest/wmail/v1/contact/updatecontact": {
                JsonObject b = body(ex);
                Contact contact = ownContact(current, num(b, "id"));
                checkContact(current, b, contact);
                contact.name = str(b, "name");
                contact.email = str(b, "email");
                contact.remark = str(b, "remark");
                contact.updatedDate = now();
                return null;
            }
            default:
                break;
        }
        String getPrefix = "GET rest/wmail/v1/contact/getcontact/";
        String deletePrefix = "POST rest/wmail/v1/contact/deletecontact/";
        if (route.startsWith(getPrefix)) {
            return contactDetail(current, ownContact(current, parseId(route.substring(getPrefix.length()))));
        }
        if (route.startsWith(deletePrefix)) {
            contacts.remove(ownContact(current, parseId(route.substring(deletePrefix.length()))));
            return null;
        }
        throw new HttpError(404);
    }

    // ---- sessions ----

    /** The session of a valid, unexpired access token, or null. */
    Session liveSession(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null || s.expiresAt < System.currentTimeMillis() ? null : s;
    }

    Session auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        if (token == null) throw new HttpError(401);
        if (!sessions.containsKey(token) && revoked.containsKey(token)) {
            throw new ApiError(revoked.get(token), "The account signed in on another device");
        }
        Session s = liveSession(token);
        if (s == null) throw new HttpError(401);
        checkUsable(s.mailbox);
        return s;
    }

    /** A login with credentials: signs out other sessions of the mailbox and binds the user's mailboxes. */
    private Session freshLogin(Mailbox mailbox) {
        sessions.values().removeIf(other -> {
            if (other.mailbox != mailbox) return false;
            revoked.put(other.token, KICKED);
            return true;
        });
        List<Mailbox> group = new ArrayList<>();
        for (Mailbox m : mailbox.user.mailboxes) {
            if (m.status != DISABLED_STATUS && m.tenant.status != DISABLED_STATUS) group.add(m);
        }
        return issue(mailbox, group);
    }

    /** Replaces a session by one for the target mailbox in the same account group. */
    private Session replace(Session old, Mailbox target) {
        sessions.remove(old.token);
        return issue(target, old.group);
    }

    private Session issue(Mailbox mailbox, List<Mailbox> group) {
        long now = System.currentTimeMillis();
        Session s = new Session(randomToken(), randomToken(), mailbox, group, now + TOKEN_MILLIS, now + REFRESH_MILLIS);
        sessions.put(s.token, s);
        mailbox.lastLoginDate = now();
        return s;
    }

    private JsonObject loginResult(Session s) {
        Mailbox m = s.mailbox;
        JsonObject o = new JsonObject();
        o.addProperty("token", s.token);
        o.addProperty("refreshToken", s.refreshToken);
        o.addProperty("expire", TOKEN_MILLIS / 1000);
        o.addProperty("userId", m.user.id);
        o.addProperty("nickName", m.user.nickName);
        o.addProperty("email", m.email);
        o.addProperty("phoneNo", m.user.phoneNo);
        o.addProperty("areaCode", m.user.areaCode);
        o.addProperty("avatar", m.avatar);
        o.addProperty("tenantId", m.tenantId);
        o.addProperty("tenantName", m.tenant.name);
        o.addProperty("userType", m.userType);
        o.addProperty("tenantEmailId", m.id);
        return o;
    }

    private Mailbox checkPassword(String email, String password) {
        Mailbox mailbox = mailboxByEmail(email);
        if (mailbox == null || password == null || !password.equals(mailbox.user.password)) {
            throw new ApiError(BAD_LOGIN, "Email or password is incorrect");
        }
        checkUsable(mailbox);
        return mailbox;
    }

    private void checkUsable(Mailbox mailbox) {
        if (mailbox.status == DISABLED_STATUS || mailbox.tenant.status == DISABLED_STATUS) {
            throw new ApiError(DISABLED, "The account is disabled");
        }
    }

    private Mailbox targetMailbox(JsonObject b) {
        Mailbox target = mailboxById(num(b, "tenantEmailId"));
        if (target == null || target.tenantId != num(b, "tenantId")) throw new ApiError(NOT_FOUND, "Mailbox not found");
        return target;
    }

    private User ticketUser(String ticket) {
        Object[] entry = ticket == null ? null : tickets.get(ticket);
        if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
            throw new ApiError(SESSION_EXPIRED, "The sign-in ticket is invalid or expired");
        }
        return (User) entry[0];
    }

    private User userByPhone(String areaCode, String phoneNo) {
        String key = phoneKey(areaCode, phoneNo);
        return seed.users.stream().filter(u -> phoneKey(u.areaCode, u.phoneNo).equals(key)).findFirst()
                .orElseThrow(() -> new ApiError(NOT_FOUND, "The phone number is not registered"));
    }

    private static String phoneKey(String areaCode, String phoneNo) {
        return String.valueOf(areaCode).replace("+", "").trim() + " " + String.valueOf(phoneNo).trim();
    }

    Mailbox mailboxByEmail(String email) {
        if (email == null) return null;
        for (User user : seed.users) {
            for (Mailbox m : user.mailboxes) if (m.email.equalsIgnoreCase(email.trim())) return m;
        }
        return null;
    }

    Mailbox mailboxById(long id) {
        for (User user : seed.users) {
            for (Mailbox m : user.mailboxes) if (m.id == id) return m;
        }
        return null;
    }

    /** The payload the app decrypts with WMailProtocolCredentialCipher: "v1:" + Base64(nonce || AES-GCM ciphertext+tag). */
    static String encryptCredential(String id, String password) throws Exception {
        String normalizedId = UUID.fromString(id).toString().replace("-", "").toLowerCase(Locale.ROOT);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(normalizedId.getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, payload, 0, nonce.length);
        System.arraycopy(sealed, 0, payload, nonce.length, sealed.length);
        return "v1:" + Base64.getEncoder().encodeToString(payload);
    }

    // ---- directory and contacts ----

    private JsonObject directory(Mailbox current) {
        Tenant tenant = current.tenant;
        JsonObject data = new JsonObject();
        data.add("starredContacts", new JsonArray());
        JsonArray orgTree = new JsonArray();
        if (tenant.org != null) orgTree.add(orgNode(tenant.org, 0));
        data.add("orgTree", orgTree);
        JsonArray groups = new JsonArray();
        for (JsonObject group : tenant.mailGroups) {
            JsonObject o = group.deepCopy();
            o.addProperty("normalizedGroupAddress", str(group, "groupAddress").toLowerCase(Locale.ROOT));
            o.addProperty("contactSource", 3);
            groups.add(o);
        }
        data.add("mailGroups", groups);
        JsonArray custom = new JsonArray();
        contacts.stream().filter(c -> c.owner == current)
                .sorted((a, b) -> a.name.compareToIgnoreCase(b.name)).forEach(c -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.id);
                    o.addProperty("name", c.name);
                    o.addProperty("email", c.email);
                    char first = Character.toUpperCase(c.name.charAt(0));
                    o.addProperty("firstLetter", first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
                    o.addProperty("contactSource", 2);
                    custom.add(o);
                });
        data.add("customContacts", custom);
        JsonArray aliases = new JsonArray();
        for (User user : seed.users) {
            for (Mailbox m : user.mailboxes) {
                if (m.tenant != tenant || m.aliases == null) continue;
                for (String alias : m.aliases) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", aliases.size() + 1);
                    o.addProperty("userId", user.id);
                    o.addProperty("tenantId", tenant.id);
                    o.addProperty("aliasAddress", alias);
                    o.addProperty("normalizedAliasAddress", alias.toLowerCase(Locale.ROOT));
                    o.addProperty("name", m.userName);
                    o.addProperty("namePinyinInitials", initials(m.userName));
                    o.addProperty("picture", m.avatar);
                    aliases.add(o);
                }
            }
        }
        data.add("mailboxAliases", aliases);
        return data;
    }

    private JsonObject orgNode(Org org, long parentOrgId) {
        JsonObject node = new JsonObject();
        node.addProperty("nodeType", 1);
        node.addProperty("name", org.name);
        node.addProperty("nodeKey", "org-" + org.orgId);
        node.addProperty("orgId", org.orgId);
        node.addProperty("parentOrgId", parentOrgId);
        JsonArray children = new JsonArray();
        if (org.children != null) for (Org child : org.children) children.add(orgNode(child, org.orgId));
        if (org.members != null) {
            for (long id : org.members) {
                Mailbox m = mailboxById(id);
                JsonObject member = new JsonObject();
                member.addProperty("nodeType", 2);
                member.addProperty("name", m.userName);
                member.addProperty("email", m.email);
                member.addProperty("nodeKey", "user-" + m.id);
                member.addProperty("orgId", org.orgId);
                member.addProperty("parentOrgId", parentOrgId);
                member.addProperty("userId", m.user.id);
                member.addProperty("tenantEmailId", m.id);
                children.add(member);
            }
        }
        node.add("children", children);
        return node;
    }

    private void addContact(Mailbox owner, JsonObject b) {
        checkContact(owner, b, null);
        Contact c = new Contact();
        c.id = nextContactId++;
        c.owner = owner;
        c.name = str(b, "name");
        c.email = str(b, "email");
        c.remark = str(b, "remark");
        c.creationDate = c.updatedDate = now();
        contacts.add(c);
    }

    private void checkContact(Mailbox owner, JsonObject b, Contact self) {
        String name = str(b, "name"), email = str(b, "email");
        if (name == null || name.isEmpty() || name.length() > 50) throw new ApiError(BAD_PARAM, "Invalid contact name");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(BAD_PARAM, "Invalid email address");
        for (Contact c : contacts) {
            if (c.owner == owner && c != self && c.email.equalsIgnoreCase(email)) {
                throw new ApiError(BAD_PARAM, "The contact already exists");
            }
        }
    }

    private Contact ownContact(Mailbox owner, long id) {
        return contacts.stream().filter(c -> c.owner == owner && c.id == id).findFirst()
                .orElseThrow(() -> new ApiError(NOT_FOUND, "Contact not found"));
    }

    private JsonObject contactDetail(Mailbox owner, Contact c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("userId", owner.user.id);
        o.addProperty("tenantId", owner.tenantId);
        o.addProperty("name", c.name);
        o.addProperty("namePinyinInitials", initials(c.name));
        o.addProperty("email", c.email);
        o.addProperty("remark", c.remark);
        o.addProperty("status", 1);
        o.addProperty("creationDate", c.creationDate);
        o.addProperty("createdBy", owner.userName);
        o.addProperty("updatedDate", c.updatedDate);
        o.addProperty("updatedBy", owner.userName);
        return o;
    }

    /** Initials of the Latin words of a name ("Alice Wang" gives "AW"). */
    private static String initials(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && word.charAt(0) < 128) out.append(Character.toUpperCase(word.charAt(0)));
        }
        return out.toString();
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiError(BAD_PARAM, "Invalid id");
        }
    }

    // ---- data ----

    static final class Seed {
        List<Tenant> tenants;
        List<User> users;
        List<JsonObject> contacts;
        List<JsonObject> countries;
        List<OAuthStandIn.Account> oauthUsers;
    }

    static final class Tenant {
        int id;
        String name;
        String mainDomain;
        int status = 1;
        long capacityBytes;
        JsonObject mailConfig;
        List<JsonObject> signatures;
        List<JsonObject> mailGroups;
        Org org;
    }

    static final class Org {
        long orgId;
        String name;
        List<Org> children;
        List<Long> members;
    }

    static final class User {
        long id;
        String nickName;
        String areaCode;
        String phoneNo;
        volatile String password;
        List<Mailbox> mailboxes;
    }

    static final class Mailbox {
        long id;
        int tenantId;
        String email;
        String userName;
        String mailPassword;
        int userType;
        int status = 1;
        List<String> aliases;
        volatile String avatar;
        transient volatile String lastLoginDate;
        transient User user;
        transient Tenant tenant;
    }

    static final class Contact {
        long id;
        Mailbox owner;
        String name, email, remark, creationDate, updatedDate;
    }

    static final class Session {
        final String token, refreshToken;
        final Mailbox mailbox;
        /** The mailboxes bound on this sign-in (the account list); shared by the sessions it switches to. */
        final List<Mailbox> group;
        volatile long expiresAt;
        final long refreshExpiresAt;

        Session(String token, String refreshToken, Mailbox mailbox, List<Mailbox> group, long expiresAt, long refreshExpiresAt) {
            this.token = token;
            this.refreshToken = refreshToken;
            this.mailbox = mailbox;
            this.group = group;
            this.expiresAt = expiresAt;
            this.refreshExpiresAt = refreshExpiresAt;
        }
    }

    /** A business failure, sent as HTTP 200 with this code in the envelope. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
