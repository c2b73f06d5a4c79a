/*
 * Fixes the protocol name to HTTP on the generic version and offers shared constants for versions
 * 0.9, 1.0 and 1.1.
 */
package app.http;

public final class HttpVersion extends ProtocolVersion {

    public static final HttpVersion HTTP_0_9 = new HttpVersion(0, 9);
    public static final HttpVersion HTTP_1_0 = new HttpVersion(1, 0);
    public static final HttpVersion HTTP_1_1 = new HttpVersion(1, 1);

    public HttpVersion(int major, int minor) {
        super("HTTP", major, minor);
    }
}
