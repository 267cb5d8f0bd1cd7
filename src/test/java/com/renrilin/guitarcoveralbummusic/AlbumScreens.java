/*
 * Base of Robolectric tests that launch an album screen the way the launcher would, read what its
 * list shows and clean up afterwards. open finds the activity class from the album name, checks
 * that the package offers it as a launcher entry, sets it up and waits through the ServiceRunner
 * until its list is filled; every controller it makes is torn down in close. saveAlbumWithTrack
 * writes a one-track playlist backed by a TestServer before a screen is opened.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts album screens as the launcher does and plays Android's part for their managers.
 */
abstract class AlbumScreens {
    static final String PACKAGE = "com.renrilin.guitarcoveralbummusic";

    final Context context = RuntimeEnvironment.getApplication();
    final ServiceRunner runner = new ServiceRunner();
    TestServer server;

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void close() {
        // Their receivers would outlive the test in the shared LocalBroadcastManager.
        for (ActivityController<? extends Activity> controller : opened) {
            // setup left each activity resumed, so it is paused and stopped before destroy, the
            // order Android uses.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    AlbumActivity open(String album) throws Exception {
        // E.g. album "X" loads PACKAGE + ".AudioX"; asSubclass fails if that class isn't an
        // Activity.
        final Class<? extends Activity> screen = Class.forName(PACKAGE + ".Audio" + album).asSubclass(Activity.class);
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        final List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        // The screen must be one of the package's launcher activities, not just a class that
        // exists.
        assertTrue(entries.contains(screen.getName()));

        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher.setClass(context, screen)).setup();
        opened.add(controller);
        final AlbumActivity activity = (AlbumActivity) controller.get();
        // Returns only once the adapter lists at least one title.
        runner.runUntil(() -> !titles(activity).isEmpty());
        return activity;
    }

    static List<String> titles(AlbumActivity activity) {
        final List<String> titles = new ArrayList<>();
        final ListAdapter adapter = activity.getListAdapter();
        // An activity with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    /** Dialog 2's text once it shows. */
    static String trackInfoDialogText() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while there is no dialog, or the latest one is a ProgressDialog (itself an
        // AlertDialog) or hidden, so polling waits for the info dialog.
        return (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Saves the album of the screen with one track whose playlist is at the given path of the server. */
    void saveAlbumWithTrack(String album, String playlistPath) throws Exception {
        // The M3U's one entry, song.mp3, resolves against the playlist's URL, so with "/track.m3u"
        // it becomes server.url("/song.mp3").
        server = new TestServer().page("/track.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Song\nsong.mp3\n");
        // One item in each array keeps the lengths equal, so build returns a playlist rather than
        // null.
        final Playlist playlist = new Playlist.PlaylistExpander("Audio" + album, "Album")
                .addTracks(new String[] {server.url(playlistPath)}, new String[] {"Song"}, new String[] {"Desc"}, new String[] {"audio"})
                .build();
        new Playlist.PlaylistLoader(playlist).write(context, "Audio" + album + ".playlist");
    }
}
