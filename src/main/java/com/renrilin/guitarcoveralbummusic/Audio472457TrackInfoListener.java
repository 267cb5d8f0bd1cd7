/*
 * Fills the track info fields of Audio472457 from the received info and the item, then replaces
 * dialog 3 with dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472457TrackInfoListener implements TrackInfoListener {
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457TrackInfoListener(Audio472457 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio472457.resetTrackInfo(audio);
       	// Set info dialog fields
        audio.trackInfoTitle = item.title;
       	// A null info leaves artist, album and year empty, but the dialog still opens with the
       	// item's title and description.
       	if (info != null) {
           	audio.trackInfoArtist = info.artist;
           	audio.trackInfoAlbum = info.album;
           	audio.trackInfoYear = info.year;
       	} else {
           	audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
      	audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio472457.updateTrackInfo(audio);
       	audio.trackInfoReady = true;
        Audio472457.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
 	}
	
}
