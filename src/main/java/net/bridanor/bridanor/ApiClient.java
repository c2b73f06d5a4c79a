/*
 * Sends JSON and form posts through one lazily created Volley queue, while createClient builds
 * OkHttp clients for media and uploads. Both paths pass every URL through resolveUrl, so the
 * server property rewrites hosts the same way in each. Each Volley request carries a header
 * holding the account fields as JSON, and its error listener logs out on HTTP 401 only if the
 * login it was sent with is still current. Connection state lives in static fields that
 * isConnected and getConnectionType refresh on every call.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * The request layer. JSON calls go through Volley, media and uploads through OkHttp. An endpoint
 * name is posted to the API host; a full URL is used as given. The system property
 * "bridanor.server" (host:port) points every host at that server over plain HTTP.
 */
public class ApiClient {

    /**
     * onSuccess receives the parsed JSONObject or JSONArray. onError receives network and HTTP
     * errors, and a ParseError when the body isn't JSON.
     */
    public interface ApiCallback {
        void onSuccess(Object result);
        void onError(VolleyError error);
    }

    /**
     * bytesRead is cumulative. contentLength is the body's declared length, which OkHttp gives as
     * -1 when unknown. done is true only on the read that hits end of stream.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Ethernet is reported as ConnectionTypeWiFi, and any other connected network type as
     * ConnectionTypeCellular.
     */
    public enum ConnectionType { ConnectionTypeNone, ConnectionTypeWiFi, ConnectionTypeCellular }

    /**
     * One part of a multipart upload: type 0 sends a file, type 1 a byte array.
     */
    public static class FileAttachment {
        public int type;
        public String partName;
        public File file;
        /**
         * Neither constructor sets this, so a caller that needs another type assigns it after
         * construction.
         */
        public String contentType = "application/octet-stream";
        public String fileName;
        public byte[] data;

        public FileAttachment(byte[] data, String partName, String fileName) {
            this.type = 1;
            this.data = data;
            this.partName = partName;
            this.fileName = fileName;
        }

        public FileAttachment(File file, String partName, String fileName) {
            this.type = 0;
            this.file = file;
            this.partName = partName;
            this.fileName = fileName;
        }
    }

    public static boolean updateAllActivities = false;

    private static final String API_HOST = "api.bridanor.example";
    private static final String USER_AGENT = "bridanor-android";
    /**
     * Used as Volley's initial timeout with zero retries, so each request gets a single attempt of
     * about 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private static RequestQueue requestQueue;
    /**
     * refreshNetworkState overwrites this, and isConnected refreshes before reading it, so a value
     * set through setNetworkAvailable or handleOnline lasts only until the next refresh.
     */
    private static boolean networkAvailable = true;
    private static ConnectionType connectionType = ConnectionType.ConnectionTypeNone;

    // Hosts

    private static String getServerSetting() {
        String server = System.getProperty("bridanor.server");
        // An empty property counts as unset.
        return server == null || server.isEmpty() ? null : server;
    }

    public static String getApiHost() {
        String server = getServerSetting();
        return server != null ? server : API_HOST;
    }

    public static String getServerHost() {
        return getApiHost();
    }

    public static String getCamouflageHost() {
        return getApiHost();
    }

    public static String getVideoHost() {
        return getApiHost();
    }

    /**
     * The video flag doesn't change the result, and every host getter resolves to getApiHost.
     */
    public static String getUploadHost(boolean video) {
        return getApiHost();
    }

    /**
     * With the server setting, any full URL keeps its path and goes to that server over http (ws
     * for websockets). Without it the URL is returned unchanged.
     */
    public static String resolveUrl(String url) {
        String server = getServerSetting();
        int schemeEnd = url == null ? -1 : url.indexOf("://");
        // Without the setting, a null URL or a string with no scheme comes back unchanged.
        if (server == null || schemeEnd < 0) {
            return url;
        }

        String scheme = url.substring(0, schemeEnd);
        String rest = url.substring(schemeEnd + 3);
        int pathStart = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < pathStart) pathStart = i;
        }

        if (scheme.startsWith("ws")) {
            // The stand-in server takes the websocket on the port after its HTTP port.
            int colon = server.lastIndexOf(':');
            server = server.substring(0, colon + 1) + (Integer.parseInt(server.substring(colon + 1)) + 1);
            return "ws://" + server + rest.substring(pathStart);
        }
        return "http://" + server + rest.substring(pathStart);
    }

    public static String getApiUrl(String endpointOrUrl) {
        if (endpointOrUrl.contains("://")) {
            return resolveUrl(endpointOrUrl);
        }
        return getApiUrlForHost(endpointOrUrl, getApiHost());
    }

    public static String getApiUrlForHost(String endpoint, String host) {
        return resolveUrl("https://" + host + "/" + endpoint);
    }

    // Params and headers

    /**
     * The account fields that identify this device to the server. Logged out, they are empty.
     */
    public static Map<String, Object> buildHeaders(Map<String, Object> extra) {
        Map<String, Object> fields = new HashMap<>();
        // An id of zero or less means logged out, and it is sent as an empty string.
        int userId = AccountManager.getUserId();
        int deviceId = AccountManager.getDeviceId();

        fields.put("username", nonNull(AccountManager.getUsername()));
        fields.put("password", nonNull(AccountManager.getPassword()));
        fields.put("deviceId", deviceId > 0 ? "" + deviceId : "");
        fields.put("userId", userId > 0 ? "" + userId : "");
        fields.put("platform", "android");
        fields.put("version", getAppVersion());
        fields.put("pem", CryptoUtils.getPublicKeyPem());
        fields.put("usePadding", "1");
        try {
            fields.put("pushToken", nonNull(AppStorage.getPushToken()));
        } catch (Exception ignored) {
            fields.put("pushToken", "");
        }

        if (extra != null) {
            // Extra entries are added last, so they replace defaults that have the same key.
            fields.putAll(extra);
        }
        return fields;
    }

    public static Map<String, Object> getDefaultParams(Map<String, Object> extra) {
        return buildHeaders(extra);
    }

    public static Map<String, String> prepareHeaders(Map<String, ?> fields) {
        Map<String, String> headers = new HashMap<>();
        // The whole field map is serialized into this one header value. When fields is null, the
        // current account's defaults are used.
        headers.put("BridaNor-Header", new JSONObject(fields != null ? fields : buildHeaders(null)).toString());
        headers.put("User-Agent", USER_AGENT);
        return headers;
    }

    /**
     * Puts values (a JSONArray, a collection or an array) under key as one JSONArray.
     */
    public static Map putJsonArray(Map params, String key, Object values) {
        try {
            // A JSONArray is kept as it is and a Collection is converted. Anything else goes to
            // JSONArray(Object), which accepts arrays and throws for other values; the catch
            // stores an empty array instead.
            params.put(key, values instanceof JSONArray ? values : values instanceof Collection ? new JSONArray((Collection) values) : new JSONArray(values));
        } catch (Exception ignored) {
            params.put(key, new JSONArray());
        }
        return params;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String getAppVersion() {
        try {
            Context context = BridaNor.getContext();
            // Any failure to read the package version sends an empty version.
            return nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> toForm(Map<?, ?> params) {
        Map<String, String> form = new HashMap<>();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                // Entries with a null key or value are dropped. Other values are sent as their
                // toString, so nested JSON goes as its text.
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        return form;
    }

    private static Map<String, String> toForm(JSONObject params) {
        Map<String, String> form = new HashMap<>();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are sent as their toString, so a nested object or array is posted as its
                // JSON text.
                form.put(key, params.opt(key).toString());
            }
        }
        return form;
    }

    // Requests

    public static void request(String endpointOrUrl, Object params, ApiCallback cb) {
        if (params instanceof JSONObject) {
            requestJson(endpointOrUrl, (JSONObject) params, cb);
            return;
        }

        // Any params that aren't a JSONObject must be a Map or null. Null posts an empty form, and
        // any other type fails this cast.
        final Map<String, String> form = toForm((Map<?, ?>) params);
        // The login is read now, as the form is: a logout goes out with the login it ends.
        final Map<String, String> headers = prepareHeaders(null);
        StringRequest request = new StringRequest(Request.Method.POST, getApiUrl(endpointOrUrl), listener(cb), errorListener(cb)) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        add(request, endpointOrUrl);
    }

    /**
     * Fire and forget: results and errors are dropped, but a 401 still forces a logout through
     * errorListener.
     */
    public static void send(String endpointOrUrl, Object params) {
        request(endpointOrUrl, params, null);
    }

    public static void requestJson(String endpointOrUrl, JSONObject body, ApiCallback cb) {
        // A null body is sent as "{}". The bytes are encoded once and reused if Volley asks again.
        final byte[] json = (body != null ? body : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
        StringRequest request = new StringRequest(Request.Method.POST, getApiUrl(endpointOrUrl), listener(cb), errorListener(cb)) {
            @Override
            public byte[] getBody() {
                return json;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Unlike request(), headers are built when Volley asks for them, so they carry the
                // login current at send time.
                return prepareHeaders(null);
            }
        };
        add(request, endpointOrUrl);
    }

    public static void requestMultipart(String endpointOrUrl, JSONObject params, ArrayList<FileAttachment> files, ApiCallback cb) {
        MultipartRequest request = new MultipartRequest(Request.Method.POST, getApiUrl(endpointOrUrl), listener(cb), errorListener(cb), files, toForm(params)) {
            @Override
            public Map<String, String> getHeaders() {
                return prepareHeaders(null);
            }
        };
        add(request, endpointOrUrl);
    }

    private static void add(Request<?> request, String tag) {
        // The tag is the endpoint or URL as given, so reset spares only requests posted with
        // exactly "logout".
        request.setTag(tag);
        request.setShouldCache(false);
        // The zero retry count and backoff of 1 mean a timed-out request is failed instead of
        // repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        getRequestQueue().add(request);
    }

    private static Response.Listener<String> listener(final ApiCallback cb) {
        return response -> {
            // Without a callback, the response is ignored and never parsed.
            if (cb == null) return;
            Object result;
            try {
                String text = response.trim();
                // After trimming, text starting with "[" parses as an array and anything else as
                // an object. An empty or non-JSON body reaches onError as a ParseError, never
                // onSuccess.
                result = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            } catch (Exception e) {
                cb.onError(new ParseError(e));
                return;
            }
            cb.onSuccess(result);
        };
    }

    private static Response.ErrorListener errorListener(final ApiCallback cb) {
        // The login the request goes out with: its refusal must not log out a login made since.
        final String password = AccountManager.getPassword();
        return error -> {
            // HTTP 401: the server no longer takes this device's login (e.g. its secret was revoked).
            if (error.networkResponse != null && error.networkResponse.statusCode == 401 && AccountManager.getUserId() > 0
                    && password != null && password.equals(AccountManager.getPassword())) {
                AccountManager.forceLogout();
            }
            // The 401 is still passed to the callback after any forced logout.
            if (cb != null) cb.onError(error);
        };
    }

    /**
     * JSON results come as true/false, 1/0 or their string forms.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // intValue truncates, so 2 gives true and 0.5 gives false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Only "1" and "true" in any case count as true; "yes", null and other types give false.
        if (value instanceof String) return value.equals("1") || ((String) value).equalsIgnoreCase("true");
        return false;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The HurlStack rewriter runs resolveUrl again at send time. That is harmless for URLs
            // already resolved by getApiUrl, because rewriting them a second time gives the same
            // URL.
            requestQueue = Volley.newRequestQueue(BridaNor.getContext(), new HurlStack(ApiClient::resolveUrl));
        }
        return requestQueue;
    }

    public static void init() {
        getRequestQueue();
        refreshNetworkState();
    }

    /**
     * Drops every pending request but the logout, e.g. on logout.
     */
    public static void reset() {
        if (requestQueue != null) {
            // Cancelled requests don't call their listeners, so callers waiting on them get
            // neither success nor error.
            requestQueue.cancelAll(request -> !"logout".equals(request.getTag()));
        }
    }

    // OkHttp

    /**
     * A client whose requests follow the server setting. With a listener, response bodies report
     * how much has been read.
     */
    public static OkHttpClient createClient(final ProgressListener listener) {
        // This application interceptor runs once per call and rewrites the URL before connecting,
        // matching what Volley requests get.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(resolveUrl(chain.request().url().toString())).build()));

        if (listener != null) {
            // A network interceptor wraps each response from the network, so reads by the caller
            // drive the progress reports.
            builder.addNetworkInterceptor(chain -> {
                okhttp3.Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
            });
        }
        return builder.build();
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        ProgressBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is created once and reused, so the running total carries over all reads
            // of the body.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long total = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // The end-of-stream result of -1 isn't added. The listener is still called
                        // on that read, with done set to true.
                        total += read != -1 ? read : 0;
                        listener.onProgress(total, body.contentLength(), read == -1);
                        return read;
                    }
                });
            }
            return source;
        }
    }

    /**
     * Builds a TLS context around the given trust manager, with default key managers and random
     * source. Any failure returns null, which callers must check.
     */
    public static SSLSocketFactory socketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and leaves the stream open for the caller to close.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // Network state

    public static void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    public static void handleOnline() {
        networkAvailable = true;
    }

    public static void refreshNetworkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) BridaNor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network, the state becomes unavailable with type None.
            networkAvailable = info != null && info.isConnected();
            if (!networkAvailable) {
                connectionType = ConnectionType.ConnectionTypeNone;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                connectionType = ConnectionType.ConnectionTypeWiFi;
            } else {
                connectionType = ConnectionType.ConnectionTypeCellular;
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isConnected() {
        refreshNetworkState();
        return networkAvailable;
    }

    public static ConnectionType getConnectionType() {
        refreshNetworkState();
        return connectionType;
    }
}
