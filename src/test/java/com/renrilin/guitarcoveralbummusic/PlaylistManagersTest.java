/*
 * Runs one playlist-manager scenario once for each album id, finding the manager class by
 * reflection from that id. Each test registers a local broadcast receiver on the manager's
 * broadcast actions and starts the manager through the context so that ServiceRunner delivers the
 * intent. It then reduces each broadcast to a "NAME STATUS" string. The current playlist is read
 * and written through whichever static get/set accessor the manager declares. In
 * loadsExpandsAndSavesTheAlbum the order matters: the first load finds no file, expanding also
 * saves one, and the last load reads that file back.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager's job, with the manager started as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "FILENAME"; PlaylistRulesTest
     * reuses it.
     */
    static final String EXTRA = "com.renrilin.guitarcoveralbummusic.PlaylistManager.extra.";

    /**
     * The "{0}" name labels each run with its album id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        final List<Object[]> managers = new ArrayList<>();
        // Each id becomes one parameter row, so every test runs six times.
        for (String album : new String[] {"471013", "472452", "472455", "472457", "472459", "472461"}) {
            managers.add(new Object[] {album});
        }
        return managers;
    }

    private final String album;
    /**
     * JUnit builds a new instance per test, so the runner, its service instances and the broadcast
     * list start fresh for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> manager;

    public PlaylistManagersTest(String album) {
        this.album = album;
    }

    @Before
    public void listen() throws Exception {
        // For album "471013" this loads Audio471013_PlaylistManager; an unknown id fails setup
        // with ClassNotFoundException.
        manager = Class.forName("com.renrilin.guitarcoveralbummusic.Audio" + album + "_PlaylistManager");
        final IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded, so the asserted lists never contain any other
        // broadcast.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent carrying a category matches only if the filter lists it, so broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Actions and broadcasts use a dotted "Audio<id>.PlaylistManager." prefix, unlike the
     * underscored class name.
     */
    private String prefix() {
        return "com.renrilin.guitarcoveralbummusic.Audio" + album + ".PlaylistManager.";
    }

    /** Starts the manager with an action and runs it; returns the broadcasts it sent. */
    private List<String> start(String action, Intent extras) throws Exception {
        // Clearing first means only this start's broadcasts are returned.
        broadcasts.clear();
        // Under Robolectric startService only queues the intent, and runStarted is what delivers
        // it.
        context.startService(new Intent(prefix() + "action." + action).setClass(context, manager).putExtras(extras));
        runner.runStarted();
        final List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Cutting off the prefix and "broadcast." turns a saved broadcast with no status extra
            // into "PLAYLIST_SAVED null".
            sent.add(intent.getAction().substring(prefix().length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        return sent;
    }

    /**
     * matches() needs the whole name, so "set" finds names like setCurrentPlaylist; if several
     * match, the first one the reflection array yields wins.
     */
    private Method playlistAccessor(String verb) {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().matches(verb + "\\w*Playlist")) {
                return method;
            }
        }
        throw new AssertionError(verb + " accessor");
    }

    @Test
    public void loadsExpandsAndSavesTheAlbum() throws Exception {
        final Intent file = new Intent().putExtra(EXTRA + "FILENAME", "album");
        // Nothing has been saved under "album" yet, so the load reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start("LOAD", file));

        // The null target works because the accessor is static; the expander starts with no
        // tracks.
        playlistAccessor("set").invoke(null, new Playlist.PlaylistExpander("album", "Album").build());
        // The tracks come from four resource arrays, and SAVE_AFTER_EXPANDING makes the same start
        // save too, so both broadcasts arrive in order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), start("EXPAND", new Intent(file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // Identity check: the expanded playlist is the very object AudioService plays.
        assertSame(playlistAccessor("get").invoke(null), AudioService.playlist);

        // The cast makes null a single argument rather than a null varargs array.
        playlistAccessor("set").invoke(null, (Playlist) null);
        // With the current playlist cleared, a loaded result can only come from the saved file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), start("LOAD", file));
        final Playlist loaded = (Playlist) playlistAccessor("get").invoke(null);
        assertEquals("Album", loaded.title);
        assertArrayEquals(context.getResources().getStringArray(R.array.track_titles), loaded.titles);
        assertArrayEquals(context.getResources().getStringArray(R.array.track_files), loaded.files);
    }

    @Test
    public void aDamagedFileIsNotLoaded() throws Exception {
        try (OutputStream out = context.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            // The JSON array is never closed, so the file cannot be parsed.
            out.write("{\"timestamp\": 1, \"files\": [".getBytes(StandardCharsets.UTF_8));
        }
        playlistAccessor("set").invoke(null, (Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "damaged")));
        // A failed load leaves the current playlist null.
        assertNull(playlistAccessor("get").invoke(null));
    }
}
