/*
 * Fetches a response body as raw bytes through Volley. parseNetworkResponse keeps the response
 * headers in a public field and wraps the body with cache entry data parsed from those headers.
 * deliverResponse then passes the bytes to the listener given to the constructor.
 */
package net.bridanor.bridanor;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private Map<String, String> params;
    /**
     * Set each time a response is parsed, and null before that. Callers read it after delivery to
     * see the headers of the last response.
     */
    public Map<String, String> responseHeaders;

    public ByteRequest(int method, String url, Response.Listener<byte[]> listener,
                         Response.ErrorListener errorListener,
                         HashMap<String, String> params) {
        super(method, url, errorListener);

        // Caching is on by default, and the cache entry built in parseNetworkResponse decides how
        // long a cached body stays usable.
        this.setShouldCache(true);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        responseHeaders = response.headers;

        return Response.success(
                response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

}
