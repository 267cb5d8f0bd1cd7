/*
 * An IntentService that handles only SET_DOWNLOADED requests: it marks one URI key as downloaded
 * at the given path in the named cache file, using the registered map when there is one and
 * reading the file otherwise, and writes the file at once. A local broadcast then reports SAVED,
 * carrying key, path, autoplay flag and autoplay PendingIntent, or ERROR with only the key, so a
 * receiver can start playback or report the failure.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.renrilin.guitarcoveralbummusic.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renrilin.guitarcoveralbummusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renrilin.guitarcoveralbummusic.extra.KEY";
    private static final String EXTRA_PATH = "com.renrilin.guitarcoveralbummusic.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.renrilin.guitarcoveralbummusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.renrilin.guitarcoveralbummusic.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must run in the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);

        // The action is set only once the outcome is known; the key goes in first so that both
        // SAVED and ERROR carry it.
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        try {
            // A map still registered under that name is the one a later save writes.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A missing file throws FileNotFoundException, an IOException, so the request ends
                // in ERROR rather than creating a new file.
                cacheMap = AudioCacheMap.read(this, filename);
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            // This writes the whole map, including entries other code has set, not only this key.
            cacheMap.write(this, filename);

            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // getParcelableExtra returns null when the request carried no autoplay intent, and
            // that null is passed on as it is.
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
