/*
 * Checks IOUtils download, HTTP and file helpers against a JDK HttpServer bound to a free loopback
 * port. The server answers /plain.txt with 3000 'a' bytes and /method with the request's method
 * name. Every other path gets the gzip of those bytes, marked with Content-Encoding gzip only for
 * /packed.gz. Paths beginning with /missing get status 404. The tests compare the saved or
 * returned bytes with TEXT and check the failure results, false or null.
 */
package com.renlatec.android.payment.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
    /**
     * Filled with 'a' in each setup, so all 3000 bytes are known before being served or compared.
     */
    private static final byte[] TEXT = new byte[3000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void serveFiles() throws Exception {
        Arrays.fill(TEXT, (byte) 'a');
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(packed);
        gzip.write(TEXT);
        gzip.close();
        // Port 0 lets the system pick a free port; base is read back from the started server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "/plain.txt".equals(path) ? TEXT : "/method".equals(path) ? exchange.getRequestMethod().getBytes() : packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Only /packed.gz declares its compression, so /packed.txt.gz serves the same gzip
            // bytes as opaque content.
            if ("/packed.gz".equals(path)) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // A 404 still sends a body, so the failures below come from the status code, not from
            // an empty response.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsPlainAndGzipSyncAndAsyncAndFailsOnNotFound() throws Exception {
        // Directories a and b do not exist yet; a true result and readable file show the download
        // creates them.
        String local = folder.getRoot() + "/a/b/plain.txt";
        assertTrue(IOUtils.synDownloadFile(base + "/plain.txt", local));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(local).toPath()));

        // Downloading into the same path overwrites it; with Content-Encoding gzip, the saved file
        // holds the decoded 3000 bytes.
        assertTrue(IOUtils.synDownloadFile(base + "/packed.gz", local));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(local).toPath()));

        // With no Content-Encoding, the gzip bytes are saved as they are; inflating the file gives
        // back 3000 bytes.
        assertTrue(IOUtils.synDownloadGZipFile(base + "/packed.txt.gz", folder.getRoot() + "/c/packed.gz"));
        assertEquals(TEXT.length, IOUtils.readFull(new java.util.zip.GZIPInputStream(
                Files.newInputStream(new File(folder.getRoot() + "/c/packed.gz").toPath()))).length);

        assertFalse(IOUtils.synDownloadFile(base + "/missing.txt", folder.getRoot() + "/missing.txt"));
        // A 404 returns false and leaves no file behind.
        assertFalse(new File(folder.getRoot() + "/missing.txt").exists());

        final List<Boolean> finished = Collections.synchronizedList(new ArrayList<Boolean>());
        IOUtils.asynDownloadFile(base + "/plain.txt", folder.getRoot() + "/async.txt", result -> finished.add(result));
        IOUtils.asynDownloadFile(base + "/missing.txt", folder.getRoot() + "/async2.txt", result -> finished.add(result));
        Wait.until(() -> finished.size() == 2);
        // The two downloads finish in no fixed order, so only the presence of one true and one
        // false is checked.
        assertTrue(finished.contains(true) && finished.contains(false));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(folder.getRoot() + "/async.txt").toPath()));
    }

    @Test
    public void httpConnectionReturnsTheBodyForItsMethod() throws Exception {
        assertArrayEquals(TEXT, IOUtils.doHttpConnection(base + "/plain.txt", "GET"));
        // doHttpConnection decodes a gzip-encoded body before returning it.
        assertArrayEquals(TEXT, IOUtils.doHttpConnection(base + "/packed.gz", "GET"));
        assertEquals("PUT", new String(IOUtils.doHttpConnection(base + "/method", "PUT")));
        assertNull(IOUtils.doHttpConnection(base + "/missing.txt", "GET"));
        // Both a 404 and a refused connection on port 1 give null rather than an exception.
        assertNull(IOUtils.doHttpConnection("http://127.0.0.1:1/closed", "GET"));
    }

    @Test
    public void objectJsonAndStreamFiles() throws Exception {
        String object = folder.getRoot() + "/objects/list.ser";
        // The objects directory is created on write, and reading a file that does not exist gives
        // null.
        assertTrue(IOUtils.writeObject(new ArrayList<String>(Arrays.asList("a", "b")), object));
        assertEquals(Arrays.asList("a", "b"), IOUtils.readObject(object));
        assertNull(IOUtils.readObject(folder.getRoot() + "/none.ser"));

        String json = folder.getRoot() + "/json/config.json";
        assertTrue(IOUtils.writeFileStream(new ByteArrayInputStream(" {\"a\":\n1} \n".getBytes("UTF-8")), json));
        // Leading, trailing and embedded whitespace is dropped: " {"a":\n1} \n" is read back as
        // {"a":1}. A missing file gives "".
        assertEquals("{\"a\":1}", IOUtils.readJsonString(new File(json)));
        assertEquals("", IOUtils.readJsonString(new File(folder.getRoot() + "/none.json")));

        assertArrayEquals(TEXT, IOUtils.readFull(new ByteArrayInputStream(TEXT)));
        // An empty stream gives an empty array, not null.
        assertEquals(0, IOUtils.readFull(new ByteArrayInputStream(new byte[0])).length);
        // a stream that breaks partway gives no data, not the part read
        assertNull(IOUtils.readFull(new java.io.SequenceInputStream(new ByteArrayInputStream(TEXT), new java.io.InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        })));
    }
}
