package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The rules the player and the manager rest on: moving at the ends of the list, the shuffle
 * order, isSame and the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id, int tracks, Playlist.RepeatMode mode) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = id;
        builder.repeatMode = mode;
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) files[i] = "t" + i + ".mp3";
        return builder.setTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsByRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = playlist("p", 3, mode);
            assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
            assertEquals("none current: next starts at the first", 0, p.getCurrentIndex());
            boolean wraps = mode != Playlist.RepeatMode.OFF;
            assertEquals(wraps, p.previous());
            assertEquals(mode + ": previous at the first", wraps ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(wraps, p.next(Playlist.AdvanceMode.MANUAL));
            assertEquals(mode + ": next at the last", wraps ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(wraps, p.next(Playlist.AdvanceMode.AUTOMATIC));
            int afterEnd = mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2;
            assertEquals(mode + ": the last track ends", afterEnd, p.getCurrentIndex());
        }
        Playlist one = playlist("p", 3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        assertEquals(1, one.repeatCount);
        assertFalse(playlist("p", 0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsFollowed() {
        Playlist p = playlist("p", 5, Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(p.shuffleOrder));
        assertEquals(3, (int) p.shuffleOrder.get(0));
        for (int position = 1; position < 5; position++) {
            assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(p.shuffleOrder.get(position), (Integer) p.getCurrentIndex());
        }
        assertFalse("OFF ends after the last in play order", p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(p.previous());
        assertEquals(p.shuffleOrder.get(3), (Integer) p.getCurrentIndex());
        p.items.add(new AudioItem("new.mp3", "", "", AudioItem.Type.AUDIO));
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals("an order that no longer fits is made anew", 6, p.shuffleOrder.size());
    }

    @Test
    public void isSameComparesTheId() {
        Playlist p = playlist("a", 2, Playlist.RepeatMode.OFF);
        assertTrue(p.isSame(playlist("a", 4, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(p.isSame(playlist("b", 2, Playlist.RepeatMode.OFF)));
        assertFalse(p.isSame(null));
        assertFalse(playlist(null, 2, Playlist.RepeatMode.OFF).isSame(playlist(null, 2, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void serializerRoundTrip() throws IOException {
        Playlist p = playlist("a", 3, Playlist.RepeatMode.ONE_TRACK);
        p.name = "Name";
        p.author = "Ann";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        p.repeatCount = 4;
        p.items.get(1).artist = "Artist";
        p.items.get(1).year = "2021";
        p.items.get(2).description = null;
        p.items.set(0, new AudioItem("http://h/s", "S", "", AudioItem.Type.STREAM));
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(p).write(out);
        }
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(context, "p.json");
        assertEquals(Playlist.Serializer.State.DONE, loader.state);
        assertEquals(p, new Playlist(loader, context, (byte) 0));

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,".getBytes());
        }
        try {
            new Playlist.Serializer().load(context, "bad.json");
            fail("an unreadable file throws IOException");
        } catch (IOException expected) {
        }
    }
}
