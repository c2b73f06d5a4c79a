package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private StubServer server;

    @Before
    public void start() throws Exception { server = new StubServer(0).start(); }

    @After
    public void stop() { server.stop(); }

    /** Posts a form (key, value, …) or, with a single argument, a JSON body; who = {username, secret}. */
    private Map<String, Object> call(String endpoint, String[] who, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (who != null) c.setRequestProperty("BridaNor-Header", Json.write(Map.of("username", who[0], "password", who[1])));
        StringBuilder body = new StringBuilder();
        if (kv.length == 1) {
            c.setRequestProperty("Content-Type", "application/json");
            body.append(kv[0]);
        } else for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        Object parsed = Json.parse(buf.toString(StandardCharsets.UTF_8));
        Map<String, Object> res = new LinkedHashMap<>();
        if (parsed instanceof List) res.put("list", parsed); else res.putAll(StubServer.cast(parsed));
        res.put("http", c.getResponseCode());
        return res;
    }

    private String[] register(String name) throws Exception { return register(name, "PEM-" + name); }

    private String[] register(String name, String pem) throws Exception {
        Map<String, Object> d = StubServer.cast(call("register", null, "username", name, "password", "secret-pw", "pem", pem).get("details"));
        return new String[]{name, (String) d.get("secret"), "" + d.get("id"), "" + d.get("did")};
    }

    private void befriend(String[] a, String[] b) throws Exception {
        assertEquals(2L, call("addFriend", a, "uid", b[2]).get("type"));
        assertEquals(1L, call("addFriend", b, "uid", a[2]).get("type"));
    }

    @Test
    public void loginChecksPasswordAndTheSecretAuthenticates() throws Exception {
        register("alice");
        assertEquals(false, call("login", null, "username", "alice", "password", "wrong-pw").get("result"));
        Map<String, Object> d = StubServer.cast(call("login", null, "username", "alice", "password", "secret-pw").get("details"));
        String[] alice = {"alice", (String) d.get("secret")};
        assertEquals(200, call("settings", alice, "update[invisible]", "1").get("http"));
        assertEquals(1L, call("settings", alice).get("invisible"));
        assertEquals(401, call("settings", new String[]{"alice", "guess"}).get("http"));
        call("logout", alice);
        assertEquals(401, call("settings", alice).get("http"));
    }

    @Test
    public void friendRequestBecomesFriendshipWhenReturned() throws Exception {
        String[] alice = register("alice"), bob = register("bob");
        assertEquals(2L, call("addFriend", alice, "uid", bob[2]).get("type"));
        assertEquals(1, ((List<?>) call("friends", bob).get("received")).size());
        assertEquals(1L, call("addFriend", bob, "uid", alice[2]).get("type"));
        assertEquals(1, ((List<?>) call("friends", alice).get("friends")).size());
    }

    @Test
    public void messageReachesOnlyTheRecipientsWrappedDevices() throws Exception {
        String[] alice = register("alice"), bob = register("bob"), carol = register("carol");
        assertEquals(5L, call("sendmessage", alice, "{\"recipientIds\":[" + bob[2] + "],\"message\":[]}").get("error"));
        befriend(alice, bob);
        List<?> keys = (List<?>) call("publicKey", alice, "recipientIds", bob[2]).get("list");
        assertEquals(2, keys.size());
        String entry = "{\"deviceId\":\"%s\",\"message\":\"cipher\",\"key\":\"key-%s\",\"padding\":\"1\"}";
        Map<String, Object> sent = call("sendmessage", alice, "{\"recipientIds\":[" + bob[2] + "],\"views_allowed\":\"1\",\"message\":["
                + String.format(entry, bob[3], "bob") + "," + String.format(entry, carol[3], "carol") + "]}");
        Map<String, Object> details = StubServer.cast(sent.get("details"));
        String gid = "" + details.get("gid");

        List<Map<String, Object>> got = StubServer.cast(call("getmessageLazy", bob, "groupId", gid).get("messages"));
        assertEquals("key-bob", got.get(0).get("key"));
        assertTrue(((List<?>) call("getmessageLazy", alice, "groupId", gid).get("messages")).isEmpty());
        assertEquals(401, call("getmessageLazy", new String[]{"carol", "x"}, "groupId", gid).get("http"));
        assertTrue(((List<?>) call("getmessageLazy", carol, "groupId", gid).get("messages")).isEmpty());
        assertEquals(1, ((List<?>) call("getmessages", bob).get("list")).size());

        String mid = "" + details.get("messageId");
        call("messageViewed", bob, "messageId", mid, "timesViewed", "1");
        Map<String, Object> after = call("getmessageLazy", bob, "groupId", gid, "messageIdsJson", "[" + mid + "]");
        assertTrue(((List<?>) after.get("messages")).isEmpty());
        assertEquals(0L, ((Map<?, ?>) ((List<?>) after.get("views")).get(0)).get("active"));
    }

    @Test
    public void pagePostsAreHiddenFromNonMembers() throws Exception {
        String[] alice = register("alice"), bob = register("bob");
        String pageId = "" + call("createPage", alice, "{\"name\":\"Club\",\"searchable\":\"0\",\"passwords\":[]}").get("pageId");
        String post = "" + call("sendPageMessage", alice, "{\"pageId\":\"" + pageId + "\",\"message\":\"enc\"}").get("messageId");
        assertEquals(false, call("getPageComment", bob, "pageId", pageId, "messageId", post).get("result"));
        assertEquals(false, call("pageInfo", bob, "pageId", pageId).get("result"));
        assertEquals(false, call("sendPageMessage", bob, "{\"pageId\":\"" + pageId + "\",\"message\":\"x\"}").get("result"));

        Map<String, Object> info = StubServer.cast(call("pageInfo", alice, "pageId", pageId).get("details"));
        assertEquals(1L, call("joinPage", bob, "pageId", pageId, "pageCode", (String) info.get("code")).get("status"));
        Map<?, ?> shown = (Map<?, ?>) call("getPageComment", bob, "pageId", pageId, "messageId", post).get("messageDetails");
        assertEquals("enc", shown.get("data"));
        call("sendPageMessage", bob, "{\"pageId\":\"" + pageId + "\",\"pageMessageId\":\"" + post + "\",\"message\":\"re\"}");
        assertEquals(1, ((List<?>) call("getNotifications", alice).get("notifications")).size());
        assertFalse(((List<?>) call("getPages", bob).get("pageDetails")).isEmpty());
    }

    @Test
    public void onlyAModeratorBansAndTheBannedCannotReturn() throws Exception {
        String[] alice = register("alice"), bob = register("bob"), carol = register("carol");
        String pageId = "" + call("createPage", alice, "{\"name\":\"Club\",\"searchable\":\"1\",\"passwords\":[]}").get("pageId");
        call("joinPage", bob, "pageId", pageId);
        call("joinPage", carol, "pageId", pageId);
        assertEquals(false, call("banPageUser", bob, "pageId", pageId, "blockUid", carol[2]).get("result"));
        assertEquals(true, call("pageInfo", carol, "pageId", pageId).get("result"));
        assertEquals(true, call("banPageUser", alice, "pageId", pageId, "blockUid", carol[2]).get("result"));
        assertEquals(false, call("pageInfo", carol, "pageId", pageId).get("result"));
        assertEquals(false, call("joinPage", carol, "pageId", pageId).get("result"));
    }

    @Test
    public void pageListsTopLevelPostsWithTheDevicesKey() throws Exception {
        String[] alice = register("alice");
        String pageId = "" + call("createPage", alice, "{\"name\":\"Club\",\"passwords\":[{\"uid\":" + alice[2] + ",\"did\":"
                + alice[3] + ",\"key\":\"wrapped\",\"padding\":1}]}").get("pageId");
        String first = "" + call("sendPageMessage", alice, "{\"pageId\":\"" + pageId + "\",\"message\":\"one\"}").get("messageId");
        String second = "" + call("sendPageMessage", alice, "{\"pageId\":\"" + pageId + "\",\"message\":\"two\"}").get("messageId");
        call("sendPageMessage", alice, "{\"pageId\":\"" + pageId + "\",\"pageMessageId\":\"" + first + "\",\"message\":\"re\"}");
        Map<String, Object> list = call("getPageComment", alice, "pageId", pageId, "messageId", "0", "sortType", "0");
        List<Map<String, Object>> posts = StubServer.cast(list.get("comments"));
        assertEquals(2, posts.size());
        assertEquals(second, "" + posts.get(0).get("messageId"));
        assertEquals(first, "" + posts.get(1).get("messageId"));
        assertEquals("wrapped", ((Map<?, ?>) list.get("pw")).get("key"));
    }

    /** Posts a multipart form: fields, then the file part {name, bytes}; authenticates by the username/password fields. */
    private Map<String, Object> upload(String endpoint, String[] who, String json, String part, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"username", who[0], "password", who[1], "android-data", json};
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + part + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) { out.write(body.toByteArray()); }
        return StubServer.cast(Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    private HttpURLConnection get(String path, String[] who) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestProperty("BridaNor-Header", Json.write(Map.of("username", who[0], "password", who[1])));
        c.setRequestProperty("Range", "bytes=4-");
        return c;
    }

    private String sendTo(String[] from, String[] to, String mediaPart, byte[] media) throws Exception {
        String json = "{\"recipientIds\":[" + to[2] + "],\"message\":[{\"deviceId\":\"" + to[3] + "\",\"message\":\"c\",\"key\":\"k\",\"padding\":\"1\"}]}";
        Map<String, Object> details = StubServer.cast(upload("sendmessage", from, json, mediaPart, media).get("details"));
        return details.get("gid") + "/" + details.get("messageId");
    }

    @Test
    public void messageMediaIsServedInRangesToTheRecipientOnly() throws Exception {
        String[] alice = register("alice"), bob = register("bob"), carol = register("carol");
        befriend(alice, bob);
        String mid = sendTo(alice, bob, "cover", "0123456789".getBytes(StandardCharsets.UTF_8)).split("/")[1];
        HttpURLConnection got = get("/messages/camraflage/" + mid + "-c.jpg", bob);
        assertEquals(206, got.getResponseCode());
        assertEquals("bytes 4-9/10", got.getHeaderField("Content-Range"));
        assertEquals("456789", new String(got.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(404, get("/messages/camraflage/" + mid + "-c.jpg", carol).getResponseCode());
    }

    private static String unwrap(Object base64, KeyPair key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
        return new String(new BigInteger(rsa.doFinal(Base64.getDecoder().decode(base64.toString()))).toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void acceptingACallHandsBothSidesTheSameRoom() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair ka = gen.generateKeyPair(), kb = gen.generateKeyPair();
        String[] alice = register("alice", Base64.getEncoder().encodeToString(ka.getPublic().getEncoded()));
        String[] bob = register("bob", Base64.getEncoder().encodeToString(kb.getPublic().getEncoded()));
        befriend(alice, bob);
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/call/call").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=alice&password=" + URLEncoder.encode(alice[1], StandardCharsets.UTF_8) + "&callUid=" + bob[2]).getBytes(StandardCharsets.UTF_8));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) if (line.startsWith("data: ")) events.add(StubServer.cast(Json.parse(line.substring(6))));
            } catch (Exception e) { }
        }).start();
        Map<String, Object> ring = events.poll(5, TimeUnit.SECONDS);
        assertEquals("call", ring.get("command"));
        Map<String, Object> answer = call("call/accept", bob, "callId", "" + ring.get("callId"));
        Map<String, Object> accepted = events.poll(5, TimeUnit.SECONDS);
        assertEquals("accepted", accepted.get("command"));
        assertEquals(unwrap(answer.get("room"), kb), unwrap(accepted.get("room"), ka));
    }

    @Test
    public void typingReachesTheOtherMembersOfTheThreadOnly() throws Exception {
        String[] alice = register("alice"), bob = register("bob"), carol = register("carol");
        befriend(alice, bob);
        String gid = sendTo(alice, bob, "cover", new byte[1]).split("/")[0];
        BlockingQueue<String> bobGot = new LinkedBlockingQueue<>(), carolGot = new LinkedBlockingQueue<>(), aliceGot = new LinkedBlockingQueue<>();
        WebSocketClient a = socket(alice, gid, aliceGot), b = socket(bob, gid, bobGot), c = socket(carol, gid, carolGot);
        a.send("{\"command\":\"typing\",\"action\":\"1\",\"gid\":\"" + gid + "\"}");
        assertEquals(Map.of("command", "typing", "action", 1L, "uid", Long.parseLong(alice[2])), Json.parse(bobGot.poll(5, TimeUnit.SECONDS)));
        assertEquals("closed", carolGot.poll(5, TimeUnit.SECONDS));
        assertTrue(aliceGot.isEmpty());
    }

    private WebSocketClient socket(String[] who, String gid, BlockingQueue<String> got) throws Exception {
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getSocketPort()),
                Map.of("X-Auth-Token", who[0], "X-Auth-Secret", who[1], "X-Auth-Group", gid)) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String message) { got.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { got.add("closed"); }
            @Override public void onError(Exception e) { }
        };
        ws.connectBlocking(5, TimeUnit.SECONDS);
        return ws;
    }
}
