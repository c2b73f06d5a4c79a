/*
 * Declares a message body that can be written to an output stream, read as input, sized and typed.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {

    void writeTo(OutputStream output) throws IOException;

    long getContentLength();

    InputStream getContent();

    NameValuePair getContentType();

}
