package com.renvafen.ilbas2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's audio folder,
 * files, and URLs (streamed, or from the audio cache's file once downloaded). Started with the
 * actions com.renvafen.ilbas2.audio.action.PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and
 * PREVIOUS; bound (action START) through a ServiceBinder. It reports through local broadcasts:
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 * <p>
 * A PLAY with PLAYLIST_ID for a playlist it does not hold sends PLAYLIST_LOAD_INTENT and plays
 * the track once the playlist manager has loaded that playlist (onPlaylistLoaded).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Retrieving: waiting for the playlist of a PLAY request to load.
     */
    public enum State {Retrieving, Stopped, Preparing, Playing, Paused}

    public static final String ACTION_PLAY = "com.renvafen.ilbas2.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.renvafen.ilbas2.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.renvafen.ilbas2.audio.action.STOP";
    public static final String ACTION_NEXT = "com.renvafen.ilbas2.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.renvafen.ilbas2.audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = "com.renvafen.ilbas2.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.renvafen.ilbas2.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.renvafen.ilbas2.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.renvafen.ilbas2.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.renvafen.ilbas2.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renvafen.ilbas2.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.renvafen.ilbas2.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.renvafen.ilbas2.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.renvafen.ilbas2.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.renvafen.ilbas2.extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = "com.renvafen.ilbas2.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renvafen.ilbas2.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.renvafen.ilbas2.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.renvafen.ilbas2.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.renvafen.ilbas2.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, for the playlist manager's static callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms; used once.
     */
    public int resumePosition;
    /**
     * Set when the player paused for a passing loss of audio focus: it plays on when the focus
     * comes back. Callers clear it when the user takes over.
     */
    private boolean autoResume;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    // A PLAY request that waits for its playlist to load
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    private AudioCacheApi cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                cache = (AudioCacheApi) ((ServiceBinder) service).reference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.Audio438693_activity_title), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Downloaded tracks play from the audio cache's files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        stopPlayer();
        if (player != null) {
            player.release();
            player = null;
        }
        watchManager(null);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) changeTrack();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) changeTrack();
        }
        return START_NOT_STICKY;
    }

    /**
     * The playlist's current track has moved: with a track loaded the player changes to it;
     * otherwise it stays as it is and announces the move (a stopped player stops itself again).
     */
    private void changeTrack() {
        if (isActive()) {
            prepare(playlist.getCurrentItem());
        } else {
            setState(state);
            if (state == State.Stopped) stopSelf();
        }
    }

    /**
     * The playlist manager has loaded a playlist (on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistReady(playlist);
    }

    /**
     * The playlist manager has expanded a playlist. It hands over the playlist it expanded, which
     * the player adopts only if it has tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistReady(playlist);
    }

    private static void onPlaylistReady(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adoptPlaylist(playlist);
            }
        });
    }

    /**
     * Takes a playlist that isSame as its own (or any, while it holds none), keeping the track
     * that plays current; then plays the track that a waiting PLAY request asked for.
     */
    private void adoptPlaylist(Playlist loaded) {
        if (loaded.size() == 0) return;
        if (playlist == null || playlist.size() == 0 || playlist.isSame(loaded)) {
            if (currentItem != null) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (AudioItem.isSameTrack(currentItem, loaded.getItem(i))) {
                        loaded.setCurrentIndex(i);
                        break;
                    }
                }
            }
            setPlaylist(loaded);
        }
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            clearPendingRequest();
            play(index);
        }
    }

    /**
     * Keeps the PLAY request until its playlist is loaded, and starts the load.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        stopPlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        watchManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        setState(State.Retrieving);
        sendNowPlayingText();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingRequest();
                error(e.toString());
            }
        }
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        watchManager(null);
    }

    /**
     * Listens to the playlist manager with that action prefix (none for null): when it can't load
     * the playlist, the waiting request is dropped.
     */
    private void watchManager(String prefix) {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (prefix == null) return;
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (state == State.Retrieving) {
                    clearPendingRequest();
                    setState(State.Stopped);
                    stopSelf();
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    /**
     * Plays a track of the playlist. An index with no track plays the current track, or the first
     * in play order. The track that is already loaded plays on (resumes when paused).
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (isActive() && AudioItem.isSameTrack(item, currentItem)) {
            if (state == State.Paused) start();
            return;
        }
        prepare(item);
    }

    /**
     * Loads a track into the player; it starts once prepared. A downloaded URL plays from its
     * cache file.
     */
    private void prepare(AudioItem item) {
        clearPendingRequest();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        currentItem = item;
        streaming = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String cachedPath = cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : "";
            if (cachedPath.length() > 0) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                streaming = item.isShareableUrl();
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopPlayer();
            setState(State.Stopped);
            error(item.title + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        start();
    }

    private void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // The notification stays, but the service may now be stopped.
            stopForeground(false);
        }
    }

    private void stop() {
        stopPlayer();
        clearPendingRequest();
        setState(State.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /**
     * Stops the player and leaves the foreground; the state is left to the caller.
     */
    private void stopPlayer() {
        if (player != null) {
            player.reset();
        }
        currentItem = null;
        streaming = false;
        autoResume = false;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
    }

    /**
     * At a track's end the repeat and shuffle modes decide the next track; with none, the player
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        stopPlayer();
        setState(State.Stopped);
        error(title + ": media error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) start();
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private Notification buildNotification() {
        Intent intent;
        if (playlist != null && playlist.ownerClassName != null) {
            intent = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio438693_activity_title))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void error(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    public boolean isActive() {
        return state == State.Preparing || state == State.Playing || state == State.Paused;
    }

    /**
     * The loaded track plays from the network.
     */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /**
     * In ms; -1 while no prepared track is loaded.
     */
    public int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    /**
     * The title of the loaded track, or of the track a waiting request asked for; "" otherwise.
     */
    public String getNowPlayingText() {
        if (state == State.Retrieving) return pendingTitle != null ? pendingTitle : "";
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
