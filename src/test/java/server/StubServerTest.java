package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    private String[] register(String name) throws Exception {
        Map<String, Object> d = StubServer.cast(call("register", null, "username", name, "password", "secret-pw", "pem", "PEM-" + name).get("details"));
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
}
