/*
 * Drives one manager, Audio471013_PlaylistManager, directly rather than through ServiceRunner.
 * Setup clears its static current playlist, builds a single service instance and registers a
 * receiver that records each broadcast as "NAME STATUS". handle calls onHandleIntent on the test
 * thread and then idles the main looper, so the broadcasts are in the list when it returns.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the playlist managers' jobs rest on, through one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String PREFIX = "com.renrilin.guitarcoveralbummusic.Audio471013.PlaylistManager.";
    private static final String EXTRA = PlaylistManagersTest.EXTRA;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio471013_PlaylistManager manager;

    @Before
    public void startManager() {
        // The current playlist is static, so without this reset a playlist from an earlier test
        // would carry over.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        // create() runs only onCreate; no intent is delivered until handle or onStartCommand is
        // called.
        manager = Robolectric.buildService(Audio471013_PlaylistManager.class).create().get();
        final IntentFilter filter = new IntentFilter();
        // PLAYLIST_EXPANDED is not listened for here.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private List<String> handle(String action, String filename) {
        return handle(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename));
    }

    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Broadcasts posted to the main looper are delivered only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the live list, which the next call clears, so callers compare it at once.
        return broadcasts;
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessTheMaxAgeIsZero() throws Exception {
        final Playlist.PlaylistExpander album = new Playlist.PlaylistExpander("album", "Album");
        // One track with file "f", title "t", description "d" and type "audio".
        Audio471013_PlaylistManager.setCurrentPlaylist(album.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"audio"}).build());
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), handle("SAVE", "album"));

        final Intent load = Audio471013_PlaylistManager.createLoadIntent(context, "album");
        // The file was written moments earlier, well within the 60 000 ms limit.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), handle(new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L)));
        // After this sleep the file is at least 20 ms old.
        Thread.sleep(20);
        // At 20 ms or more the file is older than the 10 ms limit, so it is reported STALE and not
        // loaded.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // With no max-age extra at all, the same old file loads.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), handle(load));
    }

    @Test
    public void expandingOrSavingWithoutACurrentPlaylistFails() {
        // With no current playlist, each job fails with an ERROR broadcast naming the job.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle("EXPAND", "album"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle("SAVE", "album"));
    }

    @Test
    public void cancelEndsARunningLoad() {
        // CANCEL goes through onStartCommand with startId 1, not onHandleIntent, and the load
        // handled after it reports CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle("LOAD", "album"));
    }
}
