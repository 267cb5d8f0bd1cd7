/*
 * An IntentService that runs playlist load, expand and save requests in turn on its worker thread,
 * reports each outcome as a local broadcast, and records a PlaylistStatus in shared preferences
 * that readStatus and the isLoading, isExpanding and isSaving helpers read back. Load reads a file
 * through a PlaylistLoader, rejects it if too old, and stores the result as the static current
 * playlist. Expand builds a new playlist from four resource string arrays on top of that current
 * playlist and can then save it, while save writes the current playlist as it is. Cancel requests
 * arrive in onStartCommand on the main thread, which sets flags and cancels the active loader or
 * expander that the worker thread then checks. That is why the loader, expander, status and
 * cancelled fields are volatile.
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

/**
 * A background 'Intent Service' that lets the caller do any of the following
 * tasks to a playlist (as a whole) in a background thread
 * - Load a playlist from local storage
 * - Expand a partial playlist that's been loaded
 * - Save a playlist to local storage
 * Results and errors are sent as local broadcasts.
 */
public class Audio472461_PlaylistManager extends IntentService {
	
	// Number of milliseconds in one day
	private static final long MAX_AGE_MILLISECS = 86400000L; 

	// Set when a cancel request has been received
	private volatile boolean cancelled;
	
	// The loader/saver and the expander of the current task
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy, which copy it to a
	 * local before checking it so the field cannot change between the null check and the call.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Sends playlist status broadcasts whenever a playlist is
	// loaded, expanded, or saved.
	private LocalBroadcastManager broadcastManager;

	// Latest status, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The latest loaded, expanded and/or saved playlist
	private static Playlist currentPlaylist;
		
	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio472461_PlaylistManager() { 
		super("Audio472461_PlaylistManager");
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which
	 * use a shorter prefix without Audio472461.
	 */
	public static String getActionPrefix() {
		return "com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.";
	}
	/**
	 * ACTION_CANCEL is acted on in onStartCommand, and the other three actions in onHandleIntent.
	 */
	private static final String ACTION_LOAD =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.action.CANCEL";
	/**
	 * ERROR carries EXTRA_STATUS plus whichever of filename or playlist id is known; NOT_LOADED
	 * carries status and filename; LOADED carries filename and id; EXPANDED carries id; SAVED
	 * carries filename.
	 */
	private static final String BROADCAST_ERROR = 
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * A missing EXTRA_MAX_AGE_MILLISECS defaults to one day in onHandleIntent, and a missing
	 * RES_ID extra defaults to 0.
	 */
	private static final String EXTRA_FILENAME =
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * EXTRA_PLAYLIST_ID and EXTRA_STATUS appear only on outgoing broadcasts;
	 * EXTRA_SAVE_AFTER_EXPANDING is read from expand intents.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Creates an intent that makes this service load the playlist
	 * from the given file, whatever its age. */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent result = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check entirely.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/** Loads the playlist from the given file; returns null if it could not
	 * be loaded, the load was stopped, or it is older than maxAgeMillis (when > 0). */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Stays null on cancel, failure, a stale file or an exception, so the caller sees each of
		// these as "not loaded".
		Playlist playlist = null;
		// Stored in the field before reading so a cancel in onStartCommand can mark this loader's
		// state while read is running.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before read, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				
				loader.read(this, filename);
				
				// A failure ends in ERROR_LOADING. On cancel the status is not changed and stays
				// LOADING; the caller then reports it.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// With the default max age of 86400000, a timestamp 86400001 ms old is STALE, and
				// so is a timestamp in the future, which gives a negative age.
				long ageMillis = now - loader.timestamp;
				if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {					
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
	
			
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN until setStatus has written a value; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
				
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must stay identical to those in setStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		
		if(null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Static, so the playlist outlives this service instance; expand and save both start from it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast that carries the filename if there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (null != playlist && null != filename && !"".equals(filename)){
		
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field; onDestroy leaves it alone while the status is SAVING so
			// an ongoing write is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null == loader) {
				return;
			}

			try {
				// An IOException falls through to the ERROR_SAVING path below.
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Nothing to save, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and then commits it synchronously, so readStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if(null != sharedPreferences) {
		
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(null != editor) {
		
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	/**
	 * Counts EXPANDING as loading; isSaving below also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status; 
	}
		
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);		
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onStartCommand or onHandleIntent, so every
		// broadcast finds this set.
		this.broadcastManager =  LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is under way and the loader is still
		// pending or running.
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader loader = this.loader;
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop an expansion that is still in progress
		Playlist.PlaylistExpander expander = this.expander;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	} 
	
	/**
	 * Loads, expands or saves the playlist, depending on the intent's action.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets one day; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if(null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three signals counts as cancelled, including a cancelled expander
					// left in the field by an earlier expand. A cancelled load leaves
					// loadPlaylist's status at LOADING, and it is turned into CANCELLED_LOADING
					// below.
					if(!cancelled 
					&& (null == loader || !loader.isCancelled()) 
					&& (null == this.expander || !this.expander.isCancelled())) {
						if(null != playlist) {
							broadcastLoaded(filename, playlist.id, playlist);
						} else {
							Intent messageIntent = new Intent();                                
							messageIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING here, which tells
							// receivers why nothing loaded.
							messageIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
							messageIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(messageIntent);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			
		    } else if (ACTION_EXPAND.equals(action)) {
  			    setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = getCurrentPlaylist();
		    	Playlist expandedPlaylist = null;
		    	if(null != playlist) {
		    		final String savedPlaylistId = playlist.id;
		    		Intent expandedIntent = new Intent();
		    		expandedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		    		// All four ids must name string-array resources; an id of 0 makes
		    		// getStringArray throw Resources.NotFoundException.
		    		final int filesResId = intent.getIntExtra(Audio472461_PlaylistManager.EXTRA_FILES_RES_ID, 0); 
		    		final int titlesResId = intent.getIntExtra(Audio472461_PlaylistManager.EXTRA_TITLES_RES_ID, 0); 
		    		final int descriptionsResId = intent.getIntExtra(Audio472461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0); 
		    		final int trackTypesResId = intent.getIntExtra(Audio472461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0); 
		    		final String filename = intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);
		    		// A null filename passes this check because it is not equal to "", and
		    		// savePlaylist then reports ERROR_SAVING.
		    		final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio472461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);  
		    		// A cancel that arrived before this point ends the expand before any resources
		    		// are read.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if(null != playlist) {
		    			Resources resources = getResources();
		    			if(resources != null) {
		    				// Stored in the field so onStartCommand can cancel it while addTracks
		    				// runs.
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if(null != expander) {
		    					final String[] files = resources.getStringArray(filesResId); 
		    					final String[] titles = resources.getStringArray(titlesResId); 
		    					final String[] descriptions = resources.getStringArray(descriptionsResId); 
		    					final String[] trackTypes = resources.getStringArray(trackTypesResId); 
		    					// Carry the playlist's metadata over to the expander
		    					expander.description = playlist.description;
		    					expander.version = playlist.version;
		    					expander.author = playlist.author;
		    					expander.artwork = playlist.artwork;		    					
		    					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    		// Cancellation is checked before the result, so a cancelled expand reports
		    		// CANCELLED_EXPANDING with the original playlist's id even if build returned a
		    		// playlist.
		    		if (null != expander && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, savedPlaylistId);
		    			
		    		} else if (null != expandedPlaylist) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService is told first, then the expanded playlist becomes current
		    			// and is broadcast; a following save overwrites EXPANDED with SAVED or
		    			// ERROR_SAVING.
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
		    			if(null != expandedPlaylist) {	
		    				expandedIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				setCurrentPlaylist(expandedPlaylist);
		    				expandedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(expandedIntent);
		    			}
		    			if (savePlaylistAfterExpanding) {
		    				savePlaylist(expandedPlaylist, filename);
		    			}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);	    			
		    			broadcastError(null, savedPlaylistId);
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
	
		    } else if (ACTION_SAVE.equals(action)) {
		   	    // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
		   	    setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME)); 	    		
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand()
		     }
		}
	}

	private void broadcastLoaded(final String filename, final String playlistId, final Playlist playlist) {
		Intent messageIntent = new Intent();                                
		messageIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast is sent, so receivers that call getCurrentPlaylist get the new
		// playlist.
		currentPlaylist = playlist;
		messageIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		messageIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so later loads and expands on this instance are
				// reported as cancelled.
				cancelled = true;
				Playlist.PlaylistLoader loader = this.loader;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				Playlist.PlaylistExpander expander = this.expander;
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where
		// CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
