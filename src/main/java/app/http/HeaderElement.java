/*
 * Declares a name-value pair that also carries its own array of parameter pairs.
 */
package app.http;

public interface HeaderElement extends NameValuePair {

    NameValuePair[] getParameters();
}
