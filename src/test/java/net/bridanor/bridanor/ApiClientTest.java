package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("bridanor.server");
        if (server != null) server.stop(0);
    }

    /** With bridanor.server set, an endpoint call is posted over http to that server. */
    @Test
    public void requestReachesServerFromSetting() throws Exception {
        Map<String, String> seen = new HashMap<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("path", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("header", exchange.getRequestHeaders().getFirst("BridaNor-Header"));
            byte[] reply = "{\"result\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("bridanor.server", "127.0.0.1:" + server.getAddress().getPort());

        Object[] result = new Object[1];
        Map<String, Object> params = new HashMap<>();
        params.put("type", "2");
        ApiClient.request("pingServer", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object r) { result[0] = r; }

            @Override
            public void onError(VolleyError error) { result[0] = error; }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("POST /pingServer", seen.get("path"));
        assertTrue(seen.get("body").startsWith("type=2"));
        assertEquals("android", new JSONObject(seen.get("header")).getString("platform"));
        assertTrue(result[0] instanceof JSONObject);
        assertTrue(ApiClient.toBoolean(((JSONObject) result[0]).get("result")));
    }
}
