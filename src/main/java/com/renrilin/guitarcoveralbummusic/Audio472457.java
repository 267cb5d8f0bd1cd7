/*
 * Album screen over Audio472457_PlaylistManager whose tap flow runs through its own classes.
 * Audio472457ResultListener forwards a playlist result to handlePlaylistResult, or stores the
 * filename in lastLookupError for two error codes. lookUpTrackInfo then ends in
 * Audio472457TrackInfoListener, Audio472457TrackInfoRetry or Audio472457TrackInfoError, each
 * closing dialog 3; the first two reset and fill the six fields, join them with updateTrackInfo,
 * set trackInfoReady and show dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
	boolean trackInfoReady;
	/**
	 * Filename of a failed playlist lookup, set by Audio472457ResultListener.
	 */
	String lastLookupError;
	
	static void handlePlaylistResult(final Audio472457 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new Audio472457TrackInfoListener(activity, item), new Audio472457TrackInfoRetry(activity, item), new Audio472457TrackInfoError(activity));
	}
	
	static void resetTrackInfo(final Audio472457 activity) {
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoComment = activity.trackInfoDescription = "";
		activity.trackInfoReady = false;
	}
	
	static void updateTrackInfo(final Audio472457 activity) {
		activity.trackInfoText = joinFields(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoComment, activity.trackInfoDescription);
	}
	
	/**
	 * The listener and the retry call this before showDialog(2), so the dialog is rebuilt with the
	 * new text.
	 */
	static void prepareTrackInfoDialog(final Audio472457 activity) {
		activity.removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new Audio472457ResultListener(this, item);
	}
}
