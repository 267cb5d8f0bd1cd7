/*
 * Handles fetched track info for one item: it removes dialog 3, resets the activity's info fields,
 * takes the title and source from the item and the artist, album and year from the TrackInfo, then
 * sets trackInfoShown and opens dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio472455 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio472455.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoSource = this.item.location;
        Audio472455.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        Audio472455.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }

    AudioTrackInfoListener(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
