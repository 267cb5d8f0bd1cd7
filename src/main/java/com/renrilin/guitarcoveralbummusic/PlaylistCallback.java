/*
 * Adapts PlaylistDownloader listener callbacks to one activity and audio item: results go to the
 * activity's static handler, and error messages are kept only for two codes.
 */
package com.renrilin.guitarcoveralbummusic;

final class PlaylistCallback implements PlaylistDownloader.PlaylistListener
{
        final Audio472461 activity;
        final AudioItem item;

        PlaylistCallback(Audio472461 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(PlaylistResult result)
        {
            Audio472461.handlePlaylistResult(activity, item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only no-entry and download errors store the message on the activity; any other code
            // is dropped.
            switch(code)
            {
            case PlaylistDownloader.ERROR_NO_ENTRY: 
            case PlaylistDownloader.ERROR_DOWNLOAD: 
                activity.lastStatusMessage = message;
                break;

            default:
                return;
            }
        }
}
