/*
 * Sends a Volley request whose body is a multipart entity built once in the constructor from file
 * parts, byte-array parts and text fields. buildParts fills entity and records the last part
 * failure in partError. getBody later rethrows that failure wrapped in a RuntimeException instead
 * of sending a partial body. Responses are decoded as a string using the charset from the headers,
 * and cancel clears the listener under a lock so that a late response is dropped.
 */
package net.bridanor.bridanor;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class MultipartRequest extends Request<String> {

    private Response.Listener<String> listener;
    /**
     * Guards listener between cancel and deliverResponse, which can run on different threads.
     */
    private final Object lock = new Object();
    private MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private HttpEntity entity;
    private ArrayList<ApiClient.FileAttachment> multipartParts = new ArrayList<>();
    private Exception partError;
    private final Map<String,String> stringParams;

    /**
     * @param method Unused; the request is always sent as method 1
     * @param url The URL to fetch the string at.
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors.
     * @param parts Array of FileAttachment objects (or null)
     * @param stringParams The parameters to send along with the rest of the request
     */
    public MultipartRequest(int method, String url, Response.Listener<String> listener,  Response.ErrorListener errorListener,  ArrayList<ApiClient.FileAttachment> parts, Map<String, String> stringParams) {
        // 1 is Volley's POST.
        super(1, url, errorListener);

        this.listener = listener;
        // With null parts the empty default list is kept, so buildParts adds no file parts.
        if(parts != null) {
            this.multipartParts = parts;
        }
        this.stringParams = stringParams;
        buildParts();

    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // A failure recorded while a part was being built surfaces here, so the request fails
            // instead of being sent without that part.
            if (partError != null) {
                throw partError;
            }
            entity.writeTo(baos);
        } catch (Exception e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new RuntimeException(e);
        }

        return baos.toByteArray();

    }

    @Override
    public String getBodyContentType() {
        // Takes the content type, boundary included, from the built entity, so the header matches
        // the body written by getBody.
        return entity.getContentType().getValue();

    }

    private void buildParts() {
        if(multipartParts != null) {
            for (int i = 0; i < multipartParts.size(); i++) {
                ApiClient.FileAttachment file = multipartParts.get(i);
                try {
                    // type 0 is a file part, type 1 a byte array part
                    if (file.type == 0) {
                        builder.addPart(file.partName, new FileBody(file.file, ContentType.create(file.contentType), file.fileName));
                    } else if (file.type == 1) {
                        builder.addPart(file.partName, new ByteArrayBody(file.data, file.fileName));
                    }
                } catch(Exception e1) {
                    partError = e1;
                }
            }
        }
        // Each value becomes a UTF-8 text part; a null value throws on toString, and that field is
        // left out with nothing recorded.
        if(stringParams != null) {
            for(String key : stringParams.keySet() ) {
                try {
                    Object param = stringParams.get(key);
                    builder.addPart(key, new StringBody(param.toString(), ContentType.TEXT_PLAIN.withCharset("UTF-8")));
                } catch(Exception e1) { }
            }
        }
        try {
            entity = builder.build();
        } catch(Exception e1) {}

    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
            // Falls back to the platform default charset when the header names an unsupported one.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // The listener is copied under the lock and called outside it. A cancel that lands first
        // suppresses delivery; one that lands later cannot stop a callback that has already
        // started.
        Response.Listener<String> listener;
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
