/*
 * Album screen over Audio472459_PlaylistManager, following AlbumActivity's load and tap flow. Its
 * static helpers take the activity: onTrackPlaylistResult starts lookUpTrackInfo, resetTrackInfo
 * empties the six track fields, refreshTrackFields joins them into dialog 2's text and
 * updateDisplay discards the cached dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {
	/**
	 * Joined in this order, one line each, skipping empty ones: with only title T and url U set
	 * the text is T and U on two lines.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackNote, trackUrl;
	boolean trackInfoLoaded;
	String errorMessage;
	
	static void onTrackPlaylistResult(final Audio472459 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new Audio472459TrackInfoListener(activity, item), new Audio472459ShowTrackInfoRunnable(activity, item), new Audio472459TrackInfoErrorRunnable(activity));
	}
	
	static void resetTrackInfo(final Audio472459 activity) {
		activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackNote = activity.trackUrl = "";
		activity.trackInfoLoaded = false;
	}
	
	static void refreshTrackFields(final Audio472459 activity) {
		activity.trackInfoText = joinFields(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackNote, activity.trackUrl);
	}
	
	/**
	 * Only removes dialog 2 and shows nothing itself; the next showDialog(2) then builds a fresh
	 * one from trackInfoText.
	 */
	static void updateDisplay(final Audio472459 activity) {
		activity.removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new Audio472459PlaylistListener(this, item);
	}
}
