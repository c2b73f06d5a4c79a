package net.bridanor.bridanor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * String request whose body is a multipart entity, built once when the request is constructed.
 */
public class MultipartRequest extends i1.m_2<String> {

    private i1.o_2.b_2<String> listener;
    private final Object lock = new Object();
    private ud.j_2 builder = ud.j_2.e();
    private sd.f_2 entity;
    private ArrayList<ApiClient.FileAttachment> multipartParts = new ArrayList<>();
    private final Map<String,String> stringParams;

    /**
     * @param method Unused; the request is always sent as method 1
     * @param url The URL to fetch the string at.
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors.
     * @param parts Array of FileAttachment objects (or null)
     * @param stringParams The parameters to send along with the rest of the request
     */
    public MultipartRequest(int method, String url, i1.o_2.b_2<String> listener,  i1.o_2.a_2 errorListener,  ArrayList<ApiClient.FileAttachment> parts, Map<String, String> stringParams) {
        // The method argument is ignored; 1 is always passed on.
        super(1, url, errorListener);

        this.listener = listener;
        // A null parts list keeps the empty list, so buildParts needs no null case.
        if(parts != null) {
            this.multipartParts = parts;
        }
        this.stringParams = stringParams;
        // Parts and params are read only here. Changes to the list or map after construction are
        // not sent.
        buildParts();

    }

    @Override
    public byte[] K() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            entity.b(baos);
        } catch (Exception e) {
            i1.u_2.c("IOException writing to ByteArrayOutputStream");
        }

        return baos.toByteArray();

    }

    @Override
    public String L() {
        return entity.getContentType().getValue();

    }

    private void buildParts() {
        if(multipartParts != null) {
            for (int i = 0; i < multipartParts.size(); i++) {
                ApiClient.FileAttachment file = multipartParts.get(i);
                try {
                    // type 0 is a file part, type 1 a byte array part
                    if (file.type == 0) {
                        builder.a(file.partName, new vd.b_2(file.file, file.contentType, file.fileName));
                    } else if (file.type == 1) {
                        builder.a(file.partName, new vd.e_2(file.data));
                    }
                } catch(Exception e1) { }
            }
        }
        if(stringParams != null) {
            for(String key : stringParams.keySet() ) {
                try {
                    // A null value throws on toString and leaves out that parameter.
                    Object param = stringParams.get(key);
                    builder.a(key, new vd.f_2(param.toString(), td.d_2.m));
                } catch(Exception e1) { }
            }
        }
        try {
            entity = builder.c();
        } catch(Exception e1) {}

    }

    @Override
    protected i1.o_2<String> i0(i1.k_2 response) {
        String parsed = null;
        try {
            parsed = new String(response.b, j1.g_2.d(response.c));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.b);
        }
        return i1.o_2.c(parsed, j1.g_2.c(response));
    }

    /**
     * The listener is cleared under the lock, so a response that arrives after cancelling is not
     * delivered.
     */
    @Override
    public void s() {
        super.s();
        synchronized (lock) {
            listener = null;
        }
    }

    /**
     * Copies the listener under the lock but calls it outside, so the callback never runs while
     * holding the lock.
     */
    @Override
    protected void G(String response) {
        i1.o_2.b_2<String> listener;
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.a(response);
        }
    }
}
