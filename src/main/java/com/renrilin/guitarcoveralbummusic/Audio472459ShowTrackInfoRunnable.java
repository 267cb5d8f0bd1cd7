/*
 * Fills the track fields from the item alone, without looked-up data. It closes the lookup dialog,
 * sets the title and location, blanks artist, album, genre and note, marks the info as loaded and
 * opens dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472459ShowTrackInfoRunnable implements Runnable
{
	Audio472459ShowTrackInfoRunnable(final Audio472459 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3); // track info lookup dialog
		Audio472459.resetTrackInfo(this.audio);
		// Unlike the listener, this updates the display before the new field values are set.
		Audio472459.updateDisplay(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackGenre = "";
		this.audio.trackNote = "";
		this.audio.trackUrl = item.location;
		Audio472459.refreshTrackFields(this.audio);
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
