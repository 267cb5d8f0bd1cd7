/*
 * Album screen over Audio472461_PlaylistManager: the action prefix, load intent and current
 * playlist all come from that manager, and each tap gets a new PlaylistCallback for the tapped
 * item. Its static helpers reset, join and rebuild the six-field text of dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

import android.content.Intent;

/**
 * Album screen over Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean trackInfoShown;
	String lastStatusMessage;
	
	static void handlePlaylistResult(final Audio472461 activity, final AudioItem item, final PlaylistResult result) {
		activity.lookUpTrackInfo(result, new TrackInfoHandler(activity, item), new ShowTrackInfoTask(activity, item), new TrackInfoErrorTask(activity));
	}
	
	static void resetTrackInfo(final Audio472461 activity) {
		// Empty strings rather than null, so joinFields leaves unset fields out; trackInfoShown
		// goes back to false.
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = activity.infoPath = "";
		activity.trackInfoShown = false;
	}
	
	/**
	 * With only title T and path P set, the text is T and P on two lines.
	 */
	static void updateTrackInfo(final Audio472461 activity) {
		activity.trackInfoText = joinFields(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
	}
	
	/**
	 * Discards the cached dialog 2 so the next showing uses the new text.
	 */
	static void prepareTrackInfoDialog(final Audio472461 activity) {
		activity.removeDialog(2);
	}
	
	@Override
	String getActionPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	PlaylistDownloader.PlaylistListener createPlaylistListener(final AudioItem item) {
		return new PlaylistCallback(this, item);
	}
}
