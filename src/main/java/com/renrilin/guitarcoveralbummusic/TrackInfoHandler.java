/*
 * Fills the activity's track-info fields for one item when track info arrives, then shows dialog
 * 2. Title and path come from the item; artist, album and genre come from the TrackInfo or become
 * empty strings when it is null, and the comment is always cleared.
 */
package com.renrilin.guitarcoveralbummusic;

final class TrackInfoHandler
    implements TrackInfoListener
{

        final Audio472461 activity;
        final AudioItem item;

        TrackInfoHandler(Audio472461 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            Audio472461.resetTrackInfo(activity);
            activity.infoTitle = item.title;
            if (trackInfo != null)
            {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.location;
            Audio472461.updateTrackInfo(activity);
            activity.trackInfoShown = true;
            // Unlike ShowTrackInfoTask, prepareTrackInfoDialog runs here after the fields are set
            // and updateTrackInfo has run.
            Audio472461.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
}
