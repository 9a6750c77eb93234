/*
 * Tests DnsManager.findUrlFromDns against a jnamed server listening on a free loopback port, with
 * AsyncTask background work held in a paused executor. find starts a lookup and hands back an
 * Answer that records whichever callback fires. finishLookup then runs the queued work and drains
 * the main looper, so a test can check the answers both before and after a lookup completes. The
 * shared DnsManager singleton carries state from one test method to the next.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;
import org.xbill.DNS.tools.jnamed;

/**
 * Runs DnsManager against dnsjava's jnamed serving app-config.example.zone on loopback.
 * DnsManager's cache lives as long as the class, so the tests run in name order: defaults first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsManagerTest {
    private static final String DOMAIN = "app-config.example";

    private final Context context = RuntimeEnvironment.getApplication();
    private PausedExecutorService background;

    @BeforeClass
    public static void startDnsServer() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and the socket closes right away so jnamed can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // before dnsjava first reads its configuration, so no lookup leaves loopback
        System.setProperty("dns.server", "127.0.0.1:" + port);
        File zone = new File(DnsManagerTest.class.getResource("/app-config.example.zone").toURI());
        File conf = File.createTempFile("jnamed", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), Arrays.asList(
                "primary " + DOMAIN + " " + zone, "address 127.0.0.1", "port " + port));
        // Constructing jnamed starts it listening, so the instance needs no reference afterwards.
        new jnamed(conf.getPath());
    }

    @Before
    public void pauseBackground() {
        // A fresh paused executor for each test keeps background work queued until finishLookup
        // runs it.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void a_defaultThenRecordedUrls() {
        // Before any lookup has finished, the built-in default answers at once, while a key held
        // only in the records stays null.
        Answer byDefault = find(DnsManager.SERVER_URL);
        assertEquals("https://www.portal.example/", byDefault.url);
        Answer recordOnly = find("helpUrl");
        assertNull(recordOnly.url);

        finishLookup();
        // Answers already given keep their values, but new lookups now return the recorded urls.
        assertEquals("https://www.portal.example/", byDefault.url);
        assertEquals("https://records.example/help", recordOnly.url);
        assertEquals("https://records.example/", find(DnsManager.SERVER_URL).url);
        // a default that the records don't hold still answers
        assertEquals("https://www.portal.example/page.php?id=-200", find(DnsManager.MY_ACCOUNT_URL).url);
        // Drains the lookups that the finds since the last drain queued, before the next test
        // replaces the executor.
        finishLookup();
    }

    @Test
    public void b_missingUrlErrors() {
        Answer missing = find("unknownUrl");
        finishLookup();
        assertEquals(-2, missing.code);
        // The message is the dns_missing_url string formatted with the key and the domain.
        assertEquals(context.getString(R.string.dns_missing_url, "unknownUrl", DOMAIN), missing.message);

        // A key named emptyUrl must fail with the same code, -2.
        Answer empty = find("emptyUrl");
        finishLookup();
        assertEquals(-2, empty.code);

        // Once the active network is marked disconnected, a lookup must report -1 with the
        // no-internet message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Answer offline = find("unknownUrl");
        finishLookup();
        assertEquals(-1, offline.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), offline.message);
    }

    @Test
    public void c_prepareUsesTheNetworksDnsServers() throws Exception {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        // nothing serves DNS there: the lookup fails where it would succeed through dns.server
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);

        Lookup lookup = new Lookup(DOMAIN, Type.TXT);
        LookupExtKt.prepare(lookup, context);
        // A null result from run shows the query went to the listed server.
        assertNull(lookup.run());
    }

    /**
     * Uses the shared singleton, so any state it caches persists between calls and between tests.
     */
    private Answer find(String key) {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, key, answer);
        return answer;
    }

    /**
     * Runs the background tasks first and then idles the main looper, so anything they post back
     * is handled in the same call.
     */
    private void finishLookup() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the last url or error it was given; the fields stay null, and code stays 0, until a
     * callback fires.
     */
    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
