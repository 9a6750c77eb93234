/*
 * Delivers the outcome of a url lookup: the found url on success, otherwise a readable message
 * with a numeric failure code.
 */
package com.landaza.generic.interfaces;

/**
 * Receives the outcome of a DnsManager url lookup.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * @param message readable reason of the failure
     * @param code    -1 when no network is connected, -2 when the url is missing
     */
    void onError(String message, int code);
}
