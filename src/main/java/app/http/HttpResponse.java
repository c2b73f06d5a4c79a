/*
 * Extends the library message type with a status line and a body entity.
 */
package app.http;

import org.apache.http.HttpMessage;

public interface HttpResponse extends HttpMessage {

    StatusLine getStatusLine();

    HttpEntity getEntity();
}
