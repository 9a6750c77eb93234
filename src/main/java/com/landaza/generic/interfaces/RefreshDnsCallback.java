/*
 * Hands back the whole key-to-url map once a DNS refresh ends.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the key|url entries read from the DNS TXT records.
 */
public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> dns);
}
