/*
 * As a Runnable, removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renrilin.guitarcoveralbummusic;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio472455 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioTrackInfoErrorRunnable(Audio472455 activity) {
        this.activity = activity;
    }
}
