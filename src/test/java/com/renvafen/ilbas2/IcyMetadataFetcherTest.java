package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataFetcherTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves the page at /7.html of a loopback server; returns the URL of its stream. */
    private String serve(int status, String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static ShoutcastMetadata fetch(String streamUrl) throws Exception {
        List<ShoutcastMetadata> results = new ArrayList<>();
        new IcyMetadataFetcher(results::add).execute(streamUrl).get(20, TimeUnit.SECONDS);
        AndroidHost.pump();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void readsTheNumbersAndSongTheServerReports() throws Exception {
        ShoutcastMetadata m = fetch(serve(200, "<html><body>17,1,23,500,9,96,Night Drive</body></html>"));
        assertEquals(17, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(23, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(96, m.bitrate);
        assertEquals("Night Drive", m.getSongTitle());
    }

    @Test
    public void aFailedFetchGivesTheSharedEmptyResult() throws Exception {
        String url = serve(500, "0,0,0,0,0,0,");
        assertSame(ShoutcastMetadata.empty(), fetch(url));
        server.stop(0);
        server = null;
        assertSame(ShoutcastMetadata.empty(), fetch(url));
        // The error codes tell a refused connection (-1) from an error status (-3).
        List<Integer> codes = new ArrayList<>();
        RemoteRequest.Listener listener = new RemoteRequest.Listener() {
            public void onResponse(RemoteResponse response) {
            }

            public void onError(String failedUrl, int code) {
                codes.add(code);
            }
        };
        new RemoteRequest(url, listener).run();
        new RemoteRequest(serve(404, "") + "/7.html", listener).run();
        assertEquals(List.of(RemoteRequest.ERROR_IO, RemoteRequest.ERROR_HTTP_STATUS), codes);
    }

    @Test
    public void statusPageRules() {
        // Everything after the sixth comma is the title, entities decoded; spaces are trimmed.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<html><body> 3, 1,4 ,10,2,64,Crosby, Stills &amp; Nash </body></html>");
        assertEquals("Crosby, Stills & Nash", m.getSongTitle());
        assertEquals(3, m.currentListeners);
        assertEquals(64, m.bitrate);
        // Six fields: no title. A page without a body is read whole.
        m = ShoutcastMetadata.parse("5,0,6,7,8,32");
        assertEquals("", m.getSongTitle());
        assertEquals(0, m.streamStatus);
        assertEquals(32, m.bitrate);
        // Fewer fields, a field that is no number, or numbers outside the body: not a status page.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>5,1,6,7,8</body>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>5,1,six,7,8,32,Song</body>"));
        assertSame(ShoutcastMetadata.empty(),
                ShoutcastMetadata.parse("<html><head><title>1,1,1,1,1,1</title></head><body>Not found</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(""));
    }
}
