package net.bridanor.bridanor;

import java.util.HashMap;
import java.util.Map;

public class ByteRequest extends i1.m_2<byte[]> {

    private final i1.o_2.b_2<byte[]> listener;
    private Map<String, String> params;
    public Map<String, String> responseHeaders;

    /**
     * params may be null. DownloadingVideoView passes null here.
     */
    public ByteRequest(int method, String url, i1.o_2.b_2<byte[]> listener,
                         i1.o_2.a_2 errorListener,
                         HashMap<String, String> params) {
        super(method, url, errorListener);

        this.o0(true);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected i1.o_2<byte[]> i0(i1.k_2 response) {

        // responseHeaders stays null until a response has been parsed, so read it only after
        // delivery.
        responseHeaders = response.c;

        return i1.o_2.c(
                response.b,
                j1.g_2.c(response));
    }

    @Override
    protected void G(byte[] response) {
        listener.a(response);
    }

}
