/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.renrilin.guitarcoveralbummusic;

import android.widget.Toast;

final class Audio471013ToastRunnable implements Runnable {
	final Audio471013 activity;
	
	Audio471013ToastRunnable(final Audio471013 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
