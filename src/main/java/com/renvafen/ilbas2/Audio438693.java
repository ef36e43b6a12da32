/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioTrackAdapter, and sends play, pause, seek, shuffle and repeat commands to a bound
 * AudioService, mostly by starting that service with action intents. A second binding, to
 * AudioCacheService, switches the cache file and runs SyncCacheTask, which matches each track's
 * cache status against the files on storage and against the player's state. Loading, saving and
 * expanding the playlist go through Audio438693_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver, while player events come back to AudioServiceReceiver.
 * Both services are bound and all three receivers registered in onStart, and all of them are
 * released in onStop. Track context menus lead to a track info dialog, ringtone setting behind
 * permission checks, sharing, and cache downloads.
 */
package com.renvafen.ilbas2;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity listens for its own control buttons through onClick, and it receives track taps and
 * context menu building from AudioTrackAdapter. refreshAdapter passes this activity to the adapter
 * as both of those listeners.
 */
public class Audio438693 extends AndromoActivity implements View.OnClickListener,
        AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
    /**
     * Position of this class's name in the activity_000_classes resource array, found once in
     * onCreate. It stays -1 when no entry matches. The share actions pass it to
     * AppNavigation.getActivityTitle to get the fallback share text.
     */
    int activityIndex = -1;

    @Override
    public void onTrackClicked(int position) {
        // A negative position means the adapter had no valid row, so the tap is dropped before
        // playTrack changes the playlist index.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio438693_activity_title);
    }

    @Override
    protected void applyThemeColors(int actionBarColor, int colorPrimary) {
        // -1 means no action bar colour was supplied. The controls layout then keeps its
        // background, but the control tints are still applied below.
        if (actionBarColor != -1) {
            backgroundColor = actionBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        // When colorPrimary is -1, applyControlColors falls back to the toolbar theme's text
        // colour.
        applyControlColors(colorPrimary);
    }

    @Override
    public void buildTrackContextMenu(ContextMenu menu, int position) {
        // The menu stays empty when there is no playlist or the position is out of range. Each
        // item added below uses the track position as its item id, and onContextItemSelected reads
        // that id back as the track index; the group id picks the action.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that hasTelephony reports as phones.
        // setRingtone repeats this check for the ringtone type.
        if (ringtoneEnabled && hasTelephony())
            menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getActivityClasses() {
        // This is the same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////
    // Andromo activity
    ///////////////////////

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.Audio438693_activity_title);
    }

    @Override
    protected boolean isAdEnabled() {
        // The flag is computed once and then reused. sharedState is static, so every instance of
        // this activity in the process shares the answer. The two string literals are equal, so
        // the negated comparison is false, and the outcome depends only on whether
        // AdUtils.getProvider returns a provider.
        if (!sharedState.initialized) {
            sharedState.value = !"none".equals("none");
            if (!sharedState.value)
                sharedState.value = AdUtils.getProvider(this) != null;
            sharedState.initialized = true;
        }
        return sharedState.value;
    }

    @Override
    protected void applyContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;
    /**
     * Lazily set holder for the ad-enabled answer, shared by all instances because it is static.
     */
    private static AndromoActivity.LazyFlag sharedState = new AndromoActivity.LazyFlag();

    @Override
    public void setupAds() {
        super.setupAds();
        // After the base ads are set up, the content ad is loaded into contentAdLayout; onCreate
        // makes the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playlist file name given to the playlist manager for load, save and expand, and to
     * createLoadIntent for the cache autoplay intent.
     */
    private static final String FILENAME_PLAYLIST = "Audio438693_playlist.json";
    /**
     * Cache file that the cache service is switched to when cacheConnection connects.
     */
    private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
    /**
     * Older cache file. When it exists and is not the current file, it is merged into the current
     * cache and deleted on connect.
     */
    private static final String FILENAME_CACHE = "Audio438693_cache.dat";
    /**
     * Preference keys holding the enum name() of the shuffle and repeat modes. getShuffleMode and
     * getRepeatMode read them back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is used as the maximum playlist age for
     * loads made in onCreate and onRestart.
     */
    private static final long MAX_PODCAST_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds a ringtone, notification or alarm request while the write-settings screen or a
     * permission prompt is open. -1 means nothing is pending, and every code path that clears it
     * clears pendingTrackIndex too.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private SyncCacheTask pendingTask;
    /**
     * Read again from PodcastPreferences on every onStart. STREAM is the value until then.
     */
    private CacheMode cacheMode = CacheMode.STREAM;
    /**
     * One Toast reused by showToast. Each call changes its text and shows it again instead of
     * creating a new toast.
     */
    private Toast toast = null;

    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist object is handed over through the
        // manager's static setCurrentPlaylist first, so it is in place when the SAVE intent is
        // handled.
        Intent intent = new Intent("com.renvafen.ilbas2.Audio438693.PlaylistManager.action.SAVE", null,
                Audio438693.this, Audio438693_PlaylistManager.class);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio438693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver. A not-loaded answer leads to expandPlaylist.
        Intent intent = new Intent("com.renvafen.ilbas2.Audio438693.PlaylistManager.action.LOAD", null,
                Audio438693.this, Audio438693_PlaylistManager.class);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * On connect it points the cache service at this screen's cache file, starts a merge of the
     * older file if there is one, and then runs SyncCacheTask to bring the cache statuses up to
     * date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. Its get() result is cast and stored,
            // and from then on SyncCacheTask and the context menu use it directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            // Switch the service to the current cache file
            AudioCacheService cacheService = audioCacheService;
            // FILENAME_AUDIO_CACHE is a non-empty constant, so this block always runs.
            if (FILENAME_AUDIO_CACHE.length() > 0) {
                // A non-null cacheMap means the service already has a file open. If that file is a
                // different one, it is saved and closed before switching, so its entries are
                // written out first. When no file name is set yet, the switch uses true as the
                // second argument, and every other switch uses false.
                if (cacheService.cacheMap != null) {
                    if (!FILENAME_AUDIO_CACHE.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(FILENAME_AUDIO_CACHE, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.closeFile(cacheService.currentFile);
                            cacheService.setCurrentFile(FILENAME_AUDIO_CACHE, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(FILENAME_AUDIO_CACHE, false);
                }
            }
            // Merge an old cache file into the current one
            AudioCacheService mergeService = audioCacheService;
            String oldFile = FILENAME_CACHE;
            // The merge runs only when the old file name is non-empty, isNotFound does not report
            // it missing, and it is not the file just made current. Merging the current file into
            // itself would then delete it.
            if (oldFile.length() > 0 && !AudioCacheService.isNotFound(mergeService, oldFile)
                    && !oldFile.equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.renvafen.ilbas2.extra.FILENAME", oldFile);
                intent.putExtra("com.renvafen.ilbas2.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // A new task is created on every connect. Its activity field must be set before
            // execute, because doInBackground reads every field through it. Keeping it in
            // cacheSyncTask lets onStop cancel it.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio438693.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // From here on audioService is the shared player. onDestroy sets it back to null, but
            // onStop does not.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateControls();
            // If the service is paused on this playlist when we connect, the current-time label
            // starts blinking, the same as when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist yet, so it takes this one. Resume position 0 and no
                // auto-resume make it start tracks from the beginning.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An autoplay index from the launching intent takes priority over refreshPending.
                // Both are cleared, so the play happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so they
            // match what onPrepareOptionsMenu checks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound becomes true on connect and bindRequested as soon as bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still waiting to connect is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind request is
     * accepted, before the connection exists. onServiceConnected sets it again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TextView titleView;
    /**
     * Last text passed to setTitle. It is saved in instance state and compared with the no_track
     * string to decide whether a title may be overwritten.
     */
    private String statusText;
    private int backgroundColor;
    /**
     * Tint for the active controls. It keeps this starting value until applyControlColors assigns
     * a theme colour or a supplied one.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive indicators. applyControlColors sets it to accentColor first and then, when
     * the toolbar theme exists, to that theme's dimmed text colour.
     */
    private int dimColor = -536870913;
    /**
     * Flags gating the context menu entries and the share action. They are set only here, so every
     * option is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking label. Each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist comes from the manager's load and expand steps rather than straight
     * from the resource arrays. It is saved in instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * true means the refresh animation should start as soon as the menu item exists (see
     * startRefreshing). needsRefresh decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshing;
    private boolean needsRefresh;
    private boolean refreshPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks the seek bar and the time label. A position of -1 means the player has no position,
     * and the label then reads 0:00. The runnable reposts itself every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop without removing the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered through this manager in onStart, so it must exist before that.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio438693_activity_title);
        }
        // The controls are inflated from a stub with the id music_controls. With NO_ID the
        // inflated root keeps the id its own layout gives it instead of taking one from the stub.
        // If inflation produced nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button that is found is wired to onClick, which dispatches on view id. Buttons
        // missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // findViewById result is used without a null check, so the layout must contain the
        // recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the full class name against the package name plus each array entry. For example,
        // an entry "Audio438693" matches com.renvafen.ilbas2.Audio438693 and gives that entry's
        // index. The field stays -1 when nothing matches.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classes.length; i++) {
                if (className.equals(prefix + classes[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or a metadata fetch was
        // still pending (a saved GettingTrackInfo item). In that case the playlist load below uses
        // a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown again right away, so an error or track title
            // survives a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            // The saved refreshing flag lets onCreateOptionsMenu restart the refresh animation
            // once the menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // On first use the playlist comes from one of two places. An expandable playlist is loaded
        // from FILENAME_PLAYLIST through the manager, and its contents arrive later by broadcast.
        // Otherwise the tracks are built right here from four parallel resource arrays (files,
        // titles, descriptions, types) as an ASSETS playlist that carries the stored shuffle and
        // repeat modes.
        if (!Audio438693_PlaylistManager.isInitialized(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PODCAST_AGE_MILLISECS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio438693/playlist_863800_367906_438693";
                builder.source = Playlist.Builder.Source.ASSETS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio438693_track_files),
                        resources.getStringArray(R.array.Audio438693_track_titles),
                        resources.getStringArray(R.array.Audio438693_track_descriptions),
                        resources.getStringArray(R.array.Audio438693_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // The adapter is bound right away because this playlist is complete. Expandable
                // playlists reach refreshAdapter through PlaylistManagerReceiver instead.
                refreshAdapter();
            }
        } else {
            // When the manager is already initialized, no playlist is assigned here; it arrives
            // through PlaylistManagerReceiver. The expandable flag is worked out again only on a
            // fresh start, because a restore has already read it from the bundle.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // If the manager is still expanding from an earlier instance, the refresh animation is
            // shown again.
            if (Audio438693_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take its colours from the toolbar theme.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id through showDialog. removeDialog discards one so
        // that the next showDialog creates it again.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        // Both OK and cancel clear the flag, so a closed dialog is not shown again
                        // after the activity is recreated.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running fetch and forgets the
                        // item. The dialog is then removed, so the next request builds a new one
                        // and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch. The pending item has already been written to the saved
        // state by onSaveInstanceState, if one was taken.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        cacheMode = PodcastPreferences.getCacheMode(this);
        // bindRequested is set before the bind so a second onStart before the connection does not
        // bind twice. BIND_AUTO_CREATE creates the service if it is not running, and player type 0
        // is the same type that onClick sends.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renvafen.ilbas2.audio.action.START",
                    null, Audio438693.this, AudioService.class);
            intent.putExtra("com.renvafen.ilbas2.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a rejected bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent("com.renvafen.ilbas2.AudioCache.action.START", null,
                    Audio438693.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets it back to null, so every registration is matched by exactly one
        // unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.ilbas2.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.ilbas2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.ilbas2.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.ilbas2.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.ilbas2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.ilbas2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvafen.ilbas2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls from whatever service reference is held now. The connection
        // callback calls it again once the player is bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist that the manager does not report as saved is written out before
        // the activity goes into the background.
        if (playlistExpandable && !Audio438693_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        // Stops the cache scan so it does not go on touching this activity's fields after the
        // service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are looked up again the next time they are needed: setTitle refinds
        // the title view, and updateControls refinds the seek bar on every call.
        titleView = null;
        seekBar = null;
        // Also clears the refreshing flag, so a hidden activity does not restart the animation
        // later.
        stopRefreshing();
    }

    private boolean retainingInstance;

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the list scroll position and the current track to this activity's preferences, so
        // refreshAdapter can scroll back to them.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again on restart. An EXPANDED status from the
        // manager leads to a new expansion, and a SAVED status reloads the saved file if it is no
        // more than one day old. Any other status leaves the current list as it is.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio438693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PODCAST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen, the stored request is carried on only
        // when the permission was granted and both pending values are set. Otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        // Play gives the service this playlist and asks it to play the playlist's current index,
        // or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio438693.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.renvafen.ilbas2.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renvafen.ilbas2.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio438693_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio438693.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio438693.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // the index moves only in the local playlist and the list is redrawn to show the new
            // selection; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, Audio438693.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio438693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, Audio438693.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio438693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any other mode counts as
            // shuffled, so pressing the button turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        Audio438693.this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        Audio438693.this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            Audio438693.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            Audio438693.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            Audio438693.this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Tells whether the service holds this playlist, not whether audio is playing.
        // updatePlayPauseButtons combines it with isPlaying.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while this playlist is playing,
        // play in every other case. The buttons are looked up lazily because onCreate may not have
        // found them.
        final boolean isCurrent = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
    }

    private void updateControls() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        // Without a seek bar nothing is updated, not even the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Only an active player has a duration and a position. An inactive one with this
            // playlist just gets a zeroed bar.
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached, no
                // status text exists yet, or the title shows no_track. That way a message shown
                // earlier through setTitle is not overwritten here.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String positionText;
                // -1 from the service means no position. For example, -1 gives progress 0 and
                // "0:00", while 65000 ms is passed to TimeFormatter for the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop only while playing. progressUpdater
                    // stops rescheduling itself once playback ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user are sent to the player, and only when the service holds this
            // playlist. The time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // No service, or a service holding another playlist, resets every control to an idle state
        // and redraws the list so that no row looks current.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        // Posts the blink task only when it is not already running, so repeated Paused events do
        // not stack ticks.
        if (blinkTask != null) {
            BlinkTimer timer = blinkTask;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing when the label has never been looked up. Otherwise it removes the pending
        // tick, marks the timer stopped and leaves the label visible, so it is never left hidden.
        if (blinkTask != null && currentTimeView != null) {
            BlinkTimer timer = blinkTask;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist index moves before the item is checked, so an index with no item still
        // changes the current index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter's playlist, which is the same object as the field
        // after refreshAdapter or after adopting the service's playlist. Without an adapter or an
        // item the method stops here.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item == null) return;
        // With no service reference nothing is played. Otherwise the service gets this playlist,
        // starts from the beginning of the track and does not auto-resume.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, Audio438693.this, audioService.getClass());
            intent.putExtra("com.renvafen.ilbas2.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback then refreshes the controls. When it is bound they are refreshed
            // here.
            titleView = null; // Force the title view to be looked up again
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Called with a String, this private overload is chosen over Activity.setTitle(CharSequence),
     * so it changes the track title view and not the window title. statusText is stored even when
     * the view is missing.
     */
    private void setTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    private void setTotalTime(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private void applyControlColors(int color) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute is missing,
        // accentColor keeps its previous value, and color is not used after this branch.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // dimColor starts equal to the accent, so without a toolbar theme the inactive indicators
        // are tinted like the active controls.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDimmedTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Play, pause, previous, next and both time labels take the accent colour, while shuffle
        // and repeat start dimmed. The indicator updates later switch those two to the accent when
        // their mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private SyncCacheTask cacheSyncTask;

    /**
     * Compares every track's cache entry with the files on disk and with the player's current
     * state. It runs in the background with the activity set in its activity field, and the
     * Boolean it returns says whether any status changed.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio438693 activity;

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is redrawn only for an uncancelled run that changed something. onStop
            // cancels the task when the activity goes away.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Cached files count as present only when external storage is mounted, either
                // read-write or read-only.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean online = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // Only a service that holds this playlist has a current item relevant here.
                    // Otherwise an empty item stands in, so no row is treated as the current
                    // track.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = false;
                        // Tracks are matched by normalized URI, ignoring case. A track with no URI
                        // on either side is never the current one.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            String uri1 = AudioItem.normalizeUri(item.uri);
                            String uri2 = AudioItem.normalizeUri(currentItem.uri);
                            isCurrentTrack = uri1.equalsIgnoreCase(uri2);
                        }
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A track marked cached whose file is gone, or whose storage is
                            // unavailable, loses its ready mark. A DOWNLOADED but not-yet-ready
                            // track becomes ready if its file exists and goes back to NONE if it
                            // does not; changed is set in both cases.
                            if (cacheItem.cached) {
                                if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                    // Cache file was deleted so reset cache status
                                    activity.audioCacheService.setReady(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setReady(uri, true);
                                } else {
                                    // Cache file was deleted so reset cache status
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // When online, queued downloads are started again for tracks that can
                            // be downloaded and are not live streams. A PLAYING or STREAMING
                            // status on any track other than the service's current track in this
                            // playlist is reset to STOPPED.
                            if (online && cacheStatus == CacheItem.Status.QUEUED) {
                                // Resume the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When the player is in neither state
                        // the status is left alone.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run. The continue statements skip
                    // entries whose status already matches the disk, so changed is set only for
                    // real changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                // Cache file was deleted so reset cache status
                                activity.audioCacheService.setReady(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setReady(uri, true);
                                } else {
                                    // Cache file was deleted so reset cache status
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(changed);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // false for a missing cache service or a null or empty name. Otherwise the service maps
        // the name to a path and the file's existence is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist = null;

        // The local playlist takes the mode and is shuffled right away when SHUFFLE is chosen, so
        // shuffleOrder is ready to copy below.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist gets the same shuffle order when the counts match or it has
            // no items. For example, a local order of 10 entries is copied to a service list of 10
            // items, while a service list of 12 items is shuffled on its own instead.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the shuffle order of this playlist for the one held by the
                // audio service instead of shuffling it again.
                boolean unmodified = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        unmodified = true;
                    }
                }
                if (!unmodified) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name with commit, which writes synchronously, so
        // getShuffleMode reads the new value right away.
        SharedPreferences prefs = getPlaybackModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the button shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String text) {
        // null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio438693.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service is updated through setRepeatMode and the local playlist by setting its
        // field. Both must change, because either one may be the playlist in use.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlaybackModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only tints the current drawable with the accent. Every other mode sets the
            // plain shuffle drawable again, dimmed.
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                // ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint,
                // accent or dim. ONE_TRACK switches to the repeat-one drawable.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Context menu group ids. onContextItemSelected picks its action from the group, while the
     * item id carries the track index.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE = 11;
    private static final int GROUP_ID_CACHE_SIMPLE = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_PROGRESS = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;

    /**
     * Request codes 1–3 are used both for the storage permission request and as the value held in
     * pendingRequestCode. REQUEST_WRITE_SETTINGS is the result code for the system write-settings
     * screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Type codes sent to SetRingtoneService and mapped to display names by getRingtoneTypeName.
     * handleRingtoneRequest maps request 3 to type 4.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemIndex = menuItem.getItemId();
        // Track items carry their position as the item id, so -1 marks a menu item that is not for
        // a track and is left to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Showing the progress dialog is what starts the metadata fetch: onPrepareDialog reads
            // pendingTrackInfoItem and starts a fetcher.
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_RINGTONE:
                // Each sound type goes ahead directly when system settings can be written.
                // Otherwise the request is remembered and the user is asked to grant
                // write-settings access first. A disabled type does nothing.
                if (ringtoneEnabled && canWriteSettings()) {
                    handleRingtoneRequest(REQUEST_RINGTONE, itemIndex);
                    break;
                } else if (ringtoneEnabled) {
                    requestWriteSettings(REQUEST_RINGTONE, itemIndex);
                    break;
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationEnabled && canWriteSettings()) {
                    handleRingtoneRequest(REQUEST_NOTIFICATION_SOUND, itemIndex);
                    break;
                } else if (notificationEnabled) {
                    requestWriteSettings(REQUEST_NOTIFICATION_SOUND, itemIndex);
                    break;
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmEnabled && canWriteSettings()) {
                    handleRingtoneRequest(REQUEST_ALARM_SOUND, itemIndex);
                    break;
                } else if (alarmEnabled) {
                    requestWriteSettings(REQUEST_ALARM_SOUND, itemIndex);
                    break;
                }
                break;
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item == null) {
                            Toast.makeText(Audio438693.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // The share text comes from the track's title and metadata. An empty
                            // result falls back to "listening to" plus this activity's title.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = Audio438693.this.getString(R.string.listening_to, AppNavigation.getActivityTitle(Audio438693.this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    } else {
                        Toast.makeText(Audio438693.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_ID_PLAY_TRACK:
            case GROUP_ID_PLAY:
                playTrack(itemIndex);
                getEventName();
                Audio438693.this.getString(R.string.Audio438693_activity_title);
                break;
            case GROUP_ID_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist
                // held by the service. The resume position is cleared first, so the track does not
                // resume from here later.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio438693.this, audioService.getClass()));
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio438693.this, audioService.getClass()));
                }
                break;
            case GROUP_ID_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // cleared. For any other track only the progress stored in the cache is
                    // cleared. Either way the list is redrawn.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_ID_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Live streams and tracks that cannot be downloaded get no download.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh id is the PendingIntent request code, so each download gets its
                        // own autoplay intent instead of replacing an earlier one with the same
                        // code.
                        int notificationId = UniqueIds.next();
                        String title = item.title;
                        // The autoplay intent asks AudioService to play this track index once the
                        // download finishes. It carries the playlist id, the manager's action
                        // prefix, the title, and a PendingIntent that loads the saved playlist
                        // file.
                        Intent intent = new Intent("com.renvafen.ilbas2.audio.action.PLAY", null,
                                Audio438693.this, AudioService.class);
                        intent.putExtra("com.renvafen.ilbas2.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.renvafen.ilbas2.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.renvafen.ilbas2.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.renvafen.ilbas2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438693_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.renvafen.ilbas2.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio438693_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                        intent.putExtra("com.renvafen.ilbas2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        // Without a PendingIntent the download is not started. Returning true
                        // still marks the menu item as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same URI and autoplay intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.renvafen.ilbas2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.renvafen.ilbas2.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renvafen.ilbas2.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        Audio438693.this.getString(R.string.Audio438693_activity_title);
                    }
                }
                break;
            case GROUP_ID_CACHE_SIMPLE:
                // Plain download with no autoplay. It uses the same eligibility check and the same
                // choice between a direct call and an intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.renvafen.ilbas2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", item.uri);
                            intent.putExtra("com.renvafen.ilbas2.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_ID_CACHE_CANCEL: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem item = playlist.getItem(itemIndex);
                if (item == null) break;
                AudioCacheService service = audioCacheService;
                final String uri = item.uri;
                // Only queued or running downloads are cancelled. The cancel intent goes to
                // FileDownloader with the URI, the current time and the current cache file name.
                if (service.cacheMap != null && uri != null && uri.length() > 0) {
                    CacheItem.Status status = service.cacheMap.getStatus(uri);
                    if (status == CacheItem.Status.QUEUED
                            || status == CacheItem.Status.DOWNLOADING) {
                        // Cancel the download
                        Intent intent = new Intent("com.renvafen.ilbas2.FileDownloader.action.CANCEL",
                                null, service.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", uri);
                        intent.putExtra("com.renvafen.ilbas2.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.renvafen.ilbas2.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                        service.startService(intent);
                    }
                }
                break;
            }
            case GROUP_ID_CACHE_DELETE:
                // Deletes the cached copy through the bound service if there is one, otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.renvafen.ilbas2.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renvafen.ilbas2.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the URI
     * when it can be shared. For example, title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". With no title the URI alone is used. The result always goes through the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistAndAlbum = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    artistAndAlbum = title + " (";
                    if (hasArtist) {
                        artistAndAlbum += artist;
                        if (hasAlbum) {
                            artistAndAlbum += ", " + album;
                        }
                        if (hasYear) {
                            artistAndAlbum += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAndAlbum += album;
                        if (hasYear) {
                            artistAndAlbum += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAndAlbum += year;
                    }
                    artistAndAlbum += ")";
                } else {
                    artistAndAlbum = title;
                }
                if (item.isShareableUrl()) {
                    if (artistAndAlbum.length() > 0) {
                        artistAndAlbum += " ";
                    }
                    artistAndAlbum += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    artistAndAlbum = item.uri;
                }
            }
        }
        return Audio438693.this.getString(R.string.listening_to, artistAndAlbum);
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needed no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio438693.this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request and asks the user to confirm. Confirming opens the system write-settings
     * screen for this package, and onActivityResult takes over from there. Declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        int titleId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renvafen.ilbas2"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(titleId), listener, cancelListener);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only a phone type of PHONE_TYPE_NONE
        // reports the device as having none.
        return telephonyManager == null || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }

    private void handleRingtoneRequest(int requestCode, int itemIndex) {
        // The pending values are stored first so the permission callbacks can find the track index
        // again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user first sees an explanation. Confirming
            // requests the permission with pendingRequestCode, and declining or cancelling clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain to the user why the permission is needed
                int titleId = R.string.file_save_permission_request;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438693.this,
                                        new
                                                String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(titleId), listener, cancelListener);
            } else {
                // No explanation needed, simply request the permission.
                ActivityCompat.requestPermissions(this,
                        new
                                String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else { // Permission has already been granted
            // Permission is already granted: request codes map to ringtone types (1→1, 2→2, 3→4),
            // the ringtone is set right away, and the pending values are cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(itemIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(itemIndex, TYPE_ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, and the track index comes from pendingTrackIndex
        // stored before the prompt. Only the first grant result is checked because a single
        // permission was requested. The pending values are cleared whatever the outcome.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons, so each listener tells them apart by
        // BUTTON_POSITIVE.
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener);
        dlgBuilder.setNegativeButton(android.R.string.cancel, listener);
        dlgBuilder.setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtone(int itemIndex, int type) {
        // The checks run in order: storage mounted for writing, a playlist, a valid index, not a
        // live stream, and telephony when a ringtone is asked for. Each failure shows a toast and
        // stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, Audio438693.this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio438693.this, Audio438693.this.getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == TYPE_RINGTONE) {
            Toast.makeText(Audio438693.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is handed to SetRingtoneService with the item, the playlist's audio folder and
        // the type. Its outcome comes back as a broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renvafen.ilbas2.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renvafen.ilbas2.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
        intent.putExtra("com.renvafen.ilbas2.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case TYPE_NOTIFICATION_SOUND:
                return this.getString(R.string.notification_sound);
            case TYPE_ALARM_SOUND:
                return this.getString(R.string.alarm_sound);
        }
        // Any code other than the three type constants is a programming error and throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private SharedPreferences getPlaybackModePreferences() {
        // The file name is not tied to this class, so the shuffle and repeat modes stored here are
        // shared by any code that opens the same file.
        return getSharedPreferences("com.renvafen.ilbas2.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlaybackModePreferences();
        String modeName = null;
        Playlist.RepeatMode mode = null;
        // With preferences available the mode always comes from them, defaulting to OFF. valueOf
        // throws IllegalArgumentException if the stored name matches no constant. The playlist and
        // service fallbacks apply only when no preferences object is returned.
        if (prefs != null) {
            // Try to restore the previous playlist settings
            modeName = Playlist.RepeatMode.OFF.name();
            modeName = prefs.getString(PREF_REPEAT_MODE, modeName);
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            // Try to get the setting from the existing playlist or audio service
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlaybackModePreferences();
        String modeName = null;
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode, defaulting to SEQUENTIAL and falling back to the playlist,
        // then the service.
        if (prefs != null) {
            // Try to restore the previous playlist settings
            modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeName = prefs.getString(PREF_PLAYLIST_MODE, modeName);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            // Try to get the setting from the existing playlist or audio service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Created together with the activity, so posted runnables run on the main thread. That lets
     * showTrackInfo touch views and dialogs after a background fetch.
     */
    private final Handler handler = new Handler();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is in progress. onCreate treats its
        // presence as a track info request to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll position is read from the live dialog, so a rotation restores
        // the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved under these keys, which onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Text shown by the track info dialog. showTrackInfo fills it, onPrepareDialog shows it, and
     * the instance state carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;
    /**
     * true while the info dialog is open. It is cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched, or null. The progress dialog uses it to start the
     * fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetcher, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only when the info dialog is meant to be showing and its
                // view exists. An empty title is replaced with the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View heading = null;
                    View line = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider line and text only when its value is
                    // non-empty and hides all three otherwise. Album, year, status and description
                    // below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been laid out. Scrolling earlier would be
                            // limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start fetching the metadata of the selected item
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams are fetched with IcyMetadataFetcher from the stream URL, unless
                    // that URL has already failed. A failed URL gets the dialog straight away with
                    // empty metadata.
                    if (item.type.isLiveStream()) {
                        // Online item
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item; // Resume with this item if the activity is recreated
                            IcyMetadataFetcherListener listener = new IcyMetadataFetcherListener() {
                                @Override
                                public void onResult(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            IcyMetadataFetcher fetcher = new IcyMetadataFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            // Fetching already failed for this URL in this session so do not try again
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Offline item
                        pendingTrackInfoItem = item; // In case the dialog is dismissed
                        IcyMetadataFetcherListener listener = new IcyMetadataFetcherListener() {
                            @Override
                            public void onResult(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset tracks open their file descriptor under the playlist's audio
                        // folder. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3",
                        // while an empty folder leaves the uri as it is.
                        if (item.isAsset()) {
                            Mp3AudioMetadataFetcher fetcher = new Mp3AudioMetadataFetcher(listener);
                            trackInfoTask = fetcher;
                            try {
                                String trackPath = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackPath = audioFolder + "/" + trackPath;
                                }
                                fetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is dropped and
                                // the dialog is shown without metadata. Posting it lets the
                                // progress dialog finish preparing first.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // This is a file reference
                            FileMetadataFetcher fetcher = new FileMetadataFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is pending, for example after a cancel or a restore with nothing to
                    // fetch, so the progress dialog is removed in a posted runnable instead of
                    // while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The last live-stream URL whose fetch came back empty. Only one URL is remembered, so failing
     * on stream A and then stream B lets A be tried again. It is saved in instance state.
     */
    volatile String lastFailedUrl;

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Called from the fetch listeners. The fetch state is cleared right away, and the dialog work
     * is posted to the handler so the progress dialog is removed and the info dialog shown on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String statusText = "";
                // An empty result is recognised by comparing it by reference with
                // ShoutcastMetadata.empty(). It shows only the item title. A real result adds the
                // song title after a blank line and builds the status text from the stream state,
                // listener counts and bitrate.
                if (result == null || result == ShoutcastMetadata.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                    statusText += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                    statusText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
                    statusText += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
                    statusText += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
                    statusText += getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = statusText;
                // Artist, album and year are cleared, so their sections stay hidden, and the
                // scroll position starts at the top for the new content.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // An empty result for a live stream records its URL, so isNewUrl skips fetching it
                // again.
                if (result == ShoutcastMetadata.empty() && item.type.isLiveStream()) lastFailedUrl = item.uri;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place on the current track.
     * Callers assign the field first, so playlist and newPlaylist are usually the same object
     * here, and the check compares the new playlist with the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // prepareComparison is called before every field is compared one by one. If any field
            // differs, the new playlist must still pass isSame with the service's, or the service
            // is left untouched.
            Playlist.prepareComparison();
            // Compare the playlist held by the service with the current one field by field
            boolean isSamePlaylist = playlist == servicePlaylist || (
                    playlist instanceof Playlist
                            && ObjectUtils.equal(servicePlaylist.type, playlist.type)
                            && ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.audioFolder, playlist.audioFolder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.repeatCount, playlist.repeatCount)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.trackIndex, playlist.trackIndex)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
            if (!isSamePlaylist) {
                if (!servicePlaylist.isSame(newPlaylist)) {
                    return;
                }
                // The service's index is kept when its item is the same track the player is on.
                // Otherwise the playing item is looked for in the new list, first with equals and
                // then by case-insensitive URI. For example, a track once at index 3 whose URI is
                // now at index 5 gives 5.
                int newIndex = servicePlaylist.getCurrentIndex();
                boolean itemsAreEqual = (newIndex != -1) && AudioItem.isSameTrack(
                        servicePlaylist.getItem(newIndex), audioService.getCurrentItem());
                if (!itemsAreEqual) {
                    // Find the index of the playing track in the new playlist
                    final AudioItem item = audioService.getCurrentItem();
                    newIndex = -1;
                    if (item != null) {
                        // -- Search by object --
                        if (newPlaylist.items != null) {
                            final int count = newPlaylist.items.size();
                            for (int i = 0; i < count; i++) {
                                if (item.equals(newPlaylist.items.get(i))) {
                                    newIndex = i;
                                    break;
                                }
                            }
                        }
                        if (newIndex == -1) {
                            // -- Search by uri --
                            final String listItemURI = item.uri;
                            if (newPlaylist.items != null && listItemURI != null) {
                                final int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (listItemURI.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index that was not found (-1) or is out of range leaves the new playlist's
                // index unchanged.
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // The new playlist takes the player's state before it replaces the old one in the
            // service, so the player state is carried over.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    private void refreshAdapter() {
        // The first call creates the adapter, with this activity as context and as both listeners.
        // Later calls only give the existing adapter the current playlist.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = -1;
        boolean isPlayingThisPlaylist;
        if (prefs != null) {
            // Scrolls back to the position saved by saveListIndex, or 0 when nothing was saved.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending autoplay, or a refresh, starts playback only if the player is stopped or
            // is paused on another playlist, so music that is already playing is not interrupted.
            // The autoplay index is used once.
            if (autoPlayTrack >= 0) {
                isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when sharing is enabled and
        // removed otherwise.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists that need refreshing. A refresh that asked
        // for its animation before the menu existed starts it now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, meaning no row is fully visible, is saved
            // as 0 so that refreshAdapter scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // getPreferences uses a file private to this activity. The player state name and
            // current track are saved with the scroll position and written synchronously by
            // commit.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshAdapter can return to it
            // once the new list arrives.
            case R.id.refresh: {
                // Save the list index
                saveListIndex();
                // Expand the playlist again
                expandPlaylist();
                getEventName();
                getString(R.string.Audio438693_activity_title);
                isHandled = true;
            }   break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio438693.this, audioService.getClass()));
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio438693.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The shuffle items leave isHandled false, so the return value comes from the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // With an active player the share text is the now-playing text (unless it is the
                // no_track text) plus a shareable URL. Otherwise it is built from the playlist's
                // current item, and with neither the activity title is used.
                if (audioService != null && audioService.isActive()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        text = Audio438693.this.getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = Audio438693.this.getString(R.string.listening_to, AppNavigation.getActivityTitle(Audio438693.this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
        }
        if (isHandled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // shows the same state as the indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void expandPlaylist() {
        // Registers a playlist skeleton that holds id, type, modes and owner class but no tracks,
        // and then asks the manager to expand it from the resource arrays named by id.
        // SAVE_AFTER_EXPANDING asks the manager to save the result, and the answer comes back as
        // PLAYLIST_EXPANDED or as ERROR.
        Intent intent = new Intent("com.renvafen.ilbas2.Audio438693.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio438693_PlaylistManager.class);
        // Register this playlist with the playlist manager
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio438693/playlist_863800_367906_438693";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio438693_PlaylistManager.setCurrentPlaylist(builder.build());
        // Configure the playlist to expand
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438693_track_files);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438693_track_titles);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438693_track_descriptions);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438693_track_types);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Prepare UI for refresh
        startRefreshing();
    }

    private void startRefreshing() {
        // Before the options menu exists, the request is only recorded, and onCreateOptionsMenu
        // starts the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.renvafen.ilbas2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renvafen.ilbas2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every player broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.renvafen.ilbas2.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renvafen.ilbas2.extra.STATE");
                int playerType = intent.getIntExtra("com.renvafen.ilbas2.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra names no State
                // constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing calls updateControls, which sets the duration and starts the
                        // progress loop again. Paused starts the label blinking instead.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new play state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renvafen.ilbas2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renvafen.ilbas2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.renvafen.ilbas2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.renvafen.ilbas2.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Text that arrives while the player is
                // stopped blanks the title instead, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = Audio438693.this.getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitle(title);
            } else if ("com.renvafen.ilbas2.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                final String errorMsg = intent.getStringExtra("com.renvafen.ilbas2.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitle(errorMsg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out against the old playlist, before it is replaced. It is
                // false when there is no service or the service holds a different non-null
                // playlist, and true when the service holds no playlist.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Takes the manager's loaded playlist and applies the stored modes. It then syncs
                // the service, rebinds the list, saves, and gives the playlist to the service
                // again if it was playing the old one.
                Playlist thisPlaylist = Audio438693_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // After a load, a player paused on this playlist makes the time label blink,
                    // as on connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are built again by expansion.
                expandPlaylist();
            } else if ("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same as the load path, except it does not call savePlaylist, because the EXPAND
                // intent already asked for a save. The refresh animation always ends.
                Playlist thisPlaylist = Audio438693_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renvafen.ilbas2.Audio438693.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only an expansion error has a visible
                // effect, ending the refresh animation, and load and save errors are ignored.
                String statusArg = intent.getStringExtra("com.renvafen.ilbas2.PlaylistManager.extra.STATUS");
                if (statusArg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusArg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
