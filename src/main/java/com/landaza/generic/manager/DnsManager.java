/*
 * Resolves named application URLs from DNS TXT records of a fixed domain, using a process-wide
 * static map that starts with built-in defaults. getInstance seeds that map once. findUrlFromDns
 * answers at once from the map when it holds a non-empty entry, and always starts a background
 * lookup whose key|value records are merged into the map for later calls. The lookup runs over TCP
 * and is repeated when it returns nothing. Its result reaches the caller's callback on the main
 * thread, which reports the URL or an error only if no cached answer was already given.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The DnsManager class resolves the application urls from DNS TXT records, falling back on built-in default urls.
 */
public class DnsManager {

    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    /**
     * Extra attempts after the first when a lookup yields no records, so at most 11 lookups run
     * per request.
     */
    private static final int retryCount = 10;
    private static DnsManager instance;
    /**
     * Static, so it outlives and is shared by every caller; putAll lets a DNS value replace a
     * default with the same key.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * Defaults are merged only when the instance is first created, so DNS values written later are
     * never reset to the defaults.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Get the asked URL from the DNS, or fail if unable to find it
     *
     * @param urlKey               requested url name
     * @param callback             callback to return the info to
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // domain the url we want to look up
        String domain = "app-config.example";
        // Final so the anonymous callback can read it; together with the checks below it makes
        // each request end in exactly one onUrlFound or onError once the task finishes.
        final boolean finalCompletionCalled;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        } else {
            finalCompletionCalled = false;
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dns) {
                // If the DNS contains the url we asked for, use it, regardless of cache
                if (dns.containsKey(urlKey) && !TextUtils.isEmpty(dns.get(urlKey))) {
                    updateCache(dns);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dns.get(urlKey));
                    }
                }
                // Otherwise, fail unless a cached url was already returned
                else if (!finalCompletionCalled) {
                    // -2 means the device reports a connection but the record was missing; -1
                    // means no connection.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, domain), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        //noinspection unchecked
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, domain));
    }

    /**
     * Defaults go through updateCache just like DNS results, so both share one merge path.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultEntries = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            defaultEntries.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            defaultEntries.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            defaultEntries.put(SERVER_URL, "https://www.portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            defaultEntries.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            defaultEntries.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            defaultEntries.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            defaultEntries.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }


        updateCache(defaultEntries);
    }

    private static void updateCache(Map<String, String> newCache) {
        DnsManager.cache.putAll(newCache);
    }

    /**
     * Takes a context and domain pair, reports no progress, and yields the parsed key to value
     * map.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        /**
         * Runs on a worker thread to look up the DNS TXT records of the given domain and parse them as key|value entries.
         */
        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // A null domain yields an empty map, which findUrlFromDns treats as a missing URL.
            if (params[0].second == null) {
                return new HashMap<>();
            }
            List<String> txtRecords = lookupForTXT(params[0].first, params[0].second, retryCount);
            if (txtRecords == null) {
                return new HashMap<>();
            } else {
                Map<String, String> items = new HashMap<>();
                for (String txtRecord : txtRecords) {
                    txtRecord = txtRecord.replace("\"", "");
                    String[] values = txtRecord.split("\\|");
                    // A record made only of separators, such as "|", splits into zero elements
                    // because trailing empty strings are dropped.
                    if (values.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + txtRecord);
                        continue;
                    }

                    // A record with no separator stores the key with an empty value, which
                    // findUrlFromDns treats as missing.
                    if (values.length < 2) {
                        items.put(values[0], "");
                    } else {
                        items.put(values[0], values[1]);
                    }
                }
                return items;
            }
        }

        /**
         * This method is called after doInBackground on the main UI thread. It will ensure the result is sent
         * back to whomever created the task.
         *
         * @param result the map of all records we looked up
         */
        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the callback's onUrlFound and onError are delivered
            // there.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Method performs the TXT lookup over TCP, using dnsjava to create and send the lookup.
         *
         * @param query    The DNS name to query
         * @param retries: Recursively calls this method if no record is found until there are no more retries left
         * @return a list of returned TXT records, or null if the query is too short
         */
        private List<String> lookupForTXT(final Context context, String query, int retries) {
            Log.i("DNS", "performLookup for " + query);
            // Queries of three characters or fewer return null, which doInBackground turns into an
            // empty map.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> returnedRecordList = new ArrayList<>();
            // A fresh dnsjava cache per attempt, cleared afterwards, keeps a retry from reusing an
            // earlier empty answer.
            Cache cache = new Cache();

            // create a new Lookup
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // Forces the query over TCP rather than UDP.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);

                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    // get data returned from DNS lookup
                    for (Record value : records) {
                        Log.i("DNS", value.rdataToString());
                        returnedRecordList.add(value.rdataToString());
                    }
                }
            } catch (TextParseException e1) {
                Log.i("DNS", "TextParseException: " + e1.toString());
            } catch (UnknownHostException e2) {
                Log.i("DNS", "Resolver not found: " + e2.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            // clear dnsjava cache
            cache.clearCache();

            // Each retry recurses with one fewer attempt and no delay; after the last one an empty
            // list is returned, not null.
            if (returnedRecordList.isEmpty() && retries > 0) {
                // recurse
                return lookupForTXT(context, query, retries - 1);
            }

            return returnedRecordList;
        }
    }
}
