/*
 * Passes a playlist download result for one item to Audio472457.handlePlaylistResult, and on a
 * no-entry or download error records the filename in lastLookupError.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472457ResultListener implements PlaylistDownloader.PlaylistListener {
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457ResultListener(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult result) {
		Audio472457.handlePlaylistResult(audio, item, result);
	}
	
	@Override
	public final void onError(String filename, int result) {
		switch (result) {
		case PlaylistDownloader.ERROR_NO_ENTRY:
		case PlaylistDownloader.ERROR_DOWNLOAD:
        	audio.lastLookupError = filename;
        	return;
        // Other error codes leave lastLookupError unchanged.
        default:
        	return;
        }
	}
	
}
