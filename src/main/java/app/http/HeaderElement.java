package app.http;

import httputil.ParameterList;

/**
 * Header element: a name/value pair with its own parameter list.
 */
public interface HeaderElement extends NameValuePair {

    ParameterList getParameters();
}
