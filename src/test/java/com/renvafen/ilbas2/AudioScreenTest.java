/*
 * Drives the Audio438693 screen under Robolectric and checks its views against the AudioService
 * and AudioCacheService instances that AndroidHost hands out. Each test starts from the controller
 * that Screen.start returns. It acts through row taps, buttons, toolbar menu ids or context-menu
 * items, then compares labels, visibility, toasts, preferences and player state. The menu(int)
 * helper pumps AndroidHost after the action, and several tests pump by hand, so checks run only
 * after that call. The activity field is replaced after a recreate, so every helper reads views
 * from the current instance.
 */
package com.renvafen.ilbas2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Kept beside the activity because the recreate and lifecycle tests drive the controller, not
     * the activity.
     */
    private ActivityController<Audio438693> controller;
    /**
     * Reassigned in recreatedScreenHasItsListTitleAndControls, so helpers read it on each call
     * instead of capturing it.
     */
    private Audio438693 activity;

    @Before
    public void start() throws Exception {
        controller = Screen.start();
        activity = controller.get();
    }

    /**
     * Casts to TextView, so passing the id of another kind of view throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the service instance AndroidHost holds, so tests can compare its state with what the
     * screen's labels show.
     */
    private AudioService player() {
        return AndroidHost.get(AudioService.class);
    }

    private void click(int id) {
        Screen.tap(activity.findViewById(id));
    }

    /**
     * Items are looked up on the toolbar with id action_bar rather than through a saved
     * options-menu reference.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * Unlike menu(), this overload runs the item with no flags and then pumps, so callers can
     * assert right away.
     */
    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        AndroidHost.pump();
    }

    private Playlist playlist() {
        // Reads the adapter's playlist field directly, so checks see the list object the rows are
        // drawn from.
        return ((AudioTrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void launchShowsTheExpandedPlaylistAndIdleControls() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(PlaylistStatus.SAVED, Audio438693_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio438693_playlist.json").exists());
        // The saved list has five rows, and row 4 carries an episode title, which shows the list
        // is the expanded one.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 2: Evening Tone", ((TextView) Screen.row(activity, 4).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(0xff1565c0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xffffffff, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer() {
        // Row 0 holds Morning Tone, so tapping it starts playback and swaps the play button for
        // pause.
        Screen.tap(Screen.row(activity, 0));
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).contains("Morning Tone"));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("1:00", text(R.id.time_total));
        // Two seconds of main-looper time move playback about 2000 ms: the label reads 0:02, and
        // the seek bar, whose progress is in milliseconds, may be off by up to 999.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 999);
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndMenuStopResets() {
        Screen.tap(Screen.row(activity, 1));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(R.id.play));
        // seen[0] records a tick where the time label was hidden and seen[1] one where it was
        // shown; four 500 ms ticks must hit both for the blink to count.
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 4; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen[shown(R.id.time_current) ? 1 : 0] = true;
        }
        assertTrue("the time label blinks", seen[0] && seen[1]);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertTrue(shown(R.id.time_current));
        // Stop comes from the toolbar menu, not a button, and resets the title to No track and the
        // time to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
    }

    private String rowState(int position) {
        return ((TextView) Screen.row(activity, position).findViewById(R.id.track_row_state)).getText().toString();
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        // Not playing: the player stays stopped, the list marks the track that is now current,
        // and play starts it.
        for (int[] move : new int[][]{{R.id.next, 0}, {R.id.next, 1}, {R.id.prev, 0}, {R.id.next, 1}}) {
            click(move[0]);
            assertEquals(AudioService.State.Stopped, player().getState());
            assertEquals("Stopped", rowState(move[1]));
            assertEquals("", rowState(1 - move[1]));
        }
        click(R.id.play);
        // Play starts the row last marked, row 1, which is Evening Tone.
        assertEquals("Evening Tone", player().getCurrentItem().title);
        // Playing: the player changes track itself.
        click(R.id.next);
        // Row 2 follows Evening Tone, so next gives Loopback Radio and prev returns while playback
        // continues.
        assertEquals("Loopback Radio", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Tone", player().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player().getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Screen.tap(Screen.row(activity, 0));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 30000 ms
        // shows as 0:30, and the player position must land within 999 ms of it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AndroidHost.pump();
        assertEquals(30000, player().getCurrentPosition(), 999);
        assertEquals("0:30", text(R.id.time_current));
    }

    private boolean checked(int id) {
        // onPrepareOptionsMenu runs first so the checked flags reflect the player's current modes
        // before they are read.
        activity.onPrepareOptionsMenu(menu());
        return menu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        Screen.tap(Screen.row(activity, 0));
        click(R.id.indicator_shuffle);
        // The indicator button both toasts and stores the mode under PLAYLIST_MODE in the
        // AudioActivity preferences.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.renvafen.ilbas2.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
        // The shuffle order covers all five rows, and the screen's playlist and the player's hold
        // equal orders.
        assertEquals(5, playlist().shuffleOrder.size());
        assertEquals(playlist().shuffleOrder, player().getPlaylist().shuffleOrder);
        assertTrue(checked(R.id.shuffle_mode_on));
        // A menu choice changes the mode without a toast, so the toast count must be the same
        // before and after.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_off);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_off));
        String[] toastsOfRepeat = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Three taps on the repeat indicator are expected to give ONE_TRACK, ALL_TRACKS and then
        // OFF, each with its toast and its menu item checked.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toastsOfRepeat[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
            assertTrue(checked(items[i]));
        }
        // The menu sets a repeat mode directly, without stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentTrackToasts() {
        Screen.tap(Screen.row(activity, 0));
        menu(R.id.share);
        // The share item starts an ACTION_SEND intent whose text is the now-playing text after the
        // words Listening to.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + player().getNowPlayingText(), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing row 2 sends that row's title and stream url, not the text of the track that is
        // playing.
        Screen.choose(activity, 2, "Share");
        assertEquals("Listening to Loopback Radio http://localhost:8765/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewUntilExpanded() {
        // No pump follows the action yet, so the expanded progress view can be seen while the
        // refresh is still pending.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        AndroidHost.pump();
        // Once pumped, the view is collapsed, the status is back to SAVED and the list still holds
        // five rows.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio438693_PlaylistManager.readStatus(activity));
        assertEquals(5, playlist().size());
    }

    @Test
    public void recreatedScreenHasItsListTitleAndControls() {
        Screen.tap(Screen.row(activity, 1));
        // recreate returns a new activity, and the old reference would point at the destroyed
        // screen.
        activity = controller.recreate().get();
        AndroidHost.pump();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(5, playlist().size());
        // The track picked before recreating keeps playing, so the new screen must take its title,
        // pause button and 1:00 length from the player.
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
    }

    /** Android delivers a context-menu item of that group for that row. */
    private void deliver(int group, int row) {
        // The row position goes in as the item id, and the group id selects which cache action
        // runs.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void cacheGroupsDownloadCancelDeleteAndResetProgress() {
        AudioCacheService cache = AndroidHost.get(AudioCacheService.class);
        // Rows 3 and 4 hold downloadable files and row 2 the stream; their uris are the cache
        // keys.
        String first = playlist().getUri(3), second = playlist().getUri(4), stream = playlist().getUri(2);
        // Group 12 on row 3 downloads its file, and group 19 on the same row then removes both the
        // entry and the file.
        deliver(12, 3);
        AndroidHost.pump();
        File file = new File(cache.getFilePath(first));
        assertTrue(cache.isDownloaded(first) && file.exists());
        deliver(19, 3);
        AndroidHost.pump();
        assertFalse(cache.isDownloaded(first) || file.exists());
        // While the downloader is busy with the endless stream, a queued download is cancelled.
        cache.download(stream);
        // Group 12 queues row 3 behind the busy stream, then group 13 cancels row 3 and row 2,
        // leaving both CANCELLED and no file for row 3.
        deliver(12, 3);
        deliver(13, 3);
        deliver(13, 2);
        AndroidHost.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(first).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(stream).status);
        assertFalse(new File(cache.getFilePath(first)).exists());
        // Download with autoplay: the track plays once it is in the cache.
        deliver(11, 4);
        AndroidHost.pump();
        // Group 11 on row 4 downloads the track and then has the player start it, so row 4 becomes
        // the current, playing item.
        assertTrue(cache.isDownloaded(second));
        assertEquals(playlist().getItem(4), player().getCurrentItem());
        assertEquals(AudioService.State.Playing, player().getState());
        // Three seconds of playback move the position off zero, so the next check shows that group
        // 18 put it back within 999 ms of 0.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        deliver(18, 4);
        AndroidHost.pump();
        assertEquals(0, player().getCurrentPosition(), 999);
        // A cache file removed behind the app's back is found when the screen comes back.
        assertTrue(new File(cache.getFilePath(second)).delete());
        // Stopping and resuming without recreating makes the screen check its cache again, and row
        // 4 is then reported as not downloaded.
        controller.pause().stop().restart().start().resume();
        AndroidHost.pump();
        assertFalse(cache.isDownloaded(second));
    }
}
