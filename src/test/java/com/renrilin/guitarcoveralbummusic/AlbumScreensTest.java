/*
 * Checks, for each album name from PlaylistManagersTest.managers, that its screen lists the titles
 * of R.array.track_titles on a first and a second open, after which the manager's preferences hold
 * STATUS FRESH, and that tapping a track of a saved one-track album shows a dialog with its title
 * and its artist and album tags.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

/**
 * The six album screens' jobs. The README's start command runs opensTheAlbum, which prints what
 * each screen lists.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest extends AlbumScreens {
    /**
     * {0} names each run after its album.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return PlaylistManagersTest.managers();
    }

    private final String album;

    public AlbumScreensTest(String album) {
        this.album = album;
    }

    @Test
    public void opensTheAlbum() throws Exception {
        final List<String> tracks = Arrays.asList(context.getResources().getStringArray(R.array.track_titles));
        final AlbumActivity first = open(album);
        assertEquals(tracks, titles(first));
        System.out.println(first.getTitle() + ": " + titles(first));

        final AlbumActivity later = open(album);
        assertEquals(tracks, titles(later));
        assertEquals("FRESH", context.getSharedPreferences(PACKAGE + ".Audio" + album + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        saveAlbumWithTrack(album, "/track.m3u");
        final String song = server.url("/song.mp3");
        // Tags are keyed by the song's URL, the one the track's playlist resolves to.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        final AlbumActivity activity = open(album);
        // Clicks the first row; no view is needed for the listener to get position 0.
        activity.getListView().performItemClick(null, 0, 0);
        runner.runUntil(() -> trackInfoDialogText() != null);
        final String text = trackInfoDialogText();
        assertTrue(text, text.contains("Song") && text.contains("The Artist") && text.contains("The Album"));
    }
}
