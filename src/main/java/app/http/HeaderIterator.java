/*
 * Declares an iterator over plain objects that can also yield each element typed as a name-value
 * pair.
 */
package app.http;

import java.util.Iterator;

public interface HeaderIterator extends Iterator<Object> {

    boolean hasNext();

    NameValuePair nextElement();
}
