/*
 * Exercises AudioService directly. setUp registers every data source with Robolectric's
 * MediaPlayer shadow, records state and position broadcasts in arrival order, and binds to obtain
 * the service instance. Tests give the service a playlist built from the shipped resource arrays
 * and send it actions as start-service intents carrying a track index. They advance the main
 * looper by DURATION so the shadow finishes a source. The states and positions lists belong to
 * each test instance, so order-sensitive assertions see only that test's broadcasts.
 */
package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player through its actions and binder, with the shipped playlist; Robolectric's MediaPlayer
 * shadow plays each data source for DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every registered source lasts this many ms, so idling the looper this long ends the current
     * track.
     */
    private static final int DURATION = 1000;
    private static final String STREAM = "http://localhost:8765/stream";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both lists are filled in arrival order and compared whole, so one extra broadcast fails a
     * test.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    /**
     * Set only from the bind callback; the tests rely on it being set once setUp's pump has
     * returned.
     */
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Assets are played by file descriptor: name them by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset's media info is keyed by the same asset@offset string the transform builds,
        // so the shadow knows the descriptor the player opens; MediaInfo gets DURATION and no
        // preparation delay.
        for (String track : new String[]{"track1.mp3", "track2.mp3"}) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
        // The stream url is registered as well, so the stream row prepares and plays like the
        // files.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else {
                    // A position broadcast without the extra is recorded as -1.
                    positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                }
            }
        }, filter);
        // BIND_AUTO_CREATE creates the service if needed, and the binder's reference gives the
        // running instance.
        context.bindService(new Intent("com.renvafen.ilbas2.audio.action.START", null, context, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).reference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AndroidHost.pump();
    }

    /**
     * The four resource arrays are passed in parallel as files, titles, descriptions and types;
     * the id and activity class are the ones the notification and load checks expect.
     */
    private static Playlist shipped(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio438693/playlist_863800_367906_438693";
        builder.source = Playlist.Builder.Source.ASSETS;
        builder.activityClassName = "com.renvafen.ilbas2.Audio438693";
        builder.setTracks(context.getResources().getStringArray(R.array.Audio438693_track_files),
                context.getResources().getStringArray(R.array.Audio438693_track_titles),
                context.getResources().getStringArray(R.array.Audio438693_track_descriptions),
                context.getResources().getStringArray(R.array.Audio438693_track_types));
        return builder.build();
    }

    /**
     * Actions that take no track pass -1, and the pump lets each assertion see the handled intent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        context.startService(intent);
        AndroidHost.pump();
    }

    private void playToEnd() {
        // Idles exactly DURATION ms, so the completion of the current source falls inside this
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        AndroidHost.pump();
    }

    @Test
    public void playsPausesStopsAndMovesThroughThePlaylist() {
        service.setPlaylist(shipped(context));
        send(service.getPlayAction(), 0);
        // Starting track 0 broadcasts Preparing, then Playing, and nothing else.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent opens the activity named by the playlist,
        // with fromNotification set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.renvafen.ilbas2.Audio438693", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        // A seek to 400 ms sends exactly one position broadcast, carrying 400.
        service.seekTo(400);
        AndroidHost.pump();
        assertEquals(400, service.getCurrentPosition());
        assertEquals(Arrays.asList(400), positions);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play after pause resumes at 400 ms instead of restarting, even though index 0 is passed.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());

        // From track 0, next gives Evening Tone and next again the stream, which plays as a
        // stream; previous returns to Evening Tone.
        send(service.getNextAction(), -1);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        // Stop reports position -1 and ends the foreground state.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        Playlist playlist = shipped(context);
        playlist.items.remove(3); // the unexpanded feed is no track to play
        service.setPlaylist(playlist);
        // With index 3 removed, three tracks remain, 0 to 2, and play starts the last one.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue("OFF stops after the last track", service.isStopped());

        // With ALL_TRACKS, the end of index 2 wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays index 0 at its end and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 0, 2, 1 and repeat off, successive ends move 0 to 2, 2 to 1, and then stop
        // after the last entry in the order.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedUrlPlaysFromItsCacheFile() {
        String episode = "http://localhost:8765/e1.mp3";
        AudioCacheService cache = AndroidHost.get(AudioCacheService.class);
        cache.setCurrentFile("cache.dat", false);
        AndroidHost.pump();
        // The episode uri is mapped to e1.mp3 and marked ready, and media info is registered on
        // the resolved cache path, so the shadow knows only a play from that file.
        cache.cacheMap.setFilePath(episode, "e1.mp3");
        cache.setReady(episode, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(episode)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Playlist playlist = shipped(context);
        // Row 3 is replaced with the episode; isStreaming being false then shows it played from
        // the cache file.
        playlist.items.set(3, new AudioItem(episode, "E1", "", AudioItem.Type.AUDIO));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playRequestWaitsForItsPlaylistToLoad() throws IOException {
        Playlist saved = shipped(context);
        // The playlist is written to saved.json in app storage so the load intent can read it
        // back.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(saved).write(out);
        }
        // Besides the track index, the intent carries the playlist id, the manager's action prefix
        // and a PendingIntent that loads saved.json.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio438693_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                Audio438693_PlaylistManager.createLoadIntent(context, "saved.json"), PendingIntent.FLAG_IMMUTABLE));
        context.startService(play);
        AndroidHost.pump();
        // Retrieving comes before Preparing, so playback waits for the load and then starts index
        // 1, Evening Tone.
        assertEquals(Arrays.asList("Retrieving", "Preparing", "Playing"), states);
        assertEquals(saved.items, service.getPlaylist().items);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        // A playlist that can't be loaded drops the request.
        send(service.getStopAction(), -1);
        // With the playlist cleared, the same request must load again, now from missing.json.
        service.setPlaylist(null);
        // Request code 2 keeps this PendingIntent apart from the first one, since PendingIntent
        // matching ignores extras.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 2,
                Audio438693_PlaylistManager.createLoadIntent(context, "missing.json"), PendingIntent.FLAG_IMMUTABLE));
        context.startService(play);
        AndroidHost.pump();
        // The failed load drops the play request: the service stays stopped, has no playlist and
        // is not active.
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
        assertFalse(service.isActive());
    }
}
