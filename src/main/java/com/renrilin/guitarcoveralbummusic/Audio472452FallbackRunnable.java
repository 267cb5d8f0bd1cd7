/*
 * Runnable that removes dialog 3, then fills the activity's track info from the item alone and
 * shows dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472452FallbackRunnable implements Runnable {
	final Audio472452 activity;
	final AudioItem item;
	
	Audio472452FallbackRunnable(final Audio472452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		// Only the title and location come from the item; artist, album, genre and comment are
		// blanked.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoLocation = item.location;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
