// Stand-in for the app's server, for local runs and tests. It keeps everything in memory and
// answers POST /<endpoint> (form, JSON or multipart body) with the JSON keys the app reads; a
// request is identified by the "BridaNor-Header" JSON header (username, password = the device
// secret handed out at login). Run: java -cp target/classes server.StubServer [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

public class StubServer {

    interface Endpoint { Object handle(Req r) throws Exception; }

    /** One request: its parameters and, for endpoints that need a login, the caller and device. */
    static final class Req {
        final Map<String, Object> p;
        Account me;
        Device device;

        Req(Map<String, Object> p) { this.p = p; }

        String s(String k) { Object v = p.get(k); return v == null ? "" : v.toString().trim(); }

        int i(String k) { try { return (int) Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }

        boolean has(String k) { return p.containsKey(k); }

        /** A list sent as a JSON array, as JSON text, as "a,b" or as fields k[0], k[1] … */
        List<Object> list(String k) {
            Object v = p.get(k);
            if (v instanceof List) return cast(v);
            String t = s(k);
            if (t.startsWith("[")) return cast(Json.parse(t));
            List<Object> out = new ArrayList<>();
            if (!t.isEmpty()) for (String x : t.split(",")) out.add(x.trim());
            for (int n = 0; p.containsKey(k + "[" + n + "]"); n++) out.add(p.get(k + "[" + n + "]"));
            return out;
        }

        List<Integer> ids(String k) {
            List<Integer> out = new ArrayList<>();
            for (Object o : list(k)) try { out.add((int) Double.parseDouble(String.valueOf(o))); } catch (Exception e) { }
            return out;
        }
    }

    static final class Account {
        int id, image;
        String username, name = "", salt, hash, question = "", answer = "", email = "", bio = "", code;
        String color = "#ffffff", bgColor = "#4295f7";
        long usernameChanged;
        boolean terms;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Set<Integer> friends = new TreeSet<>(), sent = new TreeSet<>(), blocked = new TreeSet<>();
    }

    static final class Device {
        int id, padding;
        Account owner;
        String secret, pem = "", name = "";
        long lastSeen;
    }

    static final class Conv {
        int id;
        final Set<Integer> members = new TreeSet<>(), muted = new HashSet<>();
        final Map<Integer, Integer> hiddenUpTo = new HashMap<>();
    }

    static final class Msg {
        int id, gid, uid, viewsAllowed, timeAllowed, textMode;
        long time;
        boolean deleted;
        final Map<Integer, Map<String, Object>> perDevice = new HashMap<>();
        final Map<Integer, long[]> views = new TreeMap<>();   // uid -> {views, first, last}
        final Set<Integer> fetchedBy = new HashSet<>();
    }

    static final class Page {
        int id, owner;
        long created;
        String name, description, code, verifyPw, verifyKey;
        final Map<String, Object> settings = new LinkedHashMap<>();
        List<Object> tags = new ArrayList<>();
        final Map<Integer, Integer> roles = new LinkedHashMap<>();   // uid -> 0 member, 1 moderator, 2 owner
        final Set<Integer> pending = new TreeSet<>(), muted = new HashSet<>();
        final List<Object> keys = new ArrayList<>();
    }

    static final class Post {
        int id, pageId, uid, parent, timeAllowed;
        long time;
        boolean infinite, deleted;
        String data;
        final Map<Integer, Integer> reactions = new HashMap<>();
    }

    static final class Note {
        int id, uid, subtype, source, ref, subRef;
        long time;
        boolean read;
        final Map<String, Object> extra = new LinkedHashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.]{3,20}");

    private final HttpServer http;
    private final Map<String, Endpoint> open = new HashMap<>(), auth = new HashMap<>();
    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final Map<Integer, Device> devices = new TreeMap<>();
    private final Map<Integer, Conv> convs = new TreeMap<>();
    private final TreeMap<Integer, Msg> msgs = new TreeMap<>();
    private final Map<Integer, Page> pages = new TreeMap<>();
    private final TreeMap<Integer, Post> posts = new TreeMap<>();
    private final TreeMap<Integer, Note> notes = new TreeMap<>();
    private final Map<String, Object[]> resets = new HashMap<>();   // resetId -> {code, account, expiry}
    private int nextId = 1;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());

        open.put("login", this::login);
        open.put("register", this::register);
        open.put("getRecovery", this::getRecovery);
        open.put("checkRecovery", this::checkRecovery);
        open.put("validReset", r -> result(findReset(r) != null));
        open.put("resetPassword", this::resetPassword);
        open.put("terms", r -> ok());
        open.put("pingServer", r -> ok());

        auth.put("logout", r -> { r.device.secret = null; return ok(); });
        auth.put("addRecovery", this::addRecovery);
        auth.put("getRecoverySettings", r -> result(!r.me.question.isEmpty(), "question", r.me.question,
                "answer", r.me.answer, "email", r.me.email));
        auth.put("deleteRecovery", r -> { r.me.question = r.me.answer = r.me.email = ""; return ok(); });
        auth.put("changePassword", this::changePassword);
        auth.put("settings", this::settings);
        auth.put("invisible", this::invisible);
        auth.put("callable", r -> { r.me.settings.put("callable", r.i("value")); return ok(); });
        auth.put("profileColor", this::profileColor);
        auth.put("updateBio", r -> { r.me.bio = r.s("bio"); return ok("profileBio", r.me.bio); });
        auth.put("usernameChange", this::usernameChange);
        auth.put("prostatus", r -> ok("pro", false, "level", 0, "videosAllowed", 0, "videosUsed", 0));
        auth.put("terms", r -> { r.me.terms = true; return ok(); });
        auth.put("pingServer", r -> { r.device.lastSeen = now(); return ok(); });
        auth.put("unreadCount", this::unreadCount);
        auth.put("friends", this::friends);
        auth.put("addFriend", this::addFriend);
        auth.put("removeFriend", this::removeFriend);
        auth.put("denyFriend", this::denyFriend);
        auth.put("blockUser", this::blockUser);
        auth.put("search", this::search);
        auth.put("getmessages", this::threads);
        auth.put("publicKey", this::publicKey);
        auth.put("getGroupId", this::getGroupId);
        auth.put("sendmessage", this::sendMessage);
        auth.put("getmessageLazy", this::getMessages);
        auth.put("getmessage", this::getMessages);
        auth.put("messageViewed", this::messageViewed);
        auth.put("updateViews", this::updateViews);
        auth.put("deleteMessage", this::deleteMessage);
        auth.put("hideMessage", this::deleteMessage);
        auth.put("deleteThread", r -> leaveThread(r, false));
        auth.put("destructThread", r -> leaveThread(r, true));
        auth.put("destroyThread", r -> leaveThread(r, true));
        auth.put("muteMessage", this::muteMessage);
        auth.put("getGroupMembers", this::groupMembers);
        auth.put("userKeys", r -> ok("data", devicesOf(r.me, true)));
        auth.put("createPage", this::createPage);
        auth.put("pageInfo", this::pageInfo);
        auth.put("joinPage", this::joinPage);
        auth.put("leavePage", this::leavePage);
        auth.put("getPages", this::getPages);
        auth.put("getPageDiscover", this::discover);
        auth.put("sendPageMessage", this::sendPageMessage);
        auth.put("getPageComment", this::pageComments);
        auth.put("getPageCommentMore", this::pageComments);
        auth.put("pageReaction", this::pageReaction);
        auth.put("getNotifications", this::notifications);
        auth.put("deleteNotification", r -> { Note n = notes.get(r.i("notificationId"));
            if (n != null && n.uid == r.me.id) notes.remove(n.id); return ok(); });
        auth.put("clearNotifications", r -> { notes.values().removeIf(n -> n.uid == r.me.id); return ok(); });
    }

    public StubServer start() { http.start(); return this; }

    public void stop() { http.stop(0); }

    /** The bound port (useful when started with port 0). */
    public int getPort() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = new StubServer(port).start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/profiles/")) {
                profileImage(ex, path);
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Req r = new Req(readParams(ex));
            Object out;
            int status = 200;
            synchronized (this) {
                Endpoint e = auth.get(name);
                if (e != null && authenticate(ex, r)) out = e.handle(r);
                else if (open.containsKey(name)) out = open.get(name).handle(r);
                else if (e != null) { status = 401; out = result(false, "code", 401, "error", "not logged in"); }
                else { status = 404; out = result(false, "error", "unknown endpoint " + name); }
            }
            send(ex, status, "application/json", Json.write(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/json", Json.write(result(false, "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, Object> readParams(HttpExchange ex) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.contains("json") || text.trim().startsWith("{")) {
            if (!text.isBlank()) p.putAll(cast(Json.parse(text)));
        } else if (type.contains("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!m.find()) continue;
                byte[] data = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
                p.put(m.group(1), part.substring(0, h).contains("filename=") ? data : new String(data, StandardCharsets.UTF_8));
            }
        } else {
            form(text, p);
        }
        return p;
    }

    private static void form(String text, Map<String, Object> p) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Finds the caller from username + device secret in the header, or in the form fields when no header came. */
    private boolean authenticate(HttpExchange ex, Req r) {
        String header = ex.getRequestHeaders().getFirst("BridaNor-Header");
        Map<String, Object> id = r.p;
        try { if (header != null) id = cast(Json.parse(header)); } catch (Exception e) { return false; }
        if (id.get("username") == null) return false;
        Account a = byName(String.valueOf(id.get("username")));
        String secret = String.valueOf(id.get("password"));
        for (Device d : devices.values()) {
            if (a != null && d.owner == a && secret.equals(d.secret)) {
                r.me = a;
                r.device = d;
                d.lastSeen = now();
                return true;
            }
        }
        return false;
    }

    private synchronized void profileImage(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/profiles/(\\d+)-\\d+\\.jpg").matcher(path);
        Account a = m.matches() ? accounts.get(Integer.parseInt(m.group(1))) : null;
        if (a == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color(a.bgColor));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static Color color(String hex) {
        try { return Color.decode(hex.startsWith("#") ? hex : "#" + hex); } catch (Exception e) { return Color.GRAY; }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) { return (T) o; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> result(boolean ok, Object... kv) {
        Map<String, Object> m = obj("result", ok);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> ok(Object... kv) { return result(true, kv); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    static boolean checkPassword(Account a, String password) throws Exception {
        return a != null && hash(password, a.salt).equals(a.hash);
    }

    static void setPassword(Account a, String password) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        a.salt = Base64.getEncoder().encodeToString(salt);
        a.hash = hash(password, a.salt);
    }

    private Account byName(String username) {
        for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(username.trim())) return a;
        return null;
    }

    private static boolean on(Account a, String setting) {
        Object v = a.settings.get(setting);
        return v != null && (v.equals(1) || "1".equals(v.toString()) || Boolean.TRUE.equals(v));
    }

    private Map<String, Object> userInfo(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", a.id);
        m.put("userId", a.id);
        m.put("username", a.username);
        m.put("name", a.name);
        m.put("profileImage", a.image);
        m.put("profileColor", a.color);
        m.put("profileBGColor", a.bgColor);
        m.put("code", a.code);
        m.put("reputation", 0);
        return m;
    }

    /** 1 friends, 3 request sent by me, 2 request received, 0 none. */
    private int friendStatus(Account me, Account other) {
        if (me.friends.contains(other.id)) return 1;
        if (me.sent.contains(other.id)) return 3;
        return other.sent.contains(me.id) ? 2 : 0;
    }

    private Map<String, Object> withStatus(Account me, Account other) {
        Map<String, Object> m = userInfo(other);
        m.put("friendStatus", friendStatus(me, other));
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private Device newDevice(Account a, Req r) {
        Device d = null;
        Device old = devices.get(r.i("deviceId"));
        if (old != null && old.owner == a) d = old;
        if (d == null) {
            d = new Device();
            d.id = nextId++;
            d.owner = a;
            devices.put(d.id, d);
        }
        d.secret = token(32);
        if (!r.s("pem").isEmpty()) {
            d.pem = r.s("pem");
            d.padding = r.i("usePadding");
        }
        if (!r.s("deviceName").isEmpty()) d.name = r.s("deviceName");
        return d;
    }

    private Map<String, Object> loginDetails(Account a, Device d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("did", d.id);
        m.put("id", a.id);
        m.put("userId", a.id);
        m.put("username", a.username);
        m.put("secret", d.secret);
        m.put("profileImage", "" + a.image);
        m.put("profileColor", a.color);
        m.put("profileBGColor", a.bgColor);
        m.put("profileCode", a.code);
        return m;
    }

    private Object login(Req r) throws Exception {
        Account a = byName(r.s("username"));
        if (!checkPassword(a, r.p.containsKey("password") ? r.p.get("password").toString() : ""))
            return result(false, "code", 100, "message", "Invalid username or password");
        return ok("code", 0, "details", loginDetails(a, newDevice(a, r)));
    }

    private Object register(Req r) throws Exception {
        String username = r.s("username"), password = r.s("password");
        if (!USERNAME.matcher(username).matches()) return result(false, "code", 1);
        if (password.length() < 6) return result(false, "code", 2);
        if (byName(username) != null) return result(false, "code", 3);
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.code = token(6);
        setPassword(a, password);
        accounts.put(a.id, a);
        return ok("code", 0, "details", loginDetails(a, newDevice(a, r)));
    }

    private Object getRecovery(Req r) {
        Account a = byName(r.s("recoverUsername"));
        return a == null || a.question.isEmpty() ? result(false) : ok("question", a.question);
    }

    private Object checkRecovery(Req r) {
        Account a = byName(r.s("recoverUsername"));
        if (a == null || a.answer.isEmpty() || !a.answer.equalsIgnoreCase(r.s("recoverAnswer"))) return result(false);
        String id = token(8), code = token(16);
        resets.put(id, new Object[]{code, a, now() + 3600});
        // Stands in for the e-mail a real server would send.
        System.out.println("Password reset link for " + a.username + " (" + a.email + "): /" + id + "/" + code);
        return ok();
    }

    private Account findReset(Req r) {
        Object[] reset = resets.get(r.s("resetId"));
        if (reset == null || !reset[0].equals(r.s("resetCode")) || (long) reset[2] < now()) return null;
        return (Account) reset[1];
    }

    private Object resetPassword(Req r) throws Exception {
        Account a = findReset(r);
        if (a == null) return result(false, "code", 1);
        if (r.s("resetPw").length() < 6) return result(false, "code", 2);
        resets.remove(r.s("resetId"));
        setPassword(a, r.s("resetPw"));
        for (Device d : devices.values()) if (d.owner == a) d.secret = null;
        Map<String, Object> out = ok();
        out.putAll(loginDetails(a, newDevice(a, r)));
        return out;
    }

    private Object addRecovery(Req r) throws Exception {
        if (!checkPassword(r.me, r.s("password"))) return result(false, "code", 1);
        if (r.s("question").isEmpty() || r.s("answer").isEmpty()) return result(false, "code", 2);
        r.me.question = r.s("question");
        r.me.answer = r.s("answer");
        r.me.email = r.s("email");
        return ok();
    }

    private Object changePassword(Req r) throws Exception {
        if (!checkPassword(r.me, r.s("password"))) return result(false, "code", 1);
        if (r.s("newpassword").length() < 6) return result(false, "code", 2);
        setPassword(r.me, r.s("newpassword"));
        for (Device d : devices.values()) if (d.owner == r.me && d != r.device) d.secret = null;
        r.device.secret = token(32);
        return ok("secret", r.device.secret);
    }

    private Map<String, Object> settingsOf(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"notifyMessage", "notifyFriend", "notifyScreenshot", "callable"}) m.put(k, 1);
        for (String k : new String[]{"invisible", "messagable", "display"}) m.put(k, 0);
        m.putAll(a.settings);
        m.put("email", new ArrayList<>());
        m.put("phone", new ArrayList<>());
        return m;
    }

    private Object settings(Req r) {
        Matcher m = Pattern.compile("update\\[(.+)]").matcher("");
        for (Map.Entry<String, Object> e : r.p.entrySet()) {
            if (m.reset(e.getKey()).matches()) r.me.settings.put(m.group(1), r.i(e.getKey()));
        }
        return settingsOf(r.me);
    }

    private Object invisible(Req r) {
        // The app sends "value" as visible (1) / hidden (0); type 1 is the "messagable" switch.
        if (r.i("type") == 1) r.me.settings.put("messagable", r.i("value"));
        else r.me.settings.put("invisible", r.i("value") == 0 ? 1 : 0);
        return ok();
    }

    private Object profileColor(Req r) {
        if (r.i("action") == 1) {
            r.me.color = r.s("profileColor");
            r.me.bgColor = r.s("profileBGColor");
        }
        return ok("profileColor", r.me.color, "profileBGColor", r.me.bgColor, "profileImage", r.me.image,
                "profileBio", r.me.bio, "profileCode", r.me.code);
    }

    private Object usernameChange(Req r) throws Exception {
        long next = r.me.usernameChanged + 30L * 24 * 3600;
        if (r.me.usernameChanged > 0 && next > now()) {
            return result(false, "error", 5, "details", obj("last", r.me.usernameChanged, "next", next));
        }
        if (r.i("action") == 0) return ok();
        String name = r.s("newUsername");
        if (!USERNAME.matcher(name).matches()) return result(false, "error", 3);
        Account holder = byName(name);
        if (holder != null && holder != r.me) return result(false, "error", 4);
        if (r.i("action") == 1) return ok();
        if (!checkPassword(r.me, r.s("password"))) return result(false, "error", 1);
        r.me.username = name;
        r.me.usernameChanged = now();
        return ok("username", name);
    }

    private Object unreadCount(Req r) {
        int requests = 0, unseen = 0, unread = 0;
        for (Account a : accounts.values()) if (a.sent.contains(r.me.id)) requests++;
        for (Msg m : msgs.values()) if (visible(m, r) && m.uid != r.me.id && !m.fetchedBy.contains(r.me.id)) unseen++;
        for (Note n : notes.values()) if (n.uid == r.me.id && !n.read) unread++;
        return ok("display", r.me.settings.getOrDefault("display", 0), "request", requests, "notifications", unread,
                "totalUnseenIndividualMessages", unseen, "recovery", !r.me.question.isEmpty());
    }

    // ---------------------------------------------------------------------------------------------
    // Friends

    private Object friends(Req r) {
        List<Object> friends = new ArrayList<>(), sent = new ArrayList<>(), received = new ArrayList<>();
        Map<String, Object> groupIds = new LinkedHashMap<>();
        for (Account a : accounts.values()) {
            int status = friendStatus(r.me, a);
            if (a == r.me || status == 0) continue;
            (status == 1 ? friends : status == 3 ? sent : received).add(withStatus(r.me, a));
            Conv c = findConv(Set.of(r.me.id, a.id));
            if (status == 1 && c != null) groupIds.put("" + a.id, c.id);
        }
        return ok("friends", friends, "sent", sent, "received", received, "friendGroupId", groupIds, "share", new LinkedHashMap<>());
    }

    private Object addFriend(Req r) {
        Account other = accounts.get(r.i("uid"));
        if (other == null || other == r.me || other.blocked.contains(r.me.id)) return result(false);
        int type = 2;
        if (r.me.friends.contains(other.id) || other.sent.remove(r.me.id)) {
            r.me.friends.add(other.id);
            other.friends.add(r.me.id);
            r.me.sent.remove(other.id);
            type = 1;
        } else {
            r.me.sent.add(other.id);
        }
        return ok("friendId", other.id, "type", type);
    }

    private Object removeFriend(Req r) {
        Account other = accounts.get(r.i("uid"));
        if (other == null) return result(false);
        r.me.friends.remove(other.id);
        other.friends.remove(r.me.id);
        return denyFriend(r);
    }

    private Object denyFriend(Req r) {
        Account other = accounts.get(r.i("uid"));
        if (other == null) return result(false);
        other.sent.remove(r.me.id);
        r.me.sent.remove(other.id);
        return ok();
    }

    private Object blockUser(Req r) {
        Account other = r.has("blockUsername") ? byName(r.s("blockUsername")) : accounts.get(r.i("uid"));
        if (other == null || other == r.me) return result(false);
        if (r.i("remove") == 1) r.me.blocked.remove(other.id);
        else {
            r.me.blocked.add(other.id);
            r.me.friends.remove(other.id);
            other.friends.remove(r.me.id);
            denyFriend(r);
        }
        return ok();
    }

    private Object search(Req r) {
        String term = r.s("search");
        for (Account a : accounts.values()) {
            boolean match = a.username.equalsIgnoreCase(term) || term.equals(a.code)
                    || (!a.email.isEmpty() && a.email.equalsIgnoreCase(term));
            boolean hidden = on(a, "invisible") && !a.friends.contains(r.me.id);
            if (match && a != r.me && !hidden && !a.blocked.contains(r.me.id))
                return ok("searchTerm", term, "details", withStatus(r.me, a));
        }
        return result(false, "searchTerm", term);
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    private Conv findConv(Set<Integer> members) {
        for (Conv c : convs.values()) if (c.members.equals(members)) return c;
        return null;
    }

    /** The thread a request names by groupId, or by the other members' ids. */
    private Conv convFor(Req r, String idsKey) {
        if (r.i("groupId") > 0) {
            Conv c = convs.get(r.i("groupId"));
            return c != null && c.members.contains(r.me.id) ? c : null;
        }
        Set<Integer> members = new TreeSet<>(r.ids(idsKey));
        if (r.i("recipientId") > 0) members.add(r.i("recipientId"));
        members.add(r.me.id);
        return members.size() > 1 ? findConv(members) : null;
    }

    private boolean expiredFor(Msg m, int uid) {
        if (m.uid == uid) return false;
        long[] v = m.views.get(uid);
        if (v == null) return false;
        return (m.viewsAllowed > 0 && v[0] >= m.viewsAllowed) || (m.timeAllowed > 0 && v[1] > 0 && now() > v[1] + m.timeAllowed);
    }

    /** A message reaches a device only when the sender wrapped a key for that device. */
    private boolean visible(Msg m, Req r) {
        Conv c = convs.get(m.gid);
        return !m.deleted && m.perDevice.containsKey(r.device.id) && m.id > c.hiddenUpTo.getOrDefault(r.me.id, 0)
                && !expiredFor(m, r.me.id);
    }

    private List<Msg> visibleIn(Conv c, Req r) {
        return msgs.values().stream().filter(m -> m.gid == c.id && visible(m, r)).collect(Collectors.toList());
    }

    private List<Object> viewStats(Msg m) {
        List<Object> out = new ArrayList<>();
        for (int uid : convs.get(m.gid).members) {
            if (uid == m.uid) continue;
            long[] v = m.views.getOrDefault(uid, new long[3]);
            out.add(obj("views", v[0], "expired", expiredFor(m, uid) ? 1 : 0, "first", v[1], "last", v[2], "mid", m.id, "uid", uid));
        }
        return out;
    }

    private Map<String, Object> stat(Msg m, Account me) {
        long[] v = m.views.getOrDefault(me.id, new long[3]);
        if (m.uid == me.id) for (long[] o : m.views.values()) {
            v = new long[]{Math.max(v[0], o[0]), v[1] == 0 ? o[1] : Math.min(v[1], o[1]), Math.max(v[2], o[2])};
        }
        boolean active = !m.deleted && !expiredFor(m, me.id);
        return obj("mid", m.id, "active", active ? 1 : 0, "views_allowed", m.viewsAllowed, "time_allowed", m.timeAllowed,
                "views", v[0], "first", v[1], "last", v[2], "viewStats", viewStats(m));
    }

    private Map<String, Object> msgJson(Msg m, Req r) {
        Account from = accounts.get(m.uid);
        Map<String, Object> wrapped = m.perDevice.get(r.device.id);
        long[] v = m.views.getOrDefault(r.me.id, new long[3]);
        Map<String, Object> o = obj("id", m.id, "uid", m.uid, "messageType", convs.get(m.gid).members.size() > 2 ? 2 : 1,
                "textMode", m.textMode, "camraflage", 0, "hidden_photo", 0, "uncover_mode", 0,
                "views_allowed", m.viewsAllowed, "time_allowed", m.timeAllowed, "key", wrapped.get("key"),
                "data", wrapped.get("message"), "padding", String.valueOf(wrapped.get("padding")),
                "username", from.username, "name", from.name, "timesViewed", v[0], "firstTimestamp", v[1], "last", v[2],
                "timestamp", m.time, "serverTimestamp", now(), "profileImage", from.image, "profileColor", from.color,
                "profileBGColor", from.bgColor, "reputation", 0);
        if (m.uid == r.me.id) o.put("viewStats", viewStats(m));
        return o;
    }

    private Map<String, Object> usersInfo(Collection<Integer> ids, Account me) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int uid : ids) if (uid != me.id && accounts.containsKey(uid)) out.put("" + uid, withStatus(me, accounts.get(uid)));
        return out;
    }

    private Object threads(Req r) {
        List<Object> out = new ArrayList<>();
        List<Conv> mine = new ArrayList<>();
        Map<Integer, List<Msg>> shown = new HashMap<>();
        for (Conv c : convs.values()) {
            List<Msg> list = c.members.contains(r.me.id) ? visibleIn(c, r) : List.of();
            if (list.isEmpty()) continue;
            mine.add(c);
            shown.put(c.id, list);
        }
        mine.sort(Comparator.comparingInt((Conv c) -> -shown.get(c.id).get(shown.get(c.id).size() - 1).id));
        for (Conv c : mine) {
            List<Msg> list = shown.get(c.id);
            List<Account> others = c.members.stream().filter(u -> u != r.me.id).map(accounts::get).collect(Collectors.toList());
            Account first = others.get(0);
            Map<String, Object> t = obj("gid", c.id, "username", first.username, "name", others.size() > 1 ? "" : first.name,
                    "userId", first.id, "profileImage", first.image, "profileColor", first.color, "profileBGColor", first.bgColor,
                    "threadMessageCount", list.size(),
                    "currentUnreadMessages", list.stream().filter(m -> m.uid != r.me.id && !m.views.containsKey(r.me.id)).count(),
                    "currentUnseenMessages", list.stream().filter(m -> m.uid != r.me.id && !m.fetchedBy.contains(r.me.id)).count(),
                    "timeStamp", list.get(list.size() - 1).time, "nowStamp", now(), "systemMessage", 0,
                    "isMuted", c.muted.contains(r.me.id) ? 1 : 0, "groupMembers", others.size());
            t.put("gUid", others.stream().map(a -> a.id).collect(Collectors.toList()));
            t.put("gUsername", others.stream().map(a -> a.username).collect(Collectors.toList()));
            t.put("gName", others.stream().map(a -> a.name).collect(Collectors.toList()));
            t.put("gProfileImage", others.stream().map(a -> a.image).collect(Collectors.toList()));
            t.put("gProfileColor", others.stream().map(a -> a.color).collect(Collectors.toList()));
            t.put("gProfileBGColor", others.stream().map(a -> a.bgColor).collect(Collectors.toList()));
            out.add(t);
        }
        return out;
    }

    private List<Object> devicesOf(Account a, boolean withKeyOnly) {
        List<Object> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == a && d.secret != null && (!withKeyOnly || !d.pem.isEmpty()))
                out.add(obj("id", d.id, "pem", d.pem, "usePadding", d.padding, "name", d.name));
        }
        return out;
    }

    /** May this user's messages reach the other one? */
    private boolean canMessage(Account from, Account to) {
        return to != null && !to.blocked.contains(from.id) && (to.friends.contains(from.id) || on(to, "messagable"));
    }

    private Object publicKey(Req r) {
        Conv c = convFor(r, "recipientIds");
        Set<Integer> members = new TreeSet<>(c != null ? c.members : new TreeSet<>(r.ids("recipientIds")));
        members.add(r.me.id);
        List<Object> out = new ArrayList<>();
        for (int uid : members) {
            Account a = accounts.get(uid);
            if (a == r.me || canMessage(r.me, a)) out.add(obj("id", uid, "username", a.username, "device", devicesOf(a, true)));
        }
        return out;
    }

    private Object getGroupId(Req r) {
        Conv c = convFor(r, "recipientIds");
        return c == null ? result(false, "timeRelay", r.s("timeRelay"))
                : ok("timeRelay", r.s("timeRelay"), "details", obj("gid", c.id));
    }

    private Object sendMessage(Req r) {
        Conv c = convFor(r, "recipientIds");
        if (c == null && r.i("groupId") > 0) return result(false, "error", 3);
        if (c == null) {
            c = new Conv();
            c.members.addAll(r.ids("recipientIds"));
            if (r.i("recipientId") > 0) c.members.add(r.i("recipientId"));
            c.members.add(r.me.id);
            if (c.members.size() < 2 || !accounts.keySet().containsAll(c.members)) return result(false, "error", 3);
        }
        for (int uid : c.members) {
            if (uid != r.me.id && !canMessage(r.me, accounts.get(uid))) return result(false, "error", 5);
        }
        Msg m = new Msg();
        for (Object o : r.list("message")) {
            Map<String, Object> entry = cast(o instanceof String ? Json.parse((String) o) : o);
            Device d = devices.get((int) Double.parseDouble(String.valueOf(entry.get("deviceId"))));
            if (d != null && d.secret != null && c.members.contains(d.owner.id)) m.perDevice.put(d.id, entry);
        }
        if (m.perDevice.isEmpty()) return result(false, "error", 3);
        if (c.id == 0) {
            c.id = nextId++;
            convs.put(c.id, c);
        }
        m.id = nextId++;
        m.gid = c.id;
        m.uid = r.me.id;
        m.time = now();
        m.viewsAllowed = r.i("views_allowed");
        m.timeAllowed = r.i("time_allowed");
        m.textMode = r.i("textMode");
        msgs.put(m.id, m);
        Map<String, Object> details = obj("gid", c.id, "messageId", m.id);
        if (c.members.size() == 2) {
            for (int uid : c.members) if (uid != r.me.id) details.put("singleUserInfo", userInfo(accounts.get(uid)));
        }
        return ok("details", details);
    }

    private Object getMessages(Req r) {
        Conv c = convFor(r, "userIds");
        Set<Integer> members = c != null ? c.members : new TreeSet<>(r.ids("userIds"));
        Account other = members.size() == 2 || (c == null && members.size() == 1)
                ? accounts.get(members.stream().filter(u -> u != r.me.id).findFirst().orElse(0)) : null;
        List<Msg> list = c == null ? new ArrayList<>() : visibleIn(c, r);
        int top = r.i("topMessageId"), last = r.i("lastMessageId");
        List<Integer> wanted = r.ids("messageIds");
        List<Msg> page;
        if (!wanted.isEmpty()) page = list.stream().filter(m -> wanted.contains(m.id)).collect(Collectors.toList());
        else if (top > 0) page = list.stream().filter(m -> m.id < top).collect(Collectors.toList());
        else page = list.stream().filter(m -> m.id > last).collect(Collectors.toList());
        boolean more = (top > 0 || (last == 0 && wanted.isEmpty())) && page.size() > 30;
        if (more) page = page.subList(page.size() - 30, page.size());
        List<Object> out = new ArrayList<>();
        for (Msg m : page) {
            m.fetchedBy.add(r.me.id);
            out.add(msgJson(m, r));
        }
        List<Object> views = new ArrayList<>();
        for (int id : r.ids("messageIdsJson")) {
            Msg m = msgs.get(id);
            if (m != null && c != null && m.gid == c.id) views.add(stat(m, r.me));
        }
        return ok("groupId", c == null ? 0 : c.id, "messages", out, "views", views, "moreMessages", more,
                "isMuted", c != null && c.muted.contains(r.me.id) ? 1 : 0, "usersInfo", usersInfo(members, r.me),
                "friends", other == null ? 0 : friendStatus(r.me, other), "request", other != null && other.sent.contains(r.me.id) ? 1 : 0,
                "block", other != null && r.me.blocked.contains(other.id) ? 1 : 0);
    }

    private Object messageViewed(Req r) {
        Msg m = msgs.get(r.i("messageId"));
        if (m == null || !visible(m, r)) return result(false, "views", List.of());
        if (m.uid != r.me.id) {
            long[] v = m.views.computeIfAbsent(r.me.id, k -> new long[3]);
            v[0] = Math.max(v[0] + 1, r.i("timesViewed"));
            if (v[1] == 0) v[1] = now();
            v[2] = now();
        }
        return ok("views", List.of(stat(m, r.me)));
    }

    private Object updateViews(Req r) {
        Msg m = msgs.get(r.i("messageId"));
        if (m == null || m.uid != r.me.id) return result(false);
        if (r.has("numViews")) m.viewsAllowed = r.i("numViews");
        if (r.has("numTime")) m.timeAllowed = r.i("numTime");
        return ok("views", List.of(stat(m, r.me)));
    }

    private Object deleteMessage(Req r) {
        Msg m = msgs.get(r.i("messageId"));
        if (m == null || !convs.get(m.gid).members.contains(r.me.id)) return result(false);
        if (m.uid == r.me.id) m.deleted = true;
        else for (Device d : devices.values()) if (d.owner == r.me) m.perDevice.remove(d.id);
        return ok();
    }

    /** deleteThread hides the thread's messages from the caller; destruct also deletes the caller's own. */
    private Object leaveThread(Req r, boolean destruct) {
        Conv c = convFor(r, "recipientIds");
        if (c == null) return result(false);
        for (Msg m : msgs.values()) if (m.gid == c.id && m.uid == r.me.id && destruct) m.deleted = true;
        c.hiddenUpTo.put(r.me.id, nextId - 1);
        return ok();
    }

    private Object muteMessage(Req r) {
        Conv c = convFor(r, "recipientIds");
        if (c == null) return result(false);
        if (r.i("type") == 1) c.muted.remove(r.me.id);
        else c.muted.add(r.me.id);
        return ok();
    }

    private Object groupMembers(Req r) {
        Conv c = convFor(r, "recipientIds");
        Set<Integer> members = c != null ? c.members : new TreeSet<>(r.ids("recipientIds"));
        return ok("groupId", c == null ? 0 : c.id, "usersInfo", usersInfo(members, r.me));
    }

    // ---------------------------------------------------------------------------------------------
    // Pages

    private static boolean setting(Page p, String k) { return "1".equals(String.valueOf(p.settings.get(k))); }

    private Map<String, Object> pageJson(Page p, Account me) {
        boolean member = p.roles.containsKey(me.id);
        int role = p.roles.getOrDefault(me.id, 0);
        Map<String, Object> o = obj("id", p.id, "pageId", p.id, "pageName", p.name, "description", p.description,
                "pageOwner", accounts.get(p.owner).username, "pageOwnerUid", p.owner, "approval", setting(p, "approval") ? 1 : 0,
                "settings", p.settings, "muted", p.muted.contains(me.id) ? 1 : 0, "cover", 0, "avatar", 0,
                "memberCount", p.roles.size(), "role", role, "tags", p.tags, "isMember", member ? 1 : 0,
                "memberInfo", obj("role", role, "isMember", member), "code", p.code, "requested", p.pending.contains(me.id) ? 1 : 0);
        o.put("newMessages", notes.values().stream().filter(n -> n.uid == me.id && !n.read && n.source == p.id).count());
        o.put("memberRequests", role > 0 ? p.pending.size() : 0);
        return o;
    }

    private Page pageFor(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null) for (Page x : pages.values()) if (x.name.equalsIgnoreCase(r.s("pageAlias"))) p = x;
        return p;
    }

    /** Members see a page; others only when it is searchable or they hold its code. */
    private boolean canSee(Page p, Req r) {
        return p != null && (p.roles.containsKey(r.me.id) || setting(p, "searchable") || p.code.equals(r.s("pageCode")));
    }

    private void notify(int uid, int subtype, Page p, Account from, int ref, int subRef) {
        Note n = new Note();
        n.id = nextId++;
        n.uid = uid;
        n.subtype = subtype;
        n.source = p.id;
        n.ref = ref;
        n.subRef = subRef;
        n.time = now();
        n.extra.put("pageId", p.id);
        n.extra.put("pageName", p.name);
        n.extra.put("pageAvatarId", 0);
        n.extra.put("username", from.username);
        n.extra.put("pageApproval", setting(p, "approval") ? 1 : 0);
        notes.put(n.id, n);
    }

    private Object createPage(Req r) {
        if (r.s("name").isEmpty()) return result(false, "error", 1);
        Page p = new Page();
        p.id = nextId++;
        p.owner = r.me.id;
        p.created = now();
        p.name = r.s("name");
        p.description = r.s("description");
        p.code = token(6);
        for (String k : new String[]{"searchable", "approval", "invite_enabled", "username_displayed", "hide_members", "readonly", "mods_pin"})
            p.settings.put(k, r.s(k).isEmpty() ? "0" : r.s(k));
        p.tags = r.list("tags");
        p.verifyPw = r.s("verify_pw");
        p.verifyKey = r.s("verify_key");
        p.keys.addAll(r.list("passwords"));
        p.roles.put(r.me.id, 2);
        pages.put(p.id, p);
        return ok("pageId", p.id);
    }

    private Object pageInfo(Req r) {
        Page p = pageFor(r);
        if (!canSee(p, r)) return result(false, "status", 0, "error", 1);
        Map<String, Object> d = pageJson(p, r.me);
        d.put("joinable", !p.roles.containsKey(r.me.id) && !p.pending.contains(r.me.id));
        d.put("userBanned", false);
        d.put("requestInfo", obj("pending", p.pending.contains(r.me.id)));
        return ok("status", p.roles.containsKey(r.me.id) ? 1 : 0, "details", d);
    }

    private Object joinPage(Req r) {
        Page p = pageFor(r);
        if (!canSee(p, r)) return result(false, "error", 1);
        if (p.roles.containsKey(r.me.id) || p.pending.contains(r.me.id)) return result(false, "error", 2);
        if (setting(p, "approval")) {
            p.pending.add(r.me.id);
            return ok("status", 0);
        }
        p.roles.put(r.me.id, 0);
        return ok("status", 1);
    }

    private Object leavePage(Req r) {
        Page p = pageFor(r);
        if (p == null || p.owner == r.me.id) return result(false, "error", 1);
        p.roles.remove(r.me.id);
        p.pending.remove(r.me.id);
        return ok();
    }

    private Object getPages(Req r) {
        List<Object> details = new ArrayList<>(), mine = new ArrayList<>();
        for (Page p : pages.values()) {
            if (p.roles.containsKey(r.me.id) || p.pending.contains(r.me.id)) details.add(pageJson(p, r.me));
            if (p.owner == r.me.id) mine.add(p.id);
        }
        long posted = notes.values().stream().filter(n -> n.uid == r.me.id && !n.read && n.subtype == 21).count();
        long replies = notes.values().stream().filter(n -> n.uid == r.me.id && !n.read && n.subtype == 22).count();
        return ok("pageDetails", details, "myIds", mine, "newMessages", posted, "newMyMessages", replies);
    }

    private long lastPost(Page p) {
        return posts.values().stream().filter(x -> x.pageId == p.id && !x.deleted).mapToLong(x -> x.time).max().orElse(0);
    }

    private Object discover(Req r) {
        int limit = r.i("requestDiscoveryLimit") > 0 ? r.i("requestDiscoveryLimit") : 30;
        List<Page> open = pages.values().stream().filter(p -> setting(p, "searchable") && !p.roles.containsKey(r.me.id))
                .collect(Collectors.toList());
        Set<Object> myTags = new HashSet<>();
        for (Page p : pages.values()) if (p.roles.containsKey(r.me.id)) myTags.addAll(p.tags);
        Map<String, Object> lists = new LinkedHashMap<>();
        lists.put("featured", sorted(open, Comparator.comparingInt((Page p) -> -p.roles.size()), limit, r));
        lists.put("rising", sorted(open.stream().filter(p -> lastPost(p) > 0).collect(Collectors.toList()),
                Comparator.comparingLong((Page p) -> -lastPost(p)), limit, r));
        lists.put("interests", sorted(open.stream().filter(p -> p.tags.stream().anyMatch(myTags::contains)).collect(Collectors.toList()),
                Comparator.comparingInt((Page p) -> -p.roles.size()), limit, r));
        lists.put("new", sorted(open, Comparator.comparingLong((Page p) -> -p.created), limit, r));
        lists.put("explore", sorted(open, Comparator.comparing((Page p) -> p.name.toLowerCase()), limit, r));
        return ok("pageDetails", lists);
    }

    private List<Object> sorted(List<Page> list, Comparator<Page> order, int limit, Req r) {
        return list.stream().sorted(order).limit(limit).map(p -> pageJson(p, r.me)).collect(Collectors.toList());
    }

    private Map<String, Object> postJson(Post x, Account me) {
        Account a = accounts.get(x.uid);
        long likes = x.reactions.values().stream().filter(v -> v == 1).count();
        long dislikes = x.reactions.values().stream().filter(v -> v == 2).count();
        List<Post> replies = posts.values().stream().filter(c -> c.parent == x.id && !c.deleted).collect(Collectors.toList());
        return obj("messageId", x.id, "id", x.id, "pageId", x.pageId, "parentId", x.parent, "uid", x.uid, "username", a.username,
                "name", a.name, "profileImage", a.image, "profileColor", a.color, "profileBGColor", a.bgColor, "data", x.data,
                "messageData", x.data, "timestamp", x.time, "serverTimestamp", now(), "time_allowed", x.timeAllowed,
                "expiresTimestamp", x.infinite || x.timeAllowed == 0 ? 0 : x.time + x.timeAllowed, "infinite", x.infinite ? 1 : 0,
                "like", likes, "dislike", dislikes, "score", likes - dislikes, "reaction", x.reactions.getOrDefault(me.id, 0),
                "numComments", replies.size(), "replies", replies.size(), "screenshots", 0, "screenshotText", "", "media", 0,
                "active", true);
    }

    private boolean live(Post x) {
        return x != null && !x.deleted && (x.infinite || x.timeAllowed == 0 || now() <= x.time + x.timeAllowed);
    }

    private Object sendPageMessage(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null || !p.roles.containsKey(r.me.id)) return result(false, "error", 1);
        int parent = r.i("pageCommentId") > 0 ? r.i("pageCommentId") : r.i("pageMessageId");
        Post up = posts.get(parent);
        if (parent > 0 && (!live(up) || up.pageId != p.id)) return result(false, "error", 2);
        if (parent == 0 && setting(p, "readonly") && p.roles.get(r.me.id) == 0) return result(false, "error", 3);
        if (r.s("message").isEmpty()) return result(false, "error", 4);
        Post x = new Post();
        x.id = nextId++;
        x.pageId = p.id;
        x.uid = r.me.id;
        x.parent = parent;
        x.time = now();
        x.data = r.s("message");
        x.timeAllowed = r.i("time_allowed");
        x.infinite = "1".equals(r.s("infinite")) || "true".equals(r.s("infinite"));
        posts.put(x.id, x);
        if (parent == 0) {
            for (int uid : p.roles.keySet()) if (uid != r.me.id && !p.muted.contains(uid)) notify(uid, 21, p, r.me, x.id, 0);
        } else if (up.uid != r.me.id) {
            notify(up.uid, 22, p, r.me, up.parent == 0 ? up.id : up.parent, x.id);
        }
        return ok("messageId", x.id, "pageMessageId", parent == 0 ? x.id : parent);
    }

    private Object pageComments(Req r) {
        Post x = posts.get(r.i("messageId"));
        Page p = x == null ? null : pages.get(x.pageId);
        if (!live(x) || !p.roles.containsKey(r.me.id) || (r.i("pageId") > 0 && r.i("pageId") != p.id))
            return result(false, "error", 1);
        List<Object> comments = new ArrayList<>();
        for (Post c : posts.values()) {
            if (c.parent != x.id || c.deleted) continue;
            Map<String, Object> cj = postJson(c, r.me);
            cj.put("subcomment", posts.values().stream().filter(s -> s.parent == c.id && !s.deleted)
                    .map(s -> postJson(s, r.me)).collect(Collectors.toList()));
            comments.add(cj);
        }
        Map<String, Object> out = ok("time", r.i("time"), "lastUpdate", now(), "messageDetails", postJson(x, r.me),
                "comments", comments, "hasMore", false, "order", 1);
        if (x.parent > 0) out.put("parentDetails", postJson(posts.get(x.parent), r.me));
        return out;
    }

    private Object pageReaction(Req r) {
        Post x = posts.get(r.i("messageId"));
        if (!live(x) || !pages.get(x.pageId).roles.containsKey(r.me.id)) return result(false);
        int reaction = r.i("reaction");
        if (reaction == 1 || reaction == 2) x.reactions.put(r.me.id, reaction);
        else x.reactions.remove(r.me.id);
        Map<String, Object> j = postJson(x, r.me);
        return ok("messageId", x.id, "like", j.get("like"), "dislike", j.get("dislike"), "score", j.get("score"), "reaction", reaction);
    }

    private Object notifications(Req r) {
        int mode = r.i("mode"), lastId = r.i("lastId");
        List<Note> mine = notes.descendingMap().values().stream()
                .filter(n -> n.uid == r.me.id && (mode != 1 || n.id < lastId)).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Note n : mine.subList(0, Math.min(30, mine.size()))) {
            Map<String, Object> j = obj("notificationId", n.id, "notificationType", 1, "notificationSubtype", n.subtype,
                    "notificationSourceId", n.source, "notificationAction", 0, "notificationGroupCount", 1,
                    "notificationReferenceId", n.ref, "notificationSubReferenceId", n.subRef, "read", n.read ? 1 : 0,
                    "timestamp", n.time);
            j.putAll(n.extra);
            n.read = true;
            out.add(j);
        }
        return ok("notifications", out, "mode", mode, "hasMore", mine.size() > 30);
    }
}
