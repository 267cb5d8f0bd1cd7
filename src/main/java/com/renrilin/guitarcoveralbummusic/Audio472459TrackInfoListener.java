/*
 * Receives a track info lookup result for one item and fills the audio object's track fields.
 * Title and location come from the item, and artist, album and genre come from the result. The
 * info is then marked as loaded, the display is updated and dialog 2 is shown.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472459TrackInfoListener implements TrackInfoListener
{
	Audio472459TrackInfoListener(Audio472459 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3); // track info lookup dialog
		Audio472459.resetTrackInfo(this.audio);
		this.audio.trackTitle = this.item.title;
		
		// A null result is treated as no data rather than an error: the fields are blanked and the
		// dialog still opens.
		if (null != info)
		{
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackGenre = info.genre;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackGenre = "";
		}
		
		this.audio.trackNote = "";
		this.audio.trackUrl = item.location;
		Audio472459.refreshTrackFields(this.audio);
		this.audio.trackInfoLoaded = true;
		Audio472459.updateDisplay(this.audio);
		this.audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
