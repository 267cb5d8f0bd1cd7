/*
 * Checks what an album screen shows when a track's info cannot be had. Each test saves album
 * 471013 with one track path, opens its screen, clicks the first row and drives the service runner
 * until a dialog text or a toast appears. Then it checks which one was shown.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What a screen shows when a track's info can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoErrorsTest extends AlbumScreens {
    @Test
    public void aPlaylistThatCannotBeDownloadedShowsTitleAndLocation() throws Exception {
        saveAlbumWithTrack("471013", "/missing.m3u");
        final Audio471013 activity = (Audio471013) open("471013");
        activity.getListView().performItemClick(null, 0, 0);
        // The row click starts services, so the runner keeps delivering them until the dialog text
        // exists.
        runner.runUntil(() -> trackInfoDialogText() != null);

        final String location = server.url("/missing.m3u");
        // The failure is recorded as the full server URL, not the bare path.
        assertEquals(location, activity.failedPlaylistFilename);
        // The dialog shows the track title and that URL on separate lines.
        assertEquals("Song\n" + location, trackInfoDialogText());
    }

    @Test
    public void aRetrieverThatFailsShowsTheToast() throws Exception {
        saveAlbumWithTrack("471013", "/track.m3u");
        // Robolectric's retriever shadow throws for this song URL, so getting the info fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/song.mp3")), new IllegalArgumentException("not audio"));
        open("471013").getListView().performItemClick(null, 0, 0);
        runner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no track-info dialog is shown.
        assertTrue(trackInfoDialogText() == null);
    }
}
