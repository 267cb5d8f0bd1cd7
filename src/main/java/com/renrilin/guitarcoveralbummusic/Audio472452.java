/*
 * Album screen tied to Audio472452_PlaylistManager: its getLoadedPlaylist and setLoadedPlaylist
 * back the current-playlist hooks, and the action prefix and load intent come from it too. Six
 * fields hold track info, and updateTrackInfo joins them into dialog 2's text.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	boolean trackInfoReady;
	String failedPlaylistFilename;
	
	static void handlePlaylistResult(final Audio472452 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new Audio472452TrackInfoListener(activity, item), new Audio472452FallbackRunnable(activity, item), new Audio472452ToastRunnable(activity));
	}
	
	void resetTrackInfo() {
		infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoLocation = "";
		trackInfoReady = false;
	}
	
	/**
	 * joinFields skips null and empty fields, so a title T, an empty artist and an album A give T
	 * and A on two lines.
	 */
	void updateTrackInfo() {
		trackInfoText = joinFields(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
	}
	
	/**
	 * showDialog keeps a dialog by id, so dropping dialog 2 here lets its next showing pick up the
	 * new text.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio472452_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getLoadedPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new Audio472452PlaylistListener(this, item);
	}
}
