/*
 * Shows the track info dialog for an item without fetched metadata: after removing dialog 3 and
 * resetting the activity's info fields, it fills only the title and source location from the item,
 * blanks artist, album, year and comment, marks the info as shown and opens dialog 2.
 */
package com.renrilin.guitarcoveralbummusic;

final class AudioTrackInfoFallback implements Runnable {
    final Audio472455 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio472455.resetTrackInfo(this.activity);
        Audio472455.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoSource = this.item.location;
        Audio472455.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }

    AudioTrackInfoFallback(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
