/*
 * Album screen over Audio472455_PlaylistManager, whose static methods back every hook
 * AlbumActivity needs. Its info helpers are static and take the activity; the six fields carry
 * year and source, and updateTrackInfo joins them in declared order into dialog 2's text.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoSource;
	boolean trackInfoShown;
	String lastStatusMessage;
	
	/**
	 * The listener gets the read tags on the main thread, the fallback runs at once when the
	 * result has no entry, and the error runnable runs when the tags can't be read.
	 */
	static void handlePlaylistResult(final Audio472455 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new AudioTrackInfoListener(activity, item), new AudioTrackInfoFallback(activity, item), new AudioTrackInfoErrorRunnable(activity));
	}
	
	static void resetTrackInfo(final Audio472455 activity) {
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = activity.infoComment = activity.infoSource = "";
		activity.trackInfoShown = false;
	}
	
	static void updateTrackInfo(final Audio472455 activity) {
		activity.trackInfoText = joinFields(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoSource);
	}
	
	/**
	 * Drops the cached dialog 2 so its next showing is built from the new trackInfoText.
	 */
	static void prepareTrackInfoDialog(final Audio472455 activity) {
		activity.removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new AudioPlaylistListener(this, item);
	}
}
