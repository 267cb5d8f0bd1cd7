/*
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and comment empty.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472457TrackInfoRetry implements Runnable {
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457TrackInfoRetry(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
 	public final void run() {
        audio.removeDialog(3);
        Audio472457.resetTrackInfo(audio);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the listener runs it
        // after.
        Audio472457.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio472457.updateTrackInfo(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
	}
	
}
