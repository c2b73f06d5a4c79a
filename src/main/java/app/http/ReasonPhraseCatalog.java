/*
 * Declares a lookup of the text phrase for a status code in a given locale.
 */
package app.http;

import java.util.Locale;

public interface ReasonPhraseCatalog {

    String getReason(int status, Locale locale);

}
