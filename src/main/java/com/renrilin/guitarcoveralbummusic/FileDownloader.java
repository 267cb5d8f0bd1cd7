/*
 * Runs HTTP downloads, each on its own thread, writing the response body to a file and reporting
 * through local broadcasts named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, every one carrying the extras of the request that started it. onStartCommand
 * starts a thread for a non-null URI not already in running; a CANCEL intent puts a running URI
 * into cancelled, which the copy loop checks before each read. The two concurrent sets are shared
 * by the main thread and the workers, and the service stops itself once running is empty.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each on a thread of its own. Every broadcast carries the
 * request's extras; the CANCEL action stops a running download of its URI.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.renrilin.guitarcoveralbummusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.renrilin.guitarcoveralbummusic.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.renrilin.guitarcoveralbummusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.renrilin.guitarcoveralbummusic.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.renrilin.guitarcoveralbummusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renrilin.guitarcoveralbummusic.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.renrilin.guitarcoveralbummusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.renrilin.guitarcoveralbummusic.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.renrilin.guitarcoveralbummusic.extra.ERROR_MESSAGE";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Holds each URI being downloaded; a second start for a URI already here is ignored because
     * add returns false.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * URIs asked to stop; a URI is added only while it is in running, and the worker removes it
     * when it ends.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (running.contains(fromUri)) {
                cancelled.add(fromUri);
            } else {
                // A cancel for a URI that isn't downloading has nothing to stop, but the cancel
                // intent itself started the service, so it stops again if no download runs.
                stopIfIdle();
            }
        } else if (fromUri != null && running.add(fromUri)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // cancelled is cleared before running, so a new start of the same URI,
                    // possible only once running drops it, never finds the old cancel and stops at
                    // once.
                    cancelled.remove(fromUri);
                    running.remove(fromUri);
                    stopIfIdle();
                }
            }, "FileDownloader").start();
        }
        // If the process is killed, Android doesn't restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (running.isEmpty()) {
            stopSelf();
        }
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Sent before connecting, so a listener sees DOWNLOADING even when the request then fails.
        broadcast("DOWNLOADING", request, null);

        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only the media type, lower-cased, is compared: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and no header gives "".
            final String type = (connection.getContentType() == null) ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status of 400 or more is an error, e.g. "HTTP 404 Not Found", and no file is
            // opened.
            if (code >= 400) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                errorMessage = "Unacceptable MIME type " + type;
            } else {
                // -1 when the server sends no length; PROGRESS then carries -1 as total.
                final long total = connection.getContentLengthLong();
                long bytes = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // lastProgress starts at 0, so the first chunk always reports; after that
                        // at most one PROGRESS goes out per 500 ms.
                        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = System.currentTimeMillis();
                            broadcastProgress(request, bytes, total);
                        }
                    }
                }
                // A last PROGRESS with the full byte count goes out even if the timer held back
                // the one for the final chunk; return skips the delete below.
                if (!cancelled.contains(fromUri)) {
                    broadcastProgress(request, bytes, total);
                    broadcast("DOWNLOADED", request, null);
                    return;
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Cancelled or failed: no partial file is left.
        file.delete();
        // An error wins over a cancel, so a request that failed and was also cancelled reports
        // ERROR.
        if (errorMessage != null) {
            broadcast("ERROR", request, new Intent().putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
        } else {
            broadcast("CANCELLED", request, null);
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        broadcast("PROGRESS", request, new Intent()
                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void broadcast(String what, Intent request, Intent extras) {
        // E.g. "PROGRESS" gives the action BROADCAST_PREFIX + "PROGRESS"; a receiver's filter must
        // also list CATEGORY_DEFAULT, since every category of an intent has to be in the filter
        // for it to match.
        final Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so receivers can tell downloads apart by FROM_URI or TO_PATH;
        // extras put in after them win on a shared key.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
