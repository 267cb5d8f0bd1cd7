/*
 * Receives the fetched track info for one audio item, copies it into the activity's info fields,
 * marks the info ready and shows dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472452TrackInfoListener implements TrackInfoListener {
	final Audio472452 activity;
	final AudioItem item;
	
	Audio472452TrackInfoListener(final Audio472452 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and genre empty; the title and
		// location always come from the item.
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoGenre = ti.genre;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoLocation = item.location;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
