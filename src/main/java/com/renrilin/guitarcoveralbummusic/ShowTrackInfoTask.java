package com.renrilin.guitarcoveralbummusic;

final class ShowTrackInfoTask
    implements Runnable
{

        final Audio472461 activity;
        final AudioItem item;

        ShowTrackInfoTask(Audio472461 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public final void run()
        {
            // Same steps as TrackInfoHandler without track info. Only title and path get values,
            // and prepareTrackInfoDialog runs before the fields are set.
            activity.removeDialog(3);
            Audio472461.resetTrackInfo(activity);
            Audio472461.prepareTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.location;
            Audio472461.updateTrackInfo(activity);
            activity.trackInfoShown = true;
            activity.showDialog(2);
        }
}
