/*
 * Background service that loads, expands and saves one shared playlist, one intent at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static helpers. It then
 * announces the outcome through a local broadcast carrying the filename, playlist id or status
 * name. Load puts its result in the static current playlist, which expand reads and replaces and
 * save writes out. A cancel intent is acted on in onStartCommand on the main thread, by setting
 * flags that the running load or expand checks.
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

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status written by setStatus; volatile because onDestroy on the main thread
	 * reads it while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set by a cancel intent on the main thread and read by the worker; once true it stays true
	 * for this instance, so later LOADs report CANCELLED_LOADING and EXPAND stops early.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader or expander in use is kept so onStartCommand and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Builds a LOAD intent with a maximum age of 1000*60*60*24*0 = 0 ms; load treats zero or less
	 * as no limit, so the stored playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * (long)0);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when the read finished without cancel or failure and the data is
	 * young enough; every other path returns null and leaves the reason in the status. On success
	 * it also hands the playlist to AudioService before onHandleIntent broadcasts it.
	 */
	private Playlist load(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist_ = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so delta measures age up to the start of the
				// read.
				long now = System.currentTimeMillis();
				
				playlistLoader.read(this, filename);
				
				// A cancelled read returns null without changing the status; a failed one ends in
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With a one-day limit of 86,400,000 ms, a timestamp 2 hours old gives a delta
					// of 7,200,000 and is FRESH. One 25 hours old, or one in the future with a
					// negative delta, is STALE.
					long delta = (now - playlistLoader.timestamp);
					
					if (maxAgeInMillisecs <= 0 || (delta >= 0 && delta <= maxAgeInMillisecs)) {
						playlist_ = playlistLoader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist_);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist_;
	}
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when none was written. It reads
	 * preferences rather than a field, so it works from any component, even while no service runs.
	 * Enum.valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			status_ = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status_;
	}
	
	/**
	 * Like the two helpers below, this checks only the last persisted status, not whether a
	 * service is actually running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status_ = readStatus(contextWrapper);
		
		return (status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status_ = readStatus(contextWrapper);
		
		return (status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Every action and broadcast name below begins with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static final String ACTION_LOAD = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Callers set the status before broadcasting, because broadcastError copies it into the
	 * intent. commit writes synchronously, so readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// This file name and the STATUS key must match those read in readStatus.
		final SharedPreferences preferences = getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Moves the status from SAVING to SAVED and broadcasts the filename. It ends in ERROR_SAVING
	 * with an error broadcast when the playlist or filename is missing or the write throws.
	 */
	private void save(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Broadcast the error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader makes a later cancel or onDestroy act on this writer; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					
					// Broadcast the save
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(intent);
				}
				catch (final IOException e) {
					e.printStackTrace();
					
					// Broadcast the error
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must run before this call; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, before any intent is handled, because every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled only when the status is not SAVING, so a write
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before the filename is checked; an empty or missing
				// filename then ends in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 1000*60*60*24*1 = 86,400,000 ms, one
				// day.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * (long)1);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = load(filename, maxAgeInMilliseconds);
					
					// A cancel from any source wins over the load result: even a playlist already
					// handed to AudioService is then neither stored nor broadcast, and
					// CANCELLED_LOADING is reported instead.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intent_ = new Intent();
								
								intent_.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								intent_.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								
								intent_.putExtra(EXTRA_FILENAME, filename);
								intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(intent_);
							}
						}
						else {
							// The NOT_LOADED broadcast carries the status that load left behind,
							// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
							// why.
							final Intent intent_ = new Intent();
							
							intent_.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							intent_.putExtra(EXTRA_STATUS, status.name());
							intent_.putExtra(EXTRA_FILENAME, filename);
							
							broadcaster.sendBroadcast(intent_);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one plus tracks from four string-array
				// resources, keeping its id, title, description, artwork, author and extras.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					newPlaylist = null;
					
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and save then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					
					// A cancel that arrived earlier stops the work here, before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;
									playlistExpander.author = playlist.author;
									playlistExpander.extras = playlist.extras;
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during building takes priority over any playlist the builder
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// AudioService is told first, then the new playlist replaces the current
						// one and EXPANDED is broadcast. The optional save runs afterwards on this
						// thread, so its statuses follow EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							final Intent intent_ = new Intent();
							
							intent_.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(newPlaylist);
							
							intent_.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcaster.sendBroadcast(intent_);
						}
						
						if (saveAfterExpanding) {
							save(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// save sets the status again and broadcasts the outcome; a null current playlist
				// gives ERROR_SAVING.
				save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
