/*
 * Closes the track info lookup dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renrilin.guitarcoveralbummusic;

import android.widget.Toast;

final class Audio472459TrackInfoErrorRunnable implements Runnable
{
	Audio472459TrackInfoErrorRunnable(final Audio472459 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3); // track info lookup dialog
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio472459 audio;
}
