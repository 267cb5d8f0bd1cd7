/*
 * Relays playlist download outcomes for one audio item to the activity's static handler and
 * remembers which file failed.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio471013PlaylistListener implements PlaylistDownloader.PlaylistListener {
	final Audio471013 activity;
	final AudioItem item;
	
	Audio471013PlaylistListener(final Audio471013 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		Audio471013.handlePlaylistResult(activity, item, playlistResult);
	}

	@Override
	public final void onError(String filename, int reason) {
		// Only the no-entry and download reasons store the filename; any other reason is ignored
		// and leaves failedPlaylistFilename unchanged.
		switch (reason) {
			case PlaylistDownloader.ERROR_NO_ENTRY:
			case PlaylistDownloader.ERROR_DOWNLOAD:
				activity.failedPlaylistFilename = filename;
				break;
		}
	}
}
