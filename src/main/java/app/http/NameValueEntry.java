/*
 * Declares read access to a name and a value as plain strings.
 */
package app.http;

public interface NameValueEntry {

    String getName();

    String getValue();
}
