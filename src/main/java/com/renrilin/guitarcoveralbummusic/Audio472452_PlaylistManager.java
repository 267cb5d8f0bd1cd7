/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions share the getActionPrefix
 * prefix. Every step records a PlaylistStatus in a volatile field and also in private shared
 * preferences, so static helpers such as isLoadingOrExpanding can read progress from any component
 * holding a context. The latest loaded or expanded playlist lives in a static field that EXPAND
 * and SAVE act on, so a LOAD or setLoadedPlaylist call has to come first. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running loader or expander before
 * the queue reaches them.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches;
     * volatile because it is written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The loader currently reading or writing, replaced on each load and save; onStartCommand and
     * onDestroy reach it from the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by other classes through setLoadedPlaylist and
     * getLoadedPlaylist; replaced on each successful load or expansion.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast take their reason from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD request whose zero max age turns off the staleness check in loadPlaylist,
     * whereas a LOAD intent without that extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. Except on cancel, this.status then
     * holds the reason.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before the read, so time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.read(this, fileName);
                // A failed read ends in ERROR_LOADING. A cancelled one returns with the status still
                // LOADING, and the caller's cancel check then decides what gets reported.
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    return null;
                }
                // For example, now at 10,000 and a saved timestamp of 4,000 give an age of 6,000,
                // which a max age of 5,000 rejects as STALE while the zero from createLoadIntent
                // accepts it.
                long age = now - this.loader.timestamp;
                // a positive max age rejects playlists saved too long ago or with a future timestamp
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent checks for
                // cancellation and publishes it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is kept distinct from ERROR_LOADING and reported as NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, giving UNKNOWN when nothing has been stored yet;
     * setStatus stores the enum's name, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the playlist through a new loader and announces PLAYLIST_SAVED with the file name; a
     * null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set before the write so onDestroy sees SAVING and leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getActionPrefix() {
        return "com.renrilin.guitarcoveralbummusic.Audio472452.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last setStatus call of
     * any instance rather than one object's field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first, then commits the name under STATUS; commit writes synchronously, so
     * a getStatus call made after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.renrilin.guitarcoveralbummusic.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries whatever this.status holds, so callers set the reason with
     * setStatus before calling this; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onHandleIntent only runs
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expansion still running or pending when the service is destroyed is marked
        // cancelled, but a loader is left alone while the status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the LOAD,
     * EXPAND or SAVE action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Published first so isLoadingOrExpanding reports true while the read runs.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation outranks the result: even a playlist that loaded is reported as
                // CANCELLED_LOADING if the cancel flag, the loader or the expander was marked
                // cancelled meanwhile.
                if ((this.cancelled) || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");

                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // gets this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", fileName);

                        loadedIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the static loadedPlaylist; with none, it ends in ERROR_EXPANDING
                // with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = loadedPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // The four resource ids name string arrays of files, titles, descriptions and
                    // track types; each defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
                    int trackTypesResId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    // Saving is requested only when the flag is set and the file name is not
                    // empty; a null name still passes here and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, genre, author and artwork before the tracks
                            // are added.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = current.description;
                                this.expander.genre = current.genre;
                                this.expander.author = current.author;
                                this.expander.artwork = current.artwork;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion discards the result
                    // instead of publishing it.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before loadedPlaylist is replaced and the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after expansion moves the status on from EXPANDED to SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (!saveAfterExpanding) return;
                        savePlaylist(expanded, fileName);
                        return;
                    }
                    // Reached when Resources was unavailable or build gave null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever loadedPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead
        // of waiting behind queued work: it sets the flag, marks the loader and expander cancelled
        // and stops the service, while the intent itself is still passed on to the queue.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
