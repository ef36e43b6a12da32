package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoFetcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Reads the file with the fetcher, lets its result reach the main thread and returns it. */
    private static ShoutcastMetadata readFile(File file) throws Exception {
        List<ShoutcastMetadata> results = new ArrayList<>();
        new FileMetadataFetcher(results::add).execute(file.getPath()).get(20, TimeUnit.SECONDS);
        AndroidHost.pump();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private File write(byte[] bytes) throws Exception {
        File file = File.createTempFile("track", ".mp3", context.getCacheDir());
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] asset(String name) throws Exception {
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void tagAndFrameRules() throws Exception {
        byte[] track = asset("audio/track1.mp3");
        int audioStart = 10 + ((track[8] & 0x7F) << 7 | (track[9] & 0x7F));
        // Without an ID3v2 tag the ID3v1 title at the end is read.
        byte[] v1Only = Arrays.copyOfRange(track, audioStart, track.length);
        System.arraycopy("Tail Title\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, v1Only, v1Only.length - 125, 12);
        ShoutcastMetadata m = readFile(write(v1Only));
        assertEquals("Tail Title", m.getSongTitle());
        assertEquals(32, m.bitrate);
        // ID3v2.4: syncsafe sizes (a 200-byte frame before the title), a UTF-8 title; then an
        // MPEG-1 layer III frame of 128 kbps.
        byte[] title = "\3Nocturne \u2116 2\0".getBytes(StandardCharsets.UTF_8);
        int tagSize = 210 + 10 + title.length + 20;
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        v24.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (tagSize >> 7), (byte) (tagSize & 0x7F)});
        v24.write(new byte[]{'P', 'R', 'I', 'V', 0, 0, 1, 200 - 128, 0, 0});
        v24.write(new byte[200]);
        v24.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length, 0, 0});
        v24.write(title);
        v24.write(new byte[20]);
        v24.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
        v24.write(new byte[400]);
        m = readFile(write(v24.toByteArray()));
        assertEquals("Nocturne \u2116 2", m.getSongTitle());
        assertEquals(128, m.bitrate);
        // Neither a tag nor a frame, or no file at all: nothing could be read.
        assertSame(ShoutcastMetadata.empty(), readFile(write(new byte[2000])));
        assertSame(ShoutcastMetadata.empty(), readFile(new File(context.getCacheDir(), "missing.mp3")));
    }
}
