/*
 * An IntentService that writes the map AudioCacheService holds under the requested filename back
 * to that file, then sends a local broadcast ending in SAVED or ERROR, with the filename attached.
 * ERROR covers both a map that is no longer registered and a failed write.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file's name to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.renrilin.guitarcoveralbummusic.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioCacheUpdater's 3, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map falls through to the error broadcast without any
        // write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
