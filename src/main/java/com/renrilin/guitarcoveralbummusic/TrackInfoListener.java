package com.renrilin.guitarcoveralbummusic;

interface TrackInfoListener {
	/**
	 * Runs on the main thread; info is null when the track holds no tags.
	 */
	void onTrackInfo(TrackInfo info);
}
