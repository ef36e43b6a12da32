/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one intent at a time. CANCEL is handled in onStartCommand on the calling thread, so it
 * can raise flags that the running work checks. Every step writes a PlaylistStatus to
 * SharedPreferences with a synchronous commit, so other components can poll it through the static
 * is* helpers. Results go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that outlives each service instance and is also read by SAVE and EXPAND.
 */
package com.renvafen.ilbas2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438693_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.Serializer serializer;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public Audio438693_PlaylistManager() {
		super("Audio438693_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
	 * intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio438693_PlaylistManager.class);
		intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null and leaves a status explaining why: STALE, NOT_FOUND or ERROR_LOADING. If the
	 * serializer ends FAILED or cancelled without an exception, the caller's LOADING status
	 * remains. On success it sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long ageOutMilliseconds) {
		serializer = new Playlist.Serializer();
		Playlist ret = null;
		if (serializer == null) {
			return ret;
		}
		try {
			long time = System.currentTimeMillis();
			serializer.load(this, filename);
			if (!serializer.isCancelled() && serializer.state != Playlist.Serializer.State.FAILED) {
				long age = time - serializer.timestamp;
				// A negative age means the saved timestamp lies in the future, which is treated as
				// stale just like an age above the limit.
				if (ageOutMilliseconds > 0 && (age < 0 || age > ageOutMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				ret = new Playlist(serializer, this, (byte) 0);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
				return ret;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot; setStatus must
		// use the same name for status reads to see its writes.
		SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.renvafen.ilbas2.Audio438693.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null or empty argument
	 * or any IOException instead sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = true;
		if (playlist == null || filename == null || "".equals(filename)) {
			ok = false;
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			serializer = new Playlist.Serializer(playlist);
			if (serializer != null) {
				if (!(serializer == null)) {
					try {
						// Marking the state WRITING lets onStartCommand and onDestroy see that a
						// write is in progress.
						serializer.state = Playlist.Serializer.State.WRITING;
						DataOutputStream stream = null;
						try {
							// MODE_PRIVATE overwrites any existing file.
							stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
							serializer.write(stream);
							serializer.state = Playlist.Serializer.State.DONE;
						} catch (IOException e) {
							serializer.state = Playlist.Serializer.State.FAILED;
							throw e;
						} finally {
							// Nested try/finally makes close run even if flush throws; an
							// IOException from either reaches the outer catch and ends as
							// ERROR_SAVING.
							if (stream != null) {
								try {
									stream.flush();
								} finally {
									stream.close();
								}
							}
						}
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called by another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before broadcastError.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a load or an expansion is under way: its result broadcast will follow, so no
	 * other load is needed.
	 */
	static boolean isInitialized(ContextWrapper cw) {
		return isLoadingOrExpanding(cw);
	}

	static boolean isSaved(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.SAVED;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override //extends IntentService
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override //extends IntentService
	public void onDestroy() {
		// A save that is running is left alone; only reads or writes of other operations are
		// marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (!(serializer == null) && (serializer.state == Playlist.Serializer.State.READING || serializer.state == Playlist.Serializer.State.WRITING)) {
				serializer.state = Playlist.Serializer.State.CANCELLED;
			}
		}

		Playlist.Expander expander = this.expander;
		if (expander != null) {
			if (expander.state == Playlist.Expander.State.STARTED || expander.state == Playlist.Expander.State.RUNNING) {
				this.expander.cancel();
			}
		}
		super.onDestroy();

	}

	@Override //extends IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String playlistFilename;
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always passes 0.
				long ageOutMilliseconds = intent.getLongExtra("com.renvafen.ilbas2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				playlist = loadPlaylist(playlistFilename, ageOutMilliseconds);
				// Cancellation is checked after loading, so a load that finished during a CANCEL
				// still ends as CANCELLED_LOADING.
				if (cancelled || ( serializer != null && serializer.isCancelled() ) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// The static field is replaced only on a successful, uncancelled load.
					Audio438693_PlaylistManager.currentPlaylist = playlist;
					if (playlist != null) {
						loadedIntent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", playlistFilename);
						loadedIntent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The resource ids default to 0, which is not a valid resource id, so
				// getStringArray below throws Resources.NotFoundException unless the sender
				// supplies all four.
				int filesResId = intent.getIntExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.renvafen.ilbas2.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.renvafen.ilbas2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.renvafen.ilbas2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				playlistFilename = intent.getStringExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.renvafen.ilbas2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.language = playlist.language;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; currentPlaylist is replaced
					// afterwards.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist get the expanded list.
						currentPlaylist = expanded;
						expandedIntent.putExtra("com.renvafen.ilbas2.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs on this same worker thread, so any later intents wait until it
					// finishes.
					if (saveAfterExpanding) {
						savePlaylist(expanded, playlistFilename);
					}
					return;
				}
				// Reached when building produced no playlist, for example when getResources
				// returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.renvafen.ilbas2.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override //extends IntentService
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
