/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose names start with ACTION_PREFIX. Each
 * step records a PlaylistStatus twice: in the volatile field and in SharedPreferences. The static
 * getStatus and isLoading checks therefore read progress without needing a service instance. A
 * successful load or expand stores its result in the static currentPlaylist, which is the input
 * for the next expand or save request. An expand therefore needs a prior load or a call to
 * setCurrentPlaylist. Cancel intents are handled in onStartCommand on the main thread and set
 * flags that the worker thread checks once loading or expanding returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472457_PlaylistManager extends IntentService {
	public Audio472457_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Assigned in onCreate, and every result and error broadcast is sent through it.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME = "com.renrilin.guitarcoveralbummusic.Audio472457.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.renrilin.guitarcoveralbummusic.Audio472457.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOAD_NOT_FOUND = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives this service instance. It is replaced only by a successful load or
	 * expand, so a failed attempt keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is the in-memory copy that broadcastError and the not-found broadcast report. setStatus
	 * keeps it matched with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	/**
	 * Retrieves the status of the playlist manager (persisted in SharedPreferences)
	 * 
	 * @return The current status of the PlaylistManager, e.g. UNKNOWN, LOADING, EXPANDED, etc.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when the key has never been written. The stored text always comes from
		// status.name() in setStatus, so valueOf gets a valid enum name back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != prefs)
		{
			if (prefs.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) // Expanding is part of the loading process
		{
			result = true;
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) // Expanding could save afterward
		{
			result = true;
		}
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be ready before onHandleIntent, because every branch there ends in a broadcast. The
		// service lifecycle calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is doing the write, so it is left alone. The expander is
		// cancelled in every state.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (null != this.loader && (this.loader.isRunning() || this.loader.isPending()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Signal the loader to stop.
			}
		}
		
		if (null != this.expander && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked only after loadPlaylist returns, so a cancel that arrives during the
					// read reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (cancelled || (null != this.loader && this.loader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}							
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOAD_NOT_FOUND);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell the cause from this status: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a later change to the static field does not alter this expansion.
				final Playlist playlistToBeExpanded = currentPlaylist;

				if (null == playlistToBeExpanded)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlistToBeExpanded.id;
					// Each id defaults to 0 when the extra is missing. Callers must supply all
					// four string-array ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that is already pending stops the expansion before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					}
					else
					{
						if (null != playlistToBeExpanded)
						{
							final Resources resources = getResources();
							
							if (null != resources)
							{
								// Stored in the field so that a cancel or onDestroy can call
								// cancel() on it while addTracks and build run.
								this.expander = new Playlist.PlaylistExpander(playlistId, playlistToBeExpanded.title);
								
								if (null != this.expander)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Metadata comes from the loaded playlist, while the tracks
									// come from the four resource arrays.
									this.expander.description = playlistToBeExpanded.description;
									this.expander.artwork = playlistToBeExpanded.artwork;
									this.expander.author = playlistToBeExpanded.author;
									this.expander.genre = playlistToBeExpanded.genre;
									
									playlist
										= this.expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// A cancel during build wins, even if build returned a playlist.
					if (null != this.expander && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the expanded broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so status then moves on
							// to SAVING and ends at SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio472457_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander)
				{
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy, where the loader and
				// expander are signalled again.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the file with a new loader kept in the field for cancellation, then returns a playlist
	 * only if it is fresh. The clock is read before the read starts. Example: maxAge 86,400,000
	 * and a timestamp two days old gives an age of 172,800,000, which is STALE, and null is
	 * returned. A timestamp in the future gives a negative age and is also stale. If the read is
	 * cancelled without failing, no status is set here and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();

		if (null != loader)
		{
			try
			{
				final long currentTime = System.currentTimeMillis();
				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMillisecs = currentTime - loader.timestamp;
					
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Writes the playlist with a loader built from it, which replaces the field used for
	 * cancellation. On success it broadcasts and returns early. Bad arguments or an IOException
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			final Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (null != loader)
			{
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static status readers see the change as soon as this
	 * returns. That is acceptable here because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (null != editor)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so every caller sets the status first. The filename
		// and playlist id extras are added only when they are not null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);		
	}
}
