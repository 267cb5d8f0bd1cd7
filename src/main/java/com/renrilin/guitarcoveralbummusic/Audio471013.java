/*
 * Album screen whose abstract hooks all delegate to static methods of Audio471013_PlaylistManager,
 * so AlbumActivity's load, expand and list steps act on that manager's playlist. Its six info
 * fields, joined by updateTrackInfo, become the text of dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	boolean trackInfoReady;
	String failedPlaylistFilename;
	
	/**
	 * Runs lookUpTrackInfo with three handlers: this album's listener gets the read tags, the
	 * fallback runs at once for a result with no entry, and the toast runnable runs when the tags
	 * can't be read.
	 */
	static void handlePlaylistResult(final Audio471013 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new Audio471013TrackInfoListener(activity, item), new Audio471013FallbackRunnable(activity, item), new Audio471013ToastRunnable(activity));
	}
	
	void resetTrackInfo() {
		infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoLocation = "";
		trackInfoReady = false;
	}
	
	void updateTrackInfo() {
		trackInfoText = joinFields(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
	}
	
	/**
	 * Removing dialog 2 makes the next showDialog(2) build it again from the current trackInfoText
	 * instead of reusing the old one.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new Audio471013PlaylistListener(this, item);
	}
}
