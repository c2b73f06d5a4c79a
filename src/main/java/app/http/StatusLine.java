/*
 * Declares the parts of a response status line: protocol version, numeric code and reason phrase.
 */
package app.http;

public interface StatusLine {

    ProtocolVersion getProtocolVersion();
    int getStatusCode();
    String getReasonPhrase();

}
