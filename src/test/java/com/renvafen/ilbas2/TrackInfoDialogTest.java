package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The track-info dialog, from the app's start through a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopServer() {
        // The server is null for tests that never call serve; a zero delay frees the port at once.
        if (server != null) server.stop(0);
    }

    /** Starts the app on a saved playlist of one track (the first start loads it as it is). */
    private ActivityController<Audio438693> startWith(String uri, String type, String description) throws Exception {
        // The four parallel arrays hold one track each, which becomes row 0 once the file below is
        // loaded in place of the shipped playlist.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.setTracks(new String[]{uri}, new String[]{"Saved"}, new String[]{description}, new String[]{type});
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio438693_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(builder.build()).write(out);
        }
        return Screen.start();
    }

    /**
     * A loopback stream server that counts requests and answers each with 404 (page "") or the
     * page; at the first, cancelFirst has the user cancel the progress dialog as soon as it shows.
     */
    private String serve(boolean cancelFirst, String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The cancel runs on the handler thread before any response is written, so the app's
            // fetch is still waiting while its progress dialog is cancelled.
            if (requests.incrementAndGet() == 1 && cancelFirst) cancelProgress();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // An empty page gives a 404 with length -1, meaning no body, and the following write
            // then sends nothing.
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** The user cancels the progress dialog, once it shows, while the fetch waits for the server. */
    private static void cancelProgress() {
        // Polls up to 200 times, 10 ms apart (about 2 s), for a progress dialog to become the
        // latest, then cancels the latest dialog either way.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowDialog.getLatestDialog().cancel();
    }

    private static List<String> info(Audio438693 app, int row) {
        Screen.choose(app, row, "Track info");
        return Screen.dialogTexts();
    }

    /**
     * For example, stream("Stream is online", "3", "2", "1", "9", "64") gives "Stream is
     * online\nListeners: 3 (2 unique)\nPeak listeners: 1\nMax listeners: 9\nBitrate: 64 kbps".
     */
    private static String stream(String status, String current, String unique, String peak, String max, String rate) {
        return status + "\nListeners: " + current + " (" + unique + " unique)\nPeak listeners: " + peak
                + "\nMax listeners: " + max + "\nBitrate: " + rate + " kbps";
    }

    @Test
    public void assetShowsItsId3TitleAndDescription() throws Exception {
        assertEquals(List.of("Track info", "Morning Tone\n\nMorning Tone", "Stream", stream("Stream is offline", "0", "0", "0", "0", "32"),
                "Description", "A short tone at 440 Hz.", "OK"), info(Screen.start().get(), 0));
    }

    @Test
    public void downloadedFileShowsItsId3Title() throws Exception {
        File file = new File(context.getFilesDir(), "track2.mp3");
        try (InputStream in = context.getAssets().open("audio/track2.mp3")) {
            Files.copy(in, file.toPath());
        }
        // The title line joins the playlist name "Saved" and the file's ID3 title "Evening Tone".
        assertEquals(List.of("Track info", "Saved\n\nEvening Tone", "Stream", stream("Stream is offline", "0", "0", "0", "0", "32"),
                "Description", "Downloaded", "OK"), info(startWith(file.getPath(), "audio", "Downloaded").get(), 0));
    }

    @Test
    public void liveStreamShowsTheStationsNumbersOfTheMoment() throws Exception {
        Audio438693 app = Screen.start().get();
        // Holding /stream open after reading one byte makes the station count this client as a
        // listener while the dialog is fetched.
        URLConnection listener = new URL("http://127.0.0.1:8765/stream").openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read();
            String page;
            try (InputStream status = new URL("http://127.0.0.1:8765/7.html").openStream()) {
                // Stripping the tags leaves the comma list; a limit of 7 keeps any comma in the
                // song title inside f[6], with f[0] current, f[2] peak, f[3] max, f[4] unique and
                // f[5] bitrate.
                page = new String(status.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
            }
            String[] f = page.split(",", 7);
            assertEquals(List.of("Track info", "Loopback Radio\n\n" + f[6], "Stream", stream("Stream is online", f[0], f[4], f[2], f[3], f[5]),
                    "Description", "The live stream of the local radio station.", "OK"), info(app, 2));
        }
    }

    @Test
    public void unreadableStatusPageIsAskedOncePerSession() throws Exception {
        Audio438693 app = startWith(serve(false, ""), "stream", "Quiet").get();
        // With a 404 status page the dialog has no Stream section at all.
        List<String> expected = List.of("Track info", "Saved", "Description", "Quiet", "OK");
        assertEquals(expected, info(app, 0));
        // button1 is the dialog's positive button, OK, which closes it before the second open.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AndroidHost.pump();
        assertEquals(expected, info(app, 0));
        // The second open reuses the failed result instead of asking the server again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelStopsTheFetchAndRecreationKeepsTheDialog() throws Exception {
        // Sixty description lines make the dialog tall enough to scroll; the page's fields give
        // the title "Song".
        ActivityController<Audio438693> app = startWith(serve(true, "3,1,4,9,2,64,Song"), "stream", "Line\n".repeat(60));
        Screen.choose(app.get(), 0, "Track info");
        // The cancelled first fetch leaves no dialog showing and clears the activity's task field.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(app.get().trackInfoTask);
        List<String> texts = info(app.get(), 0);
        assertEquals("Saved\n\nSong", texts.get(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 120);
        // Recreation builds a new dialog instance that must show the same texts and scroll offset
        // without a third request.
        app.recreate();
        AndroidHost.pump();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(texts, Screen.dialogTexts());
        assertEquals(120, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
        assertEquals(2, requests.get());
    }
}
