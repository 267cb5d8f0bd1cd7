/*
 * Receives the playlist download result for one item and passes it to
 * Audio472459.onTrackPlaylistResult. On error it stores the message in the audio object's
 * errorMessage for just two codes and drops all others.
 */
package com.renrilin.guitarcoveralbummusic;

final class Audio472459PlaylistListener implements PlaylistDownloader.PlaylistListener
{
	Audio472459PlaylistListener(final Audio472459 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlaylistResult result)
	{
		Audio472459.onTrackPlaylistResult(this.audio, this.item, result);
	}
	
	@Override
	public final void onError(final String msg, final int code)
	{
		// Only these error codes keep the message
		switch (code)
		{
			case PlaylistDownloader.ERROR_NO_ENTRY:
			case PlaylistDownloader.ERROR_DOWNLOAD:
				this.audio.errorMessage = msg;
				break;
		}
	}
	
	private final Audio472459 audio;
	private final AudioItem item;
}
