/*
 * Receives the outcome of a playlist download for one AudioItem: results go to
 * Audio472455.handlePlaylistResult along with the stored activity and item, and errors can only
 * update the activity's last status message.
 */
package com.renrilin.guitarcoveralbummusic;

final class AudioPlaylistListener implements PlaylistDownloader.PlaylistListener {
    final Audio472455 activity;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult result) {
        Audio472455.handlePlaylistResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only codes -3 and -1 keep the message
        if ((code != PlaylistDownloader.ERROR_NO_ENTRY) && (code != PlaylistDownloader.ERROR_DOWNLOAD)) {
            return;
        }
        this.activity.lastStatusMessage = message;
    }

    AudioPlaylistListener(Audio472455 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
