/*
 * Declares a name with a string value, the base that header elements extend and content types are
 * returned as.
 */
package app.http;

public interface NameValuePair {

    String getName();

    String getValue();

}
