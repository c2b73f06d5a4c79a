// Stand-in for the app's server, for local runs and tests. It keeps everything in memory and
// answers POST /<endpoint> (form, JSON or multipart body) with the JSON keys the app reads; a
// request is identified by the "BridaNor-Header" JSON header (username, password = the device
// secret handed out at login). It also serves the uploaded media, the call event streams and,
// on the next port, the typing WebSocket. Run: java -cp <classes + Java-WebSocket, slf4j-api,
// jncryptor jars> server.StubServer [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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
            if (t.startsWith("[")) return cast(fromJson(t));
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
        String color = "ffffff", bgColor = "4295f7";
        long usernameChanged;
        boolean terms, deleted;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Set<Integer> friends = new TreeSet<>(), sent = new TreeSet<>(), blocked = new TreeSet<>();
        final Set<Long> loginDays = new TreeSet<>();
        final List<Map<String, Object>> addresses = new ArrayList<>();   // {value, type 0 phone / 1 email, status, code}
        final Map<Integer, Map<String, Object>> contacts = new HashMap<>();   // friend uid -> name, email, phone
    }

    static final class Device {
        int id, padding;
        Account owner;
        String secret, pem = "", name = "", version = "";
        long lastSeen;
        boolean active = true;
    }

    static final class Conv {
        int id;
        final Set<Integer> members = new TreeSet<>(), muted = new HashSet<>();
        final Map<Integer, Integer> hiddenUpTo = new HashMap<>();
        final Map<Integer, Long> mutedUntil = new HashMap<>();   // uid -> end of a mute for a time (0: until unmuted)
    }

    static final class Msg {
        int id, gid, uid, viewsAllowed, timeAllowed, textMode;
        long time;
        boolean deleted;
        final Map<Integer, Map<String, Object>> perDevice = new HashMap<>();
        final Map<Integer, long[]> views = new TreeMap<>();   // uid -> {views, first, last}
        final Set<Integer> fetchedBy = new HashSet<>();
        final Map<String, Object> media = new LinkedHashMap<>();   // media flags and sizes sent with the upload
        final Map<String, byte[]> files = new HashMap<>();   // cover, hidden, moov parts
    }

    static final class Page {
        int id, owner, avatar, banner, pinned;
        long created, aliasChanged;
        String name, description, code, verifyPw, verifyKey, alias = "";
        final Map<String, Object> settings = new LinkedHashMap<>();
        List<Object> tags = new ArrayList<>();
        final Map<Integer, Integer> roles = new LinkedHashMap<>();   // uid -> 0 member, 1 moderator, 2 owner
        final Map<Integer, Long> joined = new HashMap<>();
        final Set<Integer> pending = new TreeSet<>(), muted = new HashSet<>(), invited = new HashSet<>(), modInvited = new HashSet<>(),
                banned = new TreeSet<>(), suspended = new TreeSet<>();
        final List<Object> keys = new ArrayList<>();   // the page password wrapped per device: {uid, did, key, padding}
        final Map<Integer, Map<String, Object>> notify = new HashMap<>();   // uid -> notification settings
        final Map<String, Object> pin = new LinkedHashMap<>();   // the pinned post's type, colours and comments/votes settings
    }

    static final class Post {
        int id, pageId, uid, parent, timeAllowed;
        long time;
        boolean infinite, deleted;
        String data;
        Map<String, Object> link;   // the link preview the writer sent, with its id and type
        final Map<Integer, Integer> reactions = new HashMap<>();
        final List<Object> media = new ArrayList<>();
        final Map<Integer, Map<String, Object>> notify = new HashMap<>();
    }

    static final class Note {
        int id, uid, subtype, source, ref, subRef, action;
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
    private final List<Map<String, Object>> answers = new ArrayList<>();   // page keys offered to a device: {answerId, pid, uid, did, key, padding}
    private final Map<String, byte[]> files = new HashMap<>();   // page images and media by "p-<page>-<id>", "c-<page>-<id>", "<page>-<post>-<media>"
    private final List<Map<String, Object>> shots = new ArrayList<>();   // screenshot reports {uid, suid, username, timestamp, seen}
    private final List<Map<String, Object>> system = new ArrayList<>();   // system messages {id, uid, type 1 screenshot / 2 friend request, username, title, timestamp, read}
    private final Map<String, long[]> fileViews = new HashMap<>();   // "owner:file:viewer" -> {views, first}
    private final Map<Integer, Call> calls = new TreeMap<>();
    private final Typing typing;
    private int nextId = 1;

    public StubServer(int port) throws IOException {
        if (port == 0) port = freePortPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        typing = new Typing(port + 1);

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
        auth.put("pro-android", r -> result(false, "pro", false, "level", 0, "videosAllowed", 0, "videosUsed", 0));   // no purchase is verified
        auth.put("purchaseAnonymous", r -> result(false));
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
        auth.put("getPageCommentMore", this::pageCommentMore);
        auth.put("pageReaction", this::pageReaction);
        auth.put("getNotifications", this::notifications);
        auth.put("deleteNotification", r -> { Note n = notes.get(r.i("notificationId"));
            if (n != null && n.uid == r.me.id) notes.remove(n.id); return ok(); });
        auth.put("clearNotifications", r -> { notes.values().removeIf(n -> n.uid == r.me.id); return ok("notifications", new ArrayList<>()); });
        auth.put("addAddress", this::addAddress);
        auth.put("deleteAddress", r -> { r.me.addresses.remove(address(r.me, r.s("value"), r.i("type"))); return ok(); });
        auth.put("verifyPhone", this::verifyPhone);
        auth.put("manageDevice", this::manageDevice);
        auth.put("deleteAccount", this::deleteAccount);
        auth.put("refreshUserCode", r -> { r.me.code = token(6); return ok("code", r.me.code); });
        auth.put("getNirad", this::nirad);
        auth.put("addFriends", this::addFriends);
        auth.put("updateFriend", this::updateFriend);
        auth.put("findFriend", this::findFriend);
        auth.put("mainSearch", this::mainSearch);
        auth.put("openUser", this::openUser);
        auth.put("blockList", r -> r.me.blocked.stream().map(uid -> userInfo(accounts.get(uid))).collect(Collectors.toList()));
        auth.put("friendStatus", this::relationCounts);
        auth.put("profileDetails", this::profileDetails);
        auth.put("addGroupUser", this::addGroupUser);
        auth.put("updateUncover", this::updateUncover);
        auth.put("getVideoDetails", this::videoDetails);
        auth.put("camraflageViews", r -> fileViews(r, false));
        auth.put("camraflageViewed", r -> fileViews(r, true));
        auth.put("screenshot", this::screenshot);
        auth.put("screenshotCheck", this::screenshotCheck);
        auth.put("getSystemMessages", this::systemMessages);
        auth.put("getSystemMessage", this::systemMessage);
        auth.put("markDatMessage", r -> { Map<String, Object> m = systemMessageOf(r); if (m != null) m.put("read", true); return result(m != null); });
        auth.put("pageCheck", this::pageCheck);
        auth.put("approvePageAnswer", this::approvePageAnswer);
        auth.put("updatePagePassword", this::updatePagePassword);
        auth.put("getPageMembers", this::pageMembers);
        auth.put("getFriendsForPageInvite", this::friendsForInvite);
        auth.put("invitePageMember", this::invitePageMember);
        auth.put("declinePageInvite", this::declinePageInvite);
        auth.put("getPageMemberRequests", this::memberRequests);
        auth.put("updatePageMemberRequest", this::updateMemberRequest);
        auth.put("managePageModerators", this::manageModerators);
        auth.put("managePageModeratorRequest", this::moderatorRequest);
        auth.put("banPageUser", r -> moderate(r, "ban"));
        auth.put("unbanPageUser", r -> moderate(r, "unban"));
        auth.put("suspendPageUser", r -> moderate(r, "suspend"));
        auth.put("removePageUser", r -> moderate(r, "remove"));
        auth.put("pageSettings", this::pageSettings);
        auth.put("pageNotificationSettings", this::notificationSettings);
        auth.put("mutePage", this::mutePage);
        auth.put("pageAlias", this::pageInfo);
        auth.put("aliasChange", this::aliasChange);
        auth.put("pageShare", this::pageShare);
        auth.put("deletePage", r -> { Page p = pageAs(r, 2); if (p != null) deletePage(p); return result(p != null); });
        auth.put("cancelPagePost", this::cancelPagePost);
        auth.put("pinPageMessage", this::pinPageMessage);
        auth.put("getVoteRecord", this::voteRecord);
        auth.put("uploadPageMedia", this::uploadPageMedia);
        auth.put("pageImages", this::pageImages);
        auth.put("call/accept", this::acceptCall);
        auth.put("call/decline", r -> endCall(callOf(r), r.me));
        auth.put("call/finish", r -> endCall(callOf(r), r.me));
        auth.put("call/ping", r -> result(callOf(r) != null));
        auth.put("call/screenshot", this::callScreenshot);
    }

    public StubServer start() {
        http.start();
        typing.start();
        try { typing.started.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return this;
    }

    public void stop() {
        synchronized (this) { for (Call c : calls.values()) endCall(c, null); }
        try { typing.stop(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        http.stop(0);
    }

    /** The bound port (useful when started with port 0). */
    public int getPort() { return http.getAddress().getPort(); }

    /** The typing WebSocket's port: the HTTP port + 1, where the app's server setting points it. */
    public int getSocketPort() { return typing.getPort(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = new StubServer(port).start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort() + ", typing socket on " + server.getSocketPort());
    }

    /** A free port whose next port is free too, for the typing socket. */
    private static int freePortPair() throws IOException {
        while (true) {
            int port;
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
            try (ServerSocket s = new ServerSocket(port + 1, 1, InetAddress.getLoopbackAddress())) { return port; }
            catch (IOException taken) { /* try another pair */ }
        }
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
            if (path.startsWith("/messages/camraflage/") || path.startsWith("/video/") || path.startsWith("/pages/")) {
                media(ex, path);
                return;
            }
            String name = path.startsWith("/call/") ? path.substring(1) : path.substring(path.lastIndexOf('/') + 1);
            Req r = new Req(readParams(ex));
            if (STREAMS.contains(name)) {
                stream(ex, name, r);
                return;
            }
            Object out;
            int status = 200;
            synchronized (this) {
                Endpoint e = auth.get(name);
                if (e != null && authenticate(ex, r)) out = e.handle(r);
                else if (open.containsKey(name)) out = open.get(name).handle(headerKey(ex, r));
                else if (e != null) { status = 401; out = result(false, "code", 401, "error", "not logged in"); }
                else { status = 404; out = result(false, "error", "unknown endpoint " + name); }
            }
            send(ex, status, "application/json", toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/json", toJson(result(false, "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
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
            if (!text.isBlank()) p.putAll(cast(fromJson(text)));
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

    /** The device key (pem, usePadding) the app sends in the header fields also registers at login and register. */
    private static Req headerKey(HttpExchange ex, Req r) {
        try {
            Map<String, Object> h = cast(fromJson(ex.getRequestHeaders().getFirst("BridaNor-Header")));
            for (String k : new String[]{"pem", "usePadding"}) if (h.get(k) != null) r.p.putIfAbsent(k, h.get(k));
        } catch (Exception e) { }
        return r;
    }

    /** Finds the caller from username + device secret in the header, or in the form fields when no header came. */
    private boolean authenticate(HttpExchange ex, Req r) {
        String header = ex.getRequestHeaders().getFirst("BridaNor-Header");
        Map<String, Object> id = r.p;
        try { if (header != null) id = cast(fromJson(header)); } catch (Exception e) { return false; }
        if (id.get("username") == null) return false;
        Device d = deviceOf(String.valueOf(id.get("username")), String.valueOf(id.get("password")));
        if (d == null) return false;
        r.me = d.owner;
        r.device = d;
        d.lastSeen = now();
        d.version = String.valueOf(id.getOrDefault("version", d.version));
        return true;
    }

    private Device deviceOf(String username, String secret) {
        Account a = byName(username);
        for (Device d : devices.values()) if (a != null && d.owner == a && secret.equals(d.secret)) return d;
        return null;
    }

    private synchronized void profileImage(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/profiles/(\\d+)-(\\d+)\\.jpg").matcher(path);
        byte[] image = m.matches() ? files.get("u-" + m.group(1) + "-" + m.group(2)) : null;
        if (image == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "image/jpeg", image);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) { return (T) o; }

    /** JSON text read with org.json into what the endpoints work on: objects as LinkedHashMaps, arrays as Lists. */
    static Object fromJson(String text) {
        try { return plain(new JSONTokener(text).nextValue()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) { String key = k.next(); m.put(key, plain(((JSONObject) v).get(key))); }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < ((JSONArray) v).length(); k++) l.add(plain(((JSONArray) v).get(k)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** Maps, lists and values written as JSON text with org.json. */
    static String toJson(Object v) {
        try { Object j = json(v); return j instanceof String ? JSONObject.quote((String) j) : String.valueOf(j); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private static Object json(Object v) throws JSONException {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), json(e.getValue()));
            return o;
        }
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            for (Object x : (Iterable<?>) v) a.put(json(x));
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }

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
        for (Account a : accounts.values()) if (!a.deleted && a.username.equalsIgnoreCase(username.trim())) return a;
        return null;
    }

    private static boolean on(Account a, String setting) {
        Object v = a.settings.get(setting);
        return v != null && (v.equals(1) || "1".equals(v.toString()) || Boolean.TRUE.equals(v));
    }

    private Map<String, Object> userInfo(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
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
        m.put("callable", !"0".equals(String.valueOf(other.settings.get("callable"))));
        if (me.friends.contains(other.id)) m.putAll(me.contacts.getOrDefault(other.id, Map.of()));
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
        a.loginDays.add(now() / 86400);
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
        System.out.println("Password reset link for " + a.username + " (" + a.email + "): bridaNor://reset/" + id + "/" + code);
        return ok();
    }

    private Account findReset(Req r) {
        Object[] reset = resets.get(r.s("resetId"));
        if (reset == null || !reset[0].equals(r.s("resetCode")) || (long) reset[2] < now()) return null;
        return (Account) reset[1];
    }

    private Object resetPassword(Req r) throws Exception {
        Account a = findReset(r);
        if (a == null) return result(false, "code", 1, "message", "This reset link is no longer valid");
        if (r.s("resetPw").length() < 6) return result(false, "code", 2, "message", "The password needs at least 6 characters");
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
        for (int type = 0; type < 2; type++) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> x : a.addresses) if (x.get("type").equals(type)) list.add(obj("value", x.get("value"), "status", x.get("status")));
            m.put(type == 1 ? "email" : "phone", list);
        }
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

    /** Action 1 sets the colour avatar (dropping the photo), action 2 keeps an uploaded photo under a new image number. */
    private Object profileColor(Req r) {
        if (r.has("android-data")) r.p.putAll(cast(fromJson(r.s("android-data"))));   // multipart upload with the photo part
        if (r.i("action") == 1) {
            r.me.color = r.s("profileColor");
            r.me.bgColor = r.s("profileBGColor");
            r.me.image = 0;
        } else if (r.i("action") == 2) {
            if (!(r.p.get("profileImage") instanceof byte[])) return result(false);
            files.put("u-" + r.me.id + "-" + (r.me.image = nextId++), (byte[]) r.p.get("profileImage"));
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
        return ok("friends", friends, "sent", sent, "received", received, "friendGroupId", groupIds,
                "share", obj("code", r.me.code, "invisible", on(r.me, "invisible") ? 1 : 0));
    }

    private Object addFriend(Req r) {
        Account other = accounts.get(r.i("uid"));
        int type = befriend(r.me, other);
        return type == 0 ? result(false) : ok("friendId", other.id, "type", type);
    }

    /** 1 when this makes them friends, 2 when it leaves a request, 0 when refused. */
    private int befriend(Account me, Account other) {
        if (other == null || other == me || other.deleted || other.blocked.contains(me.id)) return 0;
        if (me.friends.contains(other.id) || other.sent.remove(me.id)) {
            me.friends.add(other.id);
            other.friends.add(me.id);
            me.sent.remove(other.id);
            return 1;
        }
        if (me.sent.add(other.id)) addSystemMessage(other.id, me, 2, me.username + " has sent you a friend request.");
        return 2;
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
        if (r.i("remove") == 1 || r.s("remove").equals("true")) r.me.blocked.remove(other.id);
        else {
            r.me.blocked.add(other.id);
            r.me.friends.remove(other.id);
            other.friends.remove(r.me.id);
            other.sent.remove(r.me.id);
            r.me.sent.remove(other.id);
        }
        return ok("status", 1, "uid", other.id, "details", userInfo(other));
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
        // A used-up message stays active: the app removes it itself once it is no longer on screen.
        return obj("mid", m.id, "active", m.deleted ? 0 : 1, "views_allowed", m.viewsAllowed, "time_allowed", m.timeAllowed,
                "views", v[0], "first", v[1], "last", v[2], "viewStats", viewStats(m));
    }

    private Map<String, Object> msgJson(Msg m, Req r) {
        Account from = accounts.get(m.uid);
        Map<String, Object> wrapped = m.perDevice.get(r.device.id);
        long[] v = m.views.getOrDefault(r.me.id, new long[3]);
        Map<String, Object> o = obj("id", m.id, "messageId", m.id, "uid", m.uid, "messageType", m.uid == r.me.id ? 2 : 1,
                "textMode", m.textMode, "camraflage", 0, "hidden_photo", 0, "uncover_mode", 0,
                "views_allowed", m.viewsAllowed, "time_allowed", m.timeAllowed, "key", wrapped.get("key"),
                "data", wrapped.get("message"), "padding", String.valueOf(wrapped.get("padding")),
                "username", from.username, "name", from.name, "timesViewed", v[0], "firstTimestamp", v[1], "last", v[2],
                "timestamp", m.time, "serverTimestamp", now(), "profileImage", from.image, "profileColor", from.color,
                "profileBGColor", from.bgColor, "reputation", 0);
        o.putAll(m.media);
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
                    "isMuted", muted(c, r.me.id) ? 1 : 0, "groupMembers", others.size());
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

    /** A logged-out device keeps its key: its user's next login on that install (same deviceId) reads what came meanwhile. */
    private List<Object> devicesOf(Account a, boolean withKeyOnly) {
        List<Object> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == a && (!withKeyOnly || (!d.pem.isEmpty() && d.active)))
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
        if (r.has("android-data")) r.p.putAll(cast(fromJson(r.s("android-data"))));   // multipart upload with media parts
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
            Map<String, Object> entry = cast(o instanceof String ? fromJson((String) o) : o);
            Device d = devices.get((int) Double.parseDouble(String.valueOf(entry.get("deviceId"))));
            if (d != null && c.members.contains(d.owner.id)) m.perDevice.put(d.id, entry);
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
        for (String part : new String[]{"cover", "hidden", "moov"}) if (r.p.get(part) instanceof byte[]) m.files.put(part, (byte[]) r.p.get(part));
        if (r.has("uncover_mode")) m.media.put("uncover_mode", r.i("uncover_mode"));
        if (m.files.containsKey("cover")) {
            m.media.putAll(obj("camraflage", 1, "hidden_photo", m.files.containsKey("hidden") ? 1 : 0, "regular_image", r.i("regular_image"),
                    "width", r.i("cWidth"), "height", r.i("cHeight"), "video", r.has("videoDetails[type]") ? 1 : 0));
            for (String k : new String[]{"videoBlurred", "videoDuration", "videoType"}) if (r.has(k)) m.media.put(k, r.s(k));
        }
        if (r.has("videoDetails[type]")) m.media.putAll(obj("videoType", r.i("videoDetails[type]"), "videoBlockSize", r.i("videoDetails[blockSize]"),
                "videoMoovPosition", r.i("videoDetails[moovPosition]"), "videoSize", r.i("videoDetails[videoSize]")));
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
        for (int id : r.has("messageIdsJson") ? r.ids("messageIdsJson") : wanted) {
            Msg m = msgs.get(id);
            if (m != null && c != null && m.gid == c.id) views.add(stat(m, r.me));
        }
        return ok("groupId", c == null ? 0 : c.id, "messages", out, "views", views, "moreMessages", more,
                "isMuted", c != null && muted(c, r.me.id) ? 1 : 0, "usersInfo", usersInfo(members, r.me),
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
        c.mutedUntil.put(r.me.id, r.i("time") > 0 ? now() + r.i("time") * 60L : 0);   // the app sends minutes, 0 for until unmuted
        return ok();
    }

    private boolean muted(Conv c, int uid) {
        long until = c.mutedUntil.getOrDefault(uid, 0L);
        if (until > 0 && until <= now()) c.muted.remove(uid);
        return c.muted.contains(uid);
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
                "settings", p.settings, "muted", p.muted.contains(me.id) ? 1 : 0, "cover", p.banner, "avatar", p.avatar,
                "memberCount", p.roles.size(), "role", role, "tags", p.tags, "isMember", member ? 1 : 0,
                "memberInfo", obj("role", role, "isMember", member), "code", p.code, "requested", p.pending.contains(me.id) ? 1 : 0);
        o.put("newMessages", notes.values().stream().filter(n -> n.uid == me.id && !n.read && n.source == p.id).count());
        o.put("memberRequests", role > 0 ? p.pending.size() : 0);
        o.put("change_in_member_count", p.roles.keySet().stream().filter(uid -> p.joined.getOrDefault(uid, 0L) > now() - 7 * 86400).count());
        o.putAll(obj("title", p.name, "alias", p.alias, "bannerPhotoId", p.banner, "avatarPhotoId", p.avatar,
                "suspendedCount", p.suspended.size(), "bannedCount", p.banned.size(), "notifications", p.notify.getOrDefault(me.id, Map.of())));
        List<Object> mods = new ArrayList<>();
        for (int uid : p.roles.keySet()) if (p.roles.get(uid) == 1 || p.modInvited.contains(uid)) {
            Map<String, Object> u = userInfo(accounts.get(uid));
            u.put("id", uid);
            u.put("modInvited", p.modInvited.contains(uid) ? 1 : 0);
            mods.add(u);
        }
        o.put("mods", mods);
        return o;
    }

    private Page pageFor(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null && !r.s("pageAlias").isEmpty()) for (Page x : pages.values()) if (x.alias.equalsIgnoreCase(r.s("pageAlias"))) p = x;
        // a shared link names the page by its id when it has no alias
        if (p == null && r.s("pageAlias").matches("\\d+")) p = pages.get(Integer.parseInt(r.s("pageAlias")));
        return p;
    }

    /** Members see a page; others only when it is searchable or they hold its code. */
    private boolean canSee(Page p, Req r) {
        return p != null && !p.banned.contains(r.me.id) && (p.roles.containsKey(r.me.id) || setting(p, "searchable")
                || p.invited.contains(r.me.id) || p.code.equals(r.s("pageCode")));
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
        n.extra.put("code", p.code);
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
        join(p, r.me.id, 2);
        pages.put(p.id, p);
        return ok("pageId", p.id);
    }

    private Object pageInfo(Req r) {
        Page p = pageFor(r);
        if (!canSee(p, r)) return result(false, "status", 0, "error", 1);
        Map<String, Object> d = pageJson(p, r.me);
        d.put("joinable", !p.roles.containsKey(r.me.id) && !p.pending.contains(r.me.id));
        d.put("pageMember", p.roles.containsKey(r.me.id));
        d.put("userBanned", false);
        d.put("requestInfo", obj("pending", p.pending.contains(r.me.id)));
        if (p.roles.containsKey(r.me.id)) StubServer.<Map<String, Object>>cast(d.get("memberInfo")).putAll(pw(p, r));
        return ok("status", p.roles.containsKey(r.me.id) ? 1 : 0, "details", d);
    }

    private Object joinPage(Req r) {
        Page p = pageFor(r);
        if (!canSee(p, r)) return result(false, "error", 1);
        if (p.roles.containsKey(r.me.id) || p.pending.contains(r.me.id)) return result(false, "error", 2);
        if (setting(p, "approval") && !p.invited.remove(r.me.id)) {
            p.pending.add(r.me.id);
            for (int uid : p.roles.keySet()) if (p.roles.get(uid) > 0) notify(uid, 3, p, r.me, 0, 0);
            return ok("status", 0);
        }
        join(p, r.me.id, 0);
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
                "numComments", replies.size(), "replies", replies.size(), "screenshots", 0, "screenshotText", "", "media", x.media.size(),
                "link", x.link == null ? List.of() : List.of(x.link),
                "active", true, "replyNotify", "0".equals(String.valueOf(x.notify.getOrDefault(me.id, Map.of()).get("reply"))) ? 0 : 1,
                "pinned", pages.get(x.pageId).pinned == x.id ? 1 : 0, "pin", pages.get(x.pageId).pinned == x.id ? pages.get(x.pageId).pin : Map.of());
    }

    private boolean live(Post x) {
        return x != null && !x.deleted && (x.infinite || x.timeAllowed == 0 || now() <= x.time + x.timeAllowed);
    }

    private Object sendPageMessage(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null || !p.roles.containsKey(r.me.id) || p.suspended.contains(r.me.id)) return result(false, "error", 1);
        int parent = r.i("pageCommentId") > 0 ? r.i("pageCommentId") : r.i("pageMessageId");
        Post up = posts.get(parent);
        if (parent > 0 && (!live(up) || up.pageId != p.id)) return result(false, "error", 2);
        if (parent == 0 && setting(p, "readonly") && p.roles.get(r.me.id) == 0) return result(false, "error", 3);
        if (r.s("message").isEmpty() && r.i("hasMedia") == 0) return result(false, "error", 4);
        Post x = new Post();
        x.id = nextId++;
        x.pageId = p.id;
        x.uid = r.me.id;
        x.parent = parent;
        x.time = now();
        x.data = r.s("message");
        x.timeAllowed = r.i("time_allowed");
        x.infinite = "1".equals(r.s("infinite")) || "true".equals(r.s("infinite"));
        if (r.i("hasMedia") == 1) for (Object o : r.list("mediaDetails")) {
            Map<String, Object> item = obj("id", x.media.size(), "has_cover", 0, "uploaded", 0);
            item.putAll(cast(o));
            x.media.add(item);
        }
        if (!r.s("linkDetails").isEmpty()) {   // its thumbnail is served as /pages/l-<page>-<post>-<link id>.jpg
            x.link = obj("id", nextId++, "type", 0, "textIsLink", 0);
            x.link.putAll(cast(r.p.get("linkDetails") instanceof Map ? r.p.get("linkDetails") : fromJson(r.s("linkDetails"))));
            if (r.p.get("linkThumbnail") instanceof byte[]) files.put(p.id + "-" + x.id + "-" + x.link.get("id"), (byte[]) r.p.get("linkThumbnail"));
        }
        posts.put(x.id, x);
        if (parent == 0) {
            for (int uid : p.roles.keySet()) if (uid != r.me.id && !p.muted.contains(uid)) notify(uid, 21, p, r.me, x.id, 0);
        } else if (up.uid != r.me.id && !"0".equals(String.valueOf(up.notify.getOrDefault(up.uid, Map.of()).get("reply")))) {
            notify(up.uid, 22, p, r.me, up.parent == 0 ? up.id : up.parent, x.id);
        }
        return ok("messageId", x.id, "pageMessageId", parent == 0 ? x.id : parent);
    }

    private Object pageComments(Req r) {
        if (r.i("messageId") == 0) return pagePosts(r);
        Post x = posts.get(r.i("messageId"));
        Page p = x == null ? null : pages.get(x.pageId);
        if (!live(x) || !p.roles.containsKey(r.me.id) || (r.i("pageId") > 0 && r.i("pageId") != p.id))
            return result(false, "error", 1);
        List<Object> comments = new ArrayList<>(), updates = new ArrayList<>();
        List<Integer> known = r.ids("messageIds");   // comments the caller holds get updates, not repeats
        Map<String, Object> lastReply = r.s("commentsLastId").startsWith("{") ? cast(fromJson(r.s("commentsLastId"))) : Map.of();
        Map<String, Object> replies = new LinkedHashMap<>();   // replies after the last one the caller holds, by comment
        for (Post c : posts.values().stream().filter(c -> byFilter(p, c, r)).sorted(bySort(p, r)).collect(Collectors.toList())) {
            if (c.parent != x.id || c.deleted) continue;
            Map<String, Object> cj = postJson(c, r.me);
            if (known.contains(c.id)) {
                updates.add(cj);
                int after = (int) Double.parseDouble(String.valueOf(lastReply.getOrDefault("" + c.id, "0")));
                List<Object> fresh = posts.values().stream().filter(s -> s.parent == c.id && !s.deleted && s.id > after)
                        .map(s -> postJson(s, r.me)).collect(Collectors.toList());
                if (!fresh.isEmpty()) replies.put("" + c.id, fresh);
                continue;
            }
            cj.put("subcomment", posts.values().stream().filter(s -> s.parent == c.id && !s.deleted)
                    .map(s -> postJson(s, r.me)).collect(Collectors.toList()));
            comments.add(cj);
        }
        Map<String, Object> out = ok("time", r.i("time"), "lastUpdate", now(), "messageDetails", postJson(x, r.me),
                "comments", comments, "ucomment", updates, "scomments", replies, "hasMore", false, "order", r.i("sortType"));
        if (x.parent > 0) out.put("parentDetails", postJson(posts.get(x.parent), r.me));
        return postExtras(p, posts.values().stream().filter(c -> c.id == x.id || c.parent == x.id).collect(Collectors.toList()), r, out);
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
                    "notificationSourceId", n.source, "notificationAction", n.action, "notificationGroupCount", 1,
                    "notificationReferenceId", n.ref, "notificationSubReferenceId", n.subRef, "read", n.read ? 1 : 0,
                    "timestamp", n.time);
            j.putAll(n.extra);
            n.read = true;
            out.add(j);
        }
        return ok("notifications", out, "mode", mode, "hasMore", mine.size() > 30);
    }

    // ---------------------------------------------------------------------------------------------
    // Account: addresses, devices, deletion

    private static Map<String, Object> address(Account a, String value, int type) {
        for (Map<String, Object> x : a.addresses) if (x.get("value").equals(value) && x.get("type").equals(type)) return x;
        return null;
    }

    private Object addAddress(Req r) {
        String value = r.s("value");
        int type = r.i("type");
        if (!value.matches(type == 1 ? "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" : "\\+?[0-9][0-9 ()-]{5,19}")) return result(false);
        for (Account o : accounts.values()) {
            Map<String, Object> x = address(o, value, type);
            if (o != r.me && x != null && x.get("status").equals(1)) return result(false);
        }
        Map<String, Object> x = address(r.me, value, type);
        // No mail is sent by this stand-in, so an e-mail address counts as verified as given.
        if (x == null) r.me.addresses.add(x = obj("value", value, "type", type, "status", type == 1 ? 1 : 0));
        if (x.get("status").equals(0)) {
            x.put("code", String.valueOf(100000 + RANDOM.nextInt(900000)));
            // Stands in for the text message a real server would send.
            System.out.println("Verification code for " + value + ": " + x.get("code"));
        }
        return ok("verified", x.get("status"));
    }

    private Object verifyPhone(Req r) {
        Map<String, Object> x = address(r.me, r.s("value"), 0);
        if (x == null || !r.s("code").equals(x.get("code"))) return result(false);
        x.put("status", 1);
        x.remove("code");
        return ok("verified", 1);
    }

    private Object manageDevice(Req r) {
        Device d = devices.get(r.i("manageDeviceId"));
        if (d != null && d.owner == r.me) switch (r.i("deviceAction")) {   // 1 rename, 2 deactivate, 3 delete, 4 activate
            case 1: d.name = r.s("deviceName"); break;
            case 2: d.active = false; break;
            case 3: d.secret = null; devices.remove(d.id); break;
            case 4: d.active = true; break;
            default: break;
        }
        List<Object> list = new ArrayList<>();
        for (Device x : devices.values()) if (x.owner == r.me && x.secret != null)
            list.add(obj("id", x.id, "name", x.name, "active", x.active ? 1 : 0, "appVersion", x.version, "platform", 2,
                    "current", x == r.device ? 1 : 0, "lastSeen", x.lastSeen));
        return ok("details", list);
    }

    private Object deleteAccount(Req r) throws Exception {
        if (!checkPassword(r.me, r.s("verifyPassword"))) return result(false, "code", 1);
        r.me.deleted = true;
        devices.values().removeIf(d -> d.owner == r.me);
        for (Account a : accounts.values()) { a.friends.remove(r.me.id); a.sent.remove(r.me.id); }
        for (Page p : new ArrayList<>(pages.values())) {
            if (p.owner == r.me.id) deletePage(p);
            else { p.roles.remove(r.me.id); p.pending.remove(r.me.id); }
        }
        return ok();
    }

    /** Rewards for what the account did, 25 each (the wallet's "+25" rows): days it logged in, friends, members its pages gained. */
    private Object nirad(Req r) {
        long social = 25 * pages.values().stream().filter(p -> p.owner == r.me.id).mapToLong(p -> p.roles.size() - 1).sum();
        long logins = 25L * r.me.loginDays.size(), friends = 25L * r.me.friends.size(), total = logins + friends + social;
        return ok("details", obj("lifetime", total, "current", total, "withdrawal_date", "", "logins", logins,
                "friends", friends, "social", social));
    }

    // ---------------------------------------------------------------------------------------------
    // Friends and users, continued

    private Object addFriends(Req r) {
        Map<String, Object> fuids = cast(r.p.getOrDefault("fuids", Map.of())), info = cast(r.p.getOrDefault("contactInfo", Map.of()));
        List<Object> out = new ArrayList<>();
        for (String uid : fuids.keySet()) {
            Account other = accounts.get(Integer.parseInt(uid));
            int type = befriend(r.me, other);
            if (type > 0) out.add(obj("friendId", other.id, "type", type));
            Map<String, Object> c = cast(info.get(uid));
            if (type > 0 && c != null) r.me.contacts.put(other.id, obj("phone", first(c.get("phone")), "email", first(c.get("email"))));
        }
        return ok("friends", out);
    }

    private static Object first(Object list) {
        return list instanceof List && !((List<?>) list).isEmpty() ? ((List<?>) list).get(0) : "";
    }

    private Object updateFriend(Req r) {
        if (!r.me.friends.contains(r.i("fuid"))) return result(false);
        r.me.contacts.put(r.i("fuid"), obj("name", r.s("name"), "email", r.s("email"), "phone", r.s("phone")));
        return ok();
    }

    /** Matches the phone numbers and e-mail addresses of the caller's contacts with verified addresses. */
    private Object findFriend(Req r) {
        List<Object> details = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>(), emap = new LinkedHashMap<>();
        Set<String> phones = r.list("phoneJson").stream().map(o -> o.toString().replaceAll("\\D", "")).collect(Collectors.toSet());
        Set<String> emails = r.list("emailJson").stream().map(o -> o.toString().trim().toLowerCase()).collect(Collectors.toSet());
        for (Account a : accounts.values()) {
            if (a == r.me || a.deleted || a.blocked.contains(r.me.id)) continue;
            for (Map<String, Object> x : a.addresses) {
                String v = x.get("value").toString();
                if (!x.get("status").equals(1)) continue;
                if (x.get("type").equals(0) && phones.contains(v.replaceAll("\\D", ""))) map.put("" + a.id, v);
                if (x.get("type").equals(1) && emails.contains(v.toLowerCase())) emap.put("" + a.id, v);
            }
            if (map.containsKey("" + a.id) || emap.containsKey("" + a.id)) details.add(relation(r.me, a));
        }
        return ok("details", details, "map", map, "emap", emap);
    }

    private Map<String, Object> relation(Account me, Account a) {
        Map<String, Object> m = withStatus(me, a);
        m.put("id", a.id);
        m.put("alreadyFriend", me.friends.contains(a.id) ? 1 : 0);
        m.put("requestSent", me.sent.contains(a.id) ? 1 : 0);
        m.put("requestReceived", a.sent.contains(me.id) ? 1 : 0);
        return m;
    }

    private Object mainSearch(Req r) {
        String term = r.s("search").toLowerCase();
        Map<String, Object> user = cast(search(r));
        List<Object> found = new ArrayList<>();
        for (Page p : pages.values()) {
            // the caller's own pages (getPages) are left out: the app lists them itself
            boolean visible = !p.roles.containsKey(r.me.id) && !p.pending.contains(r.me.id) && setting(p, "searchable") && !p.banned.contains(r.me.id);
            if (visible && !term.isEmpty() && (p.name.toLowerCase().contains(term) || p.alias.equalsIgnoreCase(term))) found.add(pageJson(p, r.me));
        }
        Map<String, Object> out = ok("searchTerm", r.s("search"), "pageDetails", found);
        // as are the caller's friends and requests (the friends answer)
        if (user.containsKey("details") && ((Map<?, ?>) user.get("details")).get("friendStatus").equals(0)) out.put("friendDetails", user.get("details"));
        return out;
    }

    private Object openUser(Req r) {
        Account a = byName(r.s("searchUsername"));
        if (a == null || a == r.me || a.blocked.contains(r.me.id)) return result(false);
        Map<String, Object> d = withStatus(r.me, a);
        Conv c = findConv(Set.of(r.me.id, a.id));
        d.put("groupId", c == null ? 0 : c.id);
        return ok("details", d);
    }

    private Object relationCounts(Req r) {
        Account other = accounts.get(r.i("uid"));
        if (other == null) return result(false);
        return ok("friends", friendStatus(r.me, other), "request", other.sent.contains(r.me.id) ? 1 : 0,
                "block", r.me.blocked.contains(other.id) ? 1 : 0);
    }

    /** A profile card: by id, or by username (an invisible user's only with the profile code of a shared link); with the user's stats on a page. */
    private Object profileDetails(Req r) {
        Account a = accounts.get(r.i("profileUserId"));
        if (a == null && !r.s("profileUsername").isEmpty()) {
            a = byName(r.s("profileUsername"));
            if (a != null && a != r.me && on(a, "invisible") && !a.friends.contains(r.me.id) && !a.code.equals(r.s("code"))) a = null;
        }
        if (a == null || a.deleted) return result(false, "id", 0);
        Page p = pages.get(r.i("pageId"));
        long[] st = p == null ? new long[3] : stats(p, a.id);
        Conv c = a == r.me ? null : findConv(Set.of(r.me.id, a.id));
        Map<String, Object> out = ok("joinTimestamp", p == null ? 0 : p.joined.getOrDefault(a.id, 0L), "likes", st[0], "dislikes", st[1],
                "messages", st[2], "pageMember", p != null && p.roles.containsKey(a.id), "showMessage", a != r.me && canMessage(r.me, a),
                "bio", a.bio, "groupId", c == null ? 0 : c.id, "youBlocked", r.me.blocked.contains(a.id), "areBlocked", a.blocked.contains(r.me.id));
        out.putAll(relation(r.me, a));
        out.putAll(obj("uc", r.me.code, "invisible", on(r.me, "invisible") ? 1 : 0));   // the caller's, for the own card's copied link
        return out;
    }

    /** {likes, dislikes, posts} of a user on a page. */
    private long[] stats(Page p, int uid) {
        long[] st = new long[3];
        for (Post x : posts.values()) if (x.pageId == p.id && x.uid == uid && !x.deleted) {
            st[0] += x.reactions.values().stream().filter(v -> v == 1).count();
            st[1] += x.reactions.values().stream().filter(v -> v == 2).count();
            st[2]++;
        }
        return st;
    }

    // ---------------------------------------------------------------------------------------------
    // Messages, continued

    private Object addGroupUser(Req r) {
        Set<Integer> members = new TreeSet<>(r.ids("oldUserIds"));
        members.addAll(r.ids("newUserIds"));
        members.add(r.me.id);
        Conv old = convs.get(r.i("groupId"));
        if (old != null && !old.members.contains(r.me.id)) return result(false);
        for (int uid : members) if (uid != r.me.id && !canMessage(r.me, accounts.get(uid))) return result(false, "error", 5);
        if (old != null) {
            old.members.addAll(members);
            return ok("gid", old.id);
        }
        Conv c = findConv(members);
        if (c == null) {
            c = new Conv();
            c.id = nextId++;
            c.members.addAll(members);
            convs.put(c.id, c);
        }
        return ok("gid", c.id);
    }

    private Object updateUncover(Req r) {
        Msg m = msgs.get(r.i("messageId"));
        if (m == null || m.uid != r.me.id) return result(false);
        m.media.put("uncover_mode", r.i("uncoverMode"));
        return ok();
    }

    private Object videoDetails(Req r) {
        Msg m = msgs.get(r.i("messageId"));
        if (r.i("type") != 0 || m == null || !visible(m, r) || !m.files.containsKey("moov")) return result(false);
        return ok("block", m.media.get("videoBlockSize"), "moovPosition", m.media.get("videoMoovPosition"),
                "videoSize", m.media.get("videoSize"), "moov", new String(m.files.get("moov"), StandardCharsets.ISO_8859_1));
    }

    /** Views of a camouflage file (an image with hidden content shared outside the app), per viewer. */
    private Object fileViews(Req r, boolean viewed) {
        long[] v = fileViews.computeIfAbsent(r.i("ownerId") + ":" + r.i("fileId") + ":" + r.me.id, k -> new long[2]);
        if (viewed) {
            v[0] = Math.max(v[0], r.i("viewed"));
            if (v[1] == 0) v[1] = now();
        }
        return ok("views", v[0], "first", v[1]);
    }

    /** A screenshot of a thread (type 0: victimUID is the thread) or of a user's content. */
    private Object screenshot(Req r) {
        Conv c = r.i("type") == 0 ? convs.get(r.i("victimUID")) : null;
        Set<Integer> victims = c != null && c.members.contains(r.me.id) ? c.members : Set.of(r.i("victimUID"));
        for (int uid : victims) if (uid != r.me.id && accounts.containsKey(uid)) {
            shots.add(obj("uid", uid, "suid", r.me.id, "username", r.me.username, "timestamp", now(), "type", r.i("type"),
                    "value", r.i("value"), "subvalue", r.i("subvalue"), "seen", false));
            addSystemMessage(uid, r.me, 1, r.me.username + (r.i("type") == 0 ? " took a screenshot of your message." : " took a screenshot."));
        }
        return ok();
    }

    private Object screenshotCheck(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : shots) if (s.get("uid").equals(r.me.id) && s.put("seen", true).equals(false)) out.add(s);
        return ok("screenShots", out);
    }

    private void addSystemMessage(int uid, Account from, int type, String title) {
        system.add(obj("id", nextId++, "uid", uid, "type", type, "username", from.username, "title", title, "timestamp", now(), "read", false));
    }

    /** The caller's unread system messages: each as an app message, the oldest as the one the app opens and marks read. */
    private Object systemMessages(Req r) {
        List<Map<String, Object>> unread = system.stream().filter(m -> m.get("uid").equals(r.me.id) && m.get("read").equals(false))
                .collect(Collectors.toList());
        long requests = unread.stream().filter(m -> m.get("type").equals(2)).count();
        long unseen = unread.size() - requests;
        return ok("datMessages", unread.subList(0, Math.min(1, unread.size())), "appMessages", unread, "numSS", unseen, "numFriend", requests);
    }

    private Map<String, Object> systemMessageOf(Req r) {
        for (Map<String, Object> m : system) if (m.get("id").equals(r.i("systemId")) && m.get("uid").equals(r.me.id)) return m;
        return null;
    }

    private Object systemMessage(Req r) {
        Map<String, Object> m = systemMessageOf(r);
        if (m == null) return result(false);
        String when = java.time.Instant.ofEpochSecond((long) m.get("timestamp")).toString().replace('T', ' ').replace("Z", " UTC");
        return ok("details", obj("id", m.get("id"), "title", m.get("title"),
                "html", "<p>" + m.get("title") + "</p><p><small>" + when + "</small></p>"));
    }

    // ---------------------------------------------------------------------------------------------
    // Pages: keys, members, moderation

    /** The caller's page when the caller's role is at least minRole (0 member, 1 moderator, 2 owner). */
    private Page pageAs(Req r, int minRole) {
        Page p = pages.get(r.i("pageId"));
        return p != null && p.roles.getOrDefault(r.me.id, -1) >= minRole ? p : null;
    }

    private void join(Page p, int uid, int role) {
        p.roles.put(uid, role);
        p.joined.put(uid, now());
        p.pending.remove(uid);
        p.invited.remove(uid);
    }

    private static Map<String, Object> keyOf(Page p, int did) {
        for (Object o : p.keys) if (String.valueOf(((Map<?, ?>) o).get("did")).equals("" + did)) return cast(o);
        return null;
    }

    private static void setKey(Page p, int uid, int did, Object key, Object padding) {
        p.keys.remove(keyOf(p, did));
        p.keys.add(obj("uid", uid, "did", did, "key", key, "padding", padding));
    }

    /** The page password as wrapped for the calling device: {key, padding}. */
    private Map<String, Object> pw(Page p, Req r) {
        Map<String, Object> k = keyOf(p, r.device.id);
        return k == null ? Map.of() : obj("key", k.get("key"), "padding", k.get("padding"));
    }

    /** Offers a wrapped page password to a device; the device checks it against verify_key and approves it (pageCheck). */
    private void offerKey(Page p, int uid, Object did, Object key, Object padding) {
        Device d = devices.get(Integer.parseInt(String.valueOf(did)));
        if (d != null && d.owner.id == uid)
            answers.add(obj("answerId", nextId++, "pid", p.id, "uid", uid, "did", d.id, "key", key, "padding", padding));
    }

    private Object pageCheck(Req r) {
        Map<Integer, Map<String, Object>> alist = new LinkedHashMap<>();
        for (Map<String, Object> a : answers) {
            Page p = pages.get((Integer) a.get("pid"));
            if (p == null || !a.get("did").equals(r.device.id) || (r.i("pageId") > 0 && p.id != r.i("pageId"))) continue;
            alist.computeIfAbsent(p.id, k -> obj("pid", p.id, "keys", new ArrayList<>(), "verify_pw", p.verifyPw, "verify_key", p.verifyKey));
            StubServer.<List<Object>>cast(alist.get(p.id).get("keys")).add(obj("answerId", a.get("answerId"), "key", a.get("key"), "padding", a.get("padding")));
        }
        List<Object> plist = new ArrayList<>();
        for (Page p : pages.values()) {
            Map<String, Object> mine = keyOf(p, r.device.id);
            if (mine == null || !p.roles.containsKey(r.me.id) || (r.i("pageId") > 0 && p.id != r.i("pageId"))) continue;
            for (Device d : devices.values())
                if (d.secret != null && d.active && !d.pem.isEmpty() && p.roles.containsKey(d.owner.id) && keyOf(p, d.id) == null)
                    plist.add(obj("did", d.id, "uid", d.owner.id, "pid", p.id, "pem", d.pem, "usePadding", d.padding,
                            "pageKey", mine.get("key"), "pageKeyPadding", mine.get("padding")));
        }
        return ok("alist", new ArrayList<>(alist.values()), "plist", plist);
    }

    private Object approvePageAnswer(Req r) {
        List<Integer> ids = r.ids("answerIds");
        for (Map<String, Object> a : new ArrayList<>(answers)) {
            if (!ids.contains((Integer) a.get("answerId")) || !a.get("did").equals(r.device.id)) continue;
            Page p = pages.get((Integer) a.get("pid"));
            if (p != null) setKey(p, r.me.id, r.device.id, a.get("key"), a.get("padding"));
            answers.removeIf(x -> x.get("pid").equals(a.get("pid")) && x.get("did").equals(r.device.id));
        }
        return ok();
    }

    /** Keys a member's device wrapped for the devices of members that had none. */
    private Object updatePagePassword(Req r) {
        for (Object o : r.list("keys")) {
            Map<String, Object> k = cast(o);
            Page p = pages.get(Integer.parseInt(String.valueOf(k.get("pid"))));
            Device d = devices.get(Integer.parseInt(String.valueOf(k.get("did"))));
            if (p != null && d != null && p.roles.containsKey(r.me.id) && keyOf(p, r.device.id) != null && p.roles.containsKey(d.owner.id))
                setKey(p, d.owner.id, d.id, k.get("key"), k.get("padding"));
        }
        return ok();
    }

    private Map<String, Object> memberJson(Page p, Account a, Account me) {
        Map<String, Object> m = relation(me, a);
        long[] st = stats(p, a.id);
        List<Object> keys = new ArrayList<>();
        for (Device d : devices.values()) if (d.owner == a && d.secret != null && d.active && !d.pem.isEmpty())
            keys.add(obj("did", d.id, "key", "", "pem", d.pem, "usePadding", d.padding, "usePading", d.padding));
        m.putAll(obj("invisible", on(a, "invisible") ? 1 : 0, "messagable", canMessage(me, a) ? 1 : 0, "blocked", me.blocked.contains(a.id) ? 1 : 0,
                "modInvited", p.modInvited.contains(a.id) ? 1 : 0, "likes", st[0], "dislikes", st[1], "role", p.roles.getOrDefault(a.id, 0),
                "joinedTimestamp", p.joined.getOrDefault(a.id, 0L), "alreadyInvited", p.invited.contains(a.id) ? 1 : 0,
                "alreadyMember", p.roles.containsKey(a.id) ? 1 : 0, "suspended", p.suspended.contains(a.id) ? 1 : 0, "devices", keys));
        return m;
    }

    /** One page of users sorted by username after lastUsername, with filter as a part of the name. */
    private Map<String, Object> userPage(Req r, Page p, Collection<Integer> uids, String key) {
        String filter = r.s("filter").toLowerCase(), last = r.s("lastUsername").toLowerCase();
        List<Integer> skip = r.ids("exclusdeIds");
        List<Account> list = uids.stream().map(accounts::get).filter(a -> a != null && !a.deleted && !skip.contains(a.id)
                        && a.username.toLowerCase().contains(filter) && a.username.toLowerCase().compareTo(last) > 0)
                .sorted(Comparator.comparing((Account a) -> a.username.toLowerCase())).collect(Collectors.toList());
        List<Object> out = list.stream().limit(30).map(a -> memberJson(p, a, r.me)).collect(Collectors.toList());
        return ok("time", r.s("time"), "hasMore", list.size() > 30, key, out);
    }

    private Object pageMembers(Req r) {
        Page p = pageAs(r, 0);
        if (p == null) return result(false, "time", r.s("time"));
        int method = r.i("method");   // 0 members, 1 suspended, 2 banned
        if (method > 0 && p.roles.get(r.me.id) == 0) return result(false, "time", r.s("time"));
        Collection<Integer> uids = method == 1 ? p.suspended : method == 2 ? p.banned : p.roles.keySet().stream()
                .filter(u -> r.i("modView") == 1 || p.roles.get(u) == 0 || !setting(p, "hide_members")).collect(Collectors.toList());
        return userPage(r, p, uids, "members");
    }

    private Object friendsForInvite(Req r) {
        Page p = pageAs(r, 0);
        return p == null ? result(false, "time", r.s("time")) : userPage(r, p, r.me.friends, "friends");
    }

    private Object invitePageMember(Req r) {
        Page p = pageAs(r, 0);
        Account a = accounts.get(r.i("inviteUid"));
        if (p == null || a == null || (!setting(p, "invite_enabled") && p.roles.get(r.me.id) == 0) || p.roles.containsKey(a.id)
                || p.banned.contains(a.id) || !r.me.friends.contains(a.id)) return result(false);
        p.invited.add(a.id);
        for (Object o : r.list("keys")) {
            Map<String, Object> k = cast(o);
            offerKey(p, a.id, k.get("did"), k.get("key"), k.get("padding"));
        }
        notify(a.id, 1, p, r.me, 0, 0);
        return ok();
    }

    private Object declinePageInvite(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null || !p.invited.remove(r.me.id)) return result(false);
        answers.removeIf(a -> a.get("pid").equals(p.id) && a.get("uid").equals(r.me.id));
        setAction(r, -1);
        return ok();
    }

    private void setAction(Req r, int action) {
        Note n = notes.get(r.i("notificationId"));
        if (n != null && n.uid == r.me.id) n.action = action;
    }

    private Object memberRequests(Req r) {
        Page p = pageAs(r, 1);
        if (p == null) return result(false, "time", r.s("time"));
        List<Integer> skip = r.ids("exclusdeIds");
        List<Object> out = new ArrayList<>();
        int last = 0;
        for (int uid : p.pending) {
            if (uid <= r.i("lastRequestId") || skip.contains(uid) || out.size() == 30) continue;
            Map<String, Object> m = memberJson(p, accounts.get(uid), r.me);
            m.put("uid", uid);
            out.add(m);
            last = uid;
        }
        int lastId = last;
        return ok("time", r.s("time"), "count", p.pending.size(), "requests", out, "lastId", lastId,
                "hasMore", p.pending.stream().anyMatch(u -> u > lastId && !skip.contains(u)));
    }

    private Object updateMemberRequest(Req r) {
        Page p = pageAs(r, 1);
        int uid = r.i("uid");
        if (p == null || !p.pending.contains(uid)) return result(false);
        p.pending.remove(uid);
        if (r.i("action") == 1) {
            join(p, uid, 0);
            for (Object o : r.list("pws")) {
                Map<String, Object> k = cast(o);
                offerKey(p, uid, k.get("did"), k.get("key"), k.get("padding"));
            }
        }
        notify(uid, 4, p, r.me, 0, 0);
        notes.lastEntry().getValue().action = r.i("action") == 1 ? 1 : -1;
        return ok();
    }

    private Object manageModerators(Req r) {
        Page p = pageAs(r, 2);
        int uid = r.i("modUserId");
        if (p == null || !p.roles.containsKey(uid) || uid == p.owner) return result(false);
        if (r.i("action") == 1 && p.roles.get(uid) == 0 && p.modInvited.add(uid)) notify(uid, 2, p, r.me, 0, 0);
        else if (r.i("action") == -1) {
            p.modInvited.remove(uid);
            if (p.roles.put(uid, 0) == 1) notify(uid, 10, p, r.me, 0, 0);
        }
        return ok();
    }

    private Object moderatorRequest(Req r) {
        Page p = pages.get(r.i("pageId"));
        if (p == null || !p.modInvited.remove(r.me.id) || !p.roles.containsKey(r.me.id)) return result(false);
        int action = r.i("action") == 1 ? 1 : -1;
        if (action == 1) p.roles.put(r.me.id, 1);
        setAction(r, action);
        notify(p.owner, 9, p, r.me, 0, 0);
        notes.lastEntry().getValue().action = action;
        return ok();
    }

    /** ban, unban, suspend (action 1 / -1) and remove: moderators over members, the owner over all. */
    private Object moderate(Req r, String what) {
        Page p = pageAs(r, 1);
        int uid = r.i("blockUid") > 0 ? r.i("blockUid") : r.i("uid");
        if (p == null || uid == r.me.id || p.roles.getOrDefault(uid, 0) >= p.roles.get(r.me.id)) return result(false);
        if (what.equals("unban")) return result(p.banned.remove(uid));
        if (!p.roles.containsKey(uid)) return result(false);
        if (what.equals("suspend")) {
            if (r.i("action") == -1) p.suspended.remove(uid);
            else p.suspended.add(uid);
            notify(uid, 12, p, r.me, 0, 0);
            notes.lastEntry().getValue().action = r.i("action") == -1 ? 1 : 0;
            return ok();
        }
        p.roles.remove(uid);
        p.suspended.remove(uid);
        p.modInvited.remove(uid);
        p.keys.removeIf(k -> String.valueOf(((Map<?, ?>) k).get("uid")).equals("" + uid));
        if (what.equals("ban")) p.banned.add(uid);
        notify(uid, 5, p, r.me, 0, 0);
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Pages: settings, alias, sharing, posts

    private Object pageSettings(Req r) {
        Page p = pageAs(r, 1);
        if (p == null) return result(false);
        if (r.has("description")) p.description = r.s("description");
        for (String k : new String[]{"searchable", "approval", "invite_enabled", "username_displayed", "hide_members", "readonly", "mods_pin"})
            if (r.has(k)) p.settings.put(k, r.s(k));
        if (r.has("tags")) p.tags = r.list("tags");
        return ok("details", pageJson(p, r.me));
    }

    private Object notificationSettings(Req r) {
        Page p = pageAs(r, 0);
        Post x = posts.get(r.i("messageId"));
        if (p == null || (r.i("messageId") > 0 && (x == null || x.pageId != p.id))) return result(false);
        Map<String, Object> settings = (x != null ? x.notify : p.notify).computeIfAbsent(r.me.id, k -> new LinkedHashMap<>());
        if (r.i("action") == 1) settings.putAll(cast(fromJson(r.s("settings"))));
        return ok("settings", settings, "pageMuted", p.muted.contains(r.me.id) ? 1 : 0);
    }

    private Object mutePage(Req r) {
        Page p = pageAs(r, 0);
        if (p == null) return result(false);
        if (r.i("mute") == 1) p.muted.add(r.me.id);
        else p.muted.remove(r.me.id);
        return ok();
    }

    /** action 0: may the alias change now; 1: is newAlias free; 2: set it. Errors: 1 not owner, 3 invalid, 4 taken, 5 too soon. */
    private Object aliasChange(Req r) {
        Page p = pageAs(r, 2);
        if (p == null) return result(false, "error", 1);
        long next = p.aliasChanged + 30L * 24 * 3600;
        if (p.aliasChanged > 0 && next > now()) return result(false, "error", 5, "details", obj("last", p.aliasChanged, "next", next));
        if (r.i("action") == 0) return ok();
        String alias = r.s("newAlias");
        if (!alias.matches("[A-Za-z0-9_]{4,30}")) return result(false, "error", 3);
        for (Page x : pages.values()) if (x != p && x.alias.equalsIgnoreCase(alias)) return result(false, "error", 4);
        if (r.i("action") == 2) {
            p.alias = alias;
            p.aliasChanged = now();
            return ok("alias", alias);
        }
        return ok();
    }

    /** action 1 sets whether members may share the link; action 2 makes a new link code. */
    private Object pageShare(Req r) {
        Page p = pageAs(r, 1);
        if (p == null) return result(false);
        if (r.i("action") == 1) p.settings.put("sharable", r.i("value"));
        if (r.i("action") == 2) p.code = token(6);
        return ok("code", p.code, "details", pageJson(p, r.me));
    }

    private void deletePage(Page p) {
        pages.remove(p.id);
        posts.values().removeIf(x -> x.pageId == p.id);
        notes.values().removeIf(n -> n.source == p.id);
        answers.removeIf(a -> a.get("pid").equals(p.id));
        files.keySet().removeIf(k -> k.matches("([pc]-)?" + p.id + "-.*"));
    }

    private Object cancelPagePost(Req r) {
        Post x = posts.get(r.i("pageMessageId"));
        if (x == null || x.uid != r.me.id || x.pageId != r.i("pageId")) return result(false);
        x.deleted = true;
        return ok();
    }

    private Object pinPageMessage(Req r) {
        Page p = pageAs(r, 1);
        Post x = posts.get(r.i("messageId"));
        if (p == null || (p.roles.get(r.me.id) == 1 && !setting(p, "mods_pin"))) return result(false);
        if (x != null && (x.pageId != p.id || x.parent != 0 || !live(x))) return result(false);
        p.pinned = x == null || p.pinned == x.id ? 0 : x.id;
        p.pin.clear();
        if (p.pinned > 0) for (String k : new String[]{"pinType", "announcement", "backgroundColor", "borderColor", "textColor", "colorIndex", "comments", "votes"})
            p.pin.put(k, r.s(k));
        return ok("pinned", p.pinned, "pin", p.pin);
    }

    private Object voteRecord(Req r) {
        Post x = posts.get(r.i("messageId"));
        if (!live(x) || !pages.get(x.pageId).roles.containsKey(r.me.id)) return result(false, "messageId", r.i("messageId"));
        List<Object> likes = new ArrayList<>(), dislikes = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : x.reactions.entrySet()) {
            Map<String, Object> u = userInfo(accounts.get(e.getKey()));
            u.put("id", e.getKey());
            (e.getValue() == 1 ? likes : dislikes).add(u);
        }
        Map<String, Object> update = new LinkedHashMap<>();
        for (int uid : r.ids("currentUids")) update.put("" + uid, x.reactions.getOrDefault(uid, 0));
        return ok("messageId", x.id, "mode", r.i("mode"), "score", likes.size() - dislikes.size(), "likeCount", likes.size(),
                "dislikeCount", dislikes.size(), "hasAnonymous", 0, "likeAnonymous", 0, "dislikeAnonymous", 0, "likes", likes,
                "dislikes", dislikes, "moreLikes", false, "moreDislikes", false, "reaction", x.reactions.getOrDefault(r.me.id, 0), "update", update);
    }

    /** The asked order (sortType 0 newest, 1 oldest, 2 highest, 3 lowest score), the page's pinned post first. */
    private static Comparator<Post> bySort(Page p, Req r) {
        Comparator<Post> order = Comparator.comparingInt((Post x) -> x.id == p.pinned ? 0 : 1);
        int sort = r.i("sortType");
        Comparator<Post> score = Comparator.comparingLong(x -> x.reactions.values().stream().mapToLong(v -> v == 1 ? 1 : -1).sum());
        return order.thenComparing(sort == 1 ? Comparator.comparingInt((Post x) -> x.id) : sort == 2 ? score.reversed()
                : sort == 3 ? score : Comparator.comparingInt((Post x) -> -x.id));
    }

    /** filterType 0 keeps everybody's posts, 1 only those of the page's moderators and admins. */
    private static boolean byFilter(Page p, Post x, Req r) {
        return r.i("filterType") == 0 || p.roles.getOrDefault(x.uid, 0) > 0;
    }

    /** The page's top-level posts, pinned first, in the asked order (0 newest, 1 oldest, 2 highest, 3 lowest score), 20 at a time. */
    private Object pagePosts(Req r) {
        Page p = pageAs(r, 0);
        if (p == null) return result(false, "error", 1);
        List<Post> list = posts.values().stream().filter(x -> x.pageId == p.id && x.parent == 0 && live(x) && byFilter(p, x, r))
                .sorted(bySort(p, r)).collect(Collectors.toList());
        int from = 0;
        if (r.i("loadAdditional") == 1) for (int i = 0; i < list.size(); i++) if (list.get(i).id == r.i("bottomMessageId")) from = i + 1;
        List<Post> shown = list.subList(from, Math.min(list.size(), from + 20));
        List<Object> removed = posts.values().stream().filter(x -> x.pageId == p.id && x.parent == 0 && !live(x)).map(x -> x.id)
                .collect(Collectors.toList());
        Map<String, Object> out = ok("time", r.s("time"), "lastUpdate", now(), "order", r.i("sortType"), "hasMore", from + 20 < list.size(),
                "comments", shown.stream().map(x -> postJson(x, r.me)).collect(Collectors.toList()), "removed", removed);
        return postExtras(p, shown, r, out);
    }

    /** The page key for this device (pw), the posts' media lists and the caller's relation to their authors (fstatus). */
    private Map<String, Object> postExtras(Page p, List<Post> list, Req r, Map<String, Object> out) {
        Map<String, Object> media = new LinkedHashMap<>(), fstatus = new LinkedHashMap<>();
        for (Post x : list) {
            if (!x.media.isEmpty()) media.put("" + x.id, x.media);
            if (x.uid != r.me.id) fstatus.put("" + x.uid, friendStatus(r.me, accounts.get(x.uid)));
        }
        if (!pw(p, r).isEmpty()) out.put("pw", pw(p, r));
        out.put("media", media);
        out.put("fstatus", fstatus);
        return out;
    }

    /** Replies to a comment after bottomMessageId (sortType 1: the newest first, before it). */
    private Object pageCommentMore(Req r) {
        Post c = posts.get(r.i("commentId"));
        if (!live(c) || !pages.get(c.pageId).roles.containsKey(r.me.id)) return result(false, "hasMore", false);
        boolean newest = r.i("sortType") == 1;
        int bottom = r.i("bottomMessageId");
        List<Post> list = posts.values().stream().filter(x -> x.parent == c.id && !x.deleted
                && (bottom == 0 || (newest ? x.id < bottom : x.id > bottom))).collect(Collectors.toList());
        if (newest) list.sort(Comparator.comparingInt((Post x) -> -x.id));
        return ok("hasMore", list.size() > 20, "scomments", list.stream().limit(20).map(x -> postJson(x, r.me)).collect(Collectors.toList()));
    }

    private Object uploadPageMedia(Req r) {
        Post x = posts.get(r.i("pageMessageId"));
        int index = r.i("mediaIndex");
        if (x == null || x.uid != r.me.id || x.pageId != r.i("pageId") || index >= x.media.size() || !(r.p.get("media") instanceof byte[]))
            return result(false);
        files.put(x.pageId + "-" + x.id + "-" + index, (byte[]) r.p.get("media"));
        StubServer.<Map<String, Object>>cast(x.media.get(index)).put("uploaded", 1);
        return ok();
    }

    /** Avatar and banner uploads (/upload/pageImages): each gets a new image id. */
    private Object pageImages(Req r) {
        Page p = pageAs(r, 1);
        if (p == null) return result(false);
        Map<String, Object> out = ok();
        if (r.p.get("avatar") instanceof byte[]) {
            files.put("p-" + p.id + "-" + (p.avatar = nextId++), (byte[]) r.p.get("avatar"));
            out.put("avatarId", p.avatar);
        }
        if (r.p.get("banner") instanceof byte[]) {
            files.put("c-" + p.id + "-" + (p.banner = nextId++), (byte[]) r.p.get("banner"));
            out.put("bannerId", p.banner);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Media downloads

    /**
     * GET (or POST) of stored media: message parts /messages/camraflage/<mid>-c.jpg (cover), -h.jpg (hidden) and
     * /video/<mid>-h.jpg for members of the thread; page avatars /pages/p-<page>-<id>.jpg and banners /pages/c-<page>-<id>.jpg
     * for anyone; post media /pages/<x>-<page>-<post>-<media>.jpg for members. Bodies are the bytes as uploaded, which the
     * app encrypted (BridaNor-Cache: 1). "Range: bytes=N-" answers 206 with Content-Range.
     */
    private void media(HttpExchange ex, String path) throws IOException {
        byte[] body = null;
        Req r = new Req(readParams(ex));
        synchronized (this) {
            Matcher m = Pattern.compile("/(?:messages/camraflage|video)/(\\d+)-([ch])\\.jpg").matcher(path);
            Matcher pm = Pattern.compile("/pages/(\\w)-(\\d+)-(\\d+)(?:-(\\d+))?\\.jpg").matcher(path);
            if (m.matches()) {
                Msg msg = msgs.get(Integer.parseInt(m.group(1)));
                if (msg != null && authenticate(ex, r) && visible(msg, r)) body = msg.files.get(m.group(2).equals("c") ? "cover" : "hidden");
            } else if (pm.matches() && pm.group(4) == null) {
                body = files.get(pm.group(1) + "-" + pm.group(2) + "-" + pm.group(3));
            } else if (pm.matches()) {
                Page p = pages.get(Integer.parseInt(pm.group(2)));
                if (p != null && authenticate(ex, r) && p.roles.containsKey(r.me.id)) body = files.get(pm.group(2) + "-" + pm.group(3) + "-" + pm.group(4));
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("BridaNor-Cache", "1");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches() && Long.parseLong(range.group(1)) < body.length) {
            int start = Integer.parseInt(range.group(1));
            int end = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(body, start, end + 1));
        } else {
            send(ex, 200, "application/octet-stream", body);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls: POST /call/call (caller) and /call/client (callee) and /call/status (in call) answer text/event-stream

    private static final Set<String> STREAMS = Set.of("call/call", "call/client", "call/status");

    /** An open event stream. */
    static final class Sink {
        final HttpExchange ex;
        final Account who;
        final Device device;
        final CountDownLatch closed = new CountDownLatch(1);

        Sink(HttpExchange ex, Req r) { this.ex = ex; who = r.me; device = r.device; }

        void send(Object... kv) {
            try {
                OutputStream out = ex.getResponseBody();
                synchronized (this) {
                    out.write(("event: message\ndata: " + toJson(ok(kv)) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                closed.countDown();
            }
        }
    }

    static final class Call {
        int id, screenshots, state;   // state 0 ringing, 1 accepted, 2 ended
        String uuid, room;
        Account caller, callee;
        Sink callerSink;
        final List<Sink> clients = new ArrayList<>(), status = new ArrayList<>();
    }

    private void stream(HttpExchange ex, String name, Req r) throws Exception {
        Sink sink;
        synchronized (this) {
            if (!authenticate(ex, r)) {
                send(ex, 401, "application/json", toJson(result(false)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            sink = new Sink(ex, r);
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            Call c = calls.get(r.i("callId"));
            if (name.equals("call/call")) {
                Account callee = accounts.get(r.i("callUid"));
                if (callee == null || callee.deleted || !r.me.friends.contains(callee.id) || callee.blocked.contains(r.me.id)
                        || "0".equals(String.valueOf(callee.settings.get("callable")))) {
                    sink.send("result", false);
                    return;
                }
                c = new Call();
                c.id = nextId++;
                c.uuid = UUID.randomUUID().toString();
                c.caller = r.me;
                c.callee = callee;
                c.callerSink = sink;
                calls.put(c.id, c);
                sink.send("command", "call", "callId", c.id, "timeout", 45, "uuid", c.uuid);
            } else if (c == null || (c.caller != r.me && c.callee != r.me) || c.state == 2 || (name.equals("call/client") && c.callee != r.me)) {
                sink.send("result", false, "command", name.equals("call/client") ? "cancelled" : "user-disconnected");
                return;
            } else if (name.equals("call/client")) {
                c.clients.add(sink);
                sink.send("timeout", 45);
            } else {
                c.status.add(sink);
                if (c.screenshots > r.i("lastScreenShotId")) sink.send("command", "screenshot", "last-id", c.screenshots);
            }
        }
        sink.closed.await();
    }

    private Call callOf(Req r) {
        Call c = calls.get(r.i("callId"));
        return c != null && c.state < 2 && (c.caller == r.me || c.callee == r.me) ? c : null;
    }

    /** The callee answers: both sides get the room, wrapped for their device's key, and a token encrypted with the room. */
    private Object acceptCall(Req r) throws Exception {
        Call c = callOf(r);
        if (c == null || c.callee != r.me || c.state != 0) return result(false);
        c.room = "room-" + token(12);
        Map<String, Object> out = ok("room", wrap(c.room, r.device), "token", roomToken(c, c.callee), "client", userInfo(c.caller));
        c.callerSink.send("command", "accepted", "room", wrap(c.room, c.callerSink.device), "token", roomToken(c, c.caller),
                "client", userInfo(c.callee));
        c.state = 1;
        for (Sink s : c.clients) if (s.device != r.device) { s.send("command", "accepted-otherdevice"); s.closed.countDown(); }
        return out;
    }

    private static String wrap(String text, Device d) throws Exception {
        String b64 = d.pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(rsa.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The access token for the video room (one identity per user), RNCryptor-encrypted with the room name. */
    private static String roomToken(Call c, Account a) throws Exception {
        byte[] token = (c.room + ":" + a.id + ":" + token(16)).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(new AES256JNCryptor().encryptData(token, c.room.toCharArray()));
    }

    /** Ends a call: the other side hears cancelled (callee ringing), denied (caller ringing) or user-disconnected; a caller who cancels hears cancelled too. */
    private Object endCall(Call c, Account by) {
        if (c == null) return result(false);
        if (c.state == 0 && by == c.caller) for (Sink s : c.clients) s.send("command", "cancelled");
        if (c.state == 0 && by == c.caller) c.callerSink.send("command", "cancelled");
        if (c.state == 0 && by == c.callee) c.callerSink.send("command", "denied");
        if (c.state == 0 && by == c.callee) for (Sink s : c.clients) s.send("command", "denied");
        if (c.state == 1) for (Sink s : c.status) if (s.who != by) s.send("command", "user-disconnected");
        c.state = 2;
        c.callerSink.closed.countDown();
        for (Sink s : c.clients) s.closed.countDown();
        for (Sink s : c.status) s.closed.countDown();
        return ok();
    }

    private Object callScreenshot(Req r) {
        Call c = callOf(r);
        if (c == null) return result(false);
        c.screenshots++;
        for (Sink s : c.status) if (s.who != r.me) s.send("command", "screenshot", "last-id", c.screenshots);
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Typing: a WebSocket on its own port. Headers X-Auth-Token (username), X-Auth-Secret (device secret) and
    // X-Auth-Group (thread); {"command":"typing","action":"1"|"0","gid":g} reaches the other members' sockets on
    // that thread as {"command":"typing","action":1|0,"uid":sender}.

    final class Typing extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Typing(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake h) {
            synchronized (StubServer.this) {
                Device d = deviceOf(h.getFieldValue("X-Auth-Token"), h.getFieldValue("X-Auth-Secret"));
                Conv c = convs.get(Integer.parseInt("0" + h.getFieldValue("X-Auth-Group").replaceAll("\\D", "")));
                if (d == null || (c != null && !c.members.contains(d.owner.id))) ws.close(1008, "not allowed");
                else ws.setAttachment(new int[]{d.owner.id, c == null ? 0 : c.id});
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            int[] me = ws.getAttachment();
            Map<String, Object> m = cast(fromJson(text));
            if (me == null || !"typing".equals(m.get("command"))) return;
            int gid = Integer.parseInt("0" + String.valueOf(m.get("gid")).replaceAll("\\D", ""));
            Set<Integer> members;
            synchronized (StubServer.this) {
                Conv c = convs.get(gid);
                if (c == null || !c.members.contains(me[0])) return;
                members = new HashSet<>(c.members);
            }
            String out = toJson(obj("command", "typing", "action", "1".equals(String.valueOf(m.get("action"))) ? 1 : 0, "uid", me[0]));
            for (WebSocket o : getConnections()) {
                int[] who = o.getAttachment();
                if (who != null && who[0] != me[0] && who[1] == gid && members.contains(who[0])) o.send(out);
            }
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) { }

        @Override
        public void onError(WebSocket ws, Exception e) { }

        @Override
        public void onStart() { started.countDown(); }
    }
}
