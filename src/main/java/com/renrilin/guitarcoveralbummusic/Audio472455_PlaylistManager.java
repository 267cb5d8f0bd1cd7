/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action:
 * load goes through loadPlaylist, expand builds a new playlist from the static currentPlaylist
 * plus string-array resources, and save goes through savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences so that readStatus
 * and the is* helpers can query it from other components. A cancel intent is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks after its long
 * steps.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.renrilin.guitarcoveralbummusic.Audio472455.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so they do not start with
	 * PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.renrilin.guitarcoveralbummusic.";
	private static final String PREFS_NAME = "com.renrilin.guitarcoveralbummusic.Audio472455.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final long CACHE_DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // 24 hours
	private static final long CACHE_NO_MAX_AGE_MILLISECS = 0L;  // Never too old; always use cached

	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist, and it is the input for both expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write to it on the main thread while the
	 * worker uses it; it holds the reader during a load and the writer during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value, read by onDestroy and put into every not-loaded
	 * and error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by every action and broadcast name above, but not by the extra
	 * keys.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * The max age is 0, so loadPlaylist skips the age check and accepts the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio472455_PlaylistManager.ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, CACHE_NO_MAX_AGE_MILLISECS);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusText = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, because the expand branch can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, the loader object is the writer, so it is not marked cancelled; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any ongoing processing that is still alive
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The following object will be used to broadcast a message that the playlist was loaded, saved, expanded, or not saved.
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips the read and ends at once in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel can arrive while read runs, so the flag, the loader and the
					// expander are all checked after loadPlaylist returns.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Null means not found, stale or failed; the not-loaded broadcast carries
						// the status set in loadPlaylist.
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only here in the load branch, so a
								// failed or stale load keeps the previous playlist.
								currentPlaylist = playlist;
								intent2.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
								intent2.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(Audio472455_PlaylistManager.EXTRA_STATUS, status.name());
							intent2.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// Cancellation overrides whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand needs a loaded playlist; without one it fails at once with
				// ERROR_EXPANDING and a broadcast that has no id.
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;  // For the error broadcasts below
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing id defaults to 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException for it.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Save the playlist to a file if required
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveToFile = false;
				// A null filename passes this test, so saveToFile can be true, and savePlaylist
				// then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes the old id and title and the old lists by assignment;
						// addTracks receives the four resource arrays, and build produces the new
						// playlist.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] inputFiles = res.getStringArray(filesRes);
							String[] inputTitles = res.getStringArray(titlesRes);
							String[] inputDescriptions = res.getStringArray(descriptionsRes);
							String[] inputTrackTypes = res.getStringArray(trackTypesRes);
							// Add the new files along with their titles, descriptions, and track types
							expander.files = oldPlaylist.files;
							expander.descriptions = oldPlaylist.descriptions;
							expander.titles = oldPlaylist.titles;
							expander.trackTypes = oldPlaylist.trackTypes;
							playlist = expander.addTracks(inputFiles, inputTitles, inputDescriptions, inputTrackTypes).build();
						}
					}
				}
				
				// A cancelled expander wins even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					// Expander was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Generate error broadcast
					broadcastError(null, oldPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before any save.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast the expanded playlist
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent2.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					// After a save the final status is SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveToFile) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Generate error broadcast
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel intents also go on to super, so they are queued and later reach the empty CANCEL
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here so it takes effect while another
		// intent is still being handled in onHandleIntent
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service once the queue is empty, and onDestroy then cancels
				// again whatever is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Returns null when the file is missing, the read fails or is cancelled, or the file is stale;
	 * the status tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The start time is taken before read, so time spent reading does not add to the
				// file's age.
				long loadStartMilliSecs = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Either cancelled or error
					return playlist;
				}
				long fileCreationMilliSecs = playlistFile.timestamp;
				long fileAgeMilliSecs = loadStartMilliSecs - fileCreationMilliSecs;
				// Example: with a max age of 86400000 and a file stamped 90000000 ms before the
				// start, the age exceeds the limit and the result is STALE; a timestamp in the
				// future gives a negative age and is STALE too.
				if (maxAgeMilliSecs > 0) {  // 0 means we don't care how recent the file creation time was
					if (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent2 = new Intent();
					intent2.setAction(Audio472455_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
					return;  // THIS IS THE NORMAL EXIT WHEN SUCCESSFUL
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// saves status in shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name; the filename and id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(Audio472455_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio472455_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (oldPlaylistId != null) {
			intent.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
