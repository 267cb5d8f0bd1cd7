/*
 * Keeps the record of downloaded audio for the currently selected cache file, an AudioCacheMap
 * keyed by source URI, and drives helper services through intents and local broadcasts. download
 * hands work to FileDownloader, and its broadcasts come back to FileDownloaderReceiver, which
 * updates item status, fires autoplay intents and lowers the count of active downloads that keeps
 * the service in the foreground. Saving and loading go to AudioCacheSaver and AudioCacheLoader;
 * savingFilename and loadingFilename stop a second request for the same file, and the matching
 * receivers clear them when results arrive. Downloads reported for a cache file that is not
 * current go to AudioCacheUpdater. The static sCacheMaps registry is where maps are registered by
 * file name before a save and looked up by name after a load.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods directly through the ServiceBinder returned by
 * onBind, while other components send ACTION_* intents that onStartCommand turns into the same
 * calls.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * These four are package-visible so other classes can build start and save intents;
     * EXTRA_MERGE_AND_DELETE also comes back on loader broadcasts and marks a merge load apart
     * from a normal one.
     */
    static final String ACTION_START = "com.renrilin.guitarcoveralbummusic.AudioCache.action.START";
    static final String EXTRA_FILENAME = "com.renrilin.guitarcoveralbummusic.extra.FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED = "com.renrilin.guitarcoveralbummusic.extra.ONLY_IF_CHANGED";
    static final String EXTRA_MERGE_AND_DELETE = "com.renrilin.guitarcoveralbummusic.extra.MERGE_AND_DELETE";
    /**
     * Actions handled by onStartCommand; there, ACTION_START and ACTION_SET_ITEM fall through
     * without doing anything.
     */
    private static final String ACTION_SAVE_CACHE = "com.renrilin.guitarcoveralbummusic.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.renrilin.guitarcoveralbummusic.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.renrilin.guitarcoveralbummusic.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.renrilin.guitarcoveralbummusic.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.renrilin.guitarcoveralbummusic.AudioCache.action.DELETE";
    /**
     * Sent by this service on the local broadcast manager, so only receivers inside this app's
     * process see them.
     */
    private static final String BROADCAST_SAVED = "com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DOWNLOADING = "com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = "com.renrilin.guitarcoveralbummusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renrilin.guitarcoveralbummusic.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.renrilin.guitarcoveralbummusic.extra.STATUS";
    private static final String EXTRA_AUTOPLAY = "com.renrilin.guitarcoveralbummusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renrilin.guitarcoveralbummusic.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILE = "com.renrilin.guitarcoveralbummusic.extra.FILE";
    private static final String EXTRA_OVERWRITE = "com.renrilin.guitarcoveralbummusic.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.renrilin.guitarcoveralbummusic.extra.TIMESTAMP";

    /**
     * Static, so registered maps outlive any one service instance; it is created lazily on the
     * first registration with a non-empty name, and a ConcurrentHashMap is used so several
     * components can read and write it.
     */
    private static Map<String, AudioCacheMap> sCacheMaps; // filename->AudioCacheMap that the file was loaded into
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a saver is started and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentFilename picks
     * one.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end: each saver outcome starts a loader for it and
     * clears it, and startLoader also clears it when that file is the one being loaded.
     */
    private String pendingFilename = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Non-empty while a save of that file runs; startSaver refuses to start a second save of the
     * same name until a saver broadcast clears it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Non-empty while a load of that file runs; startLoader skips a repeat request for the same
     * name, and the loader receiver clears it on LOADED, CANCELLED or a non-merge error.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised once per counted download request and lowered by finishDownload; the service stays in
     * the foreground while it is above zero.
     */
    private int activeDownloadCount;
    /**
     * Source URIs handed to the downloader and not yet finished, used to decide which results
     * lower activeDownloadCount; set to null rather than kept empty.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, receives every status change after it has been recorded and broadcast by
     * cacheStatusListener.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Built once and reused, so progress updates rewrite the same foreground notification instead
     * of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    // Broadcasts the result of deleting a cache item
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(final String filename, final String path, boolean success) {
            // A failed delete reaches listeners as an ERROR broadcast carrying a message with the
            // path, not as DELETED.
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFilename. It is replaced when the current file changes or a merge load
     * completes, and set to null in onDestroy, which is why most methods check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    // Records and broadcasts status changes of cache items
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Moving this forward makes isChangedSinceSave true, so the next saveCacheIfChanged
            // writes the map again.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Maps a cache file name to the map loaded from or saved to it; passing a null map removes the
     * entry, and a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<>();
        }
        if (sCacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            sCacheMaps.put(filename, cacheMap);
        } else {
            sCacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (sCacheMaps == null)) {
            return null;
        }

        return sCacheMaps.get(filename);
    }

    /**
     * Keeps the text after the last '/', and looks for a backslash only when there is no slash.
     * For example "/sdcard/cache/track.mp3" gives "track.mp3", "C:\a\b.mp3" gives "b.mp3", a name
     * with no separator is returned unchanged and null gives "".
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Stores a "notfound_" flag for the file in this service's private preferences; mergeCache
     * reads the same key and skips files flagged here. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * DOWNLOADED carries the source URI and the local path the file was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save for the given cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge load has changed the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED; callers pass the item key and the
     * path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when a load, save or download
     * fails without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the name it concerns, so receivers can show the text.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same name made
     * while this load runs is skipped by the check above.
     */
    final void startLoader(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Handles a LOADED broadcast for a merge load. The map the loader left under filename is given
     * this service's listeners, merges in the current map, takes its place and is registered under
     * currentFilename. The source file is then deleted in the background, flagged as not found and
     * unregistered. Returns false, changing nothing, for the current file or when no map was
     * registered under that name.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            return false;
        }

        if (cacheMap != null) {
            cacheMap.deleteListener = cacheMapListener;
            cacheMap.statusListener = cacheStatusListener;
            if ((cacheMap != this.cacheMap) && (this.cacheMap != null)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            registerCacheMap(currentFilename, this.cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where
        // cache files are kept; the delete result is not used.
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            new DeleteFileTask(new DeleteFileTask.Listener() {
                @Override
                public void onFinished(boolean result) {
                }
            }).execute(path);
        }

        // Flagging the merged file makes later mergeCache calls for it return early instead of
        // asking the loader for a file that is gone.
        markNotFound(this, filename);
        registerCacheMap(filename, null);

        return true;
    }

    /**
     * When the file already has a map, that map gets this service's delete and status listeners so
     * its changes reach this service and its broadcasts. With mergePrevious set it absorbs the map
     * being replaced, unless both are the same object.
     */
    private void switchCacheMap(String filename, boolean mergePrevious) {
        final AudioCacheMap cacheMap = getCacheMap(filename);
        // No map is registered under this name yet. A placeholder, holding the previous map's items
        // when mergePrevious is set, is registered at once, and the loader's LOADED broadcast
        // switches again with mergePrevious set.
        if (cacheMap == null) {
            final AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(cacheMapListener);
            this.cacheMap.statusListener = cacheStatusListener;
            if (mergePrevious && (previous != null)) {
                this.cacheMap.merge(previous);
            }
            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = cacheMapListener;
            cacheMap.statusListener = cacheStatusListener;
            if (mergePrevious && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        // Set in both branches, so the current name changes at once even while the loader is still
        // reading the file.
        currentFilename = filename;
    }

    /**
     * Both times are milliseconds from System.currentTimeMillis. lastChangeTime moves on every
     * status change and load; lastSaveTime moves only when the saver reports SAVED, to the time
     * that save started.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Called when the last active download ends and in onDestroy, so downloads that changed item
     * state end up written to the current cache file.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Saves whatever map is current at the time of the call under the given name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A null or empty name or a missing map means nothing is saved. The map is registered under
     * the name just before the saver starts, and saveStartTime is recorded so a later SAVED can
     * mark exactly this point as saved. The saver runs as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMap == null)) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, cacheMap);

        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILENAME", filename);

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map yet, the file is switched to without merging. With no current name, items
     * gathered so far are merged into the new file's map. Otherwise the old file is registered and
     * saved first, then switched away from. For example, current "a" and new "b": map registered
     * as "a", saver started for "a", then "b" looked up, or a fresh map created and a loader
     * started for it.
     */
    public void setCurrentFilename(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            switchCacheMap(filename, false);
        } else if (filename.equals(currentFilename)) {
            return;
        } else {
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                switchCacheMap(filename, true);
            } else {
                // Registering before the switch keeps the old map findable under the old name, so
                // the saver writes that map even after cacheMap points elsewhere.
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
                switchCacheMap(filename, false);
            }
        }
    }

    /**
     * These three setters forward to the current map and do nothing while there is none.
     */
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * False for a null id or when nothing is pending, so callers need no null checks of their own.
     */
    final boolean isPendingDownload(String id) {
        return (pendingDownloads != null) && (id != null) && pendingDownloads.contains(id);
    }

    /**
     * The set is dropped once empty, so a null set means no download is pending.
     */
    private void removePendingDownload(String id) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(id);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /**
     * The count is clamped at zero so an extra call cannot push it negative. When it reaches zero
     * the map is saved if it changed, and the service leaves the foreground with its notification
     * removed.
     */
    private void finishDownload() {
        --activeDownloadCount;

        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Used for downloads that finished for a cache file that is not current, so AudioCacheUpdater
     * can record the path in that file's record. Nothing is sent if the file name, key or path is
     * null or empty.
     */
    private void sendSetDownloaded(String filename, String id, String path, Intent intent) {
        if ((filename == null) || filename.isEmpty()) {
            return;
        }
        if ((id == null) || id.isEmpty()) {
            return;
        }
        if ((path == null) || path.isEmpty()) {
            return;
        }

        Intent serviceIntent = new Intent("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        // Save any "extras" from the original Intent
        if (intent != null) {
            // Copying the downloader's extras first lets values such as the autoplay flag and
            // intent travel with the update request.
            serviceIntent.putExtras(intent.getExtras());
        }

        // Make sure the other extras added here override any from the original
        serviceIntent.putExtra("com.renrilin.guitarcoveralbummusic.extra.AUDIO_CACHE_FILENAME", filename);
        serviceIntent.putExtra("com.renrilin.guitarcoveralbummusic.extra.KEY", id);
        serviceIntent.putExtra("com.renrilin.guitarcoveralbummusic.extra.PATH", path);

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later;
     * setOnlyAlertOnce keeps repeated progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Plain request: no overwrite and no autoplay.
     */
    public boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
     * storage is unavailable.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns before the count is raised, so one download is never
        // counted twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        // The count and foreground notification are raised before the checks below, and a check
        // that ends the request lowers them again. finishDownload takes the service out of the
        // foreground once the count falls to zero.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            finishDownload();
            return false;
        }
        // An item flagged downloaded whose file still exists is reported as ALREADY_IN_CACHE and
        // set READY; if the file is missing, the code falls through and downloads it again.
        if (!overwrite) {
            if (cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);

                    finishDownload();
                    return true;
                }
            }
        }

        if (!StorageUtils.isStorageAvailable()) {
            finishDownload();
            return false;
        }

        // QUEUED is set before the downloader starts, which is one of the two states
        // cancelDownload accepts.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        // The path is created and stored in the map first, and the intent reads it back from the
        // map, so the map and the downloader agree on where the file goes.
        String path = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader echoes this name on its broadcasts, and FileDownloaderReceiver compares
        // it with currentFilename to decide whether the result belongs to the current map.
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        // A text/html response is listed as unacceptable, so an HTML page returned for an audio
        // URL is not taken as the file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.renrilin.guitarcoveralbummusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Marked pending only after the downloader has been started; the DOWNLOADING broadcast
        // adds the same URI again, which the set absorbs.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. This sends a cancel request and changes no
     * state; the downloader's CANCELLED broadcast later sets the status and lowers the download
     * count.
     */
    public void cancelDownload(String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        } else {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING)) {
                return;
            }
        }

        Intent intent = new Intent("com.renrilin.guitarcoveralbummusic.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * The argument is an item key, as onStartCommand passes the source URI here. Returns false
     * with no map, no storage or an item not marked downloaded, and true once a delete has been
     * started or flags cleared.
     */
    public boolean deleteCacheItem(final String filename) {
        if ((cacheMap == null) || (filename == null) || (filename.length() <= 0)) {
            return false;
        }

        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }

        if (!cacheMap.isDownloaded(filename)) {
            return false;
        }


        final String path = cacheMap.getPath(filename);
        if ((path != null) && (path.length() > 0)) {
            final File file = new File(path);
            if (file.exists()) {
                // Deletion runs in the background. Flags change in the map that held the item, and
                // DELETED is broadcast, only when it succeeds.
                final AudioCacheMap itemMap = cacheMap;
                new DeleteFileTask(new DeleteFileTask.Listener() {
                    @Override
                    public void onFinished(boolean result) {
                        if (result) {
                            itemMap.setDownloaded(filename, false);
                            itemMap.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the flags are cleared at once and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(filename, false);
                cacheMap.setStatus(filename, CacheItem.Status.READY);
            }
        }

        return true;
    }

    // Asks the loader to merge the given cache file into the current cache and delete it.
    public void mergeCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // A file flagged by markNotFound, after a merge or a missing file, is never handed to the
        // loader again.
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound) {
            return;
        }
        // The current file is never merged into itself; the loader answers with a LOADED broadcast
        // carrying MERGE_AND_DELETE, which mergeAndDelete handles.
        if (!filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.FILENAME", filename);
            intent.putExtra("com.renrilin.guitarcoveralbummusic.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned rather than null.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean isItemTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service, through which clients reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the channel has to exist before startForeground posts a
        // notification on it; low importance with no lights, vibration or badge keeps download
        // progress quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map; this replaces it only if it is missing or
        // is the shared EMPTY map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Register receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so no save counts as running in a new
                // instance; loadingFilename below is reset the same way.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Calls getAction on the intent without a null check. START_NOT_STICKY means Android does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            ;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // With no name given, the current file is used; if both are empty, startSaver rejects
            // the empty name and nothing is saved.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED set, a save is skipped unless a change is newer than the
            // last completed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            ;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCacheItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so late broadcasts cannot change state.
     * The map's listeners are then detached, because a map still held in the static registry would
     * otherwise call into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns loader outcomes into map switches and LOADED, CANCELLED or ERROR broadcasts. Merge
     * loads are handled apart: a missing file is flagged and other merge errors are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge load updates state and broadcasts LOADED only if mergeAndDelete
                    // accepted it.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still the current one, by
                        // switching to the loaded map with the placeholder's items merged in.
                        if (filename.equals(currentFilename)) {
                            switchCacheMap(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist is flagged, so mergeCache will not ask for it
                // again.
                final boolean mergAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                        false);
                if (mergAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.renrilin.guitarcoveralbummusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                        false);

                if (!mergAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome that matches the running save clears savingFilename and then starts the
     * load that was waiting for the save, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The time the save started, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader results to the current map. A result counts when it was requested for the
     * current file or its URI is already in the current map; isCurrent also decides whether the
     * result lowers the active-download count and whether AudioCacheUpdater is told.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra(
                    "com.renrilin.guitarcoveralbummusic.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = ((filename != null) && filename.equals(currentFilename));

            if ("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI here covers downloads that are pending but were not
                        // started through download.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent comes back on the broadcast; if its sender
                        // has cancelled it, the exception is caught and the download is still
                        // recorded.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from the pending set, so only a counted
                        // download lowers activeDownloadCount.
                        final boolean pending = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            finishDownload();
                        }
                    }
                    // Results for another cache file are forwarded to AudioCacheUpdater even when
                    // the URI was also in the current map.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }

                return;
            }

            if ("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Byte counts are given to the notification as max and current values;
                        // with both zero, setProgress shows no bar.
                        final long progress = intent.getLongExtra(
                                "com.renrilin.guitarcoveralbummusic.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra(
                                "com.renrilin.guitarcoveralbummusic.extra.TOTAL_BYTES", 0);
                        final String name;
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            name = extractFileName(toPath);
                        } else {
                            name = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reposting under the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only downloads counted here lower the count, so a cancel for an
                        // uncounted URI leaves the foreground state alone.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }

                return;
            }

            if ("com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra(
                                "com.renrilin.guitarcoveralbummusic.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the ERROR broadcast; without one,
                        // the generic error is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.renrilin.guitarcoveralbummusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.renrilin.guitarcoveralbummusic.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's reports about downloads recorded for a cache file that is not
     * current. SAVED fires autoplay and broadcasts DOWNLOADED, and every outcome lowers the
     * download count if the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String id = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.extra.KEY");
                if ((id == null) || (id.length() <= 0)) {
                    return;
                }

                final String path = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.extra.PATH");

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; only a pending key also finishes a counted
                // download.
                if (isPendingDownload(id)) {
                    removePendingDownload(id);

                    broadcastDownloaded(id, path);

                    finishDownload();
                } else {
                    broadcastDownloaded(id, path);
                }

                return;
            }

            if ("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String id = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.extra.KEY");
                if ((id == null) || (id.length() <= 0)) {
                    return;
                }
                if (isPendingDownload(id)) {
                    removePendingDownload(id);

                    finishDownload();
                }
                return;
            }

            if ("com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String id = intent.getStringExtra("com.renrilin.guitarcoveralbummusic.extra.KEY");
                if ((id == null) || (id.length() <= 0)) {
                    return;
                }
                if (isPendingDownload(id)) {
                    removePendingDownload(id);

                    finishDownload();
                }
                return;
            }
        }
    }
}
