package com.renrilin.guitarcoveralbummusic;

/**
 * Told by the playlist managers of each playlist they load or expand. It keeps the last one; it
 * plays nothing.
 */
final class AudioService {
	static volatile Playlist playlist;
	
	private AudioService() {
	}
	
	static void onPlaylistLoaded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
	
	static void onPlaylistExpanded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
