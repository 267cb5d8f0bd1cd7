/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renrilin.guitarcoveralbummusic;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

        final Audio472461 activity;

        TrackInfoErrorTask(Audio472461 activity)
        {
            this.activity = activity;
        }

        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
