/*
 * Checks io.HttpRequest against a MockWebServer on a free loopback port, started before and shut
 * down after each test. Each exchange queues a canned reply, runs a document aimed at the server,
 * then takes the recorded request to check method, path, headers and body. The synchronous form
 * runs through Docs.run. The asynchronous form is loaded as a RequestGenerator inside a call
 * opened by hand, and its callback result is passed back to the test thread through a latch.
 */
package led.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.android.TestApp;
import led.crux.Docs;
import led.http.ResponseCallback;
import ledata.core.DataNode;
import ledata.core.ExecutionContext;
import ledata.core.FilePaths;
import ledata.core.ThreadContext;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpRequestTest {

    /**
     * JUnit makes a new instance per test method, so each test gets a fresh server with an empty
     * queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so every address must come from url().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        // Builds an absolute URL for the path on the server's chosen host and port.
        return server.url(path).toString();
    }

    @Test
    public void getAndPostFromDocument() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/xml").setBody("<Res><Item>1</Item></Res>"));
        // The raw space in the query string is encoded on the way out and arrives as a plus sign,
        // as the path check below shows.
        DataNode xml = Docs.run("<R t=\"io.HttpRequest\" Method=\"GET\" Url=\"" + url("/q") + "?name=a b\">"
                + "<Header Name=\"X-Token\" Value=\"abc\"/></R>");
        assertEquals("1", xml.stringOf("Item"));
        RecordedRequest r = server.takeRequest();
        assertEquals("GET", r.getMethod());
        assertEquals("/q?name=a+b", r.getPath());
        assertEquals("abc", r.getHeader("X-Token"));

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":\"yes\"}"));
        // No Method is given, and with a Post body the request goes out as POST. AsJSON parses the
        // reply as JSON, and AsXml=N turns off XML parsing.
        DataNode json = Docs.run("<R t=\"io.HttpRequest\" Url=\"" + url("/p") + "\" Post=\"&lt;A/&gt;\" AsJSON=\"Y\" AsXml=\"N\"/>");
        assertEquals("yes", json.stringOf("ok"));
        r = server.takeRequest();
        assertEquals("POST", r.getMethod());
        assertEquals("<A/>", r.getBody().readUtf8());
        // The body is labelled as UTF-8 XML, and no header literally named contentType is sent.
        assertEquals("text/xml; charset=UTF-8", r.getHeader("Content-Type"));
        assertNull(r.getHeader("contentType"));

        // A gzip reply is decoded by the client; Accept-Encoding and User-Agent are the client's own.
        Buffer gz = new Buffer();
        BufferedSink sink = Okio.buffer(new GzipSink(gz));
        sink.writeUtf8("plain text").close();
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setHeader("Content-Encoding", "gzip").setBody(gz));
        // AsString=Y with AsXml=N and UseImport=N returns the decompressed body as plain text.
        assertEquals("plain text", Docs.run("<R t=\"io.HttpRequest\" Method=\"PUT\" Url=\"" + url("/s") + "\" AsString=\"Y\" AsXml=\"N\" UseImport=\"N\"/>").string());
        r = server.takeRequest();
        assertEquals("PUT", r.getMethod());
        assertEquals("gzip", r.getHeader("Accept-Encoding"));
        assertTrue(r.getHeader("User-Agent").startsWith("okhttp/"));

        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"));
        assertEquals("hello", Docs.run("<R t=\"io.HttpRequest\" Method=\"GET\" Url=\"" + url("/t") + "\" AsString=\"Y\"/>").string());
        server.takeRequest();

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(new byte[] {1, 2, 3})));
        // AsBinary with SavePath stores the raw reply bytes in the file under APP_DATA, which is
        // read back below.
        Docs.run("<R t=\"io.HttpRequest\" Url=\"" + url("/f") + "\" AsBinary=\"Y\" SavePath=\"APP_DATA/dl/f.bin\"/>");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Paths.get(FilePaths.getInstance().buildPath("APP_DATA/dl/f.bin", false))));
        assertNull(Docs.lastError);
    }

    @Test
    public void missingUrlFailsTheScope() {
        DataNode r = Docs.run("<R t=\"io.HttpRequest\" Method=\"GET\"/>");
        // Docs.run keeps the failure. The error text names the missing Url, and the result is the
        // null node.
        assertTrue(Docs.lastError.contains("Url"));
        assertNull(r.string());
    }

    /** The async form (BackgroundAction's HttpRequest type) hands a parsed reply or a saved download to onSuccess, an error status to onFailure. */
    @Test
    public void sendReportsResultAndFailure() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/xml").setBody("<Res><Item>2</Item></Res>"));
        server.enqueue(new MockResponse().setResponseCode(500));
        ThreadContext tc = ThreadContext.current();
        // A call is opened by hand because load and send run outside Docs.run; it is ended after
        // the three requests.
        ExecutionContext ctx = tc.beginCall(DataNode.nullNode(), true);
        // Two replies are queued in order. The first, XML with status 200, reaches onSuccess
        // parsed. The second, status 500, reaches onFailure with a node that has no string value.
        assertEquals("2", send(load("<R t=\"io.HttpRequest\" Url=\"" + url("/a") + "\"/>"), true).stringOf("Item"));
        assertNull(send(load("<R t=\"io.HttpRequest\" Url=\"" + url("/a") + "\"/>"), false).string());
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {4, 5})));
        // A download with SavePath reaches onSuccess with a node whose string is null, while its
        // bytes go to the file.
        assertNull(send(load("<R t=\"io.HttpRequest\" AsBinary=\"Y\" SavePath=\"APP_DATA/dl/g.bin\" Url=\"" + url("/g") + "\"/>"), true).string());
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(Paths.get(FilePaths.getInstance().buildPath("APP_DATA/dl/g.bin", false))));
        tc.endCall(ctx);
    }

    private static HttpRequest.RequestGenerator load(String xml) {
        // Loads the document without producing it, so the request can be sent through the callback
        // form instead.
        return (HttpRequest.RequestGenerator) ThreadContext.current().loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    private static DataNode send(HttpRequest.RequestGenerator g, final boolean success) throws Exception {
        // A one-element array carries the callback's node out of the anonymous class, which can
        // capture only final locals.
        final DataNode[] got = new DataNode[1];
        final CountDownLatch done = new CountDownLatch(1);
        g.send(new ResponseCallback<DataNode>() {
            // Only the expected callback stores its node. The other just releases the latch, so
            // taking the wrong path returns null.
            public void onSuccess(DataNode v) { if (success) got[0] = v; done.countDown(); }
            public void onFailure(DataNode v) { if (!success) got[0] = v; done.countDown(); }
        });
        // Waits up to ten seconds for either callback; the assertion fails if neither is called in
        // time.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }
}
