/*
 * Stand-in for the outside servers of the app's shipped playlist (res/values/arrays.xml): the
 * podcast host (http://localhost:8765/podcast.xml) and the radio station
 * (http://localhost:8765/stream, with its Shoutcast status page /7.html). Neither can be had
 * here, so this small server plays their part on loopback.
 *
 * Run from the repository root:  java stubs/StationServer.java [port]   (default 8765)
 *
 *   /podcast.xml   an RSS 2.0 feed of two episodes; their enclosures are /episode1.mp3 and
 *                  /episode2.mp3, the app's own asset MP3s (src/main/assets/audio)
 *   /stream        the MP3 track1.mp3 sent over and over at its bitrate, as a live stream
 *                  (each client for at most STREAM_SECONDS)
 *   /7.html        Shoutcast's status page with this server's own numbers:
 *                  currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
    static final Path AUDIO = Path.of("src", "main", "assets", "audio");
    static final int MAX_LISTENERS = 32;
    static final int STREAM_SECONDS = 600;

    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();

    static byte[] streamFile;
    static byte[] streamFrames;
    static int bitrate;
    static String songTitle;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        streamFile = Files.readAllBytes(AUDIO.resolve("track1.mp3"));
        int tagSize = id3Size(streamFile);
        streamFrames = Arrays.copyOfRange(streamFile, tagSize, streamFile.length);
        bitrate = bitrate(streamFrames);
        songTitle = id3Title(streamFile);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(MAX_LISTENERS + 8));
        server.createContext("/podcast.xml", e -> send(e, 200, "application/rss+xml", feed(e).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/episode1.mp3", e -> send(e, 200, "audio/mpeg", Files.readAllBytes(AUDIO.resolve("track1.mp3"))));
        server.createContext("/episode2.mp3", e -> send(e, 200, "audio/mpeg", Files.readAllBytes(AUDIO.resolve("track2.mp3"))));
        server.createContext("/7.html", e -> send(e, 200, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/stream", StationServer::stream);
        server.start();
        System.out.println("StationServer on http://127.0.0.1:" + port + "/ (podcast.xml, stream, 7.html)");
    }

    static String feed(HttpExchange e) {
        String host = e.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + e.getLocalAddress().getPort());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n"
                + "  <title>Loopback Podcast</title>\n"
                + "  <itunes:author>Loopback Band</itunes:author>\n"
                + "  <language>en-us</language>\n"
                + "  <category>Music</category>\n"
                + "  <description>Two short test tones, one episode each.</description>\n"
                + episode(base, 1, "Episode 1: Morning Tone", "A tone at 440 Hz.", "track1.mp3")
                + episode(base, 2, "Episode 2: Evening Tone", "A tone at 660 Hz.", "track2.mp3")
                + "</channel>\n</rss>\n";
    }

    static String episode(String base, int n, String title, String description, String file) {
        long length = AUDIO.resolve(file).toFile().length();
        return "  <item>\n"
                + "    <title>" + title + "</title>\n"
                + "    <description>" + description + "</description>\n"
                + "    <enclosure url=\"" + base + "/episode" + n + ".mp3\" length=\"" + length + "\" type=\"audio/mpeg\"/>\n"
                + "  </item>\n";
    }

    static String status() {
        return "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    /**
     * Sends the stream file's frames in a loop at the file's bitrate, until the client leaves or
     * STREAM_SECONDS have passed. A listener is one open /stream client; a unique listener one
     * address and user agent seen.
     */
    static void stream(HttpExchange e) throws IOException {
        int now = listeners.incrementAndGet();
        try {
            peak.accumulateAndGet(now, Math::max);
            uniqueClients.add(e.getRemoteAddress().getAddress().getHostAddress() + " "
                    + e.getRequestHeaders().getFirst("User-Agent"));
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            e.sendResponseHeaders(200, 0);
            long loopMillis = Math.max(1, streamFrames.length * 8L / Math.max(1, bitrate));
            long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
            try (OutputStream out = e.getResponseBody()) {
                // The file's header (its ID3 tag) once, then its frames over and over.
                out.write(streamFile, 0, streamFile.length - streamFrames.length);
                while (System.currentTimeMillis() < end) {
                    out.write(streamFrames);
                    out.flush();
                    Thread.sleep(loopMillis);
                }
            } catch (IOException | InterruptedException gone) {
                // The listener left
            }
        } finally {
            listeners.decrementAndGet();
            e.close();
        }
    }

    static void send(HttpExchange e, int code, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    /** Size of the ID3v2 tag at the start of an MP3, header included; 0 without one. */
    static int id3Size(byte[] mp3) {
        if (mp3.length < 10 || mp3[0] != 'I' || mp3[1] != 'D' || mp3[2] != '3') return 0;
        return 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
    }

    /** The TIT2 (title) frame of an ID3v2.3/2.4 tag; "" without one. */
    static String id3Title(byte[] mp3) {
        int end = id3Size(mp3);
        int version = end > 0 ? mp3[3] : 0;
        for (int i = 10; i + 10 <= end; ) {
            String id = new String(mp3, i, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4
                    ? (mp3[i + 4] & 0x7f) << 21 | (mp3[i + 5] & 0x7f) << 14 | (mp3[i + 6] & 0x7f) << 7 | (mp3[i + 7] & 0x7f)
                    : (mp3[i + 4] & 0xff) << 24 | (mp3[i + 5] & 0xff) << 16 | (mp3[i + 6] & 0xff) << 8 | (mp3[i + 7] & 0xff);
            if (id.charAt(0) == 0 || size <= 0 || i + 10 + size > end) break;
            if (id.equals("TIT2")) {
                int enc = mp3[i + 10];
                java.nio.charset.Charset cs = enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE
                        : enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                return new String(mp3, i + 11, size - 1, cs).replace("\0", "").trim();
            }
            i += 10 + size;
        }
        return "";
    }

    /** Bitrate in kbps of the first MPEG audio frame (layer III); 0 when there is none. */
    static int bitrate(byte[] frames) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        for (int i = 0; i + 2 < frames.length; i++) {
            if ((frames[i] & 0xff) == 0xff && (frames[i + 1] & 0xe0) == 0xe0) {
                boolean isMpeg1 = (frames[i + 1] & 0x18) == 0x18;
                int index = (frames[i + 2] & 0xf0) >> 4;
                return isMpeg1 ? mpeg1[index] : mpeg2[index];
            }
        }
        return 0;
    }
}
