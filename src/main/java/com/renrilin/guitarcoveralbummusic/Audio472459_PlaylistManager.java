/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the in-line expansion branch or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which also persists it so the static getStatus helpers can query it from
 * other components. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND takes as its source and SAVE writes out, so both depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander.
 */
package com.renrilin.guitarcoveralbummusic;

import static com.renrilin.guitarcoveralbummusic.PlaylistStatus.*;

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
* An {@link IntentService} subclass for managing Playlists.
*/
public class Audio472459_PlaylistManager extends IntentService
{
   
     /**
      * Latest status in memory; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it, so
      * setStatus must run before either. Volatile because onDestroy reads it on the main thread
      * while the worker writes it.
      */
     private volatile PlaylistStatus status = UNKNOWN;
   
     /**
      * Static, so it outlives a single service instance and is shared with callers of
      * setCurrentPlaylist and getCurrentPlaylist.
      */
     private static Playlist currentPlaylist;
   
     /**
      * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
      * an expansion.
      */
     private volatile boolean cancelled;
   
     // The PlaylistLoader currently loading or saving a playlist, expecting to be cancelled
   // or finished.
   private volatile Playlist.PlaylistLoader loader;
   
     // The PlaylistExpander currently expanding a playlist, expecting to be cancelled
   // or finished.
   private volatile Playlist.PlaylistExpander expander;
   
     // Broadcast Manager for broadcasting events.
   private LocalBroadcastManager broadcastManager;
   
     /**
    * Returns an Intent that loads the given playlist file without checking its age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      // Explicit component intent, so it reaches only this service; the action string must match
      // the LOAD check in onHandleIntent.
      Intent intent = new Intent("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.LOAD", null, context, 
         Audio472459_PlaylistManager.class);
      intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", filename);
      // A zero age turns off the staleness check, because loadPlaylist only applies positive
      // limits.
      intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
      return intent;
   }
   
     /**
    * Load the playlist from the specified file. Returns null if the file is older
    * than maxAgeMilliseconds (when positive) or could not be loaded.
    * This runs as part of an IntentService thread.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist playList = null;
      // Kept in the field rather than a local, so onStartCommand and onDestroy can cancel this
      // read from the main thread.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before the read, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            // A failed read ends in ERROR_LOADING. A cancelled one returns null without setting a
            // status, and the caller then checks the loader again to report the cancel.
            if (loader.hasFailed())
            {
               setStatus(ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed())
            {
                // The loader was cancelled or did not finish loading.
                return playList;
            }
            // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // loadedAgo exceeds the limit and the file is STALE; a timestamp later than now gives
            // a negative age and is also STALE.
            long loadedAgo = now - loader.timestamp;
            if (maxAgeMilliseconds > 0)
            {
               if (loadedAgo < 0 || loadedAgo > maxAgeMilliseconds)
               {
                  setStatus(STALE);
                  return null;
               }
            }
            playList = loader.toPlaylist(this);
            setStatus(FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for a cancel
            // and broadcasts.
            AudioService.onPlaylistLoaded(playList);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first;
            // a missing file thus ends in NOT_FOUND rather than ERROR_LOADING.
            setStatus(NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
         }
      }
      return playList;
   }
   
     /**
    * Get the last status of the Playlist Manager stored in the shared preferences.
    **/
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      // UNKNOWN is returned when nothing has been stored yet.
      PlaylistStatus status = UNKNOWN;
      // Uses the same preferences name and key as setStatus.
      SharedPreferences preferences = context.getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS"))
         {
            // Names are written by setStatus with s.name(), so valueOf maps them back; a stored
            // string that matches no constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
     /**
    * Returns the string prefix of this service's actions and broadcasts.
    */
   public static String getActionPrefix()
   {
      // Extra keys use a different prefix without the Audio472459 segment, so they cannot be built
      // from this value.
      return "com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.";
   }
   
     /**
      * Sets the source for later EXPAND and SAVE intents.
      */
     static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
     /**
    * Save the playlist to the given file and broadcast the result.
    * 
    * @param playlist  The playlist to save
    * @param filename  The name of the file to save
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A missing playlist or a null or empty filename fails before any write; broadcastError
      // leaves out the filename extra when it is null.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(SAVING);
      // Kept in the field; onDestroy leaves it running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
         try
         {
            loader.write(this, filename);
            // Status becomes SAVED before the broadcast, so receivers calling getStatus see the
            // final state.
            setStatus(SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            
         }
      }
   }
   
     /**
      * Updates both the volatile field and the private preferences file; commit writes
      * synchronously, so the status is stored before the worker moves on and static readers see
      * it.
      */
     private void setStatus(PlaylistStatus s)
   {
      this.status = s;
      SharedPreferences statusPreferences = getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
      if (statusPreferences != null) {
         SharedPreferences.Editor editor = statusPreferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", s.name());
            editor.commit();
         }   
      }
   }
   
     private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status current at call time, so callers set the error status first.
      broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
     static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
     static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == EXPANDING);
   }
   
     /**
      * These helpers read the persisted status, not the in-memory field, so they work without a
      * service instance.
      */
     static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == LOADING || status == EXPANDING);
   }
   
     static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == SAVING || status == EXPANDING);
   }
   
      
   public void onCreate()
   {
      super.onCreate();
      // onCreate runs before any intent is handled, so the manager is ready for every broadcast.
      broadcastManager = (LocalBroadcastManager.getInstance(this));  
   }
   
      // Make sure we notify any active Loader or Expander that we are going to destroy
   // the service.
   public void onDestroy() {
      // While saving, the loader is left running so the file write is not marked cancelled; a load
      // in progress and the expander are cancelled.
      if (this.status != SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
      /**
    * 
    * Do the actual work of the Playlist Manager, handling intents asynchronously 
    * in a HandlerThread.
    * 
    **/
   protected void onHandleIntent(Intent intent) {
      // IntentService calls this on its worker thread for each queued intent in turn, so the
      // branches never overlap within one service instance.
      if (intent != null) {
         Playlist playlist;
         final String action = intent.getAction();
         if ("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
            if (filename == null || "".equals(filename))
            {
               setStatus(ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // A missing MAX_AGE extra defaults to 24 * 3600000 ms, which is one day.
            playlist = loadPlaylist(filename,
               intent.getLongExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000));
            // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
            // loadPlaylist produced a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || 
                  (expander != null && expander.isCancelled()))
            {
               setStatus(CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if (playlist != null) {
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The loaded playlist becomes the source for later EXPAND and SAVE intents.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else {
               // Reached when loadPlaylist returned null for a stale, missing or unreadable file;
               // cancels have already returned above.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
               broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS", status.name());
               broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else
         if ("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(EXPANDING);
            // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING with
            // neither filename nor id.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) 
            {
               // Captured before expansion so error broadcasts name the source playlist.
               String playlistId = sourcePlaylist.id;
               // Each extra names a string-array resource; a missing extra gives 0.
               int filesId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
               // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
               boolean shouldSave = (!"".equals(filename) && 
                     intent.getBooleanExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
               if (cancelled) {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  playlist = null;
                  return;
               }
               else if (sourcePlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The new expander keeps the source id and title and then copies description,
                     // language, author and version, so only the tracks differ.
                     expander = new Playlist.PlaylistExpander(
                        sourcePlaylist.id, sourcePlaylist.title);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.description = sourcePlaylist.description;
                        expander.language = sourcePlaylist.language;
                        expander.author = sourcePlaylist.author;
                        expander.version = sourcePlaylist.version;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                     else {
                        playlist = null;
                     }
                  }
                  else {
                     playlist = null;
                  }
               }
               else {
                  playlist = null;
               }
               // A cancel from onStartCommand during addTracks or build is reported here even if a
               // playlist was built.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (playlist != null) {
                  setStatus(EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the source, so a later SAVE writes the
                     // expanded version.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Saving runs in the same worker call, so the status moves on from EXPANDED to
                  // SAVED or ERROR_SAVING.
                  if (shouldSave) {
                     savePlaylist(playlist, filename);
                  }
               }
               else {
                  setStatus(ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else
         if ("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
            // missing.
            setStatus(SAVING);
            final String filename = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
         }
         else
         if ("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }
    
  /**
   * The name passed to super names the worker thread.
   */
  public Audio472459_PlaylistManager() {
      super("Audio472459_PlaylistManager");
   }
   
      /**
       * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker
       * is busy with an earlier intent instead of waiting in the queue.
       */
      public int onStartCommand(final Intent commandIntent, int flags, int startId) {
      if (commandIntent != null) {
         final String action = commandIntent.getAction();
         if ("com.renrilin.guitarcoveralbummusic.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks for the loader and
            // expander.
            stopSelf();
         }
      }
      // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
      return super.onStartCommand(commandIntent, flags, startId);
   }

}
