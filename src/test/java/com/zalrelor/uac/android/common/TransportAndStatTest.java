/*
 * Tests HTTPTransporter, GetAgent and StatReporter against a loopback HTTP server that is started
 * before each test and stopped after it. The server appends each request's method and URI to seen
 * and answers with the method and body it received, varied by path. keep() appends each listener
 * call's rcode and body to the same list, so one ordered list shows both what reached the server
 * and what the caller was told. Synchronous calls are asserted on at once. Asynchronous ones are
 * awaited by the size of seen, and entries from different threads are checked only by membership.
 * The WAP test routes a request through the same server as a proxy, and the stat test uses the
 * UacServers hosts.
 */
package com.zalrelor.uac.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.zalrelor.uac.android.common.stat.StatReporter;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;
import com.zalrelor.uac.android.common.ws.GetAgent;
import com.zalrelor.uac.android.common.ws.HTTPTransporter;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import standins.UacServers;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class TransportAndStatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread, the transporter's worker threads and the
     * test thread all append to it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> headers = new HashMap<String, String>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // The common code reads the application through ContextUtils, so it is set before any
        // request.
        ContextUtils.setContext(app);
        headers.put("Charset", "UTF-8");
        // A loopback server that answers with what it got: 204 for /empty, 404 for /missing, and
        // a gzip body for a request that came through it as a proxy.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            seen.add(exchange.getRequestMethod() + " " + uri);
            // The reply echoes the method and the raw body, so "POST hi" proves the body was sent
            // unchanged; "GET " with nothing after it means an empty body.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            // An absolute URI arrives here only when a client uses this server as a proxy.
            if (uri.startsWith("http://")) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                body = ZipUtils.gz(body);
            } else if (uri.startsWith("/big")) {
                // 10000 zero bytes, enough for the download to report progress.
                body = new byte[10000];
            } else if (uri.startsWith("/list")) {
                body = ZipUtils.gz("{\"rtncode\":\"0\",\"list\":[{},{\"name\":\"lin\"}]}".getBytes("UTF-8"));
            }
            int status = uri.startsWith("/missing") ? 404 : uri.startsWith("/empty") ? 204 : 200;
            // A length of -1 tells HttpServer there is no body, which a 204 requires.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status == 204 ? new byte[0] : body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private HTTPTransporter.OnRequestListener keep() {
        // Records "rcode body", or just the rcode when no body came back.
        return (rcode, resb) -> seen.add(rcode + (resb == null ? "" : " " + new String(resb)));
    }

    @Test
    public void getPostDownloadAndUploadSyncAndAsync() throws Exception {
        HTTPTransporter transporter = HTTPTransporter.createTransporter(Executors.newSingleThreadScheduledExecutor());
        // get and post return true on success and call the listener before returning, so their
        // entries follow the server's in order.
        assertTrue(transporter.get(base + "/a", headers, keep()));
        assertTrue(transporter.post(base + "/b", headers, "hi".getBytes(), keep()));
        transporter.get(base + "/missing", headers, keep());
        transporter.get(base + "/empty", headers, keep());
        transporter.get("http://127.0.0.1:1/closed", headers, keep());
        transporter.upload(base + "/c", "up".getBytes(), headers, keep());
        // 0 is success, 3002 an error status (404), and 3003 a 204 reply with no body. 3005 is a
        // failed connection to port 1, which never reaches the server and so adds only its code.
        assertEquals("[GET /a, 0 GET , POST /b, 0 POST hi, GET /missing, 3002, GET /empty, 3003, 3005, POST /c, 0 POST up]", seen.toString());

        seen.clear();
        HTTPTransporter.createTransporter().getAsync(base + "/d", headers, keep());
        // Waits for two entries: the server's and the listener's.
        Wait.until(() -> seen.size() == 2);
        transporter.postAsync(base + "/e", headers, "x".getBytes(), keep());
        Wait.until(() -> seen.size() == 4);
        assertEquals("[GET /d, 0 GET , POST /e, 0 POST x]", seen.toString());

        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        final List<byte[]> downloaded = Collections.synchronizedList(new ArrayList<byte[]>());
        HTTPTransporter.OnTransListener trans = (loaded, total) -> progress.add(loaded);
        // The listener keeps the body only when rcode is 0.
        transporter.download(base + "/big", (rcode, resb) -> downloaded.add(rcode == 0 ? resb : null), trans);
        assertArrayEquals(new byte[10000], downloaded.get(0));
        // The last progress report equals the full 10000 bytes.
        assertEquals(Long.valueOf(10000), progress.get(progress.size() - 1));
        transporter.downloadAsync(base + "/missing", (rcode, resb) -> seen.add("download " + rcode), null);
        transporter.uploadAsync(base + "/big", rcode -> seen.add("upload " + rcode), null);
        // Nine entries: the four from above, the server hit for /big, and a server hit plus a
        // listener call for each of the two async transfers. Their order across threads is not
        // fixed, hence the contains checks.
        Wait.until(() -> seen.size() == 9);
        assertTrue(seen.toString(), seen.contains("download 3002") && seen.contains("upload 0"));
        // uplaod runs synchronously, so its 3002 for the missing path is already the last entry.
        transporter.uplaod(base + "/missing", headers, rcode -> seen.add("upload " + rcode), trans);
        assertEquals("upload 3002", seen.get(seen.size() - 1));
    }

    @Test
    public void failedAnswersGiveTheirConnectionsBackToThePool() {
        // the pool holds 5 connections a route; a sixth request waits for one that was given back
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        HTTPTransporter transporter = HTTPTransporter.createTransporter();
        for (int i = 0; i < 6; i++) {
            // Six rounds of three requests make 18 failures on one route, more than the five
            // pooled connections. All of them finish only if each 404 answer gives its connection
            // back.
            transporter.get(base + "/missing", headers, (rcode, resb) -> codes.add(rcode));
            transporter.post(base + "/missing", headers, "x".getBytes(), (rcode, resb) -> codes.add(rcode));
            transporter.download(base + "/missing", (rcode, resb) -> codes.add(rcode), null);
        }
        assertEquals(Collections.nCopies(18, 3002), codes);
    }

    @Test
    public void aServiceListWithAnEmptyEntryIsRead() {
        GetAgent agent = new GetAgent(base + "/list");
        // The reply is gzipped JSON whose first list entry is an empty object. That entry still
        // becomes a bundle, so there are two.
        agent.execute();
        assertTrue(agent.ok());
        assertEquals(2, agent.getBundles().size());
        assertEquals("lin", agent.getBundles().get(1).getString("name"));
    }

    @Test
    public void onAWapApnRequestsGoThroughItsProxyAndAreUnzipped() throws Exception {
        // A connected mobile network whose extra info names the cmwap APN.
        NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(wap).setExtraInfo("cmwap");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);
        final int port = server.getAddress().getPort();
        // Answers the preferred-APN query with one row whose proxy is this loopback server and its
        // port; any other URI gets null.
        ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor apns = new MatrixCursor(new String[] { "apn", "proxy", "port" });
                apns.addRow(new Object[] { "cmwap", "127.0.0.1", String.valueOf(port) });
                return "/carriers/preferapn".equals(uri.getPath()) ? apns : null;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });

        // The named host is reached only through the proxy. The server sees the absolute URI and
        // gzips its reply, and the listener gets the unzipped "GET " body.
        HTTPTransporter.createTransporter().get("http://service.example/wap", headers, keep());
        assertEquals("[GET http://service.example/wap, 0 GET ]", seen.toString());
    }

    @Test
    public void infoAndErrorReportsEachReachTheStatHost() throws Exception {
        UacServers servers = new UacServers().serve();
        // Reports go out on another thread, so each one is awaited by the count the stat host has
        // recorded.
        StatReporter.i("u1", "lin", "login", 0, 12);
        Wait.until(() -> servers.stats.size() == 1);
        // Each report is recorded as its kind plus a JSON body in which the numbers are sent as
        // strings.
        assertEquals("info {\"uid\":\"u1\",\"acc\":\"lin\",\"puv\":\"login\",\"ret\":\"0\",\"tc\":\"12\"}", servers.stats.get(0));
        StatReporter.e("u1", "lin", "login", 1103, 35);
        Wait.until(() -> servers.stats.size() == 2);
        assertEquals("error {\"uid\":\"u1\",\"acc\":\"lin\",\"puv\":\"login\",\"ret\":\"1103\",\"tc\":\"35\"}", servers.stats.get(1));
    }
}
